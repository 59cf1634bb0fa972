package com.t4l.html;

import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Helpers for writing web pages.
 */
public class HTMLUtils {

	/** Escapes text for HTML: markup characters and quotes, and non-ASCII as references. */
	public static String encode(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);
			switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					if (Character.isHighSurrogate(c) && a + 1 < s.length() && Character.isLowSurrogate(s.charAt(a + 1))) {
						sb.append("&#").append(s.codePointAt(a)).append(';');
						a++;
					} else if (c > 126 || (c < 32 && c != '\n' && c != '\r' && c != '\t'))
						sb.append("&#").append((int) c).append(';');
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns HTML into plain text: line and paragraph tags become line breaks, other tags are
	 * dropped, and character references are replaced.
	 */
	public static String HTMLtoText(String html) {
		if (html == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int a = 0;
		while (a < html.length()) {
			char c = html.charAt(a);
			if (c == '<') {
				int end = html.indexOf('>', a);
				if (end == -1)
					break;
				String t = html.substring(a + 1, end).trim().toLowerCase();
				if (t.startsWith("br") || t.startsWith("p") || t.startsWith("/p") || t.startsWith("li")
					|| t.startsWith("div") || t.startsWith("/div") || t.startsWith("tr"))
					sb.append('\n');
				a = end + 1;
			} else if (c == '&') {
				int end = html.indexOf(';', a);
				if (end == -1 || end - a > 10) {
					sb.append(c);
					a++;
					continue;
				}
				String e = html.substring(a + 1, end);
				if (e.equals("lt"))
					sb.append('<');
				else if (e.equals("gt"))
					sb.append('>');
				else if (e.equals("amp"))
					sb.append('&');
				else if (e.equals("quot"))
					sb.append('"');
				else if (e.equals("nbsp"))
					sb.append(' ');
				else if (e.equals("apos"))
					sb.append('\'');
				else if (e.startsWith("#x") || e.startsWith("#X")) {
					try {
						sb.append((char) Integer.parseInt(e.substring(2), 16));
					} catch (NumberFormatException ex) {
						sb.append(html.substring(a, end + 1));
					}
				} else if (e.startsWith("#")) {
					try {
						sb.append((char) Integer.parseInt(e.substring(1)));
					} catch (NumberFormatException ex) {
						sb.append(html.substring(a, end + 1));
					}
				} else
					sb.append(html.substring(a, end + 1));
				a = end + 1;
			} else {
				sb.append(c);
				a++;
			}
		}
		// collapse the white space the markup leaves behind
		String s = sb.toString().replaceAll("[ \\t]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
		return s.trim();
	}

	/**
	 * Formats a number for a style value, with a dot as decimal separator: whole numbers in
	 * table cells, two decimals elsewhere (trailing zeros dropped).
	 */
	public static String formatDouble(double d, boolean wholeNumber) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			d = 0;
		if (wholeNumber)
			return Long.toString(Math.round(d));
		DecimalFormat f = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
		return f.format(d);
	}

	/**
	 * Returns the opening anchor tag for a link, or null when the link cannot be shown on a
	 * web page. Pages link to "page" plus the page's ID plus ".html"; back and forward use
	 * the browser's history; files are copied beside the page.
	 */
	public static String formatLinking(Object link, String linkType, ResourceManager rm) {
		if (link == null)
			return null;
		if (Links.LINK_BACK.equals(link))
			return "<a href=\"javascript:history.back()\">";
		if (Links.LINK_FORWARD.equals(link))
			return "<a href=\"javascript:history.forward()\">";
		if (link instanceof DocumentNode)
			return "<a href=\"page" + ((DocumentNode) link).getID() + ".html\">";
		if (link instanceof Number)
			return "<a href=\"page" + ((Number) link).longValue() + ".html\">";
		if (link instanceof URL)
			return "<a href=\"" + encode(link.toString()) + "\" target=\"_blank\">";
		if (link instanceof File) {
			File f = (File) link;
			if (rm == null || !f.exists())
				return null;
			String name = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			return "<a href=\"" + encode(name) + "\" target=\"_blank\">";
		}
		String s = link.toString().trim();
		if (s.length() == 0)
			return null;
		if (s.indexOf("://") == -1 && !s.startsWith("mailto:"))
			s = "http://" + s;
		return "<a href=\"" + encode(s) + "\" target=\"_blank\">";
	}
}
