package com.t4l.doc;

import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The "Open Recent" menu: the documents opened or saved last, newest first. The list is kept in
 * the roaming preferences, so every window and every later start of the program sees it.
 * Choosing an item opens the document with the menu's DocumentOpener; files that no longer
 * exist are left out.
 */
public class RecentDocumentMenu extends LocalizedMenu {
	private static final long serialVersionUID = 1L;

	/** How many documents the preferences remember. */
	public static final int MAX_REMEMBERED = 20;
	static final String PATH_KEY = "recent.document.path.";
	static final String TIME_KEY = "recent.document.time.";

	final JFrame frame;
	final DocumentOpener opener;
	final int maxItems;

	/**
	 * @param frame the window the menu is in.
	 * @param opener what opens a chosen document.
	 * @param maxItems how many documents the menu shows.
	 */
	public RecentDocumentMenu(JFrame frame, DocumentOpener opener, int maxItems) {
		super(Strings.getDefaultStrings(), "RecentDocumentMenu.Name");
		this.frame = frame;
		this.opener = opener;
		this.maxItems = maxItems;
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		// a disabled menu is never selected: it is made again whenever the menu holding it shows
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) rebuild();
			}
		});
		rebuild();
	}

	/** Makes the items again from the remembered list. */
	public void rebuild() {
		removeAll();
		File[] files = getRecentDocuments();
		int count = 0;
		for (int a = 0; a < files.length && count < maxItems; a++) {
			if (!files[a].exists()) continue;
			final File file = files[a];
			JMenuItem item = new JMenuItem(file.getName());
			item.setToolTipText(file.getAbsolutePath());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					opener.openDocument(file);
				}
			});
			add(item);
			count++;
		}
		if (count > 0) {
			addSeparator();
			LocalizedMenuItem clear = new LocalizedMenuItem(Strings.getDefaultStrings(), "RecentDocumentMenu.Clear");
			clear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					clearRecentDocuments();
					rebuild();
				}
			});
			add(clear);
		}
		setEnabled(count > 0);
	}

	/** @return the remembered documents, newest first. */
	public static synchronized File[] getRecentDocuments() {
		PreferenceManager prefs = PreferenceManager.roaming;
		Vector v = new Vector();
		if (prefs == null) return new File[0];
		for (int a = 0; a < MAX_REMEMBERED; a++) {
			String path = prefs.getString(PATH_KEY + a, null);
			if (path == null || path.length() == 0) break;
			v.add(new File(path));
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	/** @return when the document was last opened or saved (0 if it is not remembered). */
	public static synchronized long getLastOpened(File file) {
		PreferenceManager prefs = PreferenceManager.roaming;
		if (prefs == null || file == null) return 0;
		String path = file.getAbsolutePath();
		for (int a = 0; a < MAX_REMEMBERED; a++) {
			String p = prefs.getString(PATH_KEY + a, null);
			if (p == null) break;
			if (p.equals(path)) return prefs.getLong(TIME_KEY + a, 0);
		}
		return 0;
	}

	/**
	 * Puts the document at the top of the list.
	 *
	 * @param time when it was opened or saved (milliseconds).
	 */
	public static synchronized void documentOpened(File file, long time) {
		PreferenceManager prefs = PreferenceManager.roaming;
		if (prefs == null || file == null) return;
		String path = file.getAbsolutePath();
		Vector paths = new Vector();
		Vector times = new Vector();
		paths.add(path);
		times.add(new Long(time));
		for (int a = 0; a < MAX_REMEMBERED; a++) {
			String p = prefs.getString(PATH_KEY + a, null);
			if (p == null || p.length() == 0) break;
			if (p.equals(path)) continue;
			paths.add(p);
			times.add(new Long(prefs.getLong(TIME_KEY + a, 0)));
		}
		for (int a = 0; a < MAX_REMEMBERED; a++) {
			if (a < paths.size()) {
				prefs.setString(PATH_KEY + a, (String) paths.get(a));
				prefs.setLong(TIME_KEY + a, ((Long) times.get(a)).longValue());
			} else {
				prefs.remove(PATH_KEY + a);
				prefs.remove(TIME_KEY + a);
			}
		}
	}

	/** Forgets every remembered document. */
	public static synchronized void clearRecentDocuments() {
		PreferenceManager prefs = PreferenceManager.roaming;
		if (prefs == null) return;
		for (int a = 0; a < MAX_REMEMBERED; a++) {
			prefs.remove(PATH_KEY + a);
			prefs.remove(TIME_KEY + a);
		}
	}
}
