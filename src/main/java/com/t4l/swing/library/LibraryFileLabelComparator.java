package com.t4l.swing.library;

import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;

import java.util.Comparator;

/**
 * The library's order: objects with a lower weight first (no weight counts as last), then
 * folders before items, then names in natural order ("pic2" before "pic10"). Labels, resource
 * objects and addresses can be compared.
 */
public class LibraryFileLabelComparator implements Comparator
{
	final NaturalStringComparator names = new NaturalStringComparator(true);

	static ResourceObject objectOf(Object o)
	{
		if (o instanceof LibraryResourceLabel)
			return ((LibraryResourceLabel) o).getLibraryObject();
		if (o instanceof ResourceObject)
			return (ResourceObject) o;
		return null;
	}

	static int weightOf(Object o)
	{
		ResourceObject r = objectOf(o);
		if (r == null)
			return Integer.MAX_VALUE;
		int w = r.getWeight();
		return w < 0 ? Integer.MAX_VALUE : w;
	}

	static boolean isContainer(Object o)
	{
		if (o instanceof ResourceLabel)
			return ((ResourceLabel) o).isContainer();
		ResourceObject r = objectOf(o);
		return r != null && r.isResourceContainer();
	}

	static String nameOf(Object o)
	{
		if (o instanceof ResourceLabel)
			return ((ResourceLabel) o).getText();
		if (o instanceof ResourceObject)
			return ((ResourceObject) o).getName();
		if (o instanceof ExtendedURL)
		{
			ExtendedURL u = (ExtendedURL) o;
			return u.getName() != null ? u.getName() : u.getFileName();
		}
		return String.valueOf(o);
	}

	public int compare(Object a, Object b)
	{
		int wa = weightOf(a);
		int wb = weightOf(b);
		if (wa != wb)
			return wa < wb ? -1 : 1;
		boolean ca = isContainer(a);
		boolean cb = isContainer(b);
		if (ca != cb)
			return ca ? -1 : 1;
		return names.compare(nameOf(a), nameOf(b));
	}
}
