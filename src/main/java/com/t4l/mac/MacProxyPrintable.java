package com.t4l.mac;

import com.t4l.print.Print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Hands a printer job's page requests to a Print. The Mac printing system asks
 * for each page more than once and may ask for page numbers past the end; this
 * proxy answers those from the page count it has seen and remembers the first
 * page that does not exist, so the Print is not asked to build it again.
 */
public class MacProxyPrintable implements Printable {
	Print print;

	int firstMissingPage = Integer.MAX_VALUE;

	public MacProxyPrintable(Print print) {
		this.print = print;
	}

	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		if (pageIndex >= firstMissingPage)
			return NO_SUCH_PAGE;
		int result = print.print(g, pageFormat, pageIndex);
		if (result == NO_SUCH_PAGE)
			firstMissingPage = Math.min(firstMissingPage, pageIndex);
		return result;
	}
}
