/*
 * Toolbar button whose label and tooltip come from a Strings lookup on a key. Every constructor
 * hands off to init, which substitutes Strings.DEFAULT for null strings, derives tooltipKey as
 * key+"Tip" and applies the current locale. updateLocale picks the label from the "Button", "Menu"
 * and plain key strings in that order and builds the tooltip through a fallback chain. It also
 * passes the locale to any popup menu through Localization.update.
 */
package com.t4l.i18n;

import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * JButton that pulls localized strings from a Strings instance using a given
 * key. This class works nicely with LocalizedString -- allowing
 * language-update of a button.
 * 
 */
public class LocalizedToolbarButton extends ToolbarButton implements Localizable {
	Strings strings;
	String key;
	String tooltipKey;

	public LocalizedToolbarButton(Action action, Strings strings,
			String key) {
		super(action);
		init(strings, key);
	}
	
	private void init(Strings strings, String key) {
		this.strings = strings;
		if (strings == null)
			this.strings = Strings.DEFAULT;
		this.key = key;
		// A null or empty key leaves tooltipKey null, so the tooltip falls back to the action or
		// the existing tip.
		if (key != null && key.length() > 0)
			tooltipKey = key + "Tip";
		else
			tooltipKey = null;
		updateLocale(this.strings.getLocale());
	}

	public LocalizedToolbarButton(Action action, int inset,
			boolean borderAlwaysPainted, boolean toggle, Strings strings,
			String key) {
		super(action, inset, borderAlwaysPainted, toggle);
		init(strings, key);
	}

	public LocalizedToolbarButton(String imageFile, String text, String tip,
			Strings strings, String key) {
		// The text and tip reach the superclass first; init replaces them whenever a translation
		// exists.
		super(imageFile, text, tip);
		init(strings, key);
	}
	
	public LocalizedToolbarButton(String imageFile, String text, String tip,
			int inset, boolean borderAlwaysPainted, boolean toggle,
			Strings strings, String key) {
		super(imageFile, text, tip, inset, borderAlwaysPainted, toggle);
		init(strings, key);
	}

	public LocalizedToolbarButton(Icon icon, String tip, Strings strings, String key) {
		super(icon, tip);
		init(strings, key);
	}
	
	public LocalizedToolbarButton(Icon icon, String text, String tip, Strings strings, String key) {
		super(icon, text, tip);
		init(strings, key);
	}
	
	public LocalizedToolbarButton(Icon icon, String text, String tip,
			int inset, boolean borderAlwaysPainted, boolean toggle,
			Strings strings, String key) {
		super(icon, text, tip, inset, borderAlwaysPainted, toggle);
		init(strings, key);
	}
	
	public void setKey(String key) {
		// Takes effect only at the next updateLocale.
		this.key = key;
	}
	
	public void setToolTipKey(String key) {
		this.tooltipKey = key;
		if(this.strings != null) {
			updateLocale(this.strings.getLocale());
		}
	}
	
	public void setStrings(Strings strings) {
		// Setting null makes updateLocale return early.
		this.strings = strings;
	}
	
	public void updateLocale(Locale l) {
        if (strings == null) return;
		strings.setLocale(l);
        if (key != null) {
		    // For example, key "save" with no "saveButton" but "saveMenu" uses the menu text; if
		    // no variant is found the current text stays.
		    String buttonName = strings.get(key + "Button");
            // See if there's a menu name
            if(buttonName == null)
        		buttonName = strings.get(key + "Menu");
		    if(buttonName == null)
		    	buttonName = strings.get(key);
		    if (buttonName != null) {
		    	setText(buttonName);
		    }
		}
		// Tooltip priority is tooltipKey, then key+"Tip" (only without a tooltipKey), then key,
		// then the action's SHORT_DESCRIPTION, then the raw tooltipKey if there is no tip yet. For
		// example, key "open" tries "openTip" before "open".
		String toolTipText = null;
        if (this.tooltipKey != null) {
        	toolTipText = strings.get(this.tooltipKey);
        }
        if (toolTipText == null && this.tooltipKey == null && key != null) {
        	toolTipText = strings.get(key + "Tip");
        }
        if ( (toolTipText == null && key != null) ) {
        	toolTipText = strings.get(key);
        }
        if(toolTipText == null) {
        	Action action = this.getAction();
        	if(action != null) {
        		toolTipText = (String)action.getValue(Action.SHORT_DESCRIPTION);
        	}
        }
        // The raw key is used only when the button has no tooltip yet, so an existing tip is never
        // replaced by an untranslated key.
        if(toolTipText == null && getToolTipText() == null) toolTipText = tooltipKey;
		// A null result never clears a tooltip already set.
		if(toolTipText != null)
			super.setToolTipText(toolTipText);
		// Popup menu items are localized with the same locale so they change with the button.
		if(this.getPopupMenu() != null) {
            Localization.update(this.getPopupMenu(), l);
		}
	}	
}
