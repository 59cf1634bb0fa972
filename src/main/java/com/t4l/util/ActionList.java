package com.t4l.util;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Builds actions, toolbar buttons and menu items whose text, tips and shortcuts come from Strings
 * entries keyed by each action's RESOURCE_NAME.
 */
public abstract class ActionList {

	/**
	 * This is the platform's menu shortcut modifier, Command on Mac and Ctrl elsewhere.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	private static final String CONTEXTUAL_NAME = "contextual menu item name";

	public static final String RESOURCE_NAME = "resource name";

	/**
	 * Guards the creation methods and useMenuIcons.
	 */
	protected final Object synchronizationLock = new Object();

	/**
	 * This runs during superclass field initialization, before any subclass field is assigned. An
	 * implementation must not rely on subclass instance fields.
	 */
	public final ImageIcon popupArrow = getPopupArrowIcon();

	public final String openDialogSuffix = Strings.Get("openDialogSuffix");

	boolean useMenuIcons = false;

	private Vector registeredActions = new Vector();

	final ActionListener actionListener;

	public abstract ImageIcon getPopupArrowIcon();

	/**
	 * Creates an ActionList
	 * 
	 * @param useMenuIcons
	 *            If this is true, whenever menu items are created, they will be
	 *            given the icon listed in their DefaultAction.
	 * @param actionListener
	 *            An ActionListener which could receive actionPerformed callbacks
	 *            from objects created by this ActionList.
	 */
	public ActionList(boolean useMenuIcons, 
			final ActionListener actionListener) {
		this.useMenuIcons = useMenuIcons;
		this.actionListener = actionListener;
		for (int i = 0; i < registeredActions.size(); i++) {
			((DefaultAction) registeredActions.get(i)).setActionListener(actionListener);
		}

	}

	/**
	 * Creates an AbstractAction with the key given and the icon path.
	 * 
	 * @param key
	 *            The key whose resource name properties you provide
	 * @param iconPath
	 *            The path of the icon, or null for no icon.
	 */
	public AbstractAction makeAction(String key, String iconPath) {
		synchronized (synchronizationLock) {
			DefaultAction action = null;

			String shortDescription = Strings.Get(key);
			ImageIcon icon = null;
			if (iconPath != null) {
				// On Mac the file name gets a "mac" prefix. "icons/open.png" becomes
				// "icons/macopen.png" and "open.png" becomes "macopen.png".
				String iconMacPath = null;
				if (OSTricks.usingMac) {
					int i = iconPath.lastIndexOf("/");
					if (i == -1)
						iconMacPath = "mac" + iconPath;
					else
						iconMacPath = iconPath.substring(0, i + 1) + "mac" + iconPath.substring(i + 1);
				}
				if (iconMacPath != null) {
					// A NullPointerException from the lookup counts as "not found". The lookup
					// then falls back to the plain path, and after that to a placeholder.
					try {
						icon = Tech4Learning.getIcon(iconMacPath);
					} catch (NullPointerException e) {
					}
				}
				if (icon == null) {
					try {
						icon = Tech4Learning.getIcon(iconPath);
					} catch (NullPointerException e) {
					}
				}
				if (icon == null) {
					System.err.println("The icon path \"" + iconPath + "\" didn't link to a valid URL.");
					icon = new EmptyIcon(32, 2);
				}
			}
			// icon is null here only when iconPath was null.
			if (icon != null)
				icon.setDescription(shortDescription);
			action = new DefaultAction(shortDescription, icon);
			action.setActionListener(actionListener);
			registeredActions.add(action);
			// The tooltip prefers key + "Tip" and falls back to the action's own name string.
			String tip = Strings.Get(key + "Tip");
			if (tip != null)
				shortDescription = tip;
			action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
			// Later builders read this key to look up the "Button", "Menu", "Popup", "Tip",
			// "Shortcut" and "Contextual" variants.
			action.putValue(RESOURCE_NAME, key);
			return action;
		}
	}

	/**
	 * Returns a short description for the resource key provided.
	 * 
	 * @param resourceKey
	 *            The resource key to look up
	 */
	public String getShortDescription(String resourceKey) {
		return Strings.Get(resourceKey);
	}

	/**
	 * A list of menu items to icons.
	 */
	public Hashtable menuItemTable = new Hashtable();

	/**
	 * This method changes whether or not any menu items this ActionList creates
	 * will provide icons.
	 */
	public void setUsingMenuIcons(boolean b) {
		synchronized (synchronizationLock) {
			useMenuIcons = b;
			// Only items that are in the table get an icon back. Items whose action has no
			// SMALL_ICON stay without one.
			if (useMenuIcons) {
				Enumeration e = menuItemTable.keys();
				while (e.hasMoreElements()) {
					JMenuItem item = (JMenuItem) e.nextElement();
					ImageIcon icon = (ImageIcon) menuItemTable.get(item);
					item.setIcon(icon);
				}
			} else {
				Enumeration e = menuItemTable.keys();
				while (e.hasMoreElements()) {
					JMenuItem item = (JMenuItem) e.nextElement();
					item.setIcon(null);
				}

			}
		}
	}

	/**
	 * Returns whether or not menu items created bu this ActionList will have icons
	 * displayed.
	 */
	public boolean isUsingMenuIcons() {
		synchronized (synchronizationLock) {
			return useMenuIcons;
		}
	}

	/**
	 * Creates a ToolbarButton for the action with a popup menu of the given
	 * actions.
	 * <p>
	 * 
	 * @param action
	 *            The action for the ToolbarButton
	 * @param actionList
	 *            A list of DefaultActions to appear on the popup
	 * @param hasDialog
	 *            An array of boolean variables corresponding to whether they are
	 *            actions which open a dialog. This is provided so that proper
	 *            menu/popup text is provided.
	 */
	public ToolbarButton makeToolbarPopup(AbstractAction action, AbstractAction[] actionList, boolean[] hasDialog,
			boolean makeSmaller) {
		return makeToolbarPopup(action, actionList, hasDialog, makeSmaller, false, false, false);
	}

	/**
	 * Creates a ToolbarButton for the action with a popup menu of the given
	 * actions.
	 * <p>
	 * 
	 * @param action
	 *            The action for the ToolbarButton
	 * @param actionList
	 *            A list of DefaultActions to appear on the popup
	 * @param hasDialog
	 *            An array of boolean variables corresponding to whether they are
	 *            actions which open a dialog. This is provided so that proper
	 *            menu/popup text is provided.
	 */
	public ToolbarButton makeToolbarPopup(AbstractAction action, AbstractAction[] actionList, boolean[] hasDialog,
			boolean makeSmaller, boolean makeToggle, final boolean USE_PRESSUP_MENU, final boolean USE_ELECTED_ELEMENT) {
		synchronized (synchronizationLock) {
			ToolbarButton bButton = makeToolbarButton(action, makeSmaller, makeToggle);

			JPopupMenu popup;
			// PressupMenu is chosen whenever the runtime is 1.5 or later, whatever
			// USE_PRESSUP_MENU says.
			if (USE_PRESSUP_MENU || SystemConfiguration.getJavaVersion() >= 1.5) {
				popup = new PressupMenu(bButton.getName(), bButton, USE_ELECTED_ELEMENT);
			} else {
				popup = new FixedPopupMenu(bButton.getName());
			}
			JMenuItem[] items = new JMenuItem[actionList.length];
			for (int i = 0; i < items.length; i++) {
				String key = (String) actionList[i].getValue(RESOURCE_NAME);
				items[i] = new LocalizedMenuItem(actionList[i], Strings.getDefaultStrings(), key);
				if (OSTricks.usingWindows){
					// On Windows the armed or selected background is painted in a fixed colour
					// (209, 202, 168) instead of the look and feel's selection colour.
					items[i].setUI(new BasicMenuItemUI() {
	
					    protected void paintBackground(Graphics g, JMenuItem c, Color bgColor) {
	
					        ButtonModel md = menuItem.getModel();
	
					        Color oldColor = g.getColor();
					        int menuWidth = menuItem.getWidth();
					        int menuHeight = menuItem.getHeight();
	
					        if (menuItem.isOpaque()) {
					            g.fillRect(0, 0, menuWidth, menuHeight);
					            g.setColor(oldColor);
					        }
	
					        if (md.isArmed() || (menuItem instanceof JMenu && md.isSelected())) {
					        	g.setColor( new Color( 209,202,168));
					            g.fillRect(0, 0, menuWidth, menuHeight);
					            g.setColor(oldColor);
					        } else if (menuItem.isOpaque()) {
					            g.setColor(menuItem.getBackground());
					            g.fillRect(0, 0, menuWidth, menuHeight);
					            g.setColor(oldColor);
					        }
					    }
					});
					items[i].setFont( UIManager.getFont( "Menu.font"));
				}
				if (key != null) {
					String popupString = Strings.Get(key + "Popup");
					if (popupString != null)
						items[i].setText(popupString);
				}
	
				// With a null key this looks up "nullTip", because string concatenation turns null
				// into "null".
				String tipString = Strings.Get(key + "Tip");
				if (tipString == null)
					tipString = (String) actionList[i].getValue(Action.SHORT_DESCRIPTION);
				items[i].setToolTipText(tipString);
	
				// hasDialog must be at least as long as actionList. The suffix is added only when
				// it is not already there.
				if (hasDialog[i]) {
					String text = (String) items[i].getText();
					if( !text.endsWith( openDialogSuffix)) 
						text = text + openDialogSuffix;
					items[i].setText(text);
				}
	
				popup.add(items[i]);
	
			}
			// An empty actionList leaves the button without a popup.
			if (items.length > 0) {
				bButton.setPopupMenu(popup);
			}
	
			return bButton;
		}
	}

	/**
	 * Creates a ToolbarButton for the DefaultAction. If the makeSmaller flag is
	 * set, it has a 2 pixel inset. Otherwise it has a 5 pixel inset.
	 * <p>
	 * This module automatically looks in the appropriate resource Strings file for
	 * the key "[resourceName]Button". If a String does not exist there, it looks
	 * for the key "[resourceName]Menu". If it exists, it uses that String as the
	 * internal title. Otherwise it uses the regular resourceName title.
	 * <p>
	 * If a resourceName tip is provided, it is used for the ToolbarButton's tool
	 * tip text. Otherwise the action listener's value for the SHORT_DESCRIPTION
	 * key is used.
	 * 
	 * @param action
	 *            The action to which to align this ToolbarButton.
	 * @param makeSmaller
	 *            A boolean specifying whether to give the ToolbarButton a smaller
	 *            2-pixel inset (the original is 5 pixels).
	 */
	public ToolbarButton makeToolbarButton(AbstractAction action, boolean makeSmaller, boolean makeToggle) {
		int inset = 5;
		if (makeSmaller)
			inset = 2;
		return makeToolbarButton(action, makeToggle, inset);
	}

	/**
	 * Creates a ToolbarButton for the DefaultAction with the specified inset.
	 * <p>
	 * This module automatically looks in the appropriate resource Strings file for
	 * the key "[resourceName]Button". If a String does not exist there, it looks
	 * for the key "[resourceName]Menu". If it exists, it uses that String as the
	 * internal title. Otherwise it uses the regular resourceName title.
	 * <p>
	 * If a resourceName tip is provided, it is used for the ToolbarButton's tool
	 * tip text. Otherwise the action listener's value for the SHORT_DESCRIPTION
	 * key is used.
	 * 
	 * @param action
	 *            The action to which to align this ToolbarButton.
	 * @param inset
	 *            A value specifying how many pixels the button has inside it
	 */
	public ToolbarButton makeToolbarButton(AbstractAction action, boolean makeToggle, int inset) {
		synchronized (synchronizationLock) {
			String key = (String) action.getValue(RESOURCE_NAME);
			ToolbarButton bButton = new LocalizedToolbarButton(action, inset, false, makeToggle,
					Strings.getDefaultStrings(), key);

			// A key is required because all text lookups below are built from it.
			if (key == null)
				throw new IllegalArgumentException(
						"Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");

			// Text precedence is key + "Button", then key + "Menu", then key.
			String buttonName = Strings.Get(key + "Button");
			if (buttonName == null)
				buttonName = Strings.Get(key + "Menu");
			if (buttonName == null)
				buttonName = Strings.Get(key);
			bButton.setText(buttonName);

			String tip = Strings.Get(key + "Tip");
			if (tip == null)
				tip = (String) action.getValue(Action.SHORT_DESCRIPTION);
			bButton.setToolTipText(tip);
			return bButton;
		}
	}

	/**
	 * Creates a ToolbarWidget for the action with a popup menu of the given
	 * actions.
	 * <p>
	 * 
	 * @param action
	 *            The action for the ToolbarWidget
	 * @param actionList
	 *            A list of DefaultActions to appear on the popup
	 * @param hasDialog
	 *            An array of boolean variables corresponding to whether they are
	 *            actions which open a dialog. This is provided so that proper
	 *            menu/popup text is provided.
	 */
	public ToolbarWidget makeToolbarWidgetPopup(AbstractAction action, AbstractAction[] actionList, boolean[] hasDialog) {
		synchronized (synchronizationLock) {
			ToolbarWidget bButton = makeToolbarWidgetButton(action, false);
			JPopupMenu popup = new FixedPopupMenu(bButton.getName());
			JMenuItem[] items = new JMenuItem[actionList.length];
			for (int i = 0; i < items.length; i++) {
				items[i] = new JMenuItem(actionList[i]);
				String key = (String) actionList[i].getValue(RESOURCE_NAME);
				if (key != null) {
					String popupString = Strings.Get(key + "Popup");
					if (popupString != null)
						items[i].setText(popupString);
				}

				if (hasDialog[i]) {
					String text = (String) items[i].getText();
					// Here the suffix is appended without checking for an existing one.
					text = text + openDialogSuffix;
					items[i].setText(text);
				}

				popup.add(items[i]);

			}
			// The popup is attached even when actionList is empty.
			bButton.setPopupMenu(popup);
			return bButton;
		}
	}

	/**
	 * Creates a ToolbarWidget for the DefaultAction.
	 * <p>
	 * This module automatically looks in the appropriate resource Strings file for
	 * the key "[resourceName]Button". If a String does not exist there, it looks
	 * for the key "[resourceName]Menu". If it exists, it uses that String as the
	 * internal title. Otherwise it uses the regular resourceName title.
	 * <p>
	 * The action's value for the SHORT_DESCRIPTION key is used as the tool tip
	 * text.
	 * 
	 * @param action
	 *            The action to which to align this ToolbarWidget.
	 * @param makeSmaller
	 *            Not used.
	 */
	public ToolbarWidget makeToolbarWidgetButton(AbstractAction action, boolean makeSmaller) {
		synchronized (synchronizationLock) {
			String key = (String) action.getValue(RESOURCE_NAME);
			// The widget is always 15 by 15, and makeSmaller has no effect.
			ToolbarWidget bButton = new ToolbarWidget(action, 15, 15);

			if (key == null)
				throw new IllegalArgumentException(
						"Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");

			String buttonName = Strings.Get(key + "Button");
			if (buttonName == null)
				buttonName = Strings.Get(key + "Menu");
			if (buttonName == null)
				buttonName = Strings.Get(key);
			bButton.setText(buttonName);
			bButton.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
			return bButton;
		}
	}

	public String getContextualMenuItemName(Action action, boolean hasDialog) {
		String name1 = (String) action.getValue(RESOURCE_NAME);
		String name2 = (String) action.getValue(Action.NAME);
		// A key + "Contextual" entry overrides Action.NAME. A null key makes the lookup
		// "nullContextual".
		String menuName = Strings.Get(name1 + "Contextual");
		if (menuName != null)
			name2 = menuName;
		if (hasDialog)
			name2 = name2 + openDialogSuffix;
		return name2;
	}

	/**
	 * Makes a JMenuItem aligned to the Action given. Looks up the Action's
	 * resource name + "Contextual" in the default localized Strings. If it cannot
	 * find a String with that key, it depends on the Action's name property.
	 */
	public JMenuItem makeContextualMenuItem(Action action, boolean hasDialog) {
		synchronized (synchronizationLock) {
			return makeContextualMenuItem(action, hasDialog, Strings.getDefaultStrings(), openDialogSuffix);
		}
	}

	/**
	 * Makes a JMenuItem aligned to the Action given. Looks up the Action's
	 * resource name + "Contextual" in the default localized Strings. If it cannot
	 * find a String with that key, it depends on the Action's name property.
	 */
	
	public static JMenuItem makeContextualMenuItem(Action action, boolean hasDialog, Strings resourceKeys,
		String addition) {
		JMenuItem item = new LocalizedMenuItem(action, resourceKeys, (String) action.getValue(RESOURCE_NAME));
		String resourceName = (String) action.getValue(RESOURCE_NAME);

		if (item.getText() == null)
			item.setText("Untitled");
		if (item.getName() == null)
			item.setName("Untitled");
		// Contextual items never show a tooltip or an icon.
		item.setToolTipText(null);
		item.setIcon(null);
		

		// The override comes from Strings.Get, not from resourceKeys.
		String menuName = Strings.Get(resourceName + "Contextual");
		if (menuName != null)
			item.setText(menuName);
		if (hasDialog) {
			String text = item.getText();
			text = text + addition;
			item.setText(text);
		}
		return item;
	}

	/**
	 * Makes a JMenuItem for the Action.
	 * <p>
	 * This module automatically looks in the appropriate resource Strings file for
	 * the key "[resourceName]Menu". If a String does not exist there, it
	 * uses the regular resourceName title.
	 * <p>
	 * The resource name is read from the Action's RESOURCE_NAME property.
	 */

	public LocalizedMenuItem makeMenuItem(Action action, boolean hasDialog) {
		synchronized (synchronizationLock) {
			LocalizedMenuItem item = new LocalizedMenuItem(action, Strings.getDefaultStrings(), (String) action
					.getValue(RESOURCE_NAME));
			// The flag is stored on the action itself, so every item built from that action shares
			// it. updateJMenuItem reads it back.
			action.putValue("opensDialog", new Boolean(hasDialog));
			updateJMenuItem( item);
			if (item.getIcon() != null) {
				ImageIcon icon = (ImageIcon) item.getIcon();
				// This cast assumes the icon's image is a BufferedImage. Any other image type
				// throws ClassCastException. The icon is then scaled to 16 by 16.
				BufferedImage img = (BufferedImage) icon.getImage();
				BufferedImage smallerImg = ImageUtilities.createScaledImage(img, 16, 16, false, false);
				ImageIcon smallIcon = new ImageIcon(smallerImg);
				item.setIcon(smallIcon);
				menuItemTable.put(item, smallIcon);
			}
			return item;
		}
	}
	
	/**
	 * Reapplies the text, icon, shortcut and dialog suffix, and may be called again on an existing
	 * item. Items without an action are left unchanged.
	 */
	public void updateJMenuItem( JMenuItem item) {
		
		item.getText();
		Action action = item.getAction();
		if( action == null) 
			return;
		item.setToolTipText(null);

		String resourceName = (String) action.getValue(RESOURCE_NAME);

		if (item.getText() == null)
			item.setText("Untitled");
		if (item.getName() == null)
			item.setName("Untitled");
	
	
		if (action.getValue(Action.SMALL_ICON) != null) {
			// The icon is recorded before it may be cleared, so that setUsingMenuIcons(true) can
			// restore it.
			menuItemTable.put( item, action.getValue(Action.SMALL_ICON));
		}
		if( !useMenuIcons) {
			item.setIcon(null);
		}

		String menuShortcut = Strings.Get(resourceName + "Shortcut");
		if (menuShortcut != null && menuShortcut != null) {
			// a leading '*' is skipped; any characters after the key add shift
			int i = 0;
			// The shortcut value must be non-empty. For example, "*Z" gives mask+Z and "Z+" gives
			// mask+Shift+Z.
			if (menuShortcut.charAt(0) == '*') {
				i++;
			}
			char ch = menuShortcut.charAt(i);
			KeyStroke keyStroke = KeyStroke.getKeyStroke("" + ch);
			i++;
			// Mnemonics are set only on Windows and Linux, using the key code of the shortcut
			// character.
			if (OSTricks.usingWindows || OSTricks.usingLinux) {
				if (keyStroke != null) {
					int keyCode = keyStroke.getKeyCode();
					item.setMnemonic(keyCode);
				}
			}
			int alternativeKey = 0;
			if (menuShortcut.length() > i) {
				alternativeKey = InputEvent.SHIFT_MASK;
			}
			// "DELETE" is parsed whole as a keystroke with no modifier. Every other value uses its
			// single character.
			if( menuShortcut.equals( "DELETE")) { 
				item.setAccelerator( KeyStroke.getKeyStroke( menuShortcut));
			} else {
				// Adding the masks works because their bits do not overlap, so it is the same as
				// OR-ing them.
				item.setAccelerator(KeyStroke.getKeyStroke(ch, shortcutKeyMask + alternativeKey));
			}
		}

		// Menu text prefers key + "Menu", then key. If neither exists, the current text stays.
		String name = Strings.Get(resourceName + "Menu");
		if (name == null)
			name = Strings.Get(resourceName);
		if (name != null)
			item.setText(name);
		
		if (action.getValue("opensDialog") != null && ((Boolean) action.getValue("opensDialog")).booleanValue()) {
			String text2 = item.getText();
			// The check keeps repeated updates from stacking the suffix.
			if( !text2.endsWith( openDialogSuffix)) {
				text2 = text2 + openDialogSuffix;
				item.setText(text2);
			}
		}
	}
}
