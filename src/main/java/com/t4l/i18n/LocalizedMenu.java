/*
 * Provides a menu whose label is looked up by key in a Strings table, refreshed through
 * updateLocale, and deep-copied by clone. Every constructor stores the table and key and then runs
 * updateLocale. updateLocale sets the table's locale and hands the refresh to
 * LocalizedMenuItem.updateMenuItem.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JSeparator;

public class LocalizedMenu extends JMenu implements Localizable
{
    /**
     * Menu shortcut modifier of the default toolkit, read once when the class loads.
     */
    public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    Strings strings;
    String key;
    Action action;
    boolean tearoff = false;
    public LocalizedMenu(Strings strings, String key)
    {
        super(strings.get(key));
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    
    public LocalizedMenu(String key)
    {
        this(Strings.DEFAULT, key);
    }
    
    public LocalizedMenu(Action action, Strings strings, String key)
    {
        super(action);
        this.action = action;
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }

    public LocalizedMenu(String text, boolean tearoffEnabled, Strings strings, String key)
    {
        super(text, tearoffEnabled);
        this.strings = strings;
        this.key = key;
        tearoff = tearoffEnabled;
        updateLocale(strings.getLocale());
    }
    
    public String getKey()
    {
      return key;
    }

    /**
     * Changing the key or the table does not relabel the menu until the next updateLocale.
     */
    public void setKey(String key)
    {
      this.key = key;
    }

    public Strings getStrings()
    {
      return strings;
    }

    public void setStrings(Strings strings)
    {
      this.strings = strings;
    }

    
    public void updateLocale(Locale l)
    {
        if (strings == null || key == null) return;
        // Sets the locale on the Strings table itself, which other components may share.
        strings.setLocale(l);
        LocalizedMenuItem.updateMenuItem(this, strings, key, null);
    }

    public Object clone() throws CloneNotSupportedException
    {
        LocalizedMenu clone;
        // The copy is rebuilt from the Action, or else from the current text and tear-off flag,
        // and then its children are copied one by one.
        if (action != null)
            clone = new LocalizedMenu(action, strings, key);
        else
            clone = new LocalizedMenu(getText(), tearoff, strings, key);

        int componentCount = getMenuComponentCount();
        for (int i = 0; i < componentCount; i++)
        {
            // Localized submenus and items are cloned recursively, and separators are recreated
            // with the same orientation. Any other component is not copied, and a message goes to
            // standard error.
            Component comp = getMenuComponent(i);
            if (comp instanceof LocalizedMenu)
            {
                LocalizedMenu m = (LocalizedMenu)comp;
                clone.add((LocalizedMenu)m.clone());
            }
            else if (comp instanceof LocalizedMenuItem)
            {
                LocalizedMenuItem m = (LocalizedMenuItem)comp;
                clone.add((LocalizedMenuItem)m.clone());
            }
            else if (comp instanceof LocalizedCheckBoxMenuItem)
            {
                LocalizedCheckBoxMenuItem m = (LocalizedCheckBoxMenuItem)comp;
                clone.add((LocalizedCheckBoxMenuItem)m.clone());
            }
            else if (comp instanceof JSeparator)
            {
                JSeparator s = (JSeparator)comp;
                clone.add(new JSeparator(s.getOrientation()));
            }
            else
                System.err.println("Unable to clone type: " + comp);
        }
        return clone;
    }
}
