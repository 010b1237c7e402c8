/*
 * Forwards the send dialog's open and close window events to static handlers on SendDialog,
 * passing the dialog with each event. Other window events are ignored.
 */
package com.telmenia.superbeam.pc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class SendWindowListener extends WindowAdapter {

    private final SendDialog dialog;

    SendWindowListener(SendDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowOpened(WindowEvent event) {
        SendDialog.onWindowOpened(dialog, event);
    }

    @Override
    public void windowClosing(WindowEvent event) {
        SendDialog.onWindowClosing(dialog, event);
    }
}
