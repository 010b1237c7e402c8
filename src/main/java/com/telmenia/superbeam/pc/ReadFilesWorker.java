package com.telmenia.superbeam.pc;

import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingWorker;

import com.telmenia.superbeam.pc.server.SharedItem;

/**
 * Turns dropped files into shared items in the background: a file is one item, a folder gives
 * every file below it with its folder path from the dropped folder's own name down. When done,
 * adds them to the dialog, shares the whole list and shows the QR code and key.
 */
final class ReadFilesWorker extends SwingWorker<ArrayList<SharedItem>, Void> {

    private final SendDialog dialog;
    private final File[] files;

    ReadFilesWorker(SendDialog dialog, File[] files) {
        this.dialog = dialog;
        this.files = files;
    }

    @Override
    protected ArrayList<SharedItem> doInBackground() {
        ArrayList<SharedItem> items = new ArrayList<SharedItem>();
        for (File file : files) {
            if (file.isDirectory())
                addFolder(items, file, file.getName());
            else
                items.add(new SharedItem(file, null));
        }
        return items;
    }

    private void addFolder(ArrayList<SharedItem> items, File folder, String path) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        dialog.sortFiles(children);
        for (File child : children) {
            if (child.isDirectory())
                addFolder(items, child, path + "/" + child.getName());
            else
                items.add(new SharedItem(child, path));
        }
    }

    @Override
    protected void done() {
        try {
            for (SharedItem item : get()) {
                dialog.files.add(item);
                dialog.totalSize += item.size;
            }
            dialog.transferServer.setFiles(dialog.files, dialog.totalSize);
            SendDialog.updateTotals(dialog);
            dialog.dropLabel.setIcon(dialog.qrIcon);
            dialog.dropLabel.setText("");
            dialog.keyField.setText(dialog.sharingKey);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dialog.progressDialog.setVisible(false);
        }
    }
}
