package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.error.ErrorManager;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * The document manager of a main window that can also act on the documents of every open
 * window: saving them all before a movie is made from one of them, for instance.
 */
public class WindowManager extends SimpleDocumentManager {

	public WindowManager(JFrame frame) {
		super(frame);
	}

	/**
	 * Saves every document of every open application window that has unsaved changes or no file yet (asking
	 * for a file where a document has none yet).
	 *
	 * @return null if every changed document was saved, or else the names of the documents that
	 *         were not saved, one a line.
	 */
	public String saveAllFrameDocuments() {
		StringBuffer failed = new StringBuffer();
		Frame[] frames = com.t4l.window.WindowManager.getVisibleFrames();
		for (int a = 0; a < frames.length; a++) {
			if (!(frames[a] instanceof ApplicationFrame))
				continue;
			DocumentManager manager = ((ApplicationFrame) frames[a]).getDocumentManager();
			if (manager == null)
				continue;
			for (int b = 0; b < manager.getDocumentEditorCount(); b++) {
				DocumentEditor editor = manager.getDocumentEditor(b);
				if (!(editor instanceof FileDocumentEditor))
					continue;
				FileDocumentEditor fileEditor = (FileDocumentEditor) editor;
				// as the question before a movie is made: a document never saved is saved too
				if (!fileEditor.isDirty() && fileEditor.getSavedFile() != null)
					continue;
				boolean saved = false;
				try {
					saved = fileEditor.save();
				} catch (RuntimeException e) {
					ErrorManager.println(e);
				}
				if (!saved) {
					if (failed.length() > 0)
						failed.append('\n');
					failed.append(fileEditor.getName());
				}
			}
		}
		return failed.length() == 0 ? null : failed.toString();
	}
}
