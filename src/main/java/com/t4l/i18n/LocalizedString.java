/*
 * Models text that can be rendered again in a new locale: getLocalizedText gives the current text
 * and updateLocale switches what backs it. Trivial wraps fixed text, Basic looks up a key in
 * Strings with optional arguments, Complex concatenates a list of parts and Abbreviated shortens
 * another instance. toString and compareTo are final and both use getLocalizedText, so sorting
 * follows the current language.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Localized strings may update with locale changes.
 * 
 */
public abstract class LocalizedString implements Localizable, Comparable {
  public final String toString() {
    return getLocalizedText();
  }

  /**
   * Simple trivial implementation--where the inner string doesn't change with
   * locale changes.
   */
  public static class Trivial extends LocalizedString {
    String innerString;

    public Trivial(String s) {
      // Rejecting null lets equals and hashCode use innerString without checks.
      if (s == null) {
        throw new IllegalArgumentException(
            "Trivial LocalizedString cannot have null inner string");
      }
      innerString = s;
    }

    public String getLocalizedText() {
      return innerString;
    }

    /**
     * Compares against another Trivial's inner string, so only a Trivial with the same text
     * counts as equal.
     */
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      } else if (!(o instanceof LocalizedString.Trivial)) {
        return false;
      } else {
        return innerString.equals(((LocalizedString.Trivial) o).innerString);
      }
    }

    public int hashCode() {
      return innerString.hashCode();
    }

    public void updateLocale(Locale l) {
    }
  }

  /**
   * Most common implementation, using a Strings instance and a key.
   * Optionally, parameters to the Strings lookup can be provided.
   */
  public static class Basic extends LocalizedString {
    public Basic(String key) {
      this(Strings.DEFAULT, key, null);
    }

    public Basic(Strings strings, String key) {
      this(strings, key, null);
    }

    public Basic(String key, String[] args) {
      this(Strings.DEFAULT, key, args);
    }

    public Basic(Strings strings, String key, String[] args) {
      // The key is the fallback text and the basis of equals and hashCode, so it must never be
      // null.
      if (key == null) {
        throw new IllegalArgumentException("Cannot have null key in LocalizedString");
      }
      this.strings = strings;
      this.key = key;
      this.args = args;
    }

    public String getLocalizedText() {
      // When strings is null or the lookup is null the key is returned, so the result is non-null;
      // a found string is looked up twice.
      if (strings == null || strings.get(key, args) == null)
        return key;
      return strings.get(key, args);
    }

    public Strings getStrings() {
      return strings;
    }
    
    public String getKey() {
      return key;
    }

    public boolean equals(Object o) {
      if (o == this) {
        return true;
      } else if (!(o instanceof LocalizedString.Basic)) {
        return false;
      } else {
        // Only the key counts, so instances with different Strings or args but the same key are
        // equal.
        return key.equals(((LocalizedString.Basic) o).key);
      }
    }

    public int hashCode() {
      return key.hashCode();
    }

    public void updateLocale(Locale l) {
      if (strings != null)
        strings.setLocale(l);
    }

    protected Strings strings;
    protected String key;
    protected String[] args;
  }

  /**
   * Most complex implementation -- allows combination of multiple complex
   * strings.
   */
  public static class Complex extends LocalizedString {
    public LocalizedString.Complex append(LocalizedString.Complex rhs) {
      // Copies rhs's current parts; later appends to rhs do not reach this instance.
      components.addAll(rhs.components);
      return this;
    }

    public LocalizedString.Complex append(LocalizedString rhs) {
      components.add(rhs);
      return this;
    }

    public LocalizedString.Complex append(String rhs) {
      // A null is ignored here rather than reaching Trivial's exception.
      if (rhs == null)
        return this;
      return append(new LocalizedString.Trivial(rhs));
    }

    public LocalizedString.Complex append(Strings strings, String rhs) {
      return append(new LocalizedString.Basic(strings, rhs));
    }

    /**
     * Joins the parts in append order, skipping null entries; for example Trivial "File: " then
     * Basic "name" yields "File: " plus the lookup of "name".
     */
    public String getLocalizedText() {
      String localizedText = "";
      for (Iterator iter = components.iterator(); iter.hasNext();) {
        LocalizedString component = (LocalizedString) iter.next();
        if (component != null) {
          localizedText += component.getLocalizedText();
        }
      }
      return localizedText;
    }

    public void updateLocale(Locale l) {
      for (Iterator iter = components.iterator(); iter.hasNext();) {
        Object component = iter.next();
        if (component instanceof Localizable) {
          ((Localizable) component).updateLocale(l);
        }
      }
    }

    /**
     * Raw list of LocalizedString parts; append(LocalizedString) can add null, which both loops
     * skip.
     */
    List components = new ArrayList();
  }

  /**
   * Truncate the inner localized string to a max length. Uses
   * StringUtils.abbreviate.
   */
  public static class Abbreviated extends LocalizedString {
    public Abbreviated(LocalizedString delegate, int maxLength) {
      this.delegate = delegate;
      this.maxLength = maxLength;
    }
    
    LocalizedString delegate;
    int maxLength;
    public String getLocalizedText() {
      String text = delegate.getLocalizedText();
      // commons-lang abbreviate keeps text up to maxLength and otherwise cuts it to maxLength
      // characters ending in "..."; for example "Preferences" at 8 gives "Prefe...". A maxLength
      // below 4 throws IllegalArgumentException for longer text.
      return StringUtils.abbreviate(text,maxLength);
    }
    public void updateLocale(Locale l) {
        delegate.updateLocale(l);
    }
  }

  public final int compareTo(Object o) {
    if (o == this)
      return 0;
    else if (o instanceof LocalizedString) {
      // Ordering is by the current localized text, so it can change after updateLocale; a null or
      // non-LocalizedString argument throws.
      return getLocalizedText().compareTo(((LocalizedString) o).getLocalizedText());
    } else {
      throw new IllegalArgumentException("Cannot compare LocalizedString to "
          + o);
    }
  }

  public abstract String getLocalizedText();
}
