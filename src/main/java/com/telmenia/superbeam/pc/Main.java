/*
 * Starts the desktop side of the share. The local IPv4 address is found once, before any window
 * opens, and every send dialog uses it. With launch arguments, a send dialog opens at once;
 * otherwise a small window offers sending or receiving. Receiving reads a key or link, asks for a
 * folder and runs a FileDownloader. Its callbacks are passed onto the Swing thread to drive a
 * modal progress dialog.
 */
package com.telmenia.superbeam.pc;

import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.telmenia.superbeam.pc.auth.ConnectionInfo;
import com.telmenia.superbeam.pc.server.FileDownloader;
import com.telmenia.superbeam.pc.server.ProgressListener;

/**
 * The start. With arguments, shares those files and folders at once; without, opens a window to
 * send or receive files.
 */
public final class Main {

    public static void main(final String[] args) throws IOException {
        // Looked up outside the lambda because it can throw IOException, which a Runnable cannot
        // pass on.
        final Inet4Address address = findAddress();
        SwingUtilities.invokeLater(() -> {
            if (args.length > 0) {
                // With no frame yet, the dialog gets a null owner.
                new SendDialog(null, true, address, args).setVisible(true);
                return;
            }
            final JFrame frame = new JFrame("Share files");
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.setLayout(new FlowLayout(FlowLayout.CENTER, 16, 16));
            JButton send = new JButton("Send files");
            // args is empty on this path, so the dialog starts with no files.
            send.addActionListener(e -> new SendDialog(frame, true, address, args).setVisible(true));
            JButton receive = new JButton("Receive files");
            receive.addActionListener(e -> receive(frame));
            frame.add(send);
            frame.add(receive);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /** The system property share.address, else the first site-local IPv4 address, else loopback. */
    static Inet4Address findAddress() throws IOException {
        // A set share.address wins even if no local interface has it. It must resolve to IPv4, or
        // the cast throws ClassCastException.
        String configured = System.getProperty("share.address");
        if (configured != null)
            return (Inet4Address) InetAddress.getByName(configured);
        // Only interfaces that are up are tried, in the order the platform lists them. The first
        // 10.x, 172.16-31.x or 192.168.x address found is used.
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (network.isUp())
                for (InetAddress inet : Collections.list(network.getInetAddresses()))
                    if (inet instanceof Inet4Address && inet.isSiteLocalAddress())
                        return (Inet4Address) inet;
        // With no such address, sharing falls back to loopback, which is reachable only from this
        // machine.
        return (Inet4Address) InetAddress.getByName("127.0.0.1");
    }

    /** Asks for the sender's key or QR link and a folder, then downloads the files into it. */
    static void receive(final JFrame frame) {
        // A null reply means the user cancelled.
        String text = JOptionPane.showInputDialog(frame, "Sharing key or QR link shown by the sender:",
                "Receive files", JOptionPane.QUESTION_MESSAGE);
        if (text == null)
            return;
        ConnectionInfo info = null;
        try {
            // Text containing '?' is read as a QR link and anything else as a typed key; only the
            // link is trimmed. A thrown exception and a null result both end in the invalid-key
            // message.
            info = text.indexOf('?') >= 0 ? ConnectionInfo.fromUrl(text.trim()) : ConnectionInfo.fromSharingKey(text);
        } catch (Exception e) {
        }
        if (info == null) {
            JOptionPane.showMessageDialog(frame, "That is not a valid sharing key.", "Receive files", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save the files in");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling the folder choice ends receiving without a message.
        if (chooser.showDialog(frame, "Receive here") != JFileChooser.APPROVE_OPTION)
            return;

        final ProgressDialog progress = new ProgressDialog(frame, true);
        progress.setMessage("Receiving files...");
        // The bar stays indeterminate until the downloader reports a known size.
        progress.setProgress(-1);
        final FileDownloader downloader = new FileDownloader(chooser.getSelectedFile(), info, new ProgressListener() {
            @Override
            public void onProgress(int percent, long startTime, long bytesDone) {
                // The bar is touched only on the Swing thread; a -1 keeps it indeterminate.
                SwingUtilities.invokeLater(() -> progress.setProgress(percent));
            }

            @Override
            public void onFinished(int saved, int listed) {
                // For example, 7 saved of 10 listed shows "7 of 10 files were received."
                finish(saved == listed ? "All files were received." : saved + " of " + listed + " files were received.");
            }

            @Override
            public void onDone(boolean allowed) {
                finish(allowed ? "No files were received." : "The sender refused the connection.");
            }

            private void finish(String message) {
                SwingUtilities.invokeLater(() -> {
                    // Disposing the modal dialog releases the blocked setVisible(true) call below.
                    progress.dispose();
                    JOptionPane.showMessageDialog(frame, message, "Receive files", JOptionPane.INFORMATION_MESSAGE);
                });
            }
        });
        progress.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                // dispose() from finish does not fire windowClosing, so only the user closing the
                // window cancels the download.
                downloader.cancel();
            }
        });
        // Started first because the modal setVisible(true) blocks until the dialog is disposed.
        downloader.start();
        progress.setVisible(true);
    }
}
