package com.telmenia.superbeam.pc;

import javax.swing.SwingUtilities;

import com.telmenia.superbeam.pc.server.ServerHost;

/**
 * Shows the server's count of connected clients in the dialog's totals.
 */
final class DialogServerHost implements ServerHost {

    private final SendDialog dialog;

    DialogServerHost(SendDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClientCountChanged(int count) {
        SwingUtilities.invokeLater(() -> SendDialog.updateTotals(dialog));
    }
}
