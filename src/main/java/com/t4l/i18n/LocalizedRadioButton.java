/*
 * Radio button whose label is the Strings lookup of key and whose optional tooltip is kept as a
 * LocalizedString, both refreshed by updateLocale. All the convenience constructors end in the
 * four-argument one, which installs a key+"Tip" tooltip only when that string is non-empty.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * Radio button whose text and tooltip are looked up in a Strings instance
 * by key.
 *  
 */
public class LocalizedRadioButton extends JRadioButton implements Localizable {
    Strings strings;
	String key;
	LocalizedString localizedTooltip;
	
	public LocalizedRadioButton(String key) {
		this(Strings.getDefaultStrings(), key, null,false);
	}

    public LocalizedRadioButton(String key, boolean selected) {
        this(Strings.getDefaultStrings(), key, null,selected);
    }

    
	public LocalizedRadioButton(Strings strings, String key) {
		this(strings, key, null,false);
	}
	
	public LocalizedRadioButton(Strings strings, String key, Icon icon) {
		this(strings, key, icon, false);
	}
	
	public LocalizedRadioButton(Strings strings, String key, Icon icon, boolean selected) {
		super(strings.get(key), icon, selected);
		this.strings = strings;
		this.key = key;
		String tip = strings.get(key + "Tip");
		if(tip != null && tip.length() > 0) {
		    // Goes through the LocalizedString overload so the tooltip is stored and re-read by
		    // updateLocale.
		    this.setToolTipText(new LocalizedString.Basic(strings, key + "Tip"));
		}
        updateLocale(strings.getLocale());
	}
	
	/**
	 * Has no unchanged-locale check: every call switches strings and resets the text.
	 */
	public void updateLocale(Locale l) {
		if ((strings != null) && (key != null)) {
		    strings.setLocale(l);
			setText(strings.get(key));
			if(localizedTooltip != null) {
			    localizedTooltip.updateLocale(l);
			    super.setToolTipText(localizedTooltip.getLocalizedText());
			}
		}		
	}

    public void setToolTipText(LocalizedString tooltip) {
        this.localizedTooltip = tooltip;
        if(tooltip != null) {
            super.setToolTipText(tooltip.getLocalizedText());
        }
    }
    
    /**
     * A non-null argument is a key in Strings.DEFAULT, not literal text; Basic falls back to
     * showing the key when no string is found. Null clears both the stored and the shown tooltip.
     */
    public void setToolTipText(String key) {
        if(key != null) {
            setToolTipText(new LocalizedString.Basic(key));
        } else {
            localizedTooltip = null;
            super.setToolTipText(null);
        }
    }

    public LocalizedString getToolTipLocalizedText() {
        return localizedTooltip;
    }
}
