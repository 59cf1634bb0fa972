package com.t4l.frames.editor;

import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.editor.gui.BasicStrokeAttributesEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import javax.swing.JMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** An editor to set the stroke properties of freehand lines, polygons and shapes in FRWindow,
 * including the shape being drawn.
 */
public class FRStrokeEditor extends BasicStrokeAttributesEditor {
	FRWindow window;
	public FRStrokeEditor(FRWindow frWindow, DisplaysPanels displayer){
		super(frWindow.getSelectionModel(),
				  frWindow.getDocumentManager(), displayer);
		this.window = frWindow;
	}
	
	/**
	 * Set once the listener is added. It stays false while the document editor is not a
	 * SimpleDocumentEditor, so each call retries the registration.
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
		    simpleEditor.addChangeListener(new ChangeListener(){
		    	public void stateChanged(ChangeEvent e) {
		    		if(window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||	// if mode is freehand, polygon or shape 
		    				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
		    				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE){
		    			// The refresh is passed to MiscAWT.runInEventDispatchThread instead of
		    			// running directly, as the fill editor's does. The nested updatePanel
		    			// finds the flag set and only does the base refresh.
		    			MiscAWT.runInEventDispatchThread(false, new Runnable(){
		    				public void run(){
		    					updatePanel();		// update the panel even though selection is empty 
		    				}
		    			});
		    		}
		    	}
		    });
		    addedListener = true;
	    }
		}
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
		return VisualCanvasPanel.NO_MODE;
	}
	
	
	/** Should show outside capture mode when drawing, or when all selected objects are accepted.
	 * 
	 */
	public boolean shouldShow(){
		// A null window hides the editor before the canvas is accessed.
		if(window == null || window.isCaptureMode()){
			return false;
		}

		
		// With no canvas, or in a drawing mode, the editor shows without checking the selection.
		// In that case the pending shape or the recorded stroke supplies the values.
		if((
				this.window.getVisualCanvasPanel() == null || (	// if mode is freehand, polygon or shape 
				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
				window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
			))){
			return true;
		} else {
			// check all objects, we could belong now to a group! 
			if (acceptsAllObjects(VisualGroup.expandUngroupable(this.getSelection(), true), true) == false) {
				return false; 
			} else {
				// This is reached only when every selected object is accepted, with ungroupable
				// groups expanded into their members.
				return super.shouldShow();
			}
		}
	}
	
	/// Check whether this editor accepts this kind of object.
	/// @return		true if the object is accepted, false otherwise
	public boolean acceptsObject(DocumentNode o) {
		// Only groups that cannot be ungrouped are refused. Ungroupable groups go on to the base
		// class check.
		if((o instanceof VisualGroup) && ! ((VisualGroup) o).isUngroupable()) {
			return false;		//groups are not accepted 
		}
		return super.acceptsObject(o);
	}
	
	/// Get the leading selection choosing priority to the shape being drawn if we have one    
	public DocumentNode getLeadingSelection(){
		// If we have one freehand but it has not yet finished, use the selected freehand
		// as a stroke recording device 
		if(this.window != null && this.window.getVisualCanvasPanel() != null && 
				(
					 this.window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
					 this.window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
					 this.window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
				)){
			VisualMember shape = this.window.getVisualCanvasPanel().getModeShape();
			// Only an unfinished VisualShape takes priority over the selection. A finished one, or
			// a mode shape that is not a VisualShape, falls back to the base leading selection.
			if(shape instanceof VisualShape && (((VisualShape) shape).isFinished() == false)) return shape;
		} 
		
		return super.getLeadingSelection();
	}
	
	/** Obtain a stroke, if any. If this editor is not usable, e.g due to an empty
	 * selection, null is returned.
	 * 
	 * @return	The Stroke
	 */ 
	public Stroke getStroke(){
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke) return ((HasStroke)obj).getStroke();		// this includes the true strokes that aren't modal
		
		// No stroke-bearing lead, so the stroke recorded for the current mode is read, and it may
		// be null. When nothing is recorded, each getter has its own default: a null stroke, black
		// paint, width 0.33, and active.
		HasStroke strokeObj = getRecordedStroke(getMode());
		if(strokeObj == null) return null;		// should always return something 
		return strokeObj.getStroke();
	}

	
	/** Obtain a stroke Paint. If this editor is not usable, e.g due to an empty
	 * selection, a default color is returned.
	 * 
	 * @return	The strok Paint 
	 */ 
	public Paint  getStrokePaint(){
		
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke) return ((HasStroke)obj).getStrokePaint();		// this includes the true strokes that aren't modal
		
		HasStroke strokeObj = getRecordedStroke(getMode());
		if(strokeObj == null) return Color.black;		// should always return something 
		return strokeObj.getStrokePaint();
	}


	/** Return the stroke width of the given stroke.
	 * 
	 * @return	the width
	 */ 
	public float getStrokeWidth(){
		Object obj = this.getLeadingSelection();		// if we have one, it would have something, so we can return 
		// A stroke-bearing lead uses the base width. Otherwise SetStrokeAction derives the width
		// from the recorded stroke.
		if(obj instanceof HasStroke) return super.getStrokeWidth();
		
		HasStroke strokeObj = getRecordedStroke(getMode());
		if(strokeObj == null) return 0.33f;		// the normal default width 
	return SetStrokeAction.getStrokeWidth(strokeObj.getStroke());
	}	
	
	/// Determine whether the stroke is active, does not crash with empty selection
	public boolean isStrokeActive(){
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke) return ((HasStroke)obj).isStrokeActive();
		
		HasStroke strokeObj = getRecordedStroke(getMode());
		if(strokeObj == null) return true;		// should always return something 
		return strokeObj.isStrokeActive();
	}
	
	/// Set the angle of the stroke (used by calligraphy)
	/// @param angle	the angle
	public void setCalligraphyAngle(float angle, Object eventKey){
	
		Object obj = this.getLeadingSelection();
		// Finished shapes and other HasStroke objects go through the base class. An unfinished
		// shape, or a lead without a stroke, is handled modally below. Every setter in this class
		// uses the same split.
		if(obj instanceof HasStroke && 
			(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished 
		){
			super.setCalligraphyAngle(angle, eventKey);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
		
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		// The pending shape is changed directly. Otherwise the recorded stroke for the mode is
		// changed. Either way it is then recorded for the mode and the panel is refreshed.
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		SetStrokeAction.setStrokeAngle(angle, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		// The refresh comes after recording, so the panel shows the stored stroke.
		this.updatePanel();
	}

	/** Set the cap type of the stroke. The cap is the line ending at open shapes.
	 * 
	 * @param type	the cap type
	 */ 
	public void setCapType(int type){

		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setCapType(type);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}

		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		SetStrokeAction.setStrokeCap(type, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}

	/** Set the dash length and size to the given parameter, line of spacing and length
	 * are both set to it.
	 * 
	 * @param dashSize
	 */
	public void setDashSize(float dashSize, Object eventKey){

		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setDashSize(dashSize, eventKey);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}

		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		// Dash and gap both take dashSize. For example, 4 gives a pattern of 4 on and 4 off.
		SetStrokeAction.setStrokeDash(new float[]{dashSize, dashSize}, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}


	/** Set the join type of the stroke.
	 * 
	 * @param type	the join type
	 */ 
	public void setJoinType(int type){

		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setJoinType(type);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}

		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		SetStrokeAction.setStrokeJoin(type, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}


	/// Activate or deactivate the stroke for future use.
	public void setStrokeActive(boolean b){
		
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)				// if not a shape must be OK, if a shape must be finished 
		){
			super.setStrokeActive(b);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
		
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		// The active state is set on the object directly, not through SetStrokeAction.
		strokeObj.setStrokeActive(b);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}

	
	/** Set the stroke opacity
	 * 
	 * @param i	the opacity value 
	 */ 
	public void setStrokeOpacity(int i, Object eventKey){
		
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setStrokeOpacity(i, eventKey);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
		
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		SetStrokeAction.setStrokeOpacity(i, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}

	/** Set the stroke paint
	 * 
	 * @param p	The Paint
	 */ 
	public void setStrokePaint(Paint p, Object eventKey){
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setStrokePaint(p, eventKey);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
		
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		strokeObj.setStrokePaint(p);		// record paint 
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}

	/** Set the type of stroke to the given type. 
	 * 
	 * @param type	The type
	 */ 
	public void setStrokeType(int type){
		
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setStrokeType(type);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
		
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}

		SetStrokeAction.setStrokeType(type, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}	
	
	/** Set the stroke of the selection or the default stroke to the given width value 
	 * 
	 * @param newWidth	The new width
	 */ 
	public void setStrokeWidth(float newWidth, Object eventKey){

		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setStrokeWidth(newWidth, eventKey);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
	
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		SetStrokeAction.setStrokeWidth(newWidth, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}	
	

	
			/** Set wave amplitude
		   * 
		   * @param amplitude	the amplitude
		   */ 
	public void setWaveAmplitude(float amplitude, Object eventKey){
			
			Object obj = this.getLeadingSelection();
			if(obj instanceof HasStroke && 
					(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
			){
				super.setWaveAmplitude(amplitude, eventKey);				// these are true strokes that aren't modal, so set the stroke through the base class	
				return; 
			}
			
			// set the stroke in its entirety and record the stroke 
			HasStroke strokeObj = null; 
			if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
				strokeObj = (HasStroke) obj;			//pending shape 
			} else {
				strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
			}
			
			SetStrokeAction.setStrokeWaveAmplitude(amplitude, strokeObj);
			recordStroke(strokeObj, getMode());			// record 
			this.updatePanel();
	}	
	
	   /** Set wave length
	   * 
	   * @param length	the length
	   */ 
	public void setWaveLength(float length, Object eventKey){
		Object obj = this.getLeadingSelection();
		if(obj instanceof HasStroke && 
				(!(obj instanceof VisualShape) || ((VisualShape) obj).isFinished() == true)	// if not a shape must be OK, if a shape must be finished
		){
			super.setWaveLength(length, eventKey);
			return;		// these are true strokes that aren't modal, so set the stroke through the base class	
		}
		
		// set the stroke in its entirety and record the stroke 
		HasStroke strokeObj = null; 
		if(obj instanceof VisualShape && ! (((VisualShape) obj).isFinished())){
			strokeObj = (HasStroke) obj;			//pending shape 
		} else {
			strokeObj = getRecordedStroke(getMode());			//recorded stroke, or new	
		}
		
		SetStrokeAction.setStrokeWaveLength(length, strokeObj);
		recordStroke(strokeObj, getMode());			// record 
		this.updatePanel();
	}	
	
	/** Update the object menu, only if the leading selection has a stroke 
	 * 
	 *  @param objectMenu		The object menu passing in
	 */
	public void updateObjectMenu(JMenu objectMenu){
		
		Object obj = this.getLeadingSelection();
		// Without a HasStroke leading selection, the menu is left exactly as it was passed in.
		if(obj instanceof HasStroke){
			super.updateObjectMenu(objectMenu);
		}
	}									
}
