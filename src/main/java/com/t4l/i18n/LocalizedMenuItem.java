/*
 * Builds Swing menu items whose text, accelerator, mnemonic and tooltip come from a Strings lookup
 * on a key plus the suffixes "Menu", "Shortcut", "Mnemonic" and "Tip". Each constructor stores the
 * strings and key and then calls updateLocale. updateLocale switches the Strings instance to the
 * locale and runs updateMenuItem only when that locale differs from the one recorded in myLocale.
 * The static update methods accept any JMenuItem, so plain items can be localized the same way.
 */
package com.t4l.i18n;

import com.t4l.OSTricks;
import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * JMenuItem that pulls localized strings from a Strings instance using a given
 * key. This class works nicely with LocalizedString -- allowing
 * language-update of a menu.
 * 
 */
public class LocalizedMenuItem extends JMenuItem implements Localizable {
	/**
	 * Accelerator modifier, read once from the default toolkit when the class loads;
	 * updateMenuShortcut adds Shift to it when the shortcut string has extra characters.
	 */
	public static int shortcutKeyMask = Toolkit.getDefaultToolkit()
	.getMenuShortcutKeyMask();

	/**
	 * Stays null until the first successful updateLocale, so the constructors' call always applies
	 * when strings and key are set.
	 */
	Locale myLocale = null;

	// --------------------------------------------------------------------------
	// Create a new menu item with a name set in a Strings file
	public LocalizedMenuItem(String key) {
		this(Strings.DEFAULT, key);
	}
	
	public LocalizedMenuItem(Strings strings, String key) {
		// The superclass first shows the plain lookup for key; updateLocale then replaces it with
		// the "Menu" variant and suffix when one exists.
		super(strings.get(key));
		this.strings = strings;
		this.key = key;
		updateLocale(strings.getLocale());
	}

	public LocalizedMenuItem(Icon icon, Strings strings, String key) {
        super(strings.get(key), icon);
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
	
	public LocalizedMenuItem(Strings strings, String key, String suffix) {
		super(strings.get(key));
		this.strings = strings;
		this.key = key;
		this.suffix = suffix;
		updateLocale(strings.getLocale());
	}

	public LocalizedMenuItem(Action action, Strings strings, String key) {
		super(action);
		this.action = action;
		this.strings = strings;
		this.key = key;
		updateLocale(strings.getLocale());
	}

	/**
	 * The text argument is shown only until updateLocale replaces it, unless key is null.
	 */
	public LocalizedMenuItem(String text, Icon icon, Strings strings, String key) {
		super(text, icon);
		this.strings = strings;
		this.key = key;
		this.icon = icon;
		updateLocale(strings.getLocale());
	}

	public LocalizedMenuItem(String text, int mnemonic, Strings strings,
			String key) {
		super(text, mnemonic);
		this.strings = strings;
		this.key = key;
		updateLocale(strings.getLocale());
	}

	public String getKey() {return this.key;}
	public void setKey(String key) {
		this.key = key;
		// Applies the update directly rather than through updateLocale, whose unchanged-locale
		// check would skip it.
		updateMenuItem(this, strings, key,suffix);
	}
	
	public Strings getStrings() {return strings;}
	public void setStrings(Strings strings) {this.strings = strings;}
	
	String key;
    String suffix = "";
    Strings strings;
    Action action;
    Icon icon;

    public Locale getLocale() { return this.myLocale; }

	
	/**
	 * Name runs before shortcut because the mnemonic fallback in updateMenuShortcut reads the text
	 * that updateMenuName has just set.
	 */
	public static void updateMenuItem(JMenuItem menuItem, Strings strings,
			String key, String suffix) {
		updateMenuName(menuItem, strings, key, suffix);
		updateMenuShortcut(menuItem, strings, key);
		updateMenuTooltip(menuItem, strings, key);
	}

	public static void updateMenuTooltip(JMenuItem menuItem, Strings strings,
			String key) {
		// Only an existing non-empty tooltip is replaced; an item with no tooltip keeps none even
		// when key+"Tip" exists.
		if ((menuItem.getToolTipText() == null)
				|| (menuItem.getToolTipText().length() <= 0))
			return;
		String tooltip = strings.get(key + "Tip");
		if (tooltip != null)
			menuItem.setToolTipText(tooltip);
	}

	public static void updateMenuShortcut(JMenuItem menuItem, Strings strings,
			String key) {		
		// Format: an optional leading '*' is skipped, the next character is the key, and any
		// character after it adds Shift. "*S" gives menu mask + S, while "Sx" gives menu mask +
		// Shift + S.
		String shortcutKey = strings.get(key + "Shortcut");
		if (shortcutKey != null) {
			if (shortcutKey.length() > 0) {
				int i = 0;
				if(shortcutKey.charAt(i) == '*') i++;
				char keyChar = shortcutKey.charAt(i);
				// getKeyStroke(String) parses a key name, so it may return null for characters it
				// cannot name, which skips the mnemonic.
				KeyStroke ks = KeyStroke.getKeyStroke(keyChar + "");
				if ((OSTricks.usingWindows || OSTricks.usingLinux) && ks != null) {
				    int keyCode = ks.getKeyCode();
				    menuItem.setMnemonic(keyCode);
				}
				int extraMask = 0;
				if(shortcutKey.length() > i+1) extraMask = InputEvent.SHIFT_MASK; // extra characters add Shift
				// A JMenu rejects accelerators, so only leaf items get one.
				if (menuItem instanceof JMenuItem && !(menuItem instanceof JMenu)) {
					// The char widens to the int key-code overload, so an uppercase letter or
					// digit maps to the VK_ code of the same value.
					menuItem.setAccelerator(KeyStroke.getKeyStroke(
						keyChar,shortcutKeyMask + extraMask));
				}
			}
		}
		// Mnemonic from the strings, or else the first character of the text
		if(OSTricks.usingWindows || OSTricks.usingLinux) {
			// Runs after the accelerator branch, so on Windows and Linux this mnemonic replaces
			// any set from the shortcut.
			KeyStroke ks = null;
			String mnemonic = strings.get(key + "Mnemonic");
			if(mnemonic != null) {
				ks = KeyStroke.getKeyStroke(mnemonic);
			} else {
				if( ( menuItem.getText() != null ) && 
					( !"".equals(menuItem.getText()) ) ) {
					// use the first character
					ks = KeyStroke.getKeyStroke( menuItem.getText().substring(0,1));
				}
			}
			if(ks != null) {
			    int keystrokeCode = ks.getKeyCode();				
			    menuItem.setMnemonic(keystrokeCode);
			}
		}
	}

	/**
	 * Text is the "Menu" string, else the key's own string, else the raw key, plus a non-null
	 * suffix. The component name gets the same base text without the suffix. For example, with no
	 * "openMenu", "open" as "Open" and suffix "..." the text is "Open...".
	 */
	public static void updateMenuName(JMenuItem menuItem, Strings strings, String key, String suffix) {
	    // Look for a menu-size version of the string
	    String menuName = strings.get(key + "Menu");
	    if(menuName == null) { 
	        // if no string for menus exists, use the default one
	        menuName = strings.get(key);
        }
	    if (menuName != null) {
	        if(suffix != null) {
	            menuItem.setText( menuName + suffix );
			} else {
			    menuItem.setText(menuName);
			}
	        menuItem.setName(menuName);
	    } else {
	        if(suffix != null) {
	            menuItem.setText( key + suffix );
			} else {
	            menuItem.setText(key);
			}
            menuItem.setName(key);
	    }
		Action action = menuItem.getAction();
		// Actions whose "opensDialog" value is true get "openDialogSuffix" appended; the endsWith
		// check keeps repeated updates from appending it twice.
		if(action != null) {
			if( (action.getValue("opensDialog") != null) &&
					((Boolean)action.getValue("opensDialog")) ){
				String mname = menuItem.getText();
				String opensSuffix = strings.get("openDialogSuffix");
				if(opensSuffix != null && !mname.endsWith(opensSuffix)) { 
					mname = mname + opensSuffix;
					menuItem.setText(mname);
				}
			}
		}

	}

	/**
	 * Update the texts of the menu item for the given locale. Nothing is
	 * updated if the strings or the key are missing or the locale has not
	 * changed.
	 */
	public void updateLocale(Locale l) {
		// l must not be null. The Strings instance itself is switched, which affects every other
		// holder of that instance.
		if ((strings != null) && (key != null)
				&& (l.equals(myLocale) == false)) {
			strings.setLocale(l);
			// Read back from strings, so the next call compares against the locale that strings
			// reports.
			myLocale = strings.getLocale();
			updateMenuItem(this, strings, key,suffix);
		}
	}
	
    /**
     * Builds a fresh item through a constructor instead of super.clone, then copies the icon and
     * mnemonic.
     */
    public Object clone() throws java.lang.CloneNotSupportedException {
        LocalizedMenuItem item = null;
        if(action != null) {
            item = new LocalizedMenuItem(action,strings,key);
        } else {
            item = new LocalizedMenuItem(strings,key);
        }
        if(this.getIcon() != null) {item.setIcon(this.getIcon());}
        if(this.getMnemonic() != -1) {item.setMnemonic(this.getMnemonic());}
        return item;
     }
}
