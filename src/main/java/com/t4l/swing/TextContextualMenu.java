package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * The Cut / Copy / Paste / Select All menu of a text field. install puts one on a text component:
 * it is kept as the client property CLIENT_PROPERTY (where Localization finds it) and opens on the
 * popup trigger, with the items enabled for the field's current state.
 */
public class TextContextualMenu extends JPopupMenu implements Localizable
{
	public static final String CLIENT_PROPERTY = "com.t4l.swing.TextContextualMenu";

	final JTextComponent text;
	LocalizedMenuItem cutItem, copyItem, pasteItem, selectAllItem;

	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			if (src == cutItem)
				text.cut();
			else if (src == copyItem)
				text.copy();
			else if (src == pasteItem)
				text.paste();
			else if (src == selectAllItem)
			{
				text.requestFocus();
				text.selectAll();
			}
		}
	};

	public TextContextualMenu(JTextComponent text)
	{
		this.text = text;
		Strings s = Strings.getDefaultStrings();
		cutItem = new LocalizedMenuItem(s, "TextContextualMenu.Cut");
		copyItem = new LocalizedMenuItem(s, "TextContextualMenu.Copy");
		pasteItem = new LocalizedMenuItem(s, "TextContextualMenu.Paste");
		selectAllItem = new LocalizedMenuItem(s, "TextContextualMenu.SelectAll");
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		addSeparator();
		add(selectAllItem);
		cutItem.addActionListener(actionListener);
		copyItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
	}

	/**
	 * Gives the text component a menu unless it already has one, and returns the menu.
	 */
	public static TextContextualMenu install(final JTextComponent text)
	{
		Object o = text.getClientProperty(CLIENT_PROPERTY);
		if (o instanceof TextContextualMenu)
			return (TextContextualMenu) o;
		final TextContextualMenu menu = new TextContextualMenu(text);
		text.putClientProperty(CLIENT_PROPERTY, menu);
		text.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				maybeShow(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				maybeShow(e);
			}

			void maybeShow(MouseEvent e)
			{
				if (e.isPopupTrigger() && text.isEnabled())
				{
					menu.updateItems();
					menu.show(text, e.getX(), e.getY());
				}
			}
		});
		return menu;
	}

	/**
	 * Cut needs an editable selection, copy a selection, paste an editable field.
	 */
	public void updateItems()
	{
		boolean selection = text.getSelectionStart() != text.getSelectionEnd();
		cutItem.setEnabled(selection && text.isEditable());
		copyItem.setEnabled(selection);
		pasteItem.setEnabled(text.isEditable());
		selectAllItem.setEnabled(text.getDocument().getLength() > 0);
	}

	public void updateLocale(Locale l)
	{
		cutItem.updateLocale(l);
		copyItem.updateLocale(l);
		pasteItem.updateLocale(l);
		selectAllItem.updateLocale(l);
	}
}
