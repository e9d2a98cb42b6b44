/*
 * Stand-in for com.jd.swing.custom.component.panel.HeadingPanel of an outside Swing component
 * library that no registry serves. It gives only what this project calls: the constructor and
 * setTitle. Replace it with the real library when that is at hand.
 */
package com.jd.swing.custom.component.panel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel showing one heading line.
 */
public class HeadingPanel extends JPanel {

    private final JLabel label;

    /**
     * @param text the heading
     * @param fontSize the size of the heading font in points
     * @param gap the empty border around the heading, in multiples of 4 pixels
     */
    public HeadingPanel(String text, int fontSize, int gap) {
        super(new BorderLayout());
        label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD, (float) fontSize));
        setBorder(BorderFactory.createEmptyBorder(gap * 4, gap * 4, gap * 4, gap * 4));
        add(label, BorderLayout.CENTER);
    }

    public void setTitle(String text) {
        label.setText(text);
    }
}
