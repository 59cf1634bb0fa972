/*
 * Shows a modal, non-resizable dialog with an optional picture on top and wrapped, read-only text
 * below on a white background. Mouse clicks, Escape, Enter and the close button all dispose it.
 */
package com.t4l.swing;

import com.t4l.Application;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * The "about" window: the application's picture with its text under it. A click, Escape
 * or Enter closes it.
 */
public class AboutBox extends JDialog {
	private static final long serialVersionUID = 1L;

	final AboutBoxImagePanel imagePanel;
	final JTextArea textArea;

	public AboutBox(Frame owner, String title, BufferedImage image, String text) {
		super(owner, title, true);
		JPanel content = new JPanel(new GridBagLayout());
		content.setBackground(Color.white);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		if (image != null) {
			imagePanel = new AboutBoxImagePanel(this, image);
			content.add(imagePanel, c);
		} else {
			imagePanel = null;
		}
		textArea = new JTextArea(text == null ? "" : text);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setOpaque(false);
		textArea.setFont(UIManager.getFont("Label.font"));
		// The text is about as wide as the picture: a 400-pixel image gives 50 columns; anything
		// under 160 pixels gives the minimum of 20.
		if (image != null)
			textArea.setColumns(Math.max(20, image.getWidth() / 8));
		else
			textArea.setColumns(36);
		// Shared constraints from Application take precedence and are used as they are; otherwise
		// a copy of c, still filling both ways, is moved to row 1 with margins.
		GridBagConstraints tc = Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS;
		if (tc == null) {
			tc = (GridBagConstraints) c.clone();
			tc.gridy = 1;
			tc.insets = new Insets(10, 12, 12, 12);
		}
		content.add(textArea, tc);

		MouseAdapter closer = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				dispose();
			}
		};
		// A click goes to the component under the pointer, so each visible part needs its own
		// listener.
		content.addMouseListener(closer);
		textArea.addMouseListener(closer);
		if (imagePanel != null)
			imagePanel.addMouseListener(closer);
		ActionListener close = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW lets these keys work whichever component has focus.
		getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
		getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);

		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		// pack must come first: setLocationRelativeTo centres the dialog using its size.
		pack();
		setLocationRelativeTo(owner);
	}
}
