package com.t4l.frames.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsLine;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * An editor to set the fill of shapes in frames, including the shape being drawn.   
 */
public class FRShapesGradientFillEditor extends BasicGradientFillableEditor {
	FRWindow window;
	public FRShapesGradientFillEditor(FRWindow frWindow, DisplaysPanels displayer){
		super(frWindow.getSelectionModel(),
				  frWindow.getDocumentManager(), displayer);
		this.window = frWindow;
	}

	/**
	 * Set once the change listener is on the document editor, so later updatePanel calls,
	 * including the listener's own, never add a second one. It stays false while the document
	 * editor is not a SimpleDocumentEditor, so registration is retried on every call.
	 */
	boolean addedListener = false;
	/// override to ensure panel is updated when selection changes 
	public void updatePanel(){
		// Add a ChangeListener to the document editor if we have one and we haven't already added 
		// a ChangeListener
		if(!addedListener && this.window != null){
	    DocumentEditor docEditor = window.getDocumentEditor();
	    if (docEditor instanceof SimpleDocumentEditor) {
		    SimpleDocumentEditor simpleEditor = (SimpleDocumentEditor) docEditor;
		    // In the drawing modes the selection can stay empty, so selection changes alone would
		    // not refresh the panel. Document changes in those modes force a refresh. The nested
		    // updatePanel finds the flag set and only runs the base refresh.
		    simpleEditor.addChangeListener(new ChangeListener(){
		    	public void stateChanged(ChangeEvent e) {
		    		if(window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||	// if mode is freehand, polygon or shape 
		    			 window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
		    			 window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE){
		    			updatePanel();		// update the panel even though selection is empty
		    		}
		    	}
		    });
		    addedListener = true;
	    }
		}
		// This runs on every call, whether or not the listener was added.
		super.updatePanel();
	}
	
	
	/** Get the drawing mode of interest: What is the modality of the editor 
	 * 
	 * @return	The mode, as defined in VisualCanvasPanel
	 */ 	
	public int getMode(){
		if(this.window != null && window.getVisualCanvasPanel() != null){
			return this.window.getVisualCanvasPanel().getMode();
		}
		// Without a window or canvas the mode is NO_MODE, so the fill recorded for NO_MODE is the
		// one read and written.
		return VisualCanvasPanel.NO_MODE;
	}
	
	/// Accept only shapes 
	public boolean acceptsObject(DocumentNode o){
		return (
				(o instanceof VisualShape)
			);
	}
	
	
	/// Should show only outside capture mode and in freehand, polygon or shape mode
	public boolean shouldShow(){
		// Capture mode hides the editor whatever is selected. A missing canvas also hides it, and
		// this check keeps the mode tests below from dereferencing null.
		if(window.isCaptureMode() || (window.getVisualCanvasPanel() == null)){
			return false;
		}
		
		if((
				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||	// if mode is freehand, polygon or shape 
				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
			)){
			// make sure shape mode has a filled shape 
			if(		(window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE) && 
							(window.getVisualCanvasPanel().getShape() instanceof IsLine)
						){
				// In shape mode, a shape that reports itself as a line has nothing to fill, so the
				// editor hides. A shape that is not an IsLine is always shown.
				return ((IsLine) window.getVisualCanvasPanel().getShape()).isLine()==false;
			}
			return true;
		} else {
				// Outside the three drawing modes the editor stays hidden, even when a finished
				// shape is selected.
				return false;
		}
	}

	/** Choose a texture paint file.
	 * 
	 * @return 	true if the texture could be set, false otherwise
	 */ 
	public boolean chooseTexturePaintFile() {
    return chooseTexturePaintFile(true);
	}

	/** Get the lead fillable object, i.e. the object we work with 
	 * 
	 * @return	the lead fillable object, or null if the editor is not to be used
	 */ 
	@Override 
	public Fillable getLeadFillable(){
		Object obj = super.getLeadFillable();
		// Priority: a finished selected shape first, then the canvas's pending shape in a drawing
		// mode, then the recorded fill for the current mode. A selected shape that is not yet
		// finished is skipped at this step.
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return (Fillable) obj;				// its a normal shape selection, we want it to be a finished selection  
		
		// If we started one and do not yet have the settings in place. For modes where we
		// do not have selection and where we directly draw shapes, we will have a pending shape 
		// where we set the attributes 
		if(this.window != null && this.window.getVisualCanvasPanel() != null && 
				(
					 this.window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
					 this.window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
					 this.window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
				)){
			VisualMember shape = this.window.getVisualCanvasPanel().getModeShape();
			// A pending shape that is not Fillable falls through to the recorded fill.
			if(shape instanceof Fillable) return (Fillable) shape;
		} 
		
		HasOptionalFill hof = getRecordedFill(getMode());			// recorded fill for the mode 
		return hof;
	}

	/** Get the paint, if any. If this editor is not usable, a default Paint is provided.
	 * 
	 * @return	The Paint
	 */ 
	@Override 
	public Paint getPaint(){
			// With no selected document editor, black is returned before any fill lookup is made.
			DocumentEditor docEditor = window.getDocumentManager().getSelectedDocumentEditor();
			if(docEditor==null){
				return Color.black;			// return a default paint 
			}
			
			Object obj = this.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return ((VisualShape)obj).getFill();
	
			// A pending shape is never a finished VisualShape, so its paint is read from the
			// recorded fill. Every setter below passes the changed pending shape to recordFill.
			HasOptionalFill hof = getRecordedFill(getMode());			// recorded fill for the mode 
			return hof.getFill();
	}	
	
	/** Determine whether the fill is active, does not crash with empty selection.
	 * 
	 * @return	true if the fill is on for the selection, false otherwise
	 */ 
	@Override 
	public boolean isFillActive(){
		Object obj = this.getLeadFillable();
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return ((VisualShape)obj).isFillActive();
		
		HasOptionalFill hof = getRecordedFill(getMode());			// recorded fill for the mode 
		return hof.isFillActive();
	}

	/// Set the fill paint:
	@Override
	public void setFill(Paint p){
		// existing object:
		Object obj = this.getLeadFillable();
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) { super.setFill(p); return; }
		
		HasOptionalFill hof = null;
		// An unfinished shape can only come from the canvas through getLeadFillable, and it is
		// edited in place. Anything else edits the recorded fill for the mode. The same split is
		// used by every setter in this class.
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
			hof = (HasOptionalFill) obj;			// pending shape, just use it 
		} else {
			hof = getRecordedFill(getMode());			// recorded fill for the mode 
		}		
		hof.setFill(p);
		// recordFill also runs actionUpdate and updatePanel, so every modal change refreshes the
		// actions and the panel.
		recordFill(hof, getMode());	
	}
	
	/// Activate or deactivate the fill for future use.
	/// @return	true if successful, false otherwise
	@Override 
	public boolean setFillActive(boolean b){
		// existing object:
		Object obj = this.getLeadFillable();
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setFillActive(b);
		
		HasOptionalFill hof = null;
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
			hof = (HasOptionalFill) obj;			// pending shape, just use it 
		} else {
			hof = getRecordedFill(getMode());			// recorded fill for the mode 
		}		
		hof.setFillActive(b);
		recordFill(hof, getMode());	
		return true;
	}
	
	/// Set the fill paint for the given event.
	/// @param p		the Paint specification
	/// @param eventKey	the event key
	@Override 
	public void setFill(Paint p, Object eventKey){
			// existing object:
			Object obj = this.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) { super.setFill(p, eventKey); return; }
			
			HasOptionalFill hof = null;
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
				hof = (HasOptionalFill) obj;			// pending shape, just use it 
			} else {
				hof = getRecordedFill(getMode());			// recorded fill for the mode 
			}		
			hof.setFill(p);
			recordFill(hof, getMode());	
	}

	/// Change circular GradientPaint fill  
	/// @param b		if true, set the paint as a circular paint, if false as a non-circular paint
	/// @return		true if the circularity could be set, false otherwise  
	public boolean setFillCircular(boolean b){
			// existing object:
			Object obj = this.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setFillCircular(b);
			
			HasOptionalFill hof = null;
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
				hof = (HasOptionalFill) obj;			// pending shape, just use it 
			} else {
				hof = getRecordedFill(getMode());			// recorded fill for the mode 
			}		
			Paint p = hof.getFill();
			// The result is not reassigned, so this relies on setCircular changing p itself.
			// hof.setFill(p) then stores that same object again so it gets recorded.
			SetFillAction.setCircular(b, p);		// change p 
			hof.setFill(p); 
			recordFill(hof, getMode());	
			return true;
	}	
	
	
	/// Change fill according to specification
	public boolean setFillCyclic(boolean b){
			// existing object:
			Object obj = this.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setFillCyclic(b);
			
			HasOptionalFill hof = null;
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
				hof = (HasOptionalFill) obj;			// pending shape, just use it 
			} else {
				hof = getRecordedFill(getMode());			// recorded fill for the mode 
			}		
			Paint p = hof.getFill();
			// As with circularity, setCyclic must change p in place for the change to reach hof.
			SetFillAction.setCyclic(b, p);		// change p 
			hof.setFill(p); 
			recordFill(hof, getMode());	
			return true;
	}	

	/** Change texture paint or create a new one  
	 * 
	 * @param p		the texture paint, or a new IsTexturePaint that determines the Paint we choose
	 * @return		true if the Paint was set, false otherwise  
	 */ 
	public boolean setFillToTexturePaint(IsTexturePaint p, Object eventKey){
			// existing object:
			Object obj = this.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setFillToTexturePaint(p, eventKey);
			
			HasOptionalFill hof = null;
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
				hof = (HasOptionalFill) obj;			// pending shape, just use it 
			} else {
				hof = getRecordedFill(getMode());			// recorded fill for the mode 
			}		
			// p must also be a Paint. An IsTexturePaint that is not one throws ClassCastException
			// here.
			hof.setFill((Paint) p);
			recordFill(hof, getMode());	
			return true;
	}	
	
	/// Set the fill type
	/// @returns	true if the fill type was set, false otherwise
	@Override 
	public boolean setFillType(int type, Object eventKey){
			// existing object:
			Object obj = this.getLeadFillable();
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setFillType(type, eventKey);
			
			HasOptionalFill hof = null;
			if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
				hof = (HasOptionalFill) obj;			// both are Fillable 
			} else {
				hof = getRecordedFill(getMode());			// recorded fill for the mode 
			}		
			Paint p = hof.getFill(); 
			Rectangle r = new Rectangle(0,0,200, 200);	// dummy rectangle in case we need the paint rectangle and we don't have an object to define it
			// Type 5 throws before hof or the recorded fill is touched. Any type outside 0 to 5
			// keeps p unchanged, but it is still stored and recorded.
			if (type == 4)		// angular gradient
				p = SetFillAction.setPaintToAngularGradient(p, null, r);
			else if (type == 2)		// circular gradient
				p = SetFillAction.setPaintToCircularGradient(p, null, r);
			else if (type == 0)		// color
				p = SetFillAction.setPaintToColor(p);
			else if (type == 1)		// linear gradient
				p = SetFillAction.setPaintToLinearGradient(p, null, r);
			else if (type == 3)		// radial gradient
				p = SetFillAction.setPaintToRadialGradient(p, null, r);
			else if (type == 5)		// texture
				throw new RuntimeException("Must specify the TexturePaint or its source image before invoking this action.");	
			hof.setFill(p);
			recordFill(hof, getMode());	
			return true;
	}

	/// Set number of colors of the fill  
	public boolean setNumberOfColors(int i, Object eventKey){
		// existing object:
		Object obj = this.getLeadFillable();
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setNumberOfColors(i, eventKey);
		
		HasOptionalFill hof = null;
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
			hof = (HasOptionalFill) obj;			// both are Fillable 
		} else {
			hof = getRecordedFill(getMode());			// recorded fill for the mode 
		}		
		Paint p = hof.getFill(); 
		p = SetFillAction.setNumberOfColors(p, i, null); 
		hof.setFill(p);
		recordFill(hof, getMode());	
		return true;
	}

	/// Adjust opacity
	public boolean setOpacity(int i, float f, Object eventKey){
		// existing object:
		Object obj = this.getLeadFillable();
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setOpacity(i, f, eventKey);
		
		HasOptionalFill hof = null;
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
			hof = (HasOptionalFill) obj;			// both are Fillable 
		} else {
			hof = getRecordedFill(getMode());			// recorded fill for the mode 
		}		
		Paint p = hof.getFill(); 
		// The argument order is opacity f first, then colour index i.
		p = SetFillAction.setOpacity(f, i, p);
		hof.setFill(p);
		recordFill(hof, getMode());	
		return true;
	}

	/// Set the i-th color to Color c 
	public boolean setColor(int i, Color c, Object eventKey){
		// existing object:
		Object obj = this.getLeadFillable();
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished()) return super.setColor(i, c, eventKey);
		
		HasOptionalFill hof = null;
		if(obj instanceof VisualShape && ((VisualShape)obj).isFinished() == false){
			hof = (HasOptionalFill) obj;			// both are Fillable 
		} else {
			hof = getRecordedFill(getMode());			// recorded fill for the mode 
		}		
		Paint p = hof.getFill(); 
		hof.setFill(SetFillAction.setColor(c, i, p));
		recordFill(hof, getMode());	
		return true;
	}
	
	/** Record a fill for the mode.
	 * 
	 * @param hof	the HasOptionalFill object with the fill
	 * @param mode	the mode      
	 */ 
	protected void recordFill(HasOptionalFill hof, int mode){
		// The base class stores the fill first, so actionUpdate and updatePanel run after the new
		// fill is in place.
		super.recordFill(hof, mode);
		actionUpdate();
		updatePanel();
	}
}
