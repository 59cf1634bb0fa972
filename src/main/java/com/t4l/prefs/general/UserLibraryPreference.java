/*
 * Combines two editors. Check boxes for five standard folders are handled through
 * ApplicationLibraryPreference. A list of extra folder paths is edited in memory by the Add and
 * Remove buttons. getStoredFolders reads those paths from the roaming keys that begin with
 * LibraryPanel.KEY_DIRECTORIES and a dot, ordered by the number after the last dot. save removes
 * every such key and writes the list again, numbered from 0.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The user's own folders in the library panel: the standard ones (documents, pictures...)
 * and any folders the user adds, which are stored as
 * <code>library.directories.N</code> in the roaming preferences.
 */
public class UserLibraryPreference extends Preference {
	final JPanel panel = new JPanel(new BorderLayout(0, 6));
	final Vector boxes;
	/**
	 * Holds absolute path strings; their order here becomes the key numbers on save.
	 */
	final DefaultListModel folders = new DefaultListModel();
	final JList list = new JList(folders);
	final JButton add = new JButton();
	final JButton remove = new JButton();

	public UserLibraryPreference(ApplicationFrame frame) {
		super(text("UserLibraryPreference.Title", "My Folders"), ApplicationLibraryPreference.LIBRARIES);
		boxes = ApplicationLibraryPreference.createBoxes(frame, new String[] {LibraryPanel.KEY_MYDOCUMENTS,
			LibraryPanel.KEY_DESKTOP, LibraryPanel.KEY_MYPICTURES, LibraryPanel.KEY_MYVIDEOS,
			LibraryPanel.KEY_MYMUSIC});
		JPanel top = new JPanel(new GridLayout(0, 2));
		for (int a = 0; a < boxes.size(); a++)
			top.add((KeyCheckBox) boxes.get(a));
		panel.add(top, BorderLayout.NORTH);
		list.setVisibleRowCount(4);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.add(add);
		buttons.add(remove);
		panel.add(buttons, BorderLayout.SOUTH);
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					// A path already in the list is not added again; paths are compared as exact
					// absolute path strings.
					if (f != null && !folders.contains(f.getAbsolutePath()))
						folders.addElement(f.getAbsolutePath());
				}
			}
		});
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every selected entry is removed, so several can go at once.
				Object[] selected = list.getSelectedValues();
				for (int a = 0; a < selected.length; a++)
					folders.removeElement(selected[a]);
			}
		});
		updatePreferenceLocale(Locale.getDefault());
	}

	/** The stored folders, sorted by their keys' numbers. */
	static Vector getStoredFolders() {
		Properties p = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES + ".");
		// Ordering by number puts a key ending in .10 after one ending in .9, where text order
		// would place it between .1 and .2. Keys whose numbers compare equal count as one entry in
		// the TreeSet, so only one of them is kept. All keys that cannot be parsed map to the same
		// number, so this includes them.
		TreeSet keys = new TreeSet(new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				return number((String) o1) - number((String) o2);
			}
		});
		Enumeration e = p.keys();
		while (e.hasMoreElements())
			keys.add(e.nextElement());
		Vector v = new Vector();
		java.util.Iterator i = keys.iterator();
		while (i.hasNext())
			v.add(p.getProperty((String) i.next()));
		return v;
	}

	static int number(String key) {
		try {
			// Parses the text after the last dot. Example: a key ending in .12 gives 12, and one
			// ending in .x gives Integer.MAX_VALUE, so it sorts last. A key with no dot is parsed
			// whole.
			return Integer.parseInt(key.substring(key.lastIndexOf('.') + 1));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		ApplicationLibraryPreference.load(boxes);
		folders.clear();
		Vector v = getStoredFolders();
		for (int a = 0; a < v.size(); a++)
			folders.addElement(v.get(a));
	}

	public boolean isDirty() {
		if (ApplicationLibraryPreference.isDirty(boxes))
			return true;
		Vector v = getStoredFolders();
		// A different count, or any entry that differs at the same position, counts as a change.
		if (v.size() != folders.size())
			return true;
		for (int a = 0; a < v.size(); a++) {
			if (!v.get(a).equals(folders.get(a)))
				return true;
		}
		return false;
	}

	public boolean save() {
		// The change is measured before anything is written, because afterwards the stored and
		// shown values match.
		boolean changed = isDirty();
		ApplicationLibraryPreference.save(boxes);
		PreferenceManager r = PreferenceManager.roaming;
		// All old keys are removed before the new ones are written, so no key numbered past the
		// new list survives. Example: with three folders stored and one shown, only index 0
		// remains.
		Properties old = r.getFamily(LibraryPanel.KEY_DIRECTORIES + ".");
		Enumeration e = old.keys();
		while (e.hasMoreElements())
			r.remove((String) e.nextElement());
		for (int a = 0; a < folders.size(); a++)
			r.setString(LibraryPanel.KEY_DIRECTORIES + "." + a, (String) folders.get(a));
		return changed;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("UserLibraryPreference.Title", "My Folders");
		ApplicationLibraryPreference.updateLocale(boxes);
		add.setText(text("UserLibraryPreference.AddFolder", "Add Folder..."));
		remove.setText(text("UserLibraryPreference.RemoveFolder", "Remove"));
	}
}
