/*
 * A modal dialog that asks for one line of text and records how the user answered. The constructor
 * builds the field and buttons, then shows the dialog and blocks until it is disposed. OK and
 * Cancel store their code in returnVal before disposing; closing the window stores CLOSED. Callers
 * read getReturnVal and getText only after the constructor returns.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A modal dialog that asks for one line of text. It is shown by the constructor, which
 * returns when the user has answered; then <code>getReturnVal</code> tells how
 * (1 OK, 0 Cancel, -1 closed) and <code>getText</code> gives the text (null unless OK).
 */
public class CustomInputDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final int OK = 1;
	public static final int CANCEL = 0;
	public static final int CLOSED = -1;

	JTextField field;
	/**
	 * Starting at CLOSED means any dispose not caused by a button reports the dialog as closed.
	 */
	int returnVal = CLOSED;

	public CustomInputDialog(Object owner, String title, String message, String initialText) {
		// The true flag makes the dialog modal; toFrame may give null, leaving the dialog without
		// an owner.
		super(toFrame(owner), title, true);
		field = new JTextField(initialText == null ? "" : initialText, 24);
		// With the initial text selected, typing replaces it instead of appending.
		field.selectAll();

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(new JLabel(message), BorderLayout.NORTH);
		content.add(field, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		JButton cancel = new JButton(text("MessageDialog.Cancel", "Cancel"));
		JButton ok = new JButton(text("MessageDialog.OK", "OK"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				returnVal = CANCEL;
				dispose();
			}
		});
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				returnVal = OK;
				dispose();
			}
		});
		buttons.add(cancel);
		buttons.add(ok);
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
		// Pressing Enter in the field presses OK.
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				returnVal = CLOSED;
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
		// This must come last: a modal setVisible blocks until dispose, so the constructor returns
		// only after an answer.
		setVisible(true);
	}

	private static String text(String key, String fallback) {
		// A null lookup falls back to the given English word.
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/**
	 * A Frame is used as is, otherwise the Frame holding a component; a Dialog ancestor or any
	 * other object gives null.
	 */
	private static Frame toFrame(Object owner) {
		if (owner instanceof Frame)
			return (Frame) owner;
		if (owner instanceof Component) {
			Window w = SwingUtilities.getWindowAncestor((Component) owner);
			if (w instanceof Frame)
				return (Frame) w;
		}
		return null;
	}

	public int getReturnVal() {
		return returnVal;
	}

	/** The text entered, or null when the dialog was not confirmed with OK. */
	public String getText() {
		if (returnVal != OK)
			return null;
		return field.getText();
	}
}
