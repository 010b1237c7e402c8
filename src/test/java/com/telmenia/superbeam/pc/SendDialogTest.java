/*
 * Drives a real send dialog on the Swing thread. It waits for the key and QR code, drops a file
 * and a folder on the content pane's drop target, checks the totals, the key and the server's
 * list, then closes the window. Polling sleeps off the Swing thread and each check runs on it, so
 * the background workers can finish between checks. The second test fixes how sizes are formatted.
 */
package com.telmenia.superbeam.pc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telmenia.superbeam.pc.auth.ConnectionInfo;
import com.telmenia.superbeam.pc.server.HttpFileServerTest;
import com.telmenia.superbeam.pc.util.SizeFormat;

import net.ip.util.IpAddresses;

public class SendDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Waits until the condition, checked on the Swing thread, holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        final boolean[] holds = new boolean[1];
        // Up to 400 rounds of 50 ms, about 20 seconds, before the timeout assert fails.
        for (int i = 0; i < 400 && !holds[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    holds[0] = condition.call();
                } catch (Exception e) {
                    // Wrapped because the Runnable cannot throw checked exceptions; invokeAndWait
                    // rethrows it as an InvocationTargetException.
                    throw new RuntimeException(e);
                }
            });
        }
        assertTrue("timed out", holds[0]);
    }

    /** Drops the files on the target as the desktop's file manager would. */
    private static void drop(DropTarget target, File... files) {
        final Transferable fileList = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // getTransferable is overridden so the drop works without a real drag session behind it.
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return fileList;
            }
        });
    }

    @Test(timeout = 60000)
    public void droppedFilesAreSharedAndClosingStopsTheServer() throws Exception {
        File note = Files.write(tmp.newFile("note.txt").toPath(), "hello".getBytes()).toFile();
        File photos = tmp.newFolder("photos");
        new File(photos, "2024").mkdir();
        // 2048 zero bytes two folders down, so reading the folder yields one item with path
        // photos/2024.
        Files.write(new File(photos, "2024/pic.bin").toPath(), new byte[2048]);
        Inet4Address address = (Inet4Address) InetAddress.getByName("127.0.0.1");

        final SendDialog[] opened = new SendDialog[1];
        SwingUtilities.invokeAndWait(() -> opened[0] = new SendDialog(null, true, address, null));
        final SendDialog dialog = opened[0];
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        // The key appears once the background worker has run, and the progress dialog hides when
        // that worker is done.
        waitFor(() -> dialog.sharingKey != null);
        waitFor(() -> !dialog.progressDialog.isVisible());

        // The folder is dropped before note.txt, yet the list expected below puts note.txt first,
        // because the drop is sorted by name.
        SwingUtilities.invokeLater(() -> drop(dialog.getContentPane().getDropTarget(), photos, note));
        // Two files count: note.txt and pic.bin; folders add none.
        waitFor(() -> dialog.totalsLabel.getText().contains("Total files: <b>2</b>") && !dialog.progressDialog.isVisible());

        // 5 + 2048 = 2053 bytes, and 2053 / 1024 is about 2.005, shown as 2.0 KB.
        assertTrue(dialog.totalsLabel.getText().contains("Total size: <b>2.0 KB</b>"));
        ConnectionInfo info = ConnectionInfo.fromSharingKey(dialog.keyField.getText());
        assertEquals(IpAddresses.toInt("127.0.0.1"), info.ip);
        // Each line is name||size||folder; a file dropped by itself lists "/" as its folder.
        assertEquals("note.txt||5||/\npic.bin||2048||photos/2024\n",
                HttpFileServerTest.read(HttpFileServerTest.get("/superlist", "sbeam")));

        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertFalse(dialog.isDisplayable());
        // Binding port 8080 succeeds only once the dialog's server has released it.
        new ServerSocket(8080).close();
    }

    @Test
    public void sizesAreShownInUnitsOf1024() {
        assertEquals("0 B", SizeFormat.format(0));
        assertEquals("1023 B", SizeFormat.format(1023));
        assertEquals("1.0 KB", SizeFormat.format(1024));
        assertEquals("1.5 MB", SizeFormat.format(1536L * 1024));
        // 2L << 40 is 2048 GiB; GB is the top unit, so the value is not reduced further.
        assertEquals("2.0 GB", SizeFormat.format(2L << 30));
        assertEquals("2048.0 GB", SizeFormat.format(2L << 40));
    }
}
