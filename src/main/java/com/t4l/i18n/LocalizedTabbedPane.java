/*
 * Tabbed pane that translates tab titles and tooltips through a Strings instance. addTab stores
 * the translated title and records translation to key in tabsHash. getTitleAt maps the stored
 * title back to its key and looks it up again, so the title follows the current locale. Tooltips
 * are stored as keys and translated only when read.
 */
package com.t4l.i18n;

import com.t4l.swing.RepaintableTabbedPane;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.plaf.TabbedPaneUI;

/**
 * Localizable tab---uses an embedded Strings defaulting to the default Strings instance
 * to look up names of tabs by the original name at construction.
 * 
 */
public class LocalizedTabbedPane extends RepaintableTabbedPane implements Localizable {
    Strings strings;
    
    public LocalizedTabbedPane() {this(Strings.getDefaultStrings());}
    public LocalizedTabbedPane(Strings s) {
        this.strings = s;
    }

    public String getTitleAt(int index) {        
        // The stored title is the translation made by addTab, or the raw title when none was
        // found.
        String titleKey = super.getTitleAt(index);
        if(titleKey != null) {
        	String localized;
        	// For example, if "general" was added as "General", tabsHash maps "General" to
        	// "general", which is looked up again here; titles not in the table are looked up as
        	// keys themselves.
        	if(tabsHash.containsKey(titleKey)) {
        		localized = strings.get((String)tabsHash.get(titleKey));        		
        	} else {        		
        		localized = strings.get(titleKey);
        	}
        	if(localized != null) return localized;
        	return titleKey;
        }
        return null;
    }

    public String getToolTipText(MouseEvent event) {
        String tipKey = super.getToolTipText(event);
        // Unlike titles, a missing tooltip translation gives null rather than the key.
        if(tipKey != null) return strings.get(tipKey);
        return null;
    }
    public String getToolTipTextAt(int index) {
        String tipKey = super.getToolTipTextAt(index);
        if(tipKey != null) return strings.get(tipKey);
        return null;
    }

    /**
     * For each title known to tabsHash, the key's new translation is added to the table with the
     * same key; older entries stay. The tab's stored title becomes the key itself, which
     * getTitleAt then translates directly.
     */
    public void updateLocale(Locale l) {
        strings.setLocale(l);
        // get the titles as they are...
        int c = this.getTabCount();
        for(int i=0; i<c; i++) {
            String titleKey = super.getTitleAt(i);
            if(tabsHash.containsKey(titleKey)) {
            	String title = (String)tabsHash.get(titleKey);
            	String localizedTitle = strings.get(title);
            	if( localizedTitle != null && localizedTitle.length() > 0 ) {
            		tabsHash.put(localizedTitle, title);
            		this.setTitleAt(i, title);
            	}
            }
        }
    }
    
    Hashtable tabsHash = new Hashtable();
    public void addTab(String title, Component component) {
		// A null title, or a lookup that is null or empty, leaves the title untranslated and
		// unrecorded.
		if(title != null) {
		    String localizedTitle = strings.get(title);
		    if(localizedTitle != null && localizedTitle.length() > 0) {
		    	tabsHash.put(localizedTitle, title);
	    		title = localizedTitle;
		    }
		}		
    	super.addTab(title, component);
    }
    
    public void setUI(TabbedPaneUI ui) {
    	TabbedPaneUI currentUI = getUI();
    	// Keeps a current UI whose class name starts with com.t4l when the new one does not, and
    	// only prints a message.
    	if( 
    			currentUI != null &&
    			currentUI.getClass().getName().startsWith("com.t4l") &&
    			(ui == null || !ui.getClass().getName().startsWith("com.t4l"))) {
    		System.out.println("Not switching LocalizedTabbedPane UI to " + ui);
    	} else {
    		super.setUI(ui);
    	}
    }
}
