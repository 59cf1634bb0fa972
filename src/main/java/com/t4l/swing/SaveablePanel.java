package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A panel of settings that can be loaded from its model, saved back to it and told whether it has
 * unsaved changes. showDialog puts the panel in a dialog with OK and Cancel (and Revert, when
 * getRevertText gives a caption): OK takes in the text typed in its number fields, saves and
 * closes, Cancel closes without saving, Revert loads the model's values again.
 */
public abstract class SaveablePanel extends JPanel
{
	/** What showDialog returns when the user pressed OK and the panel saved. */
	public static final int OK_OPTION = 1;
	/** What showDialog returns when the dialog was cancelled or closed. */
	public static final int CANCEL_OPTION = 0;

	/** The captions of the dialog buttons, in the current language. */
	public static String ok = caption("okButton", "OK");
	public static String cancel = caption("cancelButton", "Cancel");
	public static String revert = caption("revertButton", "Revert");

	static String caption(String key, String fallback)
	{
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/**
	 * Looks the button captions up again, for the dialogs opened from now on.
	 */
	public static void updateStaticLocale(Locale l)
	{
		ok = caption("okButton", "OK");
		cancel = caption("cancelButton", "Cancel");
		revert = caption("revertButton", "Revert");
	}

	public SaveablePanel()
	{
		super();
	}

	public SaveablePanel(LayoutManager layout)
	{
		super(layout);
	}

	/** Reads the values of the model into the controls. */
	public abstract void load() throws Exception;

	/**
	 * Writes the controls' values to the model. Returns false if they could not be saved (the
	 * dialog then stays open).
	 */
	public abstract boolean save() throws Exception;

	/** Whether the controls differ from the model. */
	public abstract boolean isDirty();

	/**
	 * The caption of the Revert button, or null for a dialog without one.
	 */
	protected String getRevertText()
	{
		return revert;
	}

	public int showDialog(Frame owner, String title)
	{
		return showDialog(owner, title, true, true);
	}

	/**
	 * Shows the panel in a dialog. A modal dialog blocks and returns OK_OPTION or CANCEL_OPTION;
	 * a modeless one returns CANCEL_OPTION at once and saves when OK is pressed later.
	 */
	public int showDialog(Frame owner, String title, boolean modal, boolean resizable)
	{
		final JDialog d = new JDialog(owner, title, modal);
		final int[] result = new int[] { CANCEL_OPTION };

		JButton okButton = new JButton(ok);
		JButton cancelButton = new JButton(cancel);
		String revertText = getRevertText();
		JButton revertButton = revertText == null ? null : new JButton(revertText);

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (commit(d))
				{
					result[0] = OK_OPTION;
					close(d);
				}
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result[0] = CANCEL_OPTION;
				close(d);
			}
		});
		if (revertButton != null)
		{
			revertButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						load();
					}
					catch (Exception ex)
					{
						showError(d, ex);
					}
				}
			});
		}

		JPanel buttons = new JPanel(new BorderLayout());
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		right.add(cancelButton);
		right.add(okButton);
		buttons.add(right, BorderLayout.EAST);
		if (revertButton != null)
		{
			JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			left.add(revertButton);
			buttons.add(left, BorderLayout.WEST);
		}
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		Component oldParent = getParent();
		content.add(this, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		d.setContentPane(content);
		d.getRootPane().setDefaultButton(okButton);
		d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		d.getRootPane().getActionMap().put("cancel", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				result[0] = CANCEL_OPTION;
				close(d);
			}
		});
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				result[0] = CANCEL_OPTION;
				close(d);
			}
		});
		d.setResizable(resizable);
		d.pack();
		d.setLocationRelativeTo(owner);
		d.setVisible(true);
		if (modal && oldParent == null && getParent() == content)
			content.remove(this);
		return result[0];
	}

	/**
	 * Takes in the typed text and saves. An exception is shown to the user and keeps the dialog open.
	 */
	boolean commit(Window w)
	{
		try
		{
			commitFields(this);
			return save();
		}
		catch (Exception e)
		{
			showError(w, e);
			return false;
		}
	}

	/** Takes in the text typed in the number fields of c and of the panels inside it. */
	static void commitFields(Container c)
	{
		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component child = c.getComponent(i);
			if (child instanceof FloatTextField)
				((FloatTextField) child).commit();
			else if (child instanceof Container)
				commitFields((Container) child);
		}
	}

	void close(JDialog d)
	{
		d.setVisible(false);
		d.dispose();
		// the keys (Ctrl+Z and the other shortcuts) go to the window again, also where no window
		// manager hands the focus back
		Window owner = d.getOwner();
		if (owner != null)
			(owner.getMostRecentFocusOwner() != null ? owner.getMostRecentFocusOwner() : owner).requestFocus();
	}

	static void showError(Component parent, Exception e)
	{
		e.printStackTrace();
		String msg = e.getLocalizedMessage();
		if (msg == null || msg.length() == 0)
			msg = e.toString();
		JOptionPane.showMessageDialog(parent, msg, "", JOptionPane.ERROR_MESSAGE);
	}

	/** The window this panel is shown in, if any. */
	public Window getWindow()
	{
		return SwingUtilities.getWindowAncestor(this);
	}
}
