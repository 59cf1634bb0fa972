/*
 * Switches the running application to a new locale and pushes that change into every localizable
 * part of the UI. reset turns the stored roaming preference into a Locale and hands it to
 * updateAll. updateAll first updates the JVM default, the shared Strings and several components'
 * static texts, then walks every Frame. update recurses through containers, menus, popup menus and
 * owned windows, calling updateLocale on each Localizable and repacking windows. UpdateAllMembers
 * reaches localizable objects held in fields rather than in the component tree, by reflecting over
 * an object's class hierarchy.
 */
package com.t4l.i18n;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.TextContextualMenu;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class Localization
{
    
    public static void reset()
    {
        // The three fixed preference values map to known locales; any other value is treated as a
        // locale name such as "pt_BR" and parsed by createLocale.
        String pref = PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
        Locale l;
        if (pref.equals(Strings.LOCALE_DEFAULT))
            l = Strings.DEFAULT_JVM_LOCALE;
        else if (pref.equals(Strings.LOCALE_ENGLISH_UK))
            l = Locale.UK;
        else if (pref.equals(Strings.LOCALE_FRENCH))
            l = Locale.FRENCH;
        else
            l = createLocale(pref);
        updateAll(l);

    }

    public static Locale createLocale(String localeName)
    {
        // Splits at the first underscore: "pt_BR" gives language "pt" and country "BR", while "de"
        // has no underscore and gives a language-only locale. Everything after the first
        // underscore becomes the country.
        int underscoreIndex = localeName.indexOf('_');
        if (underscoreIndex != -1)
        {
            String country = localeName.substring(underscoreIndex + 1);
            return new Locale(localeName.substring(0, underscoreIndex), country);
        }
        else
        {
            return new Locale(localeName);
        }
    }
    
    public static void updateAll(Locale l)
    {
        Locale.setDefault(l);
        // Runs before the UIManager lookup below, so the OK label is fetched in the newly set
        // locale.
        Strings.updateLocale(l);

        // Sets the OK button text that option-pane dialogs use.
        UIManager.put("OptionPane.okButtonText", Strings.Get("okButton"));

        MessageDialog.updateLocale(l);
        
        SpellCheck.updateLocale(l);
        
        SaveablePanel.updateStaticLocale(l);
        FontAttributeSetChooser.updateStaticLocale(l);
        MiscFileDialog.updateLocale(l);


        // getFrames covers every frame the application has created, including hidden ones. Each
        // JFrame's menu bar is also passed to update on its own.
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++)
        {
            update(frames[i], l);
            if (frames[i] instanceof JFrame)
                update(((JFrame) frames[i]).getJMenuBar(), l);
        }
    }
    
    
    public static void update(Component c, Locale l)
    {
        update(c, l, "");
    }
    
    public static void update(Component c, Locale l, String tab)
    {
        if (c == null) return;
        tab = tab + "   ";
        // A text component's contextual menu is kept as a client property, not as a child, so the
        // container walk below would never reach it.
        if (c instanceof JTextComponent)
        {
            TextContextualMenu m = (TextContextualMenu) ((JTextComponent)c).getClientProperty("com.t4l.swing.TextContextualMenu");
            if (m != null)
                m.updateLocale(l);
        }
        
        if (c instanceof Localizable)
        {
            ((Localizable) c).updateLocale(l);
            // Invalidating lets the next layout pass account for the new text width.
            c.invalidate();
        }
        if (c instanceof Container)
        {
            
            Container container = (Container) c;
            for (int i = 0; i < container.getComponentCount(); i++)
            {
                update(container.getComponent(i), l, tab);
            }
        }
        // Menu items live in the menu's popup, not among the JMenu's own components, so they are
        // visited through getItem. A non-item entry such as a separator yields null, and update
        // returns at once.
        if (c instanceof JMenu)
        {
            JMenu m = (JMenu) c;
            for (int i = 0; i < m.getItemCount(); i++)
            {
                update(m.getItem(i), l, tab);
            }
        }
        if (c instanceof JPopupMenu)
        {
            JPopupMenu m = (JPopupMenu)c;
            MenuElement[] menuElements = m.getSubElements();
            for (int i = 0; i < menuElements.length; i++)
                update((Component) menuElements[i], l, tab);
        }        
        if (c instanceof Window)
        {
            Window w = (Window) c;
            // Owned windows such as dialogs are not children of the window, so they are visited
            // here. Packing then resizes the window to the preferred size of its relocalized
            // content, which is why an application frame records its size first.
            w.setLocale(l);
            Window[] ownedWindows = w.getOwnedWindows();
            for (int i = 0; i < ownedWindows.length; i++)
            {
                update(ownedWindows[i], l, tab);
            }
            // Store the current window size before repacking
            if (w instanceof ApplicationFrame)
                ((ApplicationFrame) w).saveWindowSize();
            w.pack();
            
        }
    }
    
    public static void UpdateAllMembers(Object genericObject, Locale l)
    {
        // Walks from the runtime class up to, but not including, Object, reading every declared
        // field of each class. A null field matches neither test below and is skipped.
        Class myClass = genericObject.getClass();
        while(myClass != null)
        {
            if (myClass.equals(Object.class))
                break;
            Field fields[] = myClass.getDeclaredFields();
            for(int i = 0; i < fields.length; i++)
            {
                try
                {
                    fields[i].setAccessible(true);
                    Object fieldInstance = fields[i].get(genericObject);
                    if (fieldInstance instanceof Component)
                        update((Component) fieldInstance, l);
                    else if (fieldInstance instanceof Localizable)
                        ((Localizable) fieldInstance).updateLocale(l);
                }
                catch(Exception ex)
                {
                    // A field that cannot be read is reported, and the walk continues with the
                    // next field.
                    System.err.println("Unable to localize: "  + myClass + ": " + ex);
                }
            }
            // Considering superclass.
            myClass = myClass.getSuperclass();
        }
    }
    
}
