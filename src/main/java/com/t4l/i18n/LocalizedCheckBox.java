/*
 * Provides a check box whose label and tooltip come from a Strings table by key and are refreshed
 * through updateLocale. The setters store a LocalizedString override and immediately rerun
 * updateLocale with the table's current locale.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class LocalizedCheckBox extends JCheckBox implements Localizable
{
    Strings strings;
    String key;
    LocalizedString text;
    LocalizedString tooltipText;
    public LocalizedCheckBox(String key)
    {
        this(Strings.getDefaultStrings(), key); 
    }
    public LocalizedCheckBox(Strings strings, String key)
    {
        this(strings, key, null, false);
    }
    public LocalizedCheckBox(Strings strings, String key, boolean selected)
    {
        this(strings, key, null, selected);
    }
    public LocalizedCheckBox(Strings strings, String key, Icon icon)
    {
        this(strings, key, icon, false);
    }
    public LocalizedCheckBox(Strings strings, String key, Icon icon, boolean selected)
    {
        super(strings.get(key), icon, selected);
        this.strings = strings;
        this.key = key;
        text = new LocalizedString.Basic(strings, key);
        updateLocale(strings.getLocale());
    }
    
    public void updateLocale(Locale l)
    {
        // Returns early while no table or key is set.
        if (strings == null || key == null) return;
        if (text == null)
            super.setText(strings.get(key));
        else
        {
            text.updateLocale(l);
            super.setText(text.getLocalizedText());
        }
        // Without an explicit tooltip, the entry key + "Tip" is looked up on each call; for
        // example, "wrap" reads "wrapTip". A missing entry clears the tooltip.
        if (tooltipText == null)
            super.setToolTipText(strings.get(key + "Tip"));
        else
        {
            tooltipText.updateLocale(l);
            super.setToolTipText(tooltipText.getLocalizedText());
        }
    }    
    
    /**
     * Passing null falls back to the key's own text on the next refresh. strings must already be
     * set, since its locale is read here.
     */
    public void setText(LocalizedString s)
    {
        text = s;
        updateLocale(strings.getLocale());
    }
    /**
     * The argument is treated as a message key.
     */
    public void setToolTipText(String s)
    {
        if (s != null)
            setToolTipText(new LocalizedString.Basic(s));
        else
            setToolTipText((LocalizedString)null);
    }
    public void setToolTipText(LocalizedString ls)
    {
        tooltipText = ls;
        updateLocale(strings.getLocale());
    }
    
}
