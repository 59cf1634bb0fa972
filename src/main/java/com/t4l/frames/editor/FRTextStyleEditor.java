package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/** An editor to set text styles in frames; it is hidden in capture mode and
 * adds nothing to the object or contextual menus.
 */
public class FRTextStyleEditor extends BasicTextStyleEditor {
	FRWindow frw;
	public FRTextStyleEditor(FRWindow frWindow){
		super(frWindow);
		this.frw = frWindow;
	}
	
	/// Should not show in capture mode
	public boolean shouldShow(){
		// frw is read without a null check, so this editor needs a non-null window. Capture mode
		// hides it before the base class is consulted.
		if(frw.isCaptureMode()){
			return false;
		} 
		
		return super.shouldShow();
	}		
	
	public void updateObjectMenu(JMenu menu){		// adds nothing to the object menu
	}
	
	
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p){		// adds nothing to the contextual menu
	}
}
