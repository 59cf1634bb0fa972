package com.t4l.frames;

import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.util.Strings;

import java.awt.Component;
import java.io.File;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

/**
 * The file chooser of the import dialog (see OpenDialogRunner): its title and approve button come
 * from the strings, and iPhoto albums are listed by their album names.
 */
public class ChooseFile extends JFileChooser {
	private static final long serialVersionUID = 1L;

	String titleKey, approveKey;

	public ChooseFile() {
		super();
		setMultiSelectionEnabled(false);
		setFileView(new FileView() {
			// Albums are listed by their album names; other files keep the standard names.
			public String getName(File f) {
				if (f instanceof IPhotoAlbumFile)
					return FileListCellRenderer.getHumanReadableName(f);
				return null;
			}
		});
	}

	/**
	 * Sets the dialog title and the approve button's text from the strings.
	 * 
	 * @param titleKey
	 *            the key of the dialog title, e.g. "ChooseImageTitle".
	 * @param approveButtonKey
	 *            the key of the approve button's text, e.g. "ImportImage"; null keeps the
	 *            standard "Open".
	 */
	public void setLocalizedDialogTitle(String titleKey, String approveButtonKey) {
		this.titleKey = titleKey;
		this.approveKey = approveButtonKey;
		updateLocale(Strings.getDefaultStrings().getLocale());
	}

	/**
	 * Reads the title and the approve button's text again, for a new language.
	 */
	public void updateLocale(Locale l) {
		if (l != null)
			setLocale(l);
		if (titleKey != null)
			setDialogTitle(get(titleKey));
		if (approveKey != null) {
			String approve = get(approveKey);
			setApproveButtonText(approve);
			setApproveButtonToolTipText(approve);
		}
	}

	private static String get(String key) {
		String s = Strings.getDefaultStrings().get(key);
		return s == null ? key : s;
	}

	/**
	 * A dialog holding this chooser; OpenDialogRunner closes it when a file is chosen or the
	 * chooser is cancelled.
	 */
	JDialog makeDialog(Component parent) {
		return createDialog(parent);
	}
}
