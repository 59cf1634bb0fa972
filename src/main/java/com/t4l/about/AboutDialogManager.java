package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.registrar.Registrar;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.AboutBox;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Builds the "About" menu item and the window it opens.
 */
public class AboutDialogManager {

	/**
	 * Returns a menu item that shows the about box: the picture at <code>imageURL</code>,
	 * the text, and the registration code (or the evaluation notice) from the registrar.
	 *
	 * @param menuKey the strings key of the item's name.
	 * @param titleKey the strings key of the window title.
	 */
	public static LocalizedMenuItem createAboutMenuItem(final Frame owner, final URL imageURL,
		final Registrar registrar, final Strings strings, String menuKey, final String titleKey,
		final LocalizedString text) {
		LocalizedMenuItem item = new LocalizedMenuItem(strings, menuKey);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showAboutBox(owner, imageURL, registrar, strings, titleKey, text);
			}
		});
		return item;
	}

	static void showAboutBox(Frame owner, URL imageURL, Registrar registrar, Strings strings, String titleKey,
		LocalizedString text) {
		BufferedImage image = Utilities.loadImage(imageURL);
		StringBuffer sb = new StringBuffer();
		if (text != null)
			sb.append(text.getLocalizedText());
		if (registrar instanceof TrialPeriodRegistrar) {
			String code = ((TrialPeriodRegistrar) registrar).getCode(true);
			if (code != null) {
				sb.append("\n\n");
				sb.append(code);
			}
		}
		sb.append("\n\nJava ").append(System.getProperty("java.version")).append(", ")
			.append(OSTricks.getOSNameString());
		String title = strings == null ? null : strings.get(titleKey);
		if (title == null)
			title = titleKey;
		AboutBox box = new AboutBox(owner, title, image, sb.toString());
		box.setVisible(true);
	}
}
