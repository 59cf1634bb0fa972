package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

/**
 * What the file dialogs need of a file chooser, so a platform chooser can stand in for the Swing
 * one (JavaFileChooser). The methods are those of JFileChooser, plus hasHadError.
 */
public interface IFileChooser
{
	/** Whether the chooser failed at some point; a failed chooser is thrown away and rebuilt. */
	public boolean hasHadError();

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void putClientProperty(Object key, Object value);

	public void updateUI();

	public FileChooserUI getUI();

	public void setLocale(Locale l);

	public void setFileSelectionMode(int mode);

	public void setDialogTitle(String title);

	public File getCurrentDirectory();

	public void setCurrentDirectory(File dir);

	public void rescanCurrentDirectory();

	public void resetChoosableFileFilters();

	public FileFilter getAcceptAllFileFilter();

	public void setFileFilter(FileFilter filter);

	public File getSelectedFile();

	public void setSelectedFile(File file);

	public void setSelectedFiles(File[] files);

	public int showOpenDialog(Component parent) throws HeadlessException;

	public int showSaveDialog(Component parent) throws HeadlessException;
}
