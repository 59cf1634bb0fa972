package com.t4l.io;

import com.t4l.i18n.LocalizedString;

import java.io.File;
import java.util.Comparator;

import javax.swing.JLabel;

/**
 * Compares texts the way people count: runs of digits are compared as numbers, so "img2" comes
 * before "img10". Objects other than strings are compared by their names (a file by its name, a
 * label by its text, anything else by toString).
 */
public class NaturalStringComparator implements Comparator
{
	protected final boolean ignoreCase;

	public NaturalStringComparator()
	{
		this(true);
	}

	public NaturalStringComparator(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}

	protected String getText(Object o)
	{
		if (o == null)
			return "";
		if (o instanceof String)
			return (String) o;
		if (o instanceof File)
			return ((File) o).getName();
		if (o instanceof LocalizedString)
			return ((LocalizedString) o).getLocalizedText();
		if (o instanceof JLabel)
			return ((JLabel) o).getText();
		String s = o.toString();
		return s == null ? "" : s;
	}

	public int compare(Object o1, Object o2)
	{
		return compare(getText(o1), getText(o2));
	}

	public int compare(String s1, String s2)
	{
		if (s1 == null)
			s1 = "";
		if (s2 == null)
			s2 = "";
		int i = 0, j = 0;
		int n1 = s1.length(), n2 = s2.length();
		while (i < n1 && j < n2)
		{
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2))
			{
				int e1 = i, e2 = j;
				while (e1 < n1 && Character.isDigit(s1.charAt(e1)))
					e1++;
				while (e2 < n2 && Character.isDigit(s2.charAt(e2)))
					e2++;
				String d1 = stripZeros(s1.substring(i, e1));
				String d2 = stripZeros(s2.substring(j, e2));
				if (d1.length() != d2.length())
					return d1.length() - d2.length();
				int k = d1.compareTo(d2);
				if (k != 0)
					return k;
				// equal numbers: fewer leading zeros first
				int z = (e1 - i) - (e2 - j);
				if (z != 0)
					return z;
				i = e1;
				j = e2;
			}
			else
			{
				if (ignoreCase)
				{
					c1 = Character.toLowerCase(Character.toUpperCase(c1));
					c2 = Character.toLowerCase(Character.toUpperCase(c2));
				}
				if (c1 != c2)
					return c1 - c2;
				i++;
				j++;
			}
		}
		int r = (n1 - i) - (n2 - j);
		if (r != 0)
			return r;
		return ignoreCase ? s1.compareTo(s2) : 0;
	}

	static String stripZeros(String s)
	{
		int k = 0;
		while (k < s.length() - 1 && s.charAt(k) == '0')
			k++;
		return s.substring(k);
	}
}
