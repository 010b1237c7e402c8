package com.telmenia.superbeam.pc;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small dialog with a message and a progress bar. Whoever shows it hides it when the work is
 * done.
 */
public class ProgressDialog extends JDialog {

    private final JLabel messageLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public ProgressDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Please wait");
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(messageLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        setContentPane(panel);
        setSize(320, 110);
        setLocationRelativeTo(parent);
    }

    public final void setMessage(String message) {
        messageLabel.setText(message);
    }

    /** -1 makes the bar indeterminate, 0 to 100 shows that percent. */
    public final void setProgress(int percent) {
        progressBar.setIndeterminate(percent < 0);
        progressBar.setStringPainted(percent >= 0);
        if (percent >= 0)
            progressBar.setValue(percent);
    }
}
