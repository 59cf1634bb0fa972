package com.t4l.editor;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Represents an editor. An editor is associated with a panel and accepts
 * certain kinds of {@link DocumentNode} objects, which might depend on the
 * current selection, too.
 * 
 */
public abstract class Editor implements Localizable {
	/*
	 * This delegates to @link{Editor#updateEditorLocale(Locale)}.
	 */
	public final void updateLocale(Locale locale) {
		updateEditorLocale(locale);
	}

	/**
	 * Override this to update the editors' components.
	 */
	public void updateEditorLocale(Locale locale) {
		// A null locale or a missing panel makes this a no-op.
		if (locale == null)
			return;
		JPanel panel = getPanel();
		if (panel == null)
			return;
		
		// This is pretty cheap and effective. But it will fail to update menu
		// items, the JPopup menu, or components that aren't in the hierarchy
		// (these need to be updated manually).
		Localization.update(panel, locale);
	}

	/**
	 * Read once when the class loads. Menu items already built keep the value that was current
	 * when they were made.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit()
			.getMenuShortcutKeyMask();

	public static final Insets normalInsets = new Insets(3, 3, 2, 3);

	/**
	 * Same as normalInsets but with 10 more pixels on the left.
	 */
	public static final Insets indentInsets = new Insets(3, 13, 2, 3);

	SelectionModel selectionModel;

	/**
	 * Applies this font to the component and its JComponent children, keeping
	 * each component's bold and italic styles. Exceptions (and their children)
	 * are left untouched.
	 */
	public static void setFont(JComponent component, Font font,
			Component[] exceptions) {
		if (exceptions == null) {
			exceptions = new Component[] {};
		}

		// Exceptions are matched by identity, and a match returns before recursing, so the
		// exception's whole subtree keeps its font.
		for (int i = 0; i < exceptions.length; i++) {
			if (exceptions[i] == component) {
				return;
			}
		}

		Font f = font;

		if (component.getFont() != null && component.getFont().isBold()) {
			f = f.deriveFont(Font.BOLD);
		}
		if (component.getFont() != null && component.getFont().isItalic()) {
			f = f.deriveFont(component.getFont().isBold() ? Font.BOLD
					| Font.ITALIC : Font.ITALIC);
		}

		component.setFont(f);

		for (int i = 0; i < component.getComponentCount(); i++) {
			Component t = component.getComponent(i);

			if (t instanceof JComponent) {
				// The original font is passed down rather than f, so each child's style comes from
				// its own current font and not from its parent's.
				setFont((JComponent) t, font, exceptions);
			}
		}
	}

	/**
	 * This must have a JList as its View, or there will be an error raised.
	 * 
	 * @param scrollPane
	 *            The scrollPane we are adding a listener to.
	 */
	public static void scrollListSelectionToVisible(JScrollPane scrollPane) {
		if (!(scrollPane.getViewport().getView() instanceof JList)) {
			throw new IllegalArgumentException(
					"This can only be applied to lists.");
		}
		// The check above runs only once. If the view is later replaced by something that is not a
		// JList, the cast in the listener will fail.
		scrollPane.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				scrollRectToVisible(e);
			}

			public void componentShown(ComponentEvent e) {
				scrollRectToVisible(e);
			}

			private void scrollRectToVisible(ComponentEvent e) {
				// Brings the selected rows into view. If they end below the view, the view scrolls
				// just far enough to show their bottom edge. For example, a view at y=100 with
				// height 50 and cells at y=160 with height 20 gives an offset of 30 and a new y of
				// 130. Otherwise the top of the selection is aligned with the top of the view.
				JScrollPane source = (JScrollPane) e.getSource();
				JViewport viewport = source.getViewport();
				JList list = (JList) viewport.getView();
				Rectangle cellBounds = list.getCellBounds(list
						.getMinSelectionIndex(), list.getMaxSelectionIndex());

				// getCellBounds gives null when nothing is selected, because both indices are then
				// -1.
				if (cellBounds == null) {
					return;
				}

				Rectangle viewRect = viewport.getViewRect();

				if (viewRect.contains(cellBounds)) {
					return;
				}

				if ((cellBounds.y + cellBounds.height) > (viewRect.y + viewRect.height)) {
					int offset = cellBounds.y + cellBounds.height - viewRect.y
							- viewRect.height;
					viewport.setViewPosition(new Point(cellBounds.x, viewRect.y
							+ offset));
				} else {
					viewport.setViewPosition(new Point(cellBounds.x,
							cellBounds.y));
				}
			}
		});
	}

	private ChangeListener changeListener = new ChangeListener() {

		Runnable updateRunnable = new Runnable() {

			public void run() {
				updatePanel();
			}
		};

		// Panel updates are skipped while the editor is hidden, and updatePanel is handed to the
		// event dispatch thread.
		public void stateChanged(ChangeEvent e) {
			if (shouldShow()) {
				MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
			}
		}
	};

	/**
	 * Makes a menu item with the specified text and keyboard shortcut. A
	 * leading * in the shortcut is ignored. The keyboard shortcut
	 * automatically has the correct control-key bitmask added to it
	 * corresponding to the key required for menu accelerators on the host OS.
	 * 
	 * @note You probably shouldn't use this without 'Strings', unless this
	 *       application doesn't run in any other language than English.
	 * @see makeMenuItem(String, String, boolean, Strings, String)
	 */
	public static LocalizedMenuItem makeMenuItem(String name, String shortcut) {
		return makeMenuItem(name, shortcut, false);
	}

	public static LocalizedMenuItem makeMenuItem(String name, String shortcut,
			Strings strings, String category) {
		return makeMenuItem(name, shortcut, false, strings, category);
	}

	/**
	 * Makes a menu item with the specified text, keyboard shortcut, and whether
	 * the item opens a dialog. A leading * in the shortcut is ignored. The
	 * keyboard shortcut automatically has the correct control-key bitmask
	 * added to it corresponding to the key required for menu accelerators on
	 * the host OS.
	 * 
	 * @note You probably shouldn't use this without 'Strings', unless this
	 *       application doesn't run in any other language than English.
	 * @see makeMenuItem(String, String, boolean, Strings, String)
	 */
	public static LocalizedMenuItem makeMenuItem(String name, String shortcut,
			boolean opensDialog) {
		return makeMenuItem(name, shortcut, opensDialog, null, null);
	}
	/**
	 * Makes a menu item with the specified text, keyboard shortcut, and whether
	 * the item opens a dialog (which appends "..."). A leading * in the
	 * shortcut is ignored; a shortcut longer than one character adds the
	 * shift key. The keyboard shortcut automatically has the correct
	 * control-key bitmask added to it corresponding to the key required for
	 * menu accelerators on the host OS.
	 * 
	 */
	public static LocalizedMenuItem makeMenuItem(String name, String shortcut,
			boolean opensDialog, Strings strings, String category) {
		// After the leading * is removed the shortcut must still hold at least one character,
		// because charAt(0) below needs it. For example, "*" alone would fail.
		if (shortcut != null && shortcut.startsWith("*")) {
			shortcut = shortcut.substring(1);
		}

		String suffix = "";
		if (opensDialog) {
			suffix = "...";
		}

		LocalizedMenuItem item = new LocalizedMenuItem(strings, category,
				suffix);
		if (shortcut == null) {
			return item;
		}
		char shortcutKey = shortcut.charAt(0);
		KeyStroke ks;
		// KeyStroke.getKeyStroke(String) cannot parse bracket characters, so these keystrokes are
		// built from key codes. They only feed the Windows mnemonic below.
		if (shortcutKey == '[') {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0);
		} else if (shortcutKey == ']') {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0);
		} else {
			ks = KeyStroke.getKeyStroke(shortcutKey + "");
		}

		// ks is null when the character does not parse as a key name, and in that case no mnemonic
		// is set.
		if (OSTricks.usingWindows && ks != null) {
			int i = ks.getKeyCode();
			item.setMnemonic(i);
		}

		int extraMask = 0;
		// Only the length matters, not the extra characters. For example, "SS" gives shift plus
		// the menu key and "S" gives just the menu key.
		if (shortcut.length() > 1) {
			extraMask = InputEvent.SHIFT_MASK;
		}

		// The char widens to int, so this calls getKeyStroke(int keyCode, int modifiers). The
		// character is therefore read as a key code, which matches VK_ codes for uppercase
		// letters, digits and the brackets. The masks are separate bits, so adding them is the
		// same as or-ing them.
		item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask
				+ extraMask));

		return item;
	}

	public Editor(SelectionModel model) {
		this();
		setSelectionModel(model);
	}

	public void setSelectionModel(SelectionModel m) {
		// The listener is removed from the old model so that it stops driving this editor's panel
		// updates.
		if (selectionModel != null) {
			selectionModel.removeChangeListener(changeListener);
		}
		selectionModel = m;
		if (m != null) {
			m.addChangeListener(changeListener);
		}
	}

	/**
	 * Truncates the value to the given number of decimal places.
	 */
	public static String round(double d, int places) {
		// Truncates toward zero instead of rounding. For example, round(3.14159, 2) scales to
		// 314.159, cuts to 314 and returns "3.14", and round(-1.239, 2) returns "-1.23". The text
		// comes from the double's own toString, so round(3, 2) gives "3.0".
		for (int i = 0; i < places; i++) {
			d = d * 10;
		}

		int x = (int) d;

		d = x;

		for (int i = 0; i < places; i++) {
			d = d / 10;
		}

		return d + "";
	}

	public Editor() {
	}

	/**
	 * Selects the objects in an editor. This may consist of adding to the
	 * selection or replacing the selection.
	 */
	public void select(DocumentNode[] objects, boolean replaceSelection) {
		// When adding, nothing happens if every object is already selected. Otherwise any child of
		// a VisualScrollPane is swapped for the pane itself, which overwrites entries in the
		// caller's array, and then the whole selection is set to that array.
		if (!replaceSelection && selectionModel.contains(objects)) {
			return;
		}

		for (int i = 0; i < objects.length; i++) {
			if (objects[i].getParent() instanceof VisualScrollPane) {
				objects[i] = objects[i].getParent();
			}
		}
		selectionModel.setSelection(objects);
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * Returns true whether the JComponent itself or any of its JComponent
	 * children have focus.
	 */
	public static boolean hasFocus(JComponent component) {
		// Focus held by a child that is not a JComponent is not detected.
		if (component.hasFocus()) {
			return true;
		}

		for (int i = 0; i < component.getComponentCount(); i++) {
			Object t = component.getComponent(i);
			if (t instanceof JComponent && hasFocus((JComponent) t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single static renderer is shared by every list that uses it, so its cached borders and
	 * spare label are shared too.
	 */
	private static ListCellRenderer labelCellRenderer = new ListCellRenderer() {

		Border iconBorder;

		Border emptyBorder;

		JLabel spareLabel;

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean hasFocus) {
			JLabel label = null;
			// JLabel values are rendered as themselves and have their border, colours and opacity
			// changed in place. Any other value shares one reused label, and a null value shows
			// "empty".
			if (value instanceof JLabel) {
				label = (JLabel) value;
			} else {
				if (spareLabel == null) {
					spareLabel = new JLabel();
				}
				label = spareLabel;
				String s = "empty";
				if (value != null) {
					s = value.toString();
				}
				label.setText(s);
				if (list != null) {
					label.setFont(list.getFont());
				}
			}

			if (iconBorder == null) {
				iconBorder = new EmptyBorder(1, 3, 1, 1);
			}

			if (emptyBorder == null) {
				emptyBorder = new EmptyBorder(1, 1, 1, 1);
			}

			// Labels with icons get 2 extra pixels of left padding.
			if (label.getIcon() == null) {
				label.setBorder(emptyBorder);
			} else {
				label.setBorder(iconBorder);
			}

			label.setOpaque(true);

			// On Linux the selection uses black text and the look and feel's list selection
			// background instead of the system highlight colours.
			if (isSelected) {
				label.setForeground(!OSTricks.usingLinux ? SystemColor.textHighlightText
						: Color.black);
				label.setBackground(!OSTricks.usingLinux ? SystemColor.textHighlight
						: UIManager.getColor("List.selectionBackground"));
			} else {
				label.setBackground(Color.white);
				label.setForeground(SystemColor.textText);

				// Unselected rows are opaque light gray only on Mac with this Java version check;
				// elsewhere they are transparent, which overrides the setOpaque(true) above.
				if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.39) {
					label.setOpaque(true);
					label.setBackground(new Color(244,244,244));
				} else {
					label.setOpaque(false);
				}
			}
			return label;
		}
	};

	/**
	 * Returns the union of the bounds of the selected visual components, or
	 * null if none are selected.
	 */
	public Rectangle2D getSelectionRectangle() {
		if (selectionModel == null) {
			throw new NullPointerException(
					"This editor needs an established SelectionModel to get the bounds of the selection.");
		}
		// Entries that are not VisualComponents are ignored. The result stays null when none of
		// the selected entries are visual.
		Rectangle2D r = null;
		Object[] selection = selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualComponent) {
				VisualComponent v = (VisualComponent) selection[i];
				if (r == null) {
					r = v.getBounds();
				} else {
					r.add(v.getBounds());
				}
			}
		}

		return r;
	}

	public static ListCellRenderer getLabelCellRenderer() {
		return labelCellRenderer;
	}

	/**
	 * This boolean indicates whether this editor should be shown. Panel
	 * updates on selection changes only happen while this is true.
	 * 
	 */
	public abstract boolean shouldShow();

	/**
	 * This boolean indicates whether this editor can work with the object as
	 * the selected object that has the "last selection point". If the object is
	 * null, this may not be acceptable.
	 */
	public abstract boolean acceptsObject(DocumentNode obj);

	/**
	 * The default font for editors.
	 */
	public static Font preferedFont = UIManager.getFont("Label.font")
			.deriveFont(11F);

	/**
	 * This is a final helper method that combines the
	 * "routines that use this editor need to be able to work on multiple objects simulataneously"
	 * paradigm. If this returns true, then there are not any types of objects
	 * which will cause crashes when trying to work with this editor. Note that
	 * the documentation for acceptsObject still applies, but we are merely
	 * working with an array of 'DocumentNode' now.
	 * 
	 * @param mustNotBeEmpty
	 *            Whether or not the array may be _empty_.
	 */
	public final boolean acceptsAllObjects(DocumentNode[] objects,
			boolean mustNotBeEmpty) {
		return acceptsAllObjects(Arrays.asList(objects), mustNotBeEmpty);
	}

	/**
	 * This is a final helper method that combines the
	 * "routines that use this editor need to be able to work on multiple objects simulataneously"
	 * paradigm. If this returns true, then there are not any types of objects
	 * which will cause crashes when trying to work with this editor. Note that
	 * the documentation for acceptsObject still applies, but we are merely
	 * working with a collection of 'DocumentNode' now.
	 * 
	 * @param mustNotBeEmpty
	 *            Whether or not the collection may be _empty_.
	 */
	public final boolean acceptsAllObjects(Collection objects,
			boolean mustNotBeEmpty) {
		// An empty collection is accepted unless mustNotBeEmpty is true. Every element must be a
		// DocumentNode, or the cast below throws ClassCastException.
		if (mustNotBeEmpty && objects.size() == 0) {
			return false;
		}

		Iterator iter = objects.iterator();
		while (iter.hasNext()) {
			DocumentNode o = (DocumentNode) iter.next();
			if (!acceptsObject(o)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true if this editor responds to the leading (i.e. most recently
	 * activated) selection. That selection can be null, which this method may
	 * or may not accept.
	 */
	public final boolean acceptsLeadingSelection() {
		DocumentNode leading = getLeadingSelection();
		return acceptsObject(leading);
	}

	/**
	 * Returns true if this editor responds to all the leaf nodes of the current
	 * selection.
	 */
	public final boolean acceptsLeafNodesInSelection(boolean mustBeNonEmpty) {
		DocumentNode[] selectionLeafNodes = getSelectionModel()
				.getLeafObjects();
		return acceptsAllObjects(selectionLeafNodes, mustBeNonEmpty);
	}

	/**
	 * Returns true if this editor responds to all objects in the current
	 * selection.
	 */
	public final boolean acceptsAllInSelection(boolean mustNotBeEmpty) {
		DocumentNode[] selection = getSelection();
		return acceptsAllObjects(selection, mustNotBeEmpty);
	}

	/**
	 * Returns the leading selection. The selection model for this editor must
	 * be non-null.
	 */
	public DocumentNode getLeadingSelection() {
		return getSelectionModel().getLeadingSelection();
	}

	/**
	 * Returns the selection. The selection model for this editor must be
	 * non-null.
	 */
	public DocumentNode[] getSelection() {
		return getSelectionModel().getSelection();
	}

	/**
	 * Returns the panel which has all the fittings for the editor.
	 */
	public abstract JPanel getPanel();

	/**
	 * This doesn't actually take one into account whether or not the editor is
	 * <code>shown</code>. That is, the editor should work even if it isn't
	 * shown.
	 */
	public abstract void updatePanel();

	/**
	 * Update the contextual menu for the clicked object and point. Does
	 * nothing by default.
	 */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
	}

	/**
	 * Update the object menu for this editor. Does nothing by default.
	 */
	public void updateObjectMenu(final JMenu objectMenu) {
	}

	/**
	 * Returns whether a contained text unit is being edited.
	 */
	public boolean isEditingTextBox() {
		DocumentNode obj = selectionModel.getLeadingSelection();
		// A scroll pane is unwrapped to its first child, matching how select stores a scroll pane
		// in place of its child.
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}

		if (obj instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox) obj;
			if (t.isEditing()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Goes through all of the editors and lets each one that accepts the
	 * clicked object update the contextual menu.
	 * 
	 * @param editors
	 *            could be null, so we deal with that case robustly
	 */
	public static void updateContextualMenuFromEditors(Editor[] editors,
			JPopupMenu contextMenu, DocumentNode targetObject, Point2D targetPoint) {
		if (editors == null) {
			return;
		}

		// Only the array itself may be null; a null element would throw.
		for (int i = 0; i < editors.length; i++) {
			if (editors[i].acceptsObject(targetObject)) {
				editors[i].updateContextualMenu(contextMenu, targetObject, targetPoint);
			}
		}
	}

	public int getEditingPanelAlignment() {
		return 1;
	}

	public boolean getEditingPanelVerticalFill() {
		return false;
	}

	public double getEditingPanelVerticalWeight() {
		return 0;
	}

	/**
	 * One UI instance per editor is shared by every separator this editor creates.
	 */
	ColorableSeparatorUI separatorUI = new ColorableSeparatorUI();

	public JSeparator getJSeparator(int orientation) {
		JSeparator s = new JSeparator(orientation);
		s.setUI(separatorUI);
		return s;
	}
}
