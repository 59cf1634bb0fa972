package com.t4l.frames;

import com.t4l.io.MiscIO;
import com.t4l.swing.library.IPhotoAlbumFile;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists files under the names people know them by: an iPhoto album by its album name, a folder
 * by its name, a file by its human-readable name (no suffix).
 */
public class FileListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	public static String getHumanReadableName(File f) {
		if (f == null)
			return "";
		// An album file names itself after its album.
		if (f instanceof IPhotoAlbumFile || f.isDirectory()) {
			String name = f.getName();
			// a root ("C:\" or "/") has no name of its own
			return name.length() == 0 ? f.getPath() : name;
		}
		return MiscIO.getHumanReadableFileName(f);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus) {
		if (value instanceof File)
			value = getHumanReadableName((File) value);
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
