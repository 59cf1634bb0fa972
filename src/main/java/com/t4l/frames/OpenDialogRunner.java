package com.t4l.frames;

import com.t4l.awt.MiscAWT;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Shows a ChooseFile in a modal dialog over a window and keeps the file the user chose:
 * 
 * <pre>
 * OpenDialogRunner runner = new OpenDialogRunner(chooser, window);
 * runner.addFileFilter(filter);
 * runner.run();
 * File f = runner.getFile();
 * </pre>
 * 
 * run may be called on any thread; it returns when the dialog is closed.
 */
public class OpenDialogRunner implements Runnable {

	final ChooseFile chooser;
	final FRWindow window;
	private final Vector filters = new Vector();
	private boolean filesOnly = true;
	private JDialog dialog;
	private File file;

	public OpenDialogRunner(ChooseFile chooser, FRWindow window) {
		this.chooser = chooser;
		this.window = window;
		chooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
					file = OpenDialogRunner.this.chooser.getSelectedFile();
				} else {
					file = null;
				}
				if (dialog != null)
					dialog.setVisible(false);
			}
		});
	}

	/**
	 * Adds a choice to the chooser's file types. Takes a Swing FileFilter, a java.io.FileFilter or
	 * a FilenameFilter; null is ignored. The first one added is selected.
	 */
	public void addFileFilter(Object filter) {
		if (filter == null)
			return;
		FileFilter f;
		if (filter instanceof FileFilter) {
			f = (FileFilter) filter;
		} else if (filter instanceof java.io.FileFilter || filter instanceof FilenameFilter) {
			f = new Adapter(filter);
		} else {
			throw new IllegalArgumentException("Unsupported filter: " + filter.getClass().getName());
		}
		filters.add(f);
	}

	/**
	 * A java.io filter shown as a file type of the chooser. Folders always pass, so the user can
	 * still move between folders.
	 */
	static class Adapter extends FileFilter {
		final Object filter;

		Adapter(Object filter) {
			this.filter = filter;
		}

		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			if (filter instanceof java.io.FileFilter)
				return ((java.io.FileFilter) filter).accept(f);
			return ((FilenameFilter) filter).accept(f.getParentFile(), f.getName());
		}

		public String getDescription() {
			// Filters that describe themselves do it through toString; Object's own toString
			// (class@hash) is no description.
			String s = filter.toString();
			if (s == null || s.indexOf('@') != -1) {
				s = Strings.getDefaultStrings().get("SupportedFiles");
				if (s == null)
					s = "";
			}
			return s;
		}
	}

	/**
	 * @param b
	 *            true to choose files only, false to also choose folders (a folder is imported
	 *            as a whole).
	 */
	public void setFilesOnly(boolean b) {
		filesOnly = b;
	}

	/**
	 * The dialog, made on first use (on the event dispatch thread).
	 */
	public JDialog getDialog() {
		if (dialog == null) {
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					if (dialog == null)
						makeDialog();
				}
			});
		}
		return dialog;
	}

	private void makeDialog() {
		dialog = chooser.makeDialog(window);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				file = null;
			}
		});
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 */
	public void run() {
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.runInEventDispatchThread(true, this);
			return;
		}
		file = null;
		chooser.setFileSelectionMode(filesOnly ? JFileChooser.FILES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
		chooser.resetChoosableFileFilters();
		for (int a = 0; a < filters.size(); a++)
			chooser.addChoosableFileFilter((FileFilter) filters.get(a));
		if (filters.size() > 0)
			chooser.setFileFilter((FileFilter) filters.get(0));
		chooser.rescanCurrentDirectory();
		if (dialog == null)
			makeDialog();
		// The title may have been set after the dialog was made.
		dialog.setTitle(chooser.getDialogTitle());
		dialog.setVisible(true);
	}

	/**
	 * The chosen file or folder, or null if the dialog was cancelled or has not run.
	 */
	public File getFile() {
		return file;
	}
}
