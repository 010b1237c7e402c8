package com.telmenia.superbeam.pc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import com.telmenia.superbeam.pc.auth.ConnectionInfo;

/**
 * Makes the sharing key and QR code for the dialog's address in the background, and collects
 * the files named in the launch arguments. When done, reads those files as a drop would.
 */
final class QrCodeWorker extends SwingWorker<Void, Void> {

    private final SendDialog dialog;
    private final ArrayList<File> launchFiles;

    QrCodeWorker(SendDialog dialog, ArrayList<File> launchFiles) {
        this.dialog = dialog;
        this.launchFiles = launchFiles;
    }

    @Override
    protected Void doInBackground() {
        ConnectionInfo info = new ConnectionInfo(dialog.ip);
        dialog.sharingKey = info.toGroupedKey();
        BufferedImage image = SendDialog.makeQrImage(info.toUrl(), 250);
        if (image != null)
            dialog.qrIcon = new ImageIcon(image);
        if (dialog.launchArgs != null)
            for (String arg : dialog.launchArgs)
                if (new File(arg).exists())
                    launchFiles.add(new File(arg));
        return null;
    }

    @Override
    protected void done() {
        dialog.progressDialog.setVisible(false);
        if (!launchFiles.isEmpty())
            new DropListener(dialog).filesDropped(launchFiles.toArray(new File[0]));
    }
}
