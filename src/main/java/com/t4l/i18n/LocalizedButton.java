/*
 * Provides a button whose label and tooltip are tied to LocalizedString values and are re-read
 * from them whenever updateLocale runs. The constructors built from a Basic string also attach a
 * tooltip automatically when the strings table holds the key with "Tip" appended.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class LocalizedButton extends JButton implements Localizable
{
    /**
     * Source of the label. It is null when the button was built from an icon or an Action, and in
     * that case updateLocale leaves the label alone.
     */
    LocalizedString localizedString;
    LocalizedString localizedTooltip;
    
    public LocalizedButton(Strings strings, String key)
    {
        this(new LocalizedString.Basic(strings, key), null);
    }
    
    public LocalizedButton(String key)
    {
        this(new LocalizedString.Basic(Strings.getDefaultStrings(), key), null);
    }
    
    public LocalizedButton(LocalizedString localizedString, Icon icon)
    {
        super(localizedString == null ? null : localizedString.getLocalizedText(), icon);
        this.localizedString = localizedString;
        if (localizedString instanceof LocalizedString.Basic)
        {
            LocalizedString.Basic basic = (LocalizedString.Basic) localizedString;
            // For key "save" the tooltip key is "saveTip"; the tooltip is attached only when that
            // entry exists.
            if (basic.getStrings().get(basic.getKey() + "Tip") != null)
            {
                setToolTipText(basic.getStrings(), basic.getKey() + "Tip");
            }
        }
        
    }
    public LocalizedButton(LocalizedString localizedString)
    {
        this(localizedString, null);
    }
    
    public LocalizedButton(Icon icon)
    {
        this(null, icon);
    }
    
    public LocalizedButton(Action action)
    {
        super(action);
    }
    
    public LocalizedButton()
    {
    }

    public void setToolTipText(LocalizedString tooltip)
    {
        localizedTooltip = tooltip;
        if (tooltip != null)
            super.setToolTipText(tooltip.getLocalizedText());
    }
    
    public LocalizedString getToolTipLocalizedText()
    {
        return localizedTooltip;
    }
    public void setToolTipText(Strings strings, String key)
    {
        setToolTipText(new LocalizedString.Basic(strings, key));
    }
    /**
     * Without an Action, the argument is a message key, not display text. A null argument clears
     * the stored tooltip and leaves the displayed one as it is.
     */
    public void setToolTipText(String key)
    {
        if (getAction() != null)
        {
            // With an Action, Swing passes the short description here as plain text, not a key.
            localizedTooltip = null;
            super.setToolTipText(key);
        }
        else if (key != null)
            setToolTipText(new LocalizedString.Basic(key));
        else
            setToolTipText((LocalizedString) null);
    }

    /**
     * A null value stops further relocalizing but keeps the current label.
     */
    public void setText(LocalizedString newText)
    {
        localizedString = newText;
        if (newText != null)
            super.setText(newText.getLocalizedText());
    }

    public void setText(Strings strings, String key)
    {
        setText(new LocalizedString.Basic(strings, key));
    }

    public void updateLocale(Locale l)
    {
        // Each LocalizedString is moved to the new locale before its text is read back.
        if (localizedString != null)
        {
            localizedString.updateLocale(l);
            super.setText(localizedString.getLocalizedText());
        }
        if (localizedTooltip != null)
        {
            localizedTooltip.updateLocale(l);
            super.setToolTipText(localizedTooltip.getLocalizedText());
        }
    }
}
