/*
 * Paints a blue circle behind the label's normal text, which the constructor makes white. The
 * circle is drawn on a copy of the graphics, so its colour and antialiasing do not carry into the
 * text painting.
 */
package com.telmenia.superbeam.pc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A label that draws its text on a filled round badge.
 */
public class BadgeLabel extends JLabel {

    private static final Color BADGE = new Color(0x1E88E5);

    public BadgeLabel() {
        setForeground(Color.WHITE);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(BADGE);
        // On a 40 by 24 label, d is 23, placed at x 8, y 0.
        int d = Math.min(getWidth(), getHeight()) - 1;
        g2.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
        g2.dispose();
        // Called after the fill so the text lands on top of the circle.
        super.paintComponent(g);
    }
}
