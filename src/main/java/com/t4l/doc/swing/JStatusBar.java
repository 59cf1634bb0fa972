package com.t4l.doc.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A strip along the bottom of a frame that shows one line of status text.
 */
public class JStatusBar extends JPanel {
    JLabel label = new JLabel(" ");

    public JStatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray), BorderFactory.createEmptyBorder(2, 6, 2, 6)));
        label.setFont(label.getFont().deriveFont(11f));
        add(label, BorderLayout.CENTER);
        setVisible(false);
    }

    /**
     * Shows this text; null or an empty text clears the bar.
     */
    public void setText(String text) {
        label.setText(text == null || text.length() == 0 ? " " : text);
    }

    public String getText() {
        String s = label.getText();
        return " ".equals(s) ? "" : s;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = Math.max(d.height, 20);
        return d;
    }
}
