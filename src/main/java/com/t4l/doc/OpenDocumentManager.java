package com.t4l.doc;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Hands document files that arrive from outside the program (from the system, or from a second
 * start of the program; see JVMConsolidator) to the program that is running.
 * <p>
 * The program registers itself with addDocumentOpener(). Files that arrive before that are
 * kept until it does.
 */
public class OpenDocumentManager {

	private static Object owner;
	private static Class applicationClass;
	private static final Vector pendingFiles = new Vector();

	private OpenDocumentManager() {
	}

	/**
	 * Registers the program that opens documents.
	 *
	 * @param owner a DocumentOpener that opens the files itself, or any other object of the
	 * program (it is then left to the application class).
	 * @param applicationClass the main class of the program: it has a constructor taking the
	 * file names (String[]), and an instance made while the program runs hands the files to the
	 * running program.
	 */
	public static void addDocumentOpener(Object owner, Class applicationClass) {
		File[] files;
		synchronized (OpenDocumentManager.class) {
			OpenDocumentManager.owner = owner;
			OpenDocumentManager.applicationClass = applicationClass;
			files = (File[]) pendingFiles.toArray(new File[pendingFiles.size()]);
			pendingFiles.clear();
		}
		if (files.length > 0) openDocuments(files);
	}

	/** @return true once a program is registered. */
	public static synchronized boolean isRegistered() {
		return owner instanceof DocumentOpener || applicationClass != null;
	}

	/** @return true if the registered owner opens the files itself. */
	static synchronized boolean hasDocumentOpener() {
		return owner instanceof DocumentOpener;
	}

	/** Opens the files in the running program (or keeps them until one registers). */
	public static void openDocuments(final File[] files) {
		if (files == null || files.length == 0) return;
		final Object opener;
		final Class c;
		synchronized (OpenDocumentManager.class) {
			if (!(owner instanceof DocumentOpener) && applicationClass == null) {
				for (int a = 0; a < files.length; a++) {
					pendingFiles.add(files[a]);
				}
				return;
			}
			opener = owner;
			c = applicationClass;
		}
		if (opener instanceof DocumentOpener) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((DocumentOpener) opener).openDocument(files);
				}
			});
			return;
		}
		String[] args = new String[files.length];
		for (int a = 0; a < files.length; a++) {
			args[a] = files[a].getAbsolutePath();
		}
		startInstance(c, args);
	}

	/**
	 * Makes an instance of the application class with the arguments: in a running program this
	 * brings its window to the front and opens the files named.
	 */
	static void startInstance(Class c, String[] args) {
		try {
			Constructor constructor = c.getConstructor(new Class[] { String[].class });
			constructor.newInstance(new Object[] { args });
		} catch (Exception e) {
			throw new RuntimeException("The program could not be given the files: " + e);
		}
	}
}
