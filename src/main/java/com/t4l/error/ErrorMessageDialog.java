package com.t4l.error;

import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An error dialog that shows the first line of a message and, behind a details button,
 * the whole text.
 */
public class ErrorMessageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	JScrollPane detailsPane;
	JButton detailsButton;

	/**
	 * @param owner the owning frame (or a component inside it), may be null.
	 * @param title the window title.
	 * @param message the full message; its first line is the summary.
	 * @param detailsLabel the text of the button that reveals the whole message.
	 */
	public ErrorMessageDialog(Object owner, String title, String message, String detailsLabel) {
		super(toFrame(owner), title, true);
		if (message == null)
			message = "";
		String summary = message;
		int i = message.indexOf('\n');
		if (i != -1)
			summary = message.substring(0, i);

		JPanel top = new JPanel(new BorderLayout(12, 0));
		top.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		top.add(new JLabel(MessageDialog.ERROR_ICON), BorderLayout.WEST);
		top.add(new JLabel(summary), BorderLayout.CENTER);

		JTextArea details = new JTextArea(message);
		details.setEditable(false);
		details.setLineWrap(true);
		details.setWrapStyleWord(true);
		detailsPane = new JScrollPane(details);
		detailsPane.setPreferredSize(new Dimension(420, 160));
		detailsPane.setVisible(false);
		JPanel middle = new JPanel(new BorderLayout());
		middle.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
		middle.add(detailsPane, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		detailsButton = new JButton(detailsLabel);
		detailsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				detailsPane.setVisible(!detailsPane.isVisible());
				pack();
			}
		});
		// a one-line message has no more details to show
		detailsButton.setVisible(detailsLabel != null && i != -1);
		String okText = Strings.Get("MessageDialog.OK");
		JButton ok = new JButton(okText == null ? "OK" : okText);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttons.add(detailsButton);
		buttons.add(ok);
		getRootPane().setDefaultButton(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(middle, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
	}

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
}
