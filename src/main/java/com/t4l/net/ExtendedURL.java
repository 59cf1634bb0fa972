/*
 * Holds a URL plus any named properties in one Hashtable, in which the keys "url" and "name" back
 * the typed accessors. String input has spaces and single quotes escaped before parsing; a parse
 * failure prints the stack trace and leaves no "url" entry.
 */
package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ExtendedURL {

  Hashtable table = new Hashtable();

  public ExtendedURL(URL url) {
    this(url.toString());
    setName(getFileName());
  }

  public ExtendedURL(String s) {
    s = MiscIO.replaceText(s, " ", "%20");
    s = MiscIO.replaceText(s, "'", "%27");
    try {
      URL url = new URL(s);
      setURL(url);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }

  public AuthenticatingURL getAuthenticatingURL() {
    // Passes null to create when no URL is stored, which yields null.
    return AuthenticatingURL.create((URL) table.get("url"));
  }

  public URL getURL() {
    return (URL) table.get("url");
  }

  public void setURL(URL url) {
    table.put("url", url);
  }

  public Object get(Object key) {
    return table.get(key);
  }
  public Object put(Object key, Object value) {
    return table.put(key, value);
  }

  public String getName() {
    return (String) table.get("name");
  }

  public void setName(String name) {
    table.put("name", name);
  }

  /**
   * Prints the name and then each entry indented; Hashtable iteration order is not fixed.
   */
  public void dumpValues() {
    if (table == null)
      return;
    Set keys = table.keySet();
    Iterator iterator = keys.iterator();
    Object key;
    Object value;
    System.out.println(getName());
    while (iterator.hasNext()) {
      key = iterator.next();
      value = table.get(key);
      System.out.println("  " + key + ": " + value);
    }
  }

  public String getFile() {
    return getURL().getFile();
  }

  public String getFileName() {
    String s = getFile();
    int pos = s.lastIndexOf("/");
    if (pos >= 0 && pos < s.length()) {
      return s.substring(pos + 1, s.length());
    }
    return s;
  }

  public String toString() {
    return getURL().toString();
  }

  /**
   * Any "?" anywhere in the full URL text counts.
   */
  public boolean isQuery() {
    String toStr = toString();
    if (toStr.indexOf("?") != -1)
      return true;
    return false;
  }
}
