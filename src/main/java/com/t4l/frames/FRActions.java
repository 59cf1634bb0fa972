package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * The commands of a Frames window. Every menu item and toolbar button of the window is made from
 * one of these actions, and every one of them hands its event to the single listener given to
 * the constructor (the window's dispatcher, FRCommandDispatcher), which tells them apart by identity.
 * <p>
 * Each action has a strings key "Frames." plus its field name (for example
 * "Frames.saveAnimation"). Its name is read from key+"Menu" or the key itself, its tooltip from
 * key+"Tip"; menu items made here follow locale changes, and a key+"Shortcut" entry replaces the
 * default accelerator.
 */
public class FRActions {

	/** Prefix of every action's strings key. */
	public static final String KEY_PREFIX = "Frames.";

	/** Action property holding the strings key. */
	public static final String KEY_PROPERTY = "FRActions.key";

	/**
	 * Action property read by LocalizedMenuItem: when TRUE, the menu text ends with the
	 * "openDialogSuffix" string ("...").
	 */
	public static final String OPENS_DIALOG_PROPERTY = "opensDialog";

	/** The inset of toolbar buttons, as the window's own add-frame buttons use it. */
	static final int BUTTON_INSET = 3;

	// File
	public final AbstractAction newAnimation, openAnimation, closeAnimation, revertAnimation,
		saveAnimation, saveAnimationAs, printMenu, printStoryboardMenu, makeAnimation,
		openBatchConverter;

	// Edit
	public final AbstractAction undo, redo, cut, copy, paste, pasteMultiple, delete, duplicate,
		selectAll, selectSimilar, unselect, doChromakeying;

	// View
	public final AbstractAction cropToGuides, collapse, expand;

	// Frames and groups
	public final AbstractAction addFrame, addFrameBlank, addFrameFile, addFrameFolder, newGroup,
		group, ungroup, rename, stepNext, stepPrev, resize;

	// Content
	public final AbstractAction addImage, addText, addAudio, addAudioFile, addAudioRecord;

	// Tools
	public final AbstractAction arrowTool, scaleArrowTool, rotateArrowTool, skewArrowTool,
		pencilTool, penTool, addShape;

	final ActionListener listener;
	final boolean showIcons;
	final Strings strings = Strings.getDefaultStrings();

	/** Every action made here, in the order of creation. */
	private final Vector all = new Vector();

	/**
	 * @param showIcons
	 *            whether the actions carry their icons (toolbar buttons and menu items show
	 *            them).
	 * @param listener
	 *            receives the events of every action.
	 */
	public FRActions(boolean showIcons, ActionListener listener) {
		this.showIcons = showIcons;
		this.listener = listener;

		int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		int shiftMenu = menu | InputEvent.SHIFT_MASK;

		newAnimation = make("newAnimation", null, key(KeyEvent.VK_N, menu), false);
		openAnimation = make("openAnimation", "toolbarOpenAnimation.png", key(KeyEvent.VK_O, menu), true);
		closeAnimation = make("closeAnimation", null, key(KeyEvent.VK_W, menu), false);
		revertAnimation = make("revertAnimation", null, null, true);
		saveAnimation = make("saveAnimation", "toolbarSaveAnimation.png", key(KeyEvent.VK_S, menu), false);
		saveAnimationAs = make("saveAnimationAs", null, key(KeyEvent.VK_S, shiftMenu), true);
		printMenu = make("printMenu", null, key(KeyEvent.VK_P, menu), true);
		printStoryboardMenu = make("printStoryboardMenu", null, null, true);
		makeAnimation = make("makeAnimation", "toolbarMakeAnimation.png", key(KeyEvent.VK_E, menu), true);
		openBatchConverter = make("openBatchConverter", null, null, true);

		undo = make("undo", "toolbarUndo.png", key(KeyEvent.VK_Z, menu), false);
		// Redo is Shift+Command+Z on the Mac and Control+Y elsewhere.
		redo = make("redo", null, OSTricks.usingMac ? key(KeyEvent.VK_Z, shiftMenu) : key(KeyEvent.VK_Y, menu), false);
		cut = make("cut", null, key(KeyEvent.VK_X, menu), false);
		copy = make("copy", "toolbarCopy.png", key(KeyEvent.VK_C, menu), false);
		paste = make("paste", "toolbarPaste.png", key(KeyEvent.VK_V, menu), false);
		pasteMultiple = make("pasteMultiple", null, null, false);
		delete = make("delete", null, null, false);
		duplicate = make("duplicate", "toolbarDuplicate.png", key(KeyEvent.VK_D, menu), false);
		selectAll = make("selectAll", null, key(KeyEvent.VK_A, menu), false);
		selectSimilar = make("selectSimilar", null, null, false);
		unselect = make("unselect", null, key(KeyEvent.VK_A, shiftMenu), false);
		doChromakeying = make("doChromakeying", null, null, true);

		cropToGuides = make("cropToGuides", null, null, false);
		collapse = make("collapse", null, null, false);
		expand = make("expand", null, null, false);

		addFrame = make("addFrame", "toolbarAddFrame.png", null, false);
		addFrameBlank = make("addFrameBlank", "toolbarMenuFrameBlank.png", key(KeyEvent.VK_N, shiftMenu), false);
		addFrameFile = make("addFrameFile", "toolbarMenuFrameFile.png", null, true);
		addFrameFolder = make("addFrameFolder", "toolbarMenuFrameFolder.png", null, true);
		newGroup = make("newGroup", null, null, false);
		group = make("group", "toolbarGroup.png", key(KeyEvent.VK_G, menu), false);
		ungroup = make("ungroup", "toolbarUngroup.png", key(KeyEvent.VK_G, shiftMenu), false);
		rename = make("rename", null, null, false);
		stepNext = make("stepNext", null, null, false);
		stepPrev = make("stepPrev", null, null, false);
		resize = make("resize", "toolbarResize.png", null, true);

		addImage = make("addImage", null, null, true);
		addText = make("addText", "toolbarAddText.png", null, false);
		addAudio = make("addAudio", null, null, false);
		addAudioFile = make("addAudioFile", null, null, true);
		addAudioRecord = make("addAudioRecord", "toolbarAddAudioRecord.png", null, false);

		arrowTool = make("arrowTool", "toolbarArrowTool.png", null, false);
		scaleArrowTool = make("scaleArrowTool", null, null, false);
		rotateArrowTool = make("rotateArrowTool", null, null, false);
		skewArrowTool = make("skewArrowTool", null, null, false);
		pencilTool = make("pencilTool", "toolbarPencilTool.png", null, false);
		penTool = make("penTool", "toolbarPenTool.png", null, false);
		addShape = make("addShape", "toolbarAddShape.png", null, false);
	}

	private static KeyStroke key(int keyCode, int modifiers) {
		return KeyStroke.getKeyStroke(keyCode, modifiers);
	}

	/**
	 * One command: its event goes to the listener unchanged, so the source is the menu item or
	 * button that was used (the dispatcher maps a button back to its action).
	 */
	class FRAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		FRAction(String key) {
			putValue(KEY_PROPERTY, key);
		}

		public void actionPerformed(ActionEvent e) {
			if (listener != null)
				listener.actionPerformed(e);
		}
	}

	/**
	 * @param name
	 *            the field name; the strings key is KEY_PREFIX + name.
	 * @param iconFile
	 *            the icon in frames/resources, or null for none.
	 * @param accelerator
	 *            the default accelerator of its menu items, or null.
	 * @param opensDialog
	 *            whether the command asks for more before it runs (menu text gets "...").
	 */
	private AbstractAction make(String name, String iconFile, KeyStroke accelerator, boolean opensDialog) {
		String key = KEY_PREFIX + name;
		FRAction a = new FRAction(key);
		a.putValue(Action.NAME, getName(key));
		a.putValue(Action.SHORT_DESCRIPTION, getShortDescription(key));
		a.putValue(Action.ACTION_COMMAND_KEY, name);
		if (accelerator != null)
			a.putValue(Action.ACCELERATOR_KEY, accelerator);
		if (opensDialog)
			a.putValue(OPENS_DIALOG_PROPERTY, Boolean.TRUE);
		if (showIcons && iconFile != null) {
			Icon icon = loadIcon("frames/resources/" + iconFile);
			if (icon != null)
				a.putValue(Action.SMALL_ICON, icon);
		}
		all.add(a);
		return a;
	}

	private static Icon loadIcon(String path) {
		try {
			return (Icon) Tech4Learning.getIcon(path);
		} catch (RuntimeException e) {
			// missing art leaves the command without an icon
			System.err.println("FRActions: the icon \"" + path + "\" could not be loaded.");
			return null;
		}
	}

	/**
	 * The localized name for a key: key+"Menu", else the key's own entry, else the key.
	 */
	String getName(String key) {
		String s = strings.get(key + "Menu");
		if (s == null)
			s = strings.get(key);
		if (s == null)
			s = key;
		return s;
	}

	/**
	 * The short (one or two words) description of the command with this strings key, in the
	 * current language. Menus build labels such as "Select Similar Text" from it.
	 */
	public String getShortDescription(String key) {
		String s = strings.get(key);
		if (s == null)
			s = strings.get(key + "Menu");
		if (s == null) {
			Action a = getAction(key);
			if (a != null)
				s = (String) a.getValue(Action.NAME);
		}
		if (s == null)
			s = key;
		return s;
	}

	/**
	 * The action with this strings key, or null.
	 */
	public Action getAction(String key) {
		for (int a = 0; a < all.size(); a++) {
			Action action = (Action) all.get(a);
			if (key.equals(action.getValue(KEY_PROPERTY)))
				return action;
		}
		return null;
	}

	/**
	 * All the actions, in the order they were made.
	 */
	public AbstractAction[] getActions() {
		return (AbstractAction[]) all.toArray(new AbstractAction[all.size()]);
	}

	/**
	 * The strings key of an action made here, or null for any other action.
	 */
	public static String getKey(Action action) {
		Object key = action.getValue(KEY_PROPERTY);
		return key instanceof String ? (String) key : null;
	}

	/**
	 * Makes a menu item for an action. Items of this class's actions take their name, shortcut
	 * and mnemonic from the strings and follow locale changes; any other action (for example the
	 * preferences action) keeps its own name.
	 * 
	 * @param opensDialog
	 *            true if the command asks for more before it runs; the text then ends with "...".
	 */
	public LocalizedMenuItem makeMenuItem(Action action, boolean opensDialog) {
		if (opensDialog)
			action.putValue(OPENS_DIALOG_PROPERTY, Boolean.TRUE);
		String key = getKey(action);
		LocalizedMenuItem item = new LocalizedMenuItem(action, strings, key);
		if (key == null && opensDialog) {
			// Without a key the item does not relocalize itself, so the suffix is added here.
			String suffix = strings.get("openDialogSuffix");
			if (suffix == null)
				suffix = "...";
			String text = item.getText();
			if (text != null && !text.endsWith(suffix))
				item.setText(text + suffix);
		}
		return item;
	}

	/**
	 * Makes a toolbar button for an action. Its text and tooltip come from the strings
	 * (key+"Button", key+"Tip"), its icon from the action.
	 * 
	 * @param borderAlwaysPainted
	 *            whether the border shows also when the mouse is not over the button.
	 * @param toggle
	 *            whether the button stays selected, as the tool buttons do.
	 */
	public ToolbarButton makeToolbarButton(Action action, boolean borderAlwaysPainted, boolean toggle) {
		String key = getKey(action);
		LocalizedToolbarButton button = new LocalizedToolbarButton(action, BUTTON_INSET,
			borderAlwaysPainted, toggle, strings, key);
		button.setName(key == null ? (String) action.getValue(Action.NAME) : getName(key));
		return button;
	}

	/**
	 * Makes a toolbar button with a popup menu of more commands.
	 * 
	 * @param action
	 *            the button's own command.
	 * @param popupActions
	 *            the commands of the popup, in order.
	 * @param showItemIcons
	 *            for each popup command, whether its item shows the command's icon.
	 * @param borderAlwaysPainted
	 *            as for makeToolbarButton.
	 * @param toggle
	 *            as for makeToolbarButton. A toggle (tool) button keeps its own command for a
	 *            click and opens the popup when it is held down; any other button opens the popup
	 *            at once.
	 * @param makePopup
	 *            false if the caller attaches its own popup later (setPopupMenu); then no popup
	 *            is made here.
	 * @param itemsOpenDialogs
	 *            whether the popup's commands ask for more before they run ("..." after their
	 *            names).
	 */
	public ToolbarButton makeToolbarPopup(Action action, AbstractAction[] popupActions,
		boolean[] showItemIcons, boolean borderAlwaysPainted, boolean toggle, boolean makePopup,
		boolean itemsOpenDialogs) {
		ToolbarButton button = makeToolbarButton(action, borderAlwaysPainted, toggle);
		if (makePopup) {
			PressupMenu popup = new PressupMenu(button.getName(), button, toggle);
			for (int a = 0; a < popupActions.length; a++) {
				LocalizedMenuItem item = makeMenuItem(popupActions[a], itemsOpenDialogs);
				boolean icon = showItemIcons != null && a < showItemIcons.length && showItemIcons[a];
				if (!icon)
					item.setIcon(null);
				popup.add(item);
			}
			button.setPopupMenu(popup);
		}
		return button;
	}
}
