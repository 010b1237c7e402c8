/*
 * Takes files dropped on the send dialog, sorts them with the dialog's ordering, then passes that
 * same array on to be read.
 */
package com.telmenia.superbeam.pc;

import java.io.File;

import com.telmenia.superbeam.pc.util.FileDrop;

final class DropListener implements FileDrop.Listener {

    private final SendDialog dialog;

    DropListener(SendDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void filesDropped(File[] files) {
        dialog.sortFiles(files);
        SendDialog.readFiles(dialog, files);
    }
}
