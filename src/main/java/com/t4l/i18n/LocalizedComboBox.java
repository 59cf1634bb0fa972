/*
 * Provides a combo box whose entries are message keys but whose model shows their translations.
 * itemKeys keeps the caller's items in the same order as the model, and addItem and removeItem
 * keep both in step. updateLocale rebuilds the model from itemKeys in the new language while
 * keeping the selection. While it rebuilds, the suspended flag blocks action and item events; with
 * alwaysSort, the entries are re-sorted on every rebuild.
 */
package com.t4l.i18n;

import com.t4l.io.NaturalStringComparator;
import com.t4l.util.Strings;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class LocalizedComboBox extends JComboBox implements Localizable
{
    Strings strings;
    String key;
    /**
     * Holds the items as passed in, not their display text. Its order must match the model, so
     * that an index in one names the same entry in the other.
     */
    ArrayList itemKeys = new ArrayList();
    boolean alwaysSort = false;
    
    public LocalizedComboBox(Strings strings, String key)
    {
        this(strings, key, null, false);
    }
    public LocalizedComboBox(Strings strings, String key, String[] items)
    {
        this(strings, key, items, false);
    }
    
    public LocalizedComboBox()
    {
    }

    public LocalizedComboBox(Strings strings, String key, boolean alwaysSort)
    {
        this(strings, key, null, alwaysSort);
    }
    
    public LocalizedComboBox(Strings strings, String key, String[] items, boolean alwaysSort)
    {
        this.strings = strings;
        this.key = key;
        this.alwaysSort = alwaysSort;
        if (items != null)
        {
            // comparator is a field initializer, so it is already set when this constructor body
            // runs.
            if (alwaysSort)
                Arrays.sort(items, comparator);
            for (int i = 0; i < items.length; i++)
                addItem(items[i]);
        }
        updateLocale(strings.getLocale());
    }    
    
    public void addItem(Object item)
    {
        itemKeys.add(item);
        _addItem(item);
    }
    
    public void removeItem(Object item)
    {
        // The model holds the display value, so the key is translated to it before removal.
        itemKeys.remove(item);
        super.removeItem(getDisplayItem(item));
    }

    public void removeAllItems()
    {
        itemKeys.clear();
        super.removeAllItems();
    }
    
    private void _addItem(Object item)
    {
        // String items are looked up as keys and fall back to the key itself when no translation
        // exists; other objects are shown as they are.
        if (item instanceof String && !(item instanceof LocalizedString))
        {
            String localizedValue = null;
            
            if (strings != null)
                localizedValue = strings.get((String)item);
            else
                localizedValue = Strings.Get((String)item);
            
            if (localizedValue == null)
                localizedValue = (String)item;
                
                super.addItem(localizedValue);
        }
        else
            super.addItem(item);
    }

    private Object getDisplayItem(Object item)
    {
        if (item instanceof String && !(item instanceof LocalizedString))
        {
            String localizedValue = (strings != null) ? strings.get((String)item) : Strings.Get((String)item);
            if (localizedValue != null)
                return localizedValue;
        }
        return item;
    }

    Comparator comparator = new Comparator()
    {
        NaturalStringComparator stringComparator = new NaturalStringComparator();
        
	// Compares the text produced by get using NaturalStringComparator. String items are compared
	// by their raw key text, not their translation.
	public int compare(Object obj1, Object obj2)
	{
            String s1 = get(obj1);
	    String s2 = get(obj2);
	    return stringComparator.compare(s1, s2);
        }

        public String get(Object obj)
        {
            if (obj instanceof String)
                return (String)obj;
            else if (obj instanceof LocalizedString)
                return ((LocalizedString)obj).getLocalizedText();
            else if (obj instanceof JTextComponent)
                return ((JTextComponent)obj).getText();
            else if (obj instanceof JLabel)
                return ((JLabel)obj).getText();
            else
                return obj.toString();
        }
    };
    
    boolean suspended = false;
    public void updateLocale(Locale l)
    {
        // Rebuilding empties and refills the model, which would fire selection events. The flag
        // keeps listeners from seeing those interim changes, and the finally clause clears it even
        // if the rebuild throws.
        suspended = true;
        try
        {
            Object value = getSelectedItem();
            // The model is in itemKeys order, so the selected index gives the selected key even
            // when the shared strings have already switched language.
            int index = getSelectedIndex();
            // Example: with itemKeys ["small", "large"] and index 1, the key "large" is kept, and
            // after the rebuild its new translation is selected. With no selection, the old
            // selected value is used instead.
            Object selectedKey = (index >= 0 && index < itemKeys.size()) ? itemKeys.get(index) : null;
            // This changes the locale of the Strings table itself, which other components may
            // share.
            if (strings != null)
                strings.setLocale(l);
            if (key != null)
                setToolTipText(strings.get(key + "Tip"));
            super.removeAllItems();
            Object[] array = new Object[itemKeys.size()];
            int ctr = 0;
            Iterator iter = itemKeys.iterator();
            while (iter.hasNext())
            {
                Object item = iter.next();
                if (item instanceof Localizable)
                {
                    ((Localizable)item).updateLocale(l);
                }
                array[ctr++] = item;
            }
            if (alwaysSort)
            {
                Arrays.sort(array, comparator);
                // itemKeys is replaced by the sorted order so that it keeps matching the model
                // filled below.
                itemKeys = new ArrayList(Arrays.asList(array));
            }
            for (int i = 0; i < array.length; i++)
            {
                _addItem(array[i]);
            }
            setSelectedItem(selectedKey != null ? getDisplayItem(selectedKey) : value);
        }
        finally
        {
            suspended = false;
        }
    }

    /**
     * Both event overrides drop events only while updateLocale is rebuilding.
     */
    protected void fireActionEvent()
    {
        if (suspended) return;
        super.fireActionEvent();
    }

    protected void fireItemStateChanged(ItemEvent e)
    {
        if (suspended) return;
        super.fireItemStateChanged(e);
    }    
    
    
}
