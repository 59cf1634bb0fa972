package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.RotatableEditor;

/**
 * The rotate editor of this package's family (beside BasicFlipEditor and the others). Its
 * icons, resources/rotate_cw.png and resources/rotate_ccw.png, sit beside this class, and the
 * program's rotate editors (FRRotatableEditor) load them relative to it. The panel is left to
 * the subclass, which lays out the buttons and the angle dial its window needs.
 */
public abstract class BasicRotatableEditor extends RotatableEditor {

	protected BasicRotatableEditor(ApplicationFrame frame) {
		super(frame);
	}
}
