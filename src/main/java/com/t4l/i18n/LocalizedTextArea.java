/*
 * Text area filled either from a Strings lookup on key or from a LocalizedString. The constructors
 * set the text but do not call updateLocale. updateLocale refreshes from the LocalizedString first
 * and then from the key, so when both exist the key's text is the one left showing.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JTextArea;

/**
 * Text area that can track a specific key, or track a LocalizedString instance.
 * 
 */
public class LocalizedTextArea extends JTextArea implements Localizable {
  public LocalizedTextArea(Strings strings, String key) {
    super(strings.get(key));
    this.strings = strings;
    this.key = key;
  }
  
    public LocalizedTextArea(Strings strings, String key, int rows, int columns) {
      super(strings.get(key),rows,columns);
      this.strings = strings;
      this.key = key;
    }
  
  public LocalizedTextArea(LocalizedString localizedString) {
    super(localizedString.getLocalizedText());
    // strings and key stay null here, so updateLocale uses only localizedString.
    this.localizedString = localizedString;
  }

  // Uses the default Strings instance
  public LocalizedTextArea(String key) {
    this(Strings.DEFAULT,key);
  }

  public void updateLocale(Locale l) {
    if (localizedString != null) {
      localizedString.updateLocale(l);
      setText(localizedString.getLocalizedText());
    }
    
    if ((strings != null) || (key != null) ) {
      strings.setLocale(l);
      setText(strings.get(key));
      String tooltip = strings.get(key + "Tip");
      // The tooltip changes only when key+"Tip" is found; otherwise the previous one stays.
      if(tooltip != null) {
          this.setToolTipText(tooltip);
      }
    }
  }
    
    Strings strings;
    String key;
  LocalizedString localizedString;
}
