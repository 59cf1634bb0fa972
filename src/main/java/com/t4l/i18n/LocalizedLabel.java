/*
 * Provides a label whose text comes from a LocalizedString and is re-read through updateLocale.
 * Most constructors build a Basic string from a key. One builds a Complex string made of a
 * translated key followed by a fixed suffix.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LocalizedLabel extends JLabel implements Localizable
{
    LocalizedString localizedText;
    String suffix;
    
    public LocalizedLabel()
    {
    }

    public LocalizedLabel(Icon icon)
    {
        super(icon);
    }

    public LocalizedLabel(Strings strings, String key)
    {
        this(new LocalizedString.Basic(strings, key));
    }

    public LocalizedLabel(String key)
    {
        this(Strings.getDefaultStrings(), key);
    }

    public LocalizedLabel(String key, int horizontalAlignment)
    {
        this(Strings.getDefaultStrings(), key, horizontalAlignment);
    }
    
    public LocalizedLabel(Strings strings, String key, String suffix)
    {
        // For key "name" and suffix ":", the label shows the translation of "name" followed by
        // ":".
        this(new LocalizedString.Complex().append(strings, key).append(suffix));
    }
    
    public LocalizedLabel(Strings strings, String key, int horizontalAlignment)
    {
        this(new LocalizedString.Basic(strings, key), null, horizontalAlignment);
    }
    
    public LocalizedLabel(String key, Icon icon, int horizontalAlignment)
    {
        this(new LocalizedString.Basic(Strings.getDefaultStrings(), key), icon, horizontalAlignment);
    }
    
    public LocalizedLabel(Strings strings, String key, Icon icon, int horizontalAlignment)
    {
        this(new LocalizedString.Basic(strings, key), icon, horizontalAlignment);
    }
    
    public LocalizedLabel(LocalizedString localizedText)
    {
        // The LocalizedString must be non-null here, because its text is read at once.
        super(localizedText.getLocalizedText());
        this.localizedText = localizedText;
    }
    
    public LocalizedLabel(LocalizedString localizedText, Icon icon, int horizontalAlignment)
    {
        super(localizedText.getLocalizedText(), icon, horizontalAlignment);
        this.localizedText = localizedText;
    }

    public String getTextKey()
    {
        // Only a Basic string has a single key; for any other kind this returns null.
        if (localizedText instanceof LocalizedString.Basic)
            return ((LocalizedString.Basic)localizedText).getKey();
        return null;
    }
    
    public void setText(LocalizedString newText)
    {
        localizedText = newText;
        // A null value keeps the current text, since updateLocale returns early.
        updateLocale(Strings.GetLocale());
    }

    public void updateLocale(Locale l)
    {
        if (localizedText == null) return;
        localizedText.updateLocale(l);
        // This resolves to the inherited String setter, not the LocalizedString overload, so there
        // is no recursion.
        setText(localizedText.getLocalizedText());
    }
}
