/*
 * Treats a set of visual members as one document node. Static helpers choose a group subclass from
 * the kinds of members and move the members under the new group, which takes their old place in
 * the parent; ungroup() reverses this by pushing the group's alpha, shadow, animation and
 * transform down into the children. The outline and bounds are kept as values under string keys
 * (untransformed outline, transformed outline, transformed bounds) and are rebuilt on demand, so
 * every change to children, transform or position must clear or shift them together. Ordinary
 * groups keep their own transform, while buttons and groups that are not ungroupable fold each
 * transform into their children. Painting usually draws the children once into an image from
 * ImageUtilities and reuses it while scale, clip area and size still fit, tracking later moves as
 * an offset. cache() hands that image and the outline paths to caching helpers and drops them from
 * memory; uncache() and the outline getters bring them back.
 */
package com.t4l.visual;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.EfficientArea;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PathUtils;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Flipping works on the children, each against the same reference rectangle. Serialization uses
 * the superclass's data methods, so the transient image fields below are never written.
 */
public class VisualGroup extends VisualMember implements java.io.Serializable, Flippable {

	static final long serialVersionUID = -1818860572616907886L;
	
	/**
	 * Read only when a group is constructed or deserialized, so changing it later does not affect
	 * groups that already exist.
	 */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;
	
	/**
	 * Only the superclass's data is written; the rendered images in cache and groupCache are
	 * rebuilt after loading.
	 */
	private void writeObject(java.io.ObjectOutputStream out) 
	throws IOException{
		super.writeObjectData(out);
	}


	/**
	 * Deserialization does not run this class's constructors, so the tree-view hiding flag is
	 * applied again here.
	 */
	private void readObject(java.io.ObjectInputStream in)
     throws IOException, ClassNotFoundException{
		super.readObjectData(in);
		if(HIDE_CHILDREN_OF_GROUPS){
			setHidingChildrenInTreeNodeView(true);		
		}
  	}

	/**
	 * Builds a VisualTextGroup through its copying constructor; this group is left unchanged.
	 */
	public VisualGroup deriveHasFont(){
		return new VisualTextGroup(this);
	}
	
	/**
	 * The group's own transform is not touched; each child mirrors itself within r.
	 */
	public void flipHorizontal(Rectangle2D r){
		for(int i=0;i<getChildCount();i++){
			((VisualMember)getChildAt(i)).flipHorizontal(r);
		}
	}
	
	public void flipVertical(Rectangle2D r){
		for(int i=0;i<getChildCount();i++){
			((VisualMember)getChildAt(i)).flipVertical(r);
		}
	}

	/**
	 * Builds every child from tags named "child" (any case) and then groups them with the tag, so
	 * the constructor loads saved keys instead of merging shadows and animation. A monitor that is
	 * cancelled or reports done stops the load with UserCancelledException, both before each child
	 * and after grouping. A null monitor skips these checks.
	 */
	public static VisualGroup read(XMLTag tag, Hashtable resources,
	FeedbackMonitor pm){
		Vector v = new Vector();
		for(int i=0;i<tag.getTagCount();i++){
			if(pm!=null && pm.isCancelled()){
				throw new UserCancelledException();
			}
			if(pm!=null && pm.isDone()){
				throw new UserCancelledException();
			}
			XMLTag t = tag.getTag(i);
			if(t.getName().toLowerCase().equals("child")){
				VisualMember m = VisualMember.createVisualMember(t,resources,pm);
				v.add(m);
				// Image members get their cached preview resampled as soon as they are created.
				if(m instanceof VisualImage){
					((VisualImage)m).resampleCachedPreview(true);
				}
			}
		}
		Object[] children = v.toArray(new Object[v.size()] );
		VisualGroup g = group(children,tag,resources);
		if(pm!=null && pm.isCancelled()){
			throw new UserCancelledException();
		}
		if(pm!=null && pm.isDone()){
			throw new UserCancelledException();
		}
		// A saved button needs its outline rebuilt once all its children are present.
		if(g.isButton()){
			g.proofButton();
		}
		return g;
    }

	/**
	 * Called after loading and whenever the IS_BUTTON value is accepted by setValue; does nothing
	 * for a group that is not a button.
	 */
	private void proofButton(){
		if(isButton()){
			recalculateOutline();
		}
	}

	public String getXMLObjectType(){
		return "group";
	}

	/**
	 * Grouping runs as a GroupAction through the editor's action manager. If the manager throws
	 * LockedException, the trace is printed and the caller gets no signal.
	 */
	public static void group(DocumentEditor docEditor, Object[] obj, boolean asButton){
		try {
			GroupAction action = new GroupAction(docEditor,obj, asButton);
			docEditor.getActionManager().perform(action);
    	} catch(com.t4l.action.LockedException e){
			e.printStackTrace();
    	}
    }

	/**
	 * Replaces each unlocked selected group in the selection with its children and returns only
	 * those children. Locked groups and other nodes stay in the selection unchanged. Throws
	 * IllegalArgumentException when no group is selected at all; if every selected group is
	 * locked, the result is empty.
	 */
	public static VisualMember[] ungroup(SelectionModel model){
		DocumentNode[] obj = model.getSelection();
		int ctr = 0;
		int objectCount = 0;
		int lockedCount = 0;
		for(int i=0;i<obj.length;i++){
			if(obj[i] instanceof VisualGroup){
				if(((VisualGroup)obj[i]).isLocked()){
					lockedCount++;
				} else {
					objectCount += ((VisualGroup)obj[i]).getChildCount();
				}
				ctr++;
			}
		}
		if(ctr==0){
			throw new IllegalArgumentException("THere were no current selected groups to ungroup.");
		}
		// The new selection replaces each unlocked group by its children and keeps every other node. For
		// example, 3 selected nodes, two of them groups with 4 and 2 children, give 3-2+6=7 slots.
		DocumentNode[] newSelection = new DocumentNode[obj.length-ctr+lockedCount+objectCount];
		// Holds only the children released from unlocked groups, in selection order.
		VisualMember[] newObjects = new VisualMember[objectCount];
		// ctr is reused here as the write index into newSelection.
		ctr = 0;
		int ctr2=0;
		for(int i=0;i<obj.length;i++){
			if(obj[i] instanceof VisualGroup && !((VisualGroup)obj[i]).isLocked()){
				// The instance ungroup() also moves the children into the group's former parent
				// and empties the group.
				VisualMember[] m = ((VisualGroup)obj[i]).ungroup();
				for(int b=0;b<m.length;b++){
					newSelection[ctr++] = m[b];
					newObjects[ctr2++] = m[b];
				}
			} else {
				newSelection[ctr++] = obj[i];
			}
		}
		model.setSelection(newSelection);
		return newObjects;
	}

	/**
	 * True only when the group itself casts a shadow and at least one direct child does too.
	 */
	public boolean isShadowConflict(){
		if(!isShadowActive()){
			return false;
		}
		for(int i=0;i<getChildCount();i++){
			VisualMember m = (VisualMember)getChildAt(i);
			if(m.isShadowActive()){
				return true;
			}
		}
		return false;
	}

	/**
	 * When the superclass reports a change, the rendered image is dropped so the next paint draws
	 * the children again.
	 */
	public boolean setMouse(java.awt.geom.Point2D p,int id,boolean useRectangularBounds){
		boolean b = super.setMouse(p,id,useRectangularBounds);
		if(b){
			clearCachedImage();
		}
		return b;
	}
	
	/**
	 * Dissolves this group and returns its former children; a locked group returns an empty array
	 * and stays whole. The parent must be a VisualCanvas, because each child is inserted at the
	 * group's old index plus its own position, which keeps the stacking order. If the group has no
	 * parent or is not found in it, the children are only released.
	 */
	public VisualMember[] ungroup(){
		if(isLocked()){
			return new VisualMember[0];
		}
		DocumentNode c = getParent();
		VisualMember[] m = new VisualMember[getChildCount()];
		int i=-1;
		if(c!=null){
			i = c.getIndex(this);
			c.remove(this);
		}
		// An index of -1 means the group was not found among its parent's children, so nothing is
		// inserted there.
		if(i==-1){
			c=null;
		}
		for(int a=0;a<getChildCount();a++){
			if(c!=null){
				((VisualCanvas)c).insert(getChildAt(a),i+a,false);
			}
			m[a] = (VisualMember)getChildAt(a);
			// The group's opacity is multiplied into each child: a group at 0.5 with a child at
			// 0.8 leaves the child at 0.4.
			m[a].setAlpha(m[a].getAlpha()*getAlpha());
			// A child with its own shadow keeps it; only children without one take the group's
			// shadow settings.
			if(!m[a].isShadowActive() && this.isShadowActive()){
				m[a].setShadowActive(true);
				m[a].setShadowOffset(getShadowOffset());
				m[a].setShadowAlpha(getShadowAlpha());
				m[a].setShadowColor(getShadowColor());
				m[a].setShadowDiffusion(getShadowDiffusion());
				m[a].setShadowTheta(getShadowTheta());
			}
			// An active group animation is copied to every child; otherwise each child's animation
			// is switched off.
			if(this.isObjectAnimationActive()){
				m[a].setObjectAnimation(getObjectAnimation());
			} else {
				m[a].setObjectAnimationActive(false);
			}
			// The group's transform is baked into each child, so the children keep their on-screen
			// place without the group.
			m[a].transform(getTransform());
		}
		// Children are removed from this group only after all have been processed, because the
		// loop above reads them by index.
		while(getChildCount() > 0){
			remove(0);
		}
		return m;
	}

	/**
	 * Moves a shared animation up to the group. It succeeds when no child is animated, or when
	 * every child uses the same animation name and option and that name is offered for this group.
	 * Children lose their active animation whether or not the group took one. Example: two
	 * children both using the same name and option, with that name on offer, give the group that
	 * animation.
	 */
	protected void consolidateAnimation(){
		VisualMember m = (VisualMember)getChildAt(0);
		// An empty group has nothing to merge.
		if(m==null){
			return;
		}
		boolean animated = m.isAnimated();
		String animation=null;
		String animationOption=null;
		if(animated && m.getObjectAnimation()!=null){
			com.t4l.visual.effects.ManagedObjectAnimation anim = m.getObjectAnimation();
			animation = anim.getName();
			animationOption = anim.getOption();
		}
		boolean canConsolidate = true;
		// The loop stops at the first child that breaks the match.
		for(int i=1;canConsolidate && i<getChildCount();i++){
			m = (VisualMember)getChildAt(i);
			if(animated!=m.isAnimated()){
				canConsolidate = false;
			} else if(animated){
				if(m.getObjectAnimation()==null
				|| !StringUtils.equals(animation,m.getObjectAnimation().getName())
				|| !StringUtils.equals(animationOption,m.getObjectAnimation().getOption()) 
				){
					canConsolidate = false;
				}
			}
		}
		if(canConsolidate){
			// The shared name must be one the animation manager offers for this group; otherwise
			// nothing is set on the group.
			String[] possibilities = com.t4l.text.effects.ObjectAnimationManager.getNames(new VisualMember[] {this});
			if(!ArrayUtils.contains(possibilities, animation)){
				animated=false;
			}
			if(animated && animation!=null){
				setObjectAnimation(new com.t4l.visual.effects.ManagedObjectAnimation(this,animation,animationOption));
			}
		}
		for(int i=0;i<getChildCount();i++){
			m = (VisualMember)getChildAt(i);
			m.setObjectAnimationActive(false);
		}
	}

	/**
	 * Picks the group class without loading any saved keys.
	 */
	public static VisualGroup createGroup(Object[] obj){
		return createGroup(obj,null,null);
	}

	/**
	 * The class depends on what the members are: a netcast channel wins at once, then all shapes,
	 * then all text, then all fillable, else a plain VisualGroup. A scroll pane is judged by its
	 * first child. An empty array leaves every flag true and yields a VisualShapeGroup. Example: a
	 * VisualShape with a VisualTextBox fails both the shape and the text test.
	 */
	public static VisualGroup createGroup(Object[] obj, XMLTag tag, Hashtable resources){
		boolean allMembersAreShapes = true;
		boolean allMembersAreText = true;
		boolean allMembersAreFillable = true;
		boolean isNetcast = false;
		for(int i=0;i<obj.length;i++){
			Object o = obj[i];
			if(o instanceof VisualScrollPane){
				o = ((VisualScrollPane)o).getChildAt(0);
			}
			if( !(o instanceof VisualShape)
			&& !(o instanceof VisualShapeGroup)
			){
				allMembersAreShapes = false;
			}
			if( !(o instanceof VisualTextBox)
			&& !(o instanceof VisualTextGroup)
			){
				allMembersAreText = false;
			}
			if( !(o instanceof com.t4l.awt.Fillable) && !(o instanceof VisualFillableGroup) ){
				allMembersAreFillable = false;
			}
			// One channel is enough to make the whole group a netcast, so the scan stops here.
			if(o instanceof VisualNetcastChannel){
				isNetcast = true;
				break;
			}
		}
		VisualGroup newGroup;
		if(isNetcast){
			newGroup = new VisualNetcast(obj,tag,resources);
		} else if(allMembersAreShapes){
			newGroup = new VisualShapeGroup(obj,tag,resources);
		} else if(allMembersAreText){
			newGroup = new VisualTextGroup(obj,tag,resources);
		} else if(allMembersAreFillable){
			newGroup = new VisualFillableGroup(obj,tag,resources);
		} else {
		    newGroup = new VisualGroup(obj,tag,resources);	
		}
		// groups read from XML without an "ungroupable" value are kept together
		if(tag!=null){
			Object v = newGroup.getValue(UNGROUPABLE);
			if(v==null){
				newGroup.setUngroupable(false);
			}
		}
		return newGroup;
	}

	public static VisualGroup group(Object[] object){
		return group(object,null,null);
	}
	/**
	 * Creates the group and inserts it where its members were. The parent is taken from the last
	 * VisualMember in the array. The constructor removes the members from the parent, so the group
	 * goes in at highest index minus member count plus one. Example: members at 2, 5 and 6 give
	 * 6-3+1=4, which after the three removals is just after the node that stood at 4. The parent
	 * must be a VisualCanvas.
	 */
	public static VisualGroup group(Object[] obj, XMLTag tag, Hashtable resources){
		DocumentNode parent = null;
		int highestIndex = -1;
		int memberCounter = 0;
		for(int i=0;i<obj.length;i++){
			if(obj[i]!=null && obj[i] instanceof VisualMember) {
				parent = ((VisualMember)obj[i]).getParent();	
				memberCounter++;
				if(parent!=null){
					int index = parent.getIndex((VisualMember)obj[i]);
					highestIndex = Math.max(highestIndex, index);
				}
			}
		}
		VisualGroup newGroup = createGroup(obj,tag,resources);
		if(parent!=null){
			((VisualCanvas)parent).insert(newGroup,highestIndex-memberCounter+1,false);
		}
		return newGroup;
	}

	/**
	 * Adopts the members as children. Non-VisualMember entries throw and null entries are skipped.
	 * All members that have a parent must share the same one, and each is removed from that parent
	 * before it is added here. With a tag, saved keys are loaded first and the saved outline is
	 * reused when present; without a tag, shadows and animation are merged up from the children.
	 */
	protected VisualGroup(Object obj[], XMLTag tag , Hashtable resources){
		boolean wasLocked = false;
		if(HIDE_CHILDREN_OF_GROUPS){
			setHidingChildrenInTreeNodeView(true);		
		}
		// The group is unlocked while the children are attached and the outline is built; the lock
		// state is put back at the end.
		if(tag!=null){
			loadKeys(tag,resources);
			wasLocked = isLocked();
			setLocked(false);
		}
		DocumentNode parent = null;
		Vector kiddos = new Vector();
		if(obj!=null) {
			for(int i=0;i<obj.length;i++){
				if((obj[i] instanceof VisualMember)==false && obj[i]!=null){
					throw new IllegalArgumentException(new StringBuffer("At least one of the objects being grouped was not a VisualMember.  The object at index ").append(i).append(" was a ").append(obj[i].getClass().getName()).append(".").toString());
				} else if(obj[i] instanceof VisualMember){
					try {
						DocumentNode p = ((VisualMember)obj[i]).getParent();
						if(p!=null){
							if(parent==null){
								parent = p;
							} else if(parent!=p){
								throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
							}
							p.remove((VisualMember)obj[i]);
						}
						kiddos.add(obj[i]);
					} catch (IllegalArgumentException e){
						throw e;
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		this.addAll(-1,kiddos);
		if(tag==null){
			consolidateShadows();
			consolidateAnimation();
			for(int i=0;i<getChildCount();i++){
				VisualMember m = (VisualMember)getChildAt(i);
				// Records each child's shadow state after merging, so that setShadowActive(false)
				// on the group can give children back their own shadows later.
				m.setValue(WAS_SHADOW_ACTIVE,new Boolean(m.isShadowActive()),true);
			}
		}
		// A locked descendant locks the whole group, and the setLocked override then spreads that
		// lock to every descendant.
		wasLocked = wasLocked || areAnyChildrenLocked(this);
		java.awt.Shape shape = (java.awt.Shape) getValue(UNTRANSFORMED_OUTLINE_KEY);
		// The local shape keeps the loaded outline while the cached values are cleared.
		clearCachedInfo(true,true);
		boolean writtenInOldVersion=false;
		if(tag!=null){
			// Saved files with an internal version below 0.1 have their outline recalculated
			// instead of trusted.
			writtenInOldVersion = XMLDocumentWrapper.getInternalVersion(tag) < 0.1f;
		}
		if(shape==null || writtenInOldVersion){
			recalculateOutline();
		} else {
			if(shape instanceof GeneralPath){
				// do nothing
			} else {
				// The outline is always stored as a GeneralPath, which the getters and
				// translateMember expect.
				shape = new GeneralPath(shape);				
			}
			setValue(UNTRANSFORMED_OUTLINE_KEY,shape);	
		}
		// These calls fill the bounds and outline caches now instead of at first paint.
		getTransformedBounds();
		getUntransformedBounds();
		getTransformedOutline();
		getUntransformedOutline();
		setLocked(wasLocked);
	}

	/**
	 * Depth-first search that includes n itself; stops at the first locked node.
	 */
	private boolean areAnyChildrenLocked(VisualComponent n){
		if(n.isLocked()){
			return true;
		}
		for(int i=0;i<n.getChildCount();i++){
			VisualComponent t = (VisualComponent)n.getChildAt(i);
			if(areAnyChildrenLocked(t)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Locking or unlocking a group applies the same state to every descendant.
	 */
	public void setLocked(boolean b){
		super.setLocked(b);
		setLocked(this,b);
	}

	/**
	 * Skips calling setLocked on this, which would re-enter the public override and recurse
	 * without end.
	 */
	private void setLocked(VisualComponent n, boolean b){
		if(n!=this){
			n.setLocked(b);
		}
		for(int i=0;i<n.getChildCount();i++){
			VisualComponent t = (VisualComponent)n.getChildAt(i);
			setLocked(t,b);
		}
	}

	/**
	 * A group animation replaces its children's: each direct child's animation is switched off.
	 */
	public void setObjectAnimation(com.t4l.visual.effects.ManagedObjectAnimation animation){
		super.setObjectAnimation(animation);
		for(int i=0;i<getChildCount();i++){
			VisualMember t = (VisualMember)getChildAt(i);
			t.setObjectAnimationActive(false);
		}
	}

	/**
	 * Children are switched off whether the group's animation is being turned on or off.
	 */
	public void setObjectAnimationActive(boolean active){
		super.setObjectAnimationActive(active);
		for(int i=0;i<getChildCount();i++){
			VisualMember t = (VisualMember)getChildAt(i);
			t.setObjectAnimationActive(false);
		}
	}

	/**
	 * Moves a shared shadow up to the group. Every child is compared with the first: the active
	 * flag must match, colors must match within a tolerance of 10 by MiscAWT.equals, and theta,
	 * diffusion, alpha and offset must each be within 0.01. Example: thetas of 0.785 and 0.79
	 * differ by 0.005 and still match. On success the group takes the settings and each child's
	 * shadow is switched off.
	 */
	protected void consolidateShadows(){
		VisualMember m = (VisualMember)getChildAt(0);
		if(m==null){
			return;
		}
		boolean isShadowActive = m.isShadowActive();
		java.awt.Color shadowColor = m.getShadowColor();
		float shadowTheta = m.getShadowTheta();
		float shadowDiffusion = m.getShadowDiffusion();
		float shadowAlpha = m.getShadowAlpha();
		float shadowOffset = m.getShadowOffset();
		boolean canConsolidate = true;
		for(int i=1;i<getChildCount();i++){
			m = (VisualMember)getChildAt(i);
			if(isShadowActive!=m.isShadowActive()){
				canConsolidate = false;
			}
			if(!MiscAWT.equals(shadowColor,m.getShadowColor(),10)){
				canConsolidate = false;
			}
			if(Math.abs(shadowTheta-m.getShadowTheta())>0.01){
				canConsolidate = false;
			}
			if(Math.abs(shadowDiffusion-m.getShadowDiffusion())>0.01){
				canConsolidate = false;
			}
			if(Math.abs(shadowAlpha-m.getShadowAlpha())>0.01){
				canConsolidate = false;
			}
			if(Math.abs(shadowOffset-m.getShadowOffset())>0.01){
				canConsolidate = false;
			}
		}
		if(canConsolidate){
			// Goes through this class's override: when true, it also switches the children off;
			// when false, it restores any recorded child state.
			this.setShadowActive(isShadowActive);
			this.setShadowTheta(shadowTheta);
			this.setShadowOffset(shadowOffset);
			this.setShadowColor(shadowColor);
			this.setShadowDiffusion(shadowDiffusion);
			this.setShadowAlpha(shadowAlpha);
			for(int i=0;i<getChildCount();i++){
				m = (VisualMember)getChildAt(i);
				m.setShadowActive(false);
			}
		}
	}

	/**
	 * Same rule as shadows but for opacity: if every child is within 0.01 of the first, the group
	 * takes that alpha and each child is reset to 1. Example: 0.5 and 0.505 give a group alpha of
	 * 0.5.
	 */
	protected void consolidateAlpha(){
		VisualMember m = (VisualMember)getChildAt(0);
		float alpha = m.getAlpha();
		boolean canConsolidate = true;
		for(int i=1;i<getChildCount();i++){
			m = (VisualMember)getChildAt(i);
			if(Math.abs(alpha-m.getAlpha())>0.01){
				canConsolidate = false;
			}
		}
		if(canConsolidate){
			this.setAlpha(alpha);
			for(int i=0;i<getChildCount();i++){
				m = (VisualMember)getChildAt(i);
				m.setAlpha(1.0f);
			}
		}
	}

	/**
	 * Rounds the transformed bounds to the nearest pixel: a height of 10.5 gives 11, and 10.49
	 * gives 10.
	 */
	public int getHeight(){
		return (int)(getBounds(true,true).getHeight()+0.5d);
	}
	public int getWidth(){
		return (int)(getBounds(true,true).getWidth()+0.5d);
	}

	/**
	 * Copies through assign(), so a locked target is left unchanged and the source ID is
	 * requested.
	 */
	protected VisualGroup(VisualGroup source){
		assign(source);
	}
	protected VisualGroup(){
	}

	/**
	 * A text bubble group shows the name of its text box; any other group uses its own name.
	 */
	public String getName() {
		if(TextBubbleEditor.isTextBubble(this)) {
			VisualMember m = TextBubbleEditor.getTextBox(this);
			if(m!=null) {
				return m.getName();
			}
		}
		return super.getName();
	}
	
	/**
	 * For a text bubble the name is stored on the text box, and its result is returned.
	 */
	public boolean setName(String s) {
		if(TextBubbleEditor.isTextBubble(this)) {
			VisualMember m = TextBubbleEditor.getTextBox(this);
			if(m!=null) {
				return m.setName(s);
			}
		}
		return super.setName(s);
	}

	/**
	 * The group has no fill or stroke of its own to move; the children move theirs.
	 */
	protected void translateFill(double dx, double dy){
		// don't do anything
	}

	protected void translateStroke(double dx, double dy){
		// don't do anything
	}

	/**
	 * Copies another group's state into this one. A null source throws NullPointerException, a
	 * source that is not a group throws IllegalArgumentException, and a locked target returns
	 * silently. After assignMember, each cached shape key is replaced by a copy of itself, so this
	 * group does not share those shape objects with the source. Finally the source's ID is
	 * requested.
	 */
	public void assign(Object source){
		if(source==null){
			throw new NullPointerException("Illegal attempt to assign a VisualGroup from a null object.");
		}
		if((source instanceof VisualGroup)==false){
			throw new IllegalArgumentException(new StringBuffer("VisualGroup.assign() can only be used with VisualGroups.  Illegal attempt to assign a \"").append(source.getClass().getName()).append("\".").toString());
		} else {
			if(isLocked()){
				return;
			}
		   	VisualGroup g =( (VisualGroup)source);
			long id = g.getID();
			clearCachedInfo(true,true);
			assignMember(g, true);
			clone(TRANSFORMED_OUTLINE_KEY,false);
			clone(UNTRANSFORMED_OUTLINE_KEY,false);
			clone(TRANSFORMED_BOUNDS_KEY,false);
			requestID(id);
		}
	}
	/**
	 * Converts a stored plain Shape into an EfficientArea in place; an existing EfficientArea or a
	 * non-shape value is left alone.
	 */
	private void proofShapeAsArea(String key){
		Object obj = getValue(key);
		if(obj instanceof EfficientArea){
			return;
		} else if(obj instanceof Shape){
			setValue(key,new EfficientArea((Shape)obj),true);
		}
	}

	private void clone(String key, boolean useArea){
	   clone(this,key,useArea);
	}

	/**
	 * Stores a copy of g's value under key in this group: areas, rectangles and paths are cloned,
	 * while other shapes become a GeneralPath, or an EfficientArea when useArea is set. A null
	 * value leaves the key untouched; any other type throws with its class name.
	 */
	private void clone(VisualGroup g, String key, boolean useArea){
		Object obj = g.getValue(key);
		if(obj instanceof EfficientArea){
			setValue(key,((EfficientArea)obj).clone(),true);
		} else if(obj instanceof Rectangle2D){
			setValue(key,((Rectangle2D)obj).clone(),true);
		} else if(obj instanceof GeneralPath){
			setValue(key,((GeneralPath)obj).clone(),true);
		} else if(obj instanceof Shape){
			if(useArea){
				System.err.println(new StringBuffer("Cloning VisualGroup (key=\"").append(key).append("\"): Using Area to clone Shape, this is slow and shouldn't be used but is not critical. Shape class is: ").append(obj.getClass()).toString());
				setValue(key,new EfficientArea((Shape)obj),true);
			} else {
				setValue(key,new GeneralPath((Shape)obj),true);
			}
		} else {
			if(obj!=null){
				throw new IllegalArgumentException(obj.getClass().getName());
			}
		}
	}

	/**
	 * Always produces a plain VisualGroup, whatever subclass this is. The untransformed outline is
	 * cloned with useArea on, while the transformed outline and bounds are not. An outline that
	 * has been offloaded by cacheShapes has no live value, so its cached data is copied to the key
	 * built from the clone's own unique ID, where uncacheShapes on the clone will look for it.
	 */
	public DocumentNode cloneNode(){
		VisualGroup g = new VisualGroup();
		long id = this.getID(); 
		g.assignMember(this,true);
		g.clone(this,TRANSFORMED_OUTLINE_KEY,false);
		g.clone(this,UNTRANSFORMED_OUTLINE_KEY,true);
		g.clone(this,TRANSFORMED_BOUNDS_KEY,false);
		String[] gps = new String[] {
			UNTRANSFORMED_OUTLINE_KEY,
			TRANSFORMED_OUTLINE_KEY,
		};
		for(int i=0;i<gps.length;i++){
			if(getValue(gps[i])==null){
				// Keys have the form unique ID + ".s.c." + index: index 0 is the untransformed
				// outline and 1 is the transformed one, the same scheme as cacheShapes and
				// getUntransformedOutline.
				String origKey = new StringBuffer(String.valueOf(getUniqueID())).append(".s.c.").append(i).toString();
				String cloneKey = new StringBuffer(String.valueOf(g.getUniqueID())).append(".s.c.").append(i).toString();
				Object val = getTransientValue(origKey);
				if(val!=null){
					g.setTransientValue(cloneKey,val);
				}
			}
		}
		g.requestID(id);
		return g;
	}
	
	/**
	 * The transformed outline and bounds are always dropped, because both depend on the others;
	 * the untransformed outline and the image are dropped only on request.
	 */
	public synchronized void clearCachedInfo(boolean clearUntransformedOutline, boolean clearImage){
		if(clearUntransformedOutline){
			setValue(UNTRANSFORMED_OUTLINE_KEY,null,true);
		}
		setValue(TRANSFORMED_OUTLINE_KEY,null,true);
		setValue(TRANSFORMED_BOUNDS_KEY,null,true);
		if(clearImage){
			clearCachedImage();
		}
	}

	/**
	 * The image goes back to ImageUtilities. When there is no image in memory, the return comes
	 * first and any stored cache path stays, so isCached still reports an offloaded image.
	 */
	public void clearCachedImage(){
		if(cache==null){
			return;
		}
		synchronized (getCacheLock()){
			ImageUtilities.checkinImage(cache);
			setTransientValue(CACHE_IMAGE_PATH,null);
			cache = null;
		}
	}
	public boolean canAcceptChild(DocumentNode node){
		return node instanceof VisualMember;		
	}

	private static String CACHE_IMAGE_PATH = "cached image file path";

	/**
	 * Decides whether the in-memory image must be written under CACHE_IMAGE_PATH. Nothing happens
	 * without an image or in playback mode. A write is needed when the group is dirty, when no
	 * path is stored yet, or when the stored image is smaller than the current one in either
	 * dimension. Example: stored 200x100 against a current 250x100 causes a rewrite. A path that
	 * is neither File nor String, or any error while reading its size, also forces a write.
	 */
	public synchronized void save() {
		if(cache==null){
			return;
		}
		if(getCanvas()!=null && getCanvas().vcpPlaybackMode()) {
			return;
		}
		boolean needToWriteData = isDirty();
		if(getTransientValue(CACHE_IMAGE_PATH)==null) {
			needToWriteData = true;
		} else if (cache!=null) {
			try {
				java.io.File file = null;
				if(getTransientValue(CACHE_IMAGE_PATH) instanceof java.io.File) {
					file = (File)(getTransientValue(CACHE_IMAGE_PATH));
				} else if (getTransientValue(CACHE_IMAGE_PATH) instanceof String) {
					file = new File((String) getTransientValue(CACHE_IMAGE_PATH));
				}
				Dimension d = MiscAWT.getCachedImageBounds(file, null);

				if(d.width<cache.getWidth() || d.height < cache.getHeight()) {
					needToWriteData = true;				
				}
			} catch (Throwable t) {
				needToWriteData = true;
			} 
		}
		if(needToWriteData) {
			cache(cache,CACHE_IMAGE_PATH);
		}
	}
	
	/**
	 * Order matters: the image is saved before it is returned to ImageUtilities and cleared, and
	 * the outlines are offloaded in between.
	 */
	public synchronized void cache(){
		save();
		// cache the outline shapes
		cacheShapes();
		ImageUtilities.checkinImage(cache);		
		cache=null;
		super.cache();
	}
	
	/**
	 * Each outline key that holds a live GeneralPath is handed to PathUtils.cachePath, stored
	 * under its transient ".s.c." key and then cleared from the values. The earlier dirty flag is
	 * put back afterwards, so offloading does not count as an edit. An IOException is printed and
	 * leaves that outline in memory.
	 */
	private void cacheShapes(){
		// cache paths
		java.lang.System.currentTimeMillis();
		boolean isDirty = isDirty();
		String[] gps = new String[] {
				UNTRANSFORMED_OUTLINE_KEY,
				TRANSFORMED_OUTLINE_KEY,
			};
		for(int i=0;i<gps.length;i++){
			if(getValue(gps[i]) instanceof GeneralPath){
				String key = new StringBuffer(String.valueOf(getUniqueID())).append(".s.c.").append(i).toString();
				Object val = getTransientValue(key);
				try {
					val = PathUtils.cachePath(val,(GeneralPath)getValue(gps[i]));
					setTransientValue(key,val);
					setValue(gps[i],null);
					setDirty(isDirty);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		java.lang.System.currentTimeMillis();
	}
	
	/**
	 * Reverses cacheShapes only for outline keys that are empty and have cached data. A null
	 * result from PathUtils leaves the key empty, and the dirty flag is restored as it was.
	 */
	public void uncacheShapes(){
		long t=java.lang.System.currentTimeMillis();
		boolean isDirty = isDirty();
		String[] gps = new String[] {
				UNTRANSFORMED_OUTLINE_KEY,
				TRANSFORMED_OUTLINE_KEY,
			};
		for(int i=0;i<gps.length;i++){
			if(getValue(gps[i])==null){
				String key = new StringBuffer(String.valueOf(getUniqueID())).append(".s.c.").append(i).toString();
				Object val = getTransientValue(key);
				try {
					if(val!=null){
						GeneralPath gp = PathUtils.uncachePath(val);
						if(gp!=null){
							setValue(gps[i],gp,true);
						}
						setDirty(isDirty);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		t=java.lang.System.currentTimeMillis()-t;
	}
	
	/**
	 * Shapes come back first. The image is reloaded only when it is not in memory but a path is
	 * stored; a failure is logged and rethrown as a RuntimeException with its message.
	 */
	public void uncache(){
		uncacheShapes();
		if(cache==null && getTransientValue(CACHE_IMAGE_PATH)!=null){
			try {
				cache = uncache(null,CACHE_IMAGE_PATH);
			} catch (Exception e){
				ErrorManager.println(e);
				throw new RuntimeException(e.getLocalizedMessage());
			}
		}
		super.uncache();
	}
	/**
	 * Caches only the direct children that report not being cached.
	 */
	public void cacheChildren(){
		for(int i=0;i<getChildCount();i++){
			VisualComponent n = (VisualComponent)getChildAt(i);
			if(n!=null && !n.isCached()){
				n.cache();
			}
		}
	}
	/**
	 * Does nothing; the per-child loop lives in _uncacheChildren below.
	 */
	public void uncacheChildren(){
	}
	public void _uncacheChildren(){
		for(int i=0;i<getChildCount();i++){
			DocumentNode n = this.getChildAt(i);
			if(n instanceof DocumentNode){
				n.uncache();			
			}
		}
	}
	
	/**
	 * An image that has been moved out of memory but still has a stored path counts as cached,
	 * whatever the superclass says.
	 */
	public boolean isCached(){
		boolean b =super.isCached();
		if(cache==null && getTransientValue(CACHE_IMAGE_PATH)!=null){
			return true;
		}
		return b;
	}

	/**
	 * A group with no stored button value is not a button.
	 */
	public boolean isButton(){
		Boolean b = (Boolean)getValue(IS_BUTTON);
		if(b==null){
			return false;
		}
		return b.booleanValue();
	}

	public void setButton(boolean newValue){
		setValue(IS_BUTTON,Boolean.valueOf(newValue));
	}

	/**
	 * setValue reacts to this key by rebuilding a button's outline.
	 */
	public static final String IS_BUTTON = "button";
	/**
	 * Per-child Boolean that holds the child's own shadow state while the group's shadow overrides
	 * it.
	 */
	private static final String WAS_SHADOW_ACTIVE = "was shadow active";
	protected static final String UNTRANSFORMED_OUTLINE_KEY = "untransformed member outline";
	
	// the outline after the group transform has been applied
	private static final String TRANSFORMED_OUTLINE_KEY = "transformed member outline";
	// the bounds (post outline transform), returned as a bounding box
	private static final String TRANSFORMED_BOUNDS_KEY = "transformed member bounds";
	// how many leaf nodes in a group have to be in the group to treat
	// the group as complex and use the rectangular selection bounds
	private static final int MAX_LEAF_NODES = PreferenceManager.roaming.getInt("VisualGroup.leafNodeLimit", 700);

	/**
	 * Read once when the class loads; when false, isComplex always returns false and outlines are
	 * built exactly.
	 */
	private static final boolean useSquareSelection = PreferenceManager.roaming.getBoolean("VisualGroup.useSquareSelection", false);

	/**
	 * A group counts as complex when any enclosing group, or this one, already holds a true
	 * "isComplex" transient value. Otherwise only groups with a "save_path" value are measured, by
	 * counting leaves up to MAX_LEAF_NODES. The result is stored as a transient value, so the
	 * count runs once until that value is cleared. Example: with the default limit of 700, 701
	 * leaves make the group complex.
	 */
	protected boolean isComplex(boolean checkForComplexParents){
		if(!useSquareSelection){
			return false;
		}
		if(checkForComplexParents){
			// check for complex parents
			for(DocumentNode node = this; node instanceof VisualGroup; node = node.getParent()){
				Boolean b = (Boolean)node.getTransientValue("isComplex");
				if(b!=null && b.booleanValue()){
					return true;
				}
			}
		}
		boolean isSnippet = this.getValue("save_path")!=null;
		if(!isSnippet){
			return false;
		}
	    Boolean isComplex = (Boolean)getTransientValue("isComplex");
		if(isComplex==null) {
			int value = leafNodesExceed(this, 0, MAX_LEAF_NODES);
			isComplex = value > MAX_LEAF_NODES ? Boolean.TRUE : Boolean.FALSE;
			setTransientValue("isComplex", isComplex);
		}
		return isComplex.booleanValue();	
	}

	/**
	 * Counts leaves depth-first and stops as soon as the count passes max, so the result is at
	 * most max+1. Any node with no children counts as one leaf, even an empty group.
	 */
	private static int leafNodesExceed(DocumentNode node, int value, int max){
		int count = node.getChildCount();
		if(count!=0){
			for(int i=0;i<count;i++){
				DocumentNode child = node.getChildAt(i);
				value = leafNodesExceed(child, value, max);
				if(value>max){
					return value;
				}
			}
			return value;
		} else {
			value++;
			return value;
		}
	}
	
	/**
	 * Rebuilds the untransformed outline as the union of the children's outlines, each placed by
	 * the child's transform and cut by its clipping, with stroked non-group children adding their
	 * stroked shape. An existing GeneralPath is reset and refilled with the even-odd rule instead
	 * of being replaced. An empty group leaves an empty path. A complex group uses only the
	 * rectangle that encloses the children's bounds.
	 */
	public synchronized void recalculateOutline(){
		java.awt.Shape shape = (java.awt.Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		GeneralPath result = null;
		EfficientArea untransformedMemberOutline = new EfficientArea();
		if(shape instanceof GeneralPath){
			result = (GeneralPath)shape;
			result.reset();
			result.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		} else {
			result = new GeneralPath();
		}
		setValue(UNTRANSFORMED_OUTLINE_KEY,result,true);
		// With no children the outline stays an empty path and no TechnicalException is thrown.
		if(getChildCount()==0){
			return;
		}
		if(isComplex(true)){
			Rectangle2D sum = null;
			for(int i=0;i<getChildCount();i++){
				VisualMember child = (VisualMember)getChildAt(i);
				Rectangle2D bounds = child.getBounds();
				if(sum==null){
					sum = bounds;
				} else {
					sum.add(bounds);
				}
			}
			result.append(sum, false);	
			return;
		}
		EfficientArea scratch = new EfficientArea();
		for(int i=0;i<getChildCount();i++){
			Object obj = getChildAt(i);
			boolean isGroup = obj instanceof VisualGroup;
			java.awt.Shape newShape;
			// Nested groups give their untransformed outline, which their own transform below then
			// places.
			if(isGroup){
				newShape = ((VisualGroup)obj).getUntransformedOutline();
			} else {
				newShape = ((VisualMember)obj).getMemberOutline(false);
			}
			java.awt.Shape strokedShape = null;
			if(!isGroup && obj instanceof HasStroke && ((HasStroke)obj).isStrokeActive()){
				strokedShape = ((HasStroke)obj).getStrokedShape();
			}
			AffineTransform t = ((VisualMember)obj).getTransform();
			// When the transform suits EfficientArea and the shape already is one, the area is
			// copied and transformed in place instead of going through createTransformedShape.
			if(EfficientArea.isEfficientTransform(t) && newShape instanceof EfficientArea){
				scratch = new EfficientArea(newShape);
				scratch.transform(t);
			} else {
				scratch = new EfficientArea(t.createTransformedShape(newShape));
			}
			java.awt.Shape clipping = ((VisualMember)obj).getClipping();
			EfficientArea clippingArea = (clipping==null) ? null : new EfficientArea(t.createTransformedShape(clipping));
			if(clippingArea!=null){
				scratch.intersect(clippingArea);

				GeneralPath p = new GeneralPath();
				// The clipped area is flattened to a tolerance of 0.05 and turned back into an
				// area before it joins the union.
				p.append(scratch.getPathIterator(null,0.05f),false);
				scratch.reset();					// necessary?
				scratch.add(new EfficientArea(p));	// necessary?			
			}
			untransformedMemberOutline.add(scratch);
			if(strokedShape != null){
				if(EfficientArea.isEfficientTransform(t) && strokedShape instanceof EfficientArea){
					scratch = new EfficientArea(strokedShape);
					scratch.transform(t);
				} else {
					scratch = new EfficientArea(t.createTransformedShape(strokedShape));
				}
				if(clippingArea!=null){
					scratch.intersect(clippingArea);
				}
				GeneralPath p = new GeneralPath();
				p.append(scratch.getPathIterator(null,0.05f),false);
				scratch.reset();					// necessary?
				scratch.add(new EfficientArea(p));	// necessary?			
				
				untransformedMemberOutline.add(scratch);
			}
		}
		// Children that together cover nothing leave an empty union, which is treated as an error.
		if(untransformedMemberOutline.isEmpty()){
			throw new TechnicalException("The outline is empty.");
		}
		result.append(untransformedMemberOutline, true);
	}
	
	/**
	 * Returns a new path built from the stored outline, so callers can change it freely.
	 */
	public synchronized java.awt.Shape getMemberOutline(boolean includeStroke){
		return new GeneralPath(getUntransformedOutline());
	}
	
	/**
	 * Reuses dest when one is given, reset and set to the even-odd rule; otherwise a new path is
	 * made.
	 */
	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest==null){ 
			dest = new GeneralPath();
		} else {
			dest.reset();			
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(getUntransformedOutline(), true);
		return dest;
	}

	/**
	 * Returns the stored path itself, not a copy; translateMember relies on this to shift it in
	 * place. A stored non-path shape is converted for the caller but not stored back. When nothing
	 * is stored and the group is clean, the offloaded copy under the ".s.c.0" key is restored; a
	 * failure there is printed and the outline is recalculated.
	 */
	private GeneralPath getUntransformedOutline(){
		Object obj = getValue(UNTRANSFORMED_OUTLINE_KEY);
		if((obj instanceof GeneralPath) || obj==null){
			// fine at this point
		} else {
			obj = new GeneralPath((Shape)obj);					
		}
		GeneralPath untransformedMemberOutline = (GeneralPath)obj;
		if(untransformedMemberOutline==null){
			// try to restore a cached copy
			if(!isDirty()){
				String key = new StringBuffer(String.valueOf(getUniqueID())).append(".s.c.0").toString();
				Object val = getTransientValue(key);
				if(val!=null){
					try {					
						GeneralPath gp = PathUtils.uncachePath(val);
						setValue(UNTRANSFORMED_OUTLINE_KEY,gp);
						return gp;
					} catch (Throwable t){
						t.printStackTrace();
					}
				}
			}
			recalculateOutline();
			untransformedMemberOutline = (GeneralPath)getValue(UNTRANSFORMED_OUTLINE_KEY);
		}
		return untransformedMemberOutline;
	}
	
	/**
	 * Built lazily by mapping the untransformed outline through the group transform, then stored
	 * until a transform, translate or cache clear replaces it.
	 */
	private java.awt.Shape getTransformedOutline(){
		Object obj = getValue(TRANSFORMED_OUTLINE_KEY);
		java.awt.Shape transformedMemberOutline = (java.awt.Shape)obj;
		if(transformedMemberOutline==null){
			AffineTransform transform = this.getTransform();
			transformedMemberOutline = transform.createTransformedShape(getUntransformedOutline());
			setValue(TRANSFORMED_OUTLINE_KEY,transformedMemberOutline,true);	
		}
		return transformedMemberOutline;
	}

	/**
	 * Always returns a new shape, so the cached transformed outline cannot be changed by callers.
	 */
	public java.awt.Shape getOutline(boolean includeStroke){
		java.awt.Shape shape = getTransformedOutline();
		if(shape instanceof GeneralPath){
			return (Shape)((GeneralPath)shape).clone();
		} else {
			return new GeneralPath(shape);
		}
	}
	
	/**
	 * Ordinary groups keep the transform as their own. Buttons and groups that are not ungroupable
	 * push it into their children and keep an identity transform, so any transform they already
	 * had is first merged with t. A resulting applied transform with determinant 0, such as a
	 * scale of 0 on one axis, throws before any child moves.
	 */
	public synchronized void transform(AffineTransform t){
		if(!isButton() && !isUngroupable()){
			super.transform(t);
			return;
		}
		AffineTransform current = this.getTransform();
		if(current.isIdentity()==false){
			// combine the transforms, set the current one to the identity and actually move the members by the combined transform.
			current.preConcatenate(t);
			t = current;
			// setTransform here also resets the applied transform to identity, so after the merge
			// the applied transform below becomes the combined transform.
			this.setTransform(new AffineTransform());
		}
		AffineTransform applied = getAppliedTransform();
		applied.preConcatenate(t);
		if(applied.getDeterminant()==0){
			throw new RuntimeException("Illegal transform.");
		}
		setAppliedTransform(applied);
		for(int i=0;i<getChildCount();i++){
			VisualMember m = (VisualMember)getChildAt(i);
			AffineTransform mt = m.getTransform();
			// A text box takes a move or scale into its box, so its letters keep their size and shape.
			if(m instanceof VisualTextBox && t.getShearX()==0 && t.getShearY()==0 && mt.getShearX()==0 && mt.getShearY()==0){
				((VisualTextBox)m).setBounds(m.getInverseTransform().createTransformedShape(t.createTransformedShape(m.getBounds(true,false))).getBounds2D());
			} else {
				m.transform(t);
			}
		}
		// The stored outline is moved by the same transform the children received instead of being
		// rebuilt from them.
		java.awt.Shape s = (java.awt.Shape)getValue(UNTRANSFORMED_OUTLINE_KEY);
		if(s instanceof EfficientArea){
			((EfficientArea)s).transform(t);
		} else if(s instanceof GeneralPath){
			((GeneralPath)s).transform(t);
		} else {
			s = t.createTransformedShape(s);
		}
		// Clearing drops the untransformed outline too, so the shifted one is stored again right
		// after.
		clearCachedInfo(true,true);
		setValue(UNTRANSFORMED_OUTLINE_KEY,s,true);	
		// A clipping path moves with the children so it keeps cutting the same part of them.
		java.awt.Shape s2 = getClipping();
		if(s2!=null){
			GeneralPath p = null;
			if((s2 instanceof GeneralPath) ){
				p = (GeneralPath)s2;
			} else {
				p = new GeneralPath(s2);
			}
			p.transform(t);
			setClipping(p);
		}
		invalidateShadow();
	}
	
	/**
	 * The transform is also recorded as the applied transform; the transformed outline is
	 * recomputed right away, the bounds are left to be rebuilt, and the group is marked dirty.
	 */
	public synchronized void setTransform(AffineTransform t){
		super.setTransform(t);
		setAppliedTransform(t);
		java.awt.Shape shape = t.createTransformedShape( getUntransformedOutline() );
		setValue(TRANSFORMED_OUTLINE_KEY,shape,true);
		setValue(TRANSFORMED_BOUNDS_KEY,null,true);
		setDirty(true);
	}

	private static final String APPLIED_TRANSFORM_KEY = "applied transform";
	/**
	 * Returns a copy, so callers such as transform() can preConcatenate without changing the
	 * stored value.
	 */
	public AffineTransform getAppliedTransform(){
		AffineTransform t = (AffineTransform)getValue(APPLIED_TRANSFORM_KEY);
		if(t==null){
			return new AffineTransform();
		} else {
			return (AffineTransform)t.clone();
		}
	}
	private void setAppliedTransform(AffineTransform t){
		setValue(APPLIED_TRANSFORM_KEY,t);
	}

	/**
	 * Marks that a group has been translated once; the first translate runs an identity
	 * transform() beforehand, which for buttons and groups that are not ungroupable folds any
	 * existing transform into the children.
	 */
	private static String TRANSLATED_ONCE_KEY = "translatedOnce";
	/**
	 * Rendered image of the children in device pixels, reused across paints while
	 * paintMemberChildren finds it still valid.
	 */
	transient BufferedImage cache;

	/**
	 * Shifts the cached transformed bounds and outline by the same offset instead of recomputing
	 * them. They are stored both before and after super.translate, so the shifted copies are what
	 * remain afterwards.
	 */
	public void translate(double dx, double dy){
		if(isLocked()){
			return;
		}
		if(this.getTransientValue(TRANSLATED_ONCE_KEY)==null){
			setTransientValue(TRANSLATED_ONCE_KEY,Boolean.TRUE);
			transform(new AffineTransform());
		}
		Rectangle2D transformedBounds = getTransformedBounds();
		transformedBounds = (Rectangle2D)MiscAWT.translate(transformedBounds,dx,dy);
		java.awt.Shape transformedMemberOutline = MiscAWT.translate(getTransformedOutline(),dx,dy);
		setValue(TRANSFORMED_OUTLINE_KEY,transformedMemberOutline,true);
		super.translate(dx,dy);
		setValue(TRANSFORMED_OUTLINE_KEY,transformedMemberOutline,true);
		setValue(TRANSFORMED_BOUNDS_KEY,transformedBounds,true);
	}
	/**
	 * A stored value that is not a rectangle is reduced to its bounds for the caller only. When
	 * nothing is stored, the bounds come from the transformed outline and are stored.
	 */
	private Rectangle2D getTransformedBounds(){
		Object obj = getValue(TRANSFORMED_BOUNDS_KEY);
		if((obj instanceof Rectangle2D) || obj==null){
			// good
		} else {
			obj = MiscAWT.getBounds((java.awt.Shape) obj, null, null);
		}
		Rectangle2D r = (Rectangle2D)obj;
		if(r==null){
			java.awt.Shape r2 = getTransformedOutline();
			if(r2!=null){
				r = MiscAWT.getBounds(r2, null, null);
				setValue(TRANSFORMED_BOUNDS_KEY,r,true);
			}
		}
		return r;
	}

	/**
	 * Computed on every call from the untransformed outline; nothing is stored.
	 */
	private Rectangle2D getUntransformedBounds(){
		java.awt.geom.GeneralPath area = getUntransformedOutline();
		return MiscAWT.getBounds(area, null, null);
	}
	
	/**
	 * Moves every child and the stored untransformed outline by the offset in place, then drops
	 * the transformed caches. The cached clip rectangle is shifted too, and the offset is added to
	 * CACHED_IMAGE_DX and DY, so painting can move the existing image instead of rendering again.
	 * Example: moves of (3,0) then (2,1) leave offsets of 5 and 1.
	 */
	public synchronized void translateMember(double dx, double dy){
		if(isLocked()){
			return;
		}
		boolean isDirty = isDirty();
		for(int i=0;i<getChildCount();i++){
			Object obj = getChildAt(i);
			((VisualMember)obj).translate(dx,dy);
		}
		if(!isDirty){	// keep the dirty state from before the children were moved
			this.setDirty(false);
		}
		GeneralPath area = getUntransformedOutline();
		area.transform(AffineTransform.getTranslateInstance(dx,dy));
		setValue(UNTRANSFORMED_OUTLINE_KEY,area,true);
		setValue(TRANSFORMED_OUTLINE_KEY,null,true);
		setValue(TRANSFORMED_BOUNDS_KEY,null,true);
		// The clip rectangle is shifted in place so the overlap test in paintMemberChildren keeps
		// working after the move.
		Rectangle2D r = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
		if(r!=null){
			r.setFrame(r.getX()+dx,r.getY()+dy,r.getWidth(),r.getHeight());
		}
		Double d = (Double)getTransientValue(CACHED_IMAGE_DX);
		if(d!=null){
			d = new Double(d.doubleValue()+dx);
		} else {
			d = new Double(dx);
		}
		setTransientValue(CACHED_IMAGE_DX,d,true);
		d = (Double)getTransientValue(CACHED_IMAGE_DY);
		if(d!=null){
			d = new Double(d.doubleValue()+dy);
		} else {
			d = new Double(dy);
		}
		setTransientValue(CACHED_IMAGE_DY,d,true);
	}


	/**
	 * Buttons are never drawn from a cached image, and neither is a group with any member child
	 * that cannot be cached.
	 */
	public boolean isPaintCacheable(boolean previewMode){
		if(isButton()){
			return false;
		}
		for(int i=0;i<getChildCount();i++){
			DocumentNode node = getChildAt(i);
			if(node instanceof VisualMember){
				if(! ((VisualMember)node).isPaintCacheable(previewMode)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The group draws nothing of its own; its appearance comes from its children through
	 * paintMemberChildren.
	 */
	public void paintMember(float frame, Graphics2D g, boolean destOver){
	}

	/**
	 * Draws the children into groupCache, sized from the transformed bounds, and then draws that
	 * image. Quality rendering of a group that is not a translucent nested group, or children that
	 * cannot be cached, are painted directly. The image is rendered again only when the group is
	 * dirty, and it is swapped for a fresh one from ImageUtilities at that point.
	 */
	protected synchronized void paintMemberChildren_new(float frame, Graphics g, boolean previewMode){
		Graphics2D g2 = (Graphics2D)g.create();
		Object v = g2.getRenderingHint(KEY_RESOLUTION);
		g2.getRenderingHint(KEY_PLAYBACK_MODE);
		Object tn = g2.getRenderingHint(KEY_THUMBNAIL_RENDER);
		boolean isThumbnail = tn != null && tn==VALUE_THUMBNAIL_RENDER_TRUE;
		// A group nested in another group with alpha under 0.99 stays on the cached path even
		// during quality rendering.
		boolean isvgm = (this.getParent() instanceof VisualGroup) && (getAlpha()<0.99);
		if((  (v!=null && v.equals(VALUE_RESOLUTION_QUALITY) && !isvgm)) || !isPaintCacheable(previewMode)){
			if(debug){
				System.out.println(new StringBuffer("PAINTING (").append(getUniqueID()).append(") with detail").toString());
			}
			super.paintMemberChildren( frame, g,  previewMode);
			return;
		}
		Rectangle2D bounds = getBounds(true,false);
		if(isDirty() && groupCache!=null){
			ImageUtilities.checkinImage(groupCache);
			groupCache = null;
		}
		if(groupCache==null){
			groupCache = ImageUtilities.checkoutImage((int)bounds.getWidth(), (int)bounds.getHeight());
		}
		if(isDirty()){
			// clear the image and render the members into it
			Graphics2D g3 = groupCache.createGraphics();
			g3.setComposite(AlphaComposite.Clear);
			g3.fillRect(0,0,groupCache.getWidth(),groupCache.getHeight());
			g3.setComposite(AlphaComposite.SrcOver);
			g3.setRenderingHints(qualityHints);
			g3.setRenderingHint(com.t4l.visual.VisualComponent.KEY_INCLUDE_CONTROLS, com.t4l.visual.VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
			g3.setRenderingHint(KEY_RESOLUTION,VALUE_RESOLUTION_QUALITY);
			super.paintMemberChildren( frame,g3, previewMode);
			g3.dispose();
		}
		g2.translate(-bounds.getX(),-bounds.getY());
		drawImage(g2, groupCache, getBounds(true,true), null);
		g2.dispose();
	}
	
	/**
	 * Runs under the cache lock so painting and clearCachedImage do not touch the image at the
	 * same time. The children are drawn into an image that covers the group's device-space bounds,
	 * padded for strokes. That image is reused while the clip area still fits, the x and y scales
	 * are unchanged and its size still suits; moves since the last render are applied as an
	 * offset.
	 */
	protected void paintMemberChildren(float frame, Graphics g, boolean previewMode){
		synchronized(getCacheLock()){
			Graphics2D g2 = (Graphics2D)g;
			Object v = g2.getRenderingHint(KEY_RESOLUTION);
			g2.getRenderingHint(KEY_PLAYBACK_MODE);
			Object tn = g2.getRenderingHint(KEY_THUMBNAIL_RENDER);
			boolean dirty = isDirty();
			boolean isThumbnail = tn != null && tn==VALUE_THUMBNAIL_RENDER_TRUE;
			boolean isvgm = (this.getParent() instanceof VisualGroup) && (getAlpha()<0.99);
			// Same direct-paint rule as paintMemberChildren_new: quality rendering, unless this is
			// a translucent nested group, or children that cannot be cached bypass the image.
			if((  (v!=null && v.equals(VALUE_RESOLUTION_QUALITY) && !isvgm)) || !isPaintCacheable(previewMode)){
				if(debug){
					System.out.println(new StringBuffer("PAINTING ").append(this).append(" (").append(getUniqueID()).append(") with detail").toString());
				}
				super.paintMemberChildren( frame, g,  previewMode);
				return;
			}
			g2 = (Graphics2D)g.create();
			Rectangle2D untransformedBounds = getUntransformedBounds();
			java.awt.Shape s = g2.getClip();
			// Without a graphics clip, the whole untransformed bounds count as the area to cover.
			Rectangle2D untransformedClippedBounds = untransformedBounds;
			if(s!=null){
				Rectangle2D untransformedClipping = g2.getClip().getBounds2D();
				untransformedClippedBounds = untransformedBounds.createIntersection(untransformedClipping);
			}
			Rectangle2D lastUntransformedClippedBounds = (Rectangle2D)getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
			boolean overlap = false;
			if(lastUntransformedClippedBounds!=null){
				// The last area is widened by 0.01 on each side so tiny rounding changes do not
				// force a new render.
				Rectangle2D r = new Rectangle2D.Double(lastUntransformedClippedBounds.getX()-0.01,lastUntransformedClippedBounds.getY()-0.01,lastUntransformedClippedBounds.getWidth()+0.02,lastUntransformedClippedBounds.getHeight()+0.02);
				if(r.contains(untransformedClippedBounds)){
					overlap = true;
				}
			}
			// When the visible part has grown beyond the last render, the image must be rendered
			// again for the new area, which is stored.
			if(!overlap){
				dirty = true;
				if(lastUntransformedClippedBounds!=null && debug){
					System.out.println(new StringBuffer("\t").append(lastUntransformedClippedBounds.contains(untransformedClippedBounds)).append(" ").append(untransformedClippedBounds).append(" ").append(lastUntransformedClippedBounds).toString());
				}
				setTransientValue(CACHED_UNTRANSFORMED_CLIPPING,untransformedClippedBounds,true);
			}
			// The group's bounds are mapped into device pixels with the current transform, and the
			// graphics switches to identity so the image is drawn pixel for pixel.
			AffineTransform transform = g2.getTransform();
			g2.setTransform(identityTransform);
			Rectangle bounds = null;
				bounds = MiscAWT.getBounds(getUntransformedOutline(),transform,null).getBounds();
			Rectangle graphicsClipping = g2.getClipBounds();
			Rectangle clippedBounds = bounds;
			if(graphicsClipping!=null){
				clippedBounds = bounds.intersection(clippedBounds);
			}
			// see if any of the member of this group have strokes, if so figure out the max sized
			// stroke so the cached image can be enlarged by it
			int w = 0;
			float scale = (float)Math.max(getTransform().getScaleX(), getTransform().getScaleY());
			for(int i=0;i<getChildCount();i++){
				VisualMember m = (VisualMember)getChildAt(i);
				int w2 = 0;
				if(m instanceof HasStroke){
					HasStroke h = (HasStroke)m;
					if(h.isStrokeActive()){
						java.awt.Stroke stroke = h.getStroke();
		        		if(stroke instanceof BasicStroke){
		        			// For a basic stroke the pad is the larger of width+1 and miter
		        			// limit+1: width 4 with miter limit 10 gives 11.
		        			w2 = (int)(((BasicStroke)stroke).getLineWidth()+1);
		        			w2 = Math.max(w2,(int)(((BasicStroke)stroke).getMiterLimit()+1));
		        		} else if (stroke instanceof WaveStroke){
		        			// A wave stroke pads by its width and amplitude, each rounded down
		        			// after adding 1.
		        			w2 = (int)(((WaveStroke)stroke).getLineWidth()+1);
							w2 += (int)(((WaveStroke)stroke).getWaveAmplitude()+1);
		        		} else if (stroke instanceof StyledStroke){
		        			w2 = (int)(((StyledStroke)stroke).width+1);
		        		} else {
		        			w2 = 0;       
		        		}
		        		// The pad is scaled by the group's larger scale factor and by the member's
		        		// own scale so it stays wide enough in device pixels.
		        		AffineTransform t = m.getTransform();
		        		w = Math.max(w, (int)(w2*scale*(Math.max(t.getScaleX(),t.getScaleY()+1))));
					}
				}
			}
			if(w!=0){   // divide by 2 to offset the scaling, plus another 1/2 to just to be safe.
				// Example: w=9 becomes 5, so the rectangle grows by 5 on each side and by 10 in
				// each dimension.
				w=(w+1)/2;
				clippedBounds.x-=w;
				clippedBounds.y-=w;
				clippedBounds.width+=2*w;
				clippedBounds.height+=2*w;
			}
			if(debug){
				if(cache==null){
					System.out.println(new StringBuffer("PAINTING ").append(this).append(" (").append(getUniqueID()).append(")--------- ").append(transform).toString());				
				} else {
					System.out.println(new StringBuffer("PAINTING ").append(this).append(" (").append(getUniqueID()).append(")--------- ").append(transform).append(" ").append(cache.getWidth()).append(" ").append(cache.getHeight()).toString());				
				}
			}
			AffineTransform lastTransform = (AffineTransform)getTransientValue(CACHED_IMAGE_TRANSFORM);

			// this is to catch a changing coordinate system
			if(lastTransform!= null && lastTransform.isIdentity()){
				dirty=true;
			}
		
			// The image can be reused only if the x and y scale entries, taken as absolute values,
			// are exactly those it was rendered with; a change from 2 to 1.5 forces a render.
			if(!dirty && cache!=null){
				double[] d1 = new double[6];
				double[] d2 = new double[6];
				lastTransform.getMatrix(d1);
				transform.getMatrix(d2);
				if(Math.abs(d1[0])!=Math.abs(d2[0]) || Math.abs(d1[3])!=Math.abs(d2[3])){
					dirty = true;
				}
			}
			
			if(cache!=null){
		   		// The image is replaced when the new area is wider or taller, or when it has
		   		// shrunk below 60% of the image. Example: an image of 400x300 is 120000; a new
		   		// area of 300x200 is 60000, under 72000, so the image is replaced.
		   		long newArea = clippedBounds.width * clippedBounds.height;
				long oldArea = cache.getWidth() * cache.getHeight();
		   		if(clippedBounds.width > cache.getWidth() || clippedBounds.height > cache.getHeight() || newArea<oldArea && newArea<oldArea*0.6){
		   			dirty=true;
		   		}
			}
			final Rectangle destRect;
			// Reuse: the graphics maps from the current transform, plus the offsets piled up by
			// translateMember, back through the inverse of the old transform, so the old
			// destination rectangle lands where the group now is.
			if(!dirty && cache!=null){	
				try {
					Double dx = (Double)getTransientValue(CACHED_IMAGE_DX);
					Double dy = (Double)getTransientValue(CACHED_IMAGE_DY);
					if(dx==null){
						dx=new Double(0);
					}
					if(dy==null){
						dy=new Double(0);
					}
					destRect = (Rectangle) getTransientValue(CACHED_IMAGE_DEST);
					g2.transform(transform);
					g2.translate(dx.doubleValue(),dy.doubleValue());
					g2.transform(lastTransform.createInverse());
				} catch (Exception e){
					ErrorManager.println(e);
					throw new RuntimeException(e.getLocalizedMessage());
				}
			} else {
				needsToCache = true;
				Graphics2D g3=null;
				// An image that still suits is cleared to transparent and drawn again instead of
				// being returned to ImageUtilities.
				if(cache!=null){
					long newArea = clippedBounds.width * clippedBounds.height;
					long oldArea = cache.getWidth() * cache.getHeight();
					if(clippedBounds.width > cache.getWidth() || clippedBounds.height > cache.getHeight() || newArea<oldArea && newArea<oldArea*0.6) {  // if reduced in size by 40%, recreate
						if(debug){
							System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") destroyed image ").append(cache.getWidth()).append(" ").append(cache.getHeight()).append(" ").append(clippedBounds).toString());				
						}
						ImageUtilities.checkinImage(cache);
						cache=null;
					} else {
						if(debug){
							System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") recycled image ").append(cache.getWidth()).append(" ").append(cache.getHeight()).append(" ").append(clippedBounds).toString());				
						}
						g3 = cache.createGraphics();
						g3.setComposite(AlphaComposite.Clear);
						g3.fillRect(0,0,cache.getWidth(),cache.getHeight());
						g3.setComposite(AlphaComposite.SrcOver);
					}
				}
				if(cache==null){					
		    		cache = ImageUtilities.checkoutImage(clippedBounds.width, clippedBounds.height, 2,true);
					g3 = cache.createGraphics();
					if(debug){
						System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") created image ").append(cache.getWidth()).append(" ").append(cache.getHeight()).toString());				
					}
				}

				// Shifts device coordinates so the top-left of the padded area lands at the image
				// origin, then applies the page transform so the children render exactly as they
				// would on screen.
				g3.translate(-clippedBounds.getX(),-clippedBounds.getY());			
				g3.transform(transform);

				g3.setRenderingHints(qualityHints);
				g3.setRenderingHint(com.t4l.visual.VisualComponent.KEY_INCLUDE_CONTROLS, com.t4l.visual.VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
				g3.setRenderingHint(KEY_RESOLUTION,VALUE_RESOLUTION_QUALITY);
				super.paintMemberChildren( frame,g3, previewMode);
				g3.dispose();

				dirty = false;
				if(debug){
					System.out.println(new StringBuffer("\t(").append(getUniqueID()).append(") rendered members").toString());				
				}
				// The new render becomes the reference: its transform and destination are stored,
				// and the move offsets go back to zero.
				destRect = clippedBounds;
				g2.setTransform(identityTransform);
				setTransientValue(CACHED_IMAGE_TRANSFORM,transform,true);
				setTransientValue(CACHED_IMAGE_DEST,clippedBounds,true);
				setTransientValue(CACHED_IMAGE_DY,null,true);
				setTransientValue(CACHED_IMAGE_DX,null,true);
			}
			// The whole used part of the image, starting at its origin, is drawn into the
			// destination rectangle.
			Rectangle croppingRect = new Rectangle(0, 0, destRect.width, destRect.height);
			if(cache != null){
				drawImage(g2, cache, destRect, croppingRect);
			}
			g2.dispose();
		}
	}

	/**
	 * Returns a copy of the cached bounds, so callers can change the rectangle without corrupting
	 * the cache.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping){
		if(transform){
			return (Rectangle2D)getTransformedBounds().clone();
		} else {
			return (Rectangle2D)getUntransformedBounds().clone();			
		}
	}
	private static AffineTransform identityTransform = new AffineTransform();
	private static final String CACHED_UNTRANSFORMED_CLIPPING = "cached untransformed clipping";
	private static final String CACHED_IMAGE_DEST = "cached image clipping";
	private static final String CACHED_IMAGE_TRANSFORM = "cached image transform";
	private static final String CACHED_IMAGE_DY = "cached image dy";
	private static final String CACHED_IMAGE_DX = "cached image dx";
	private static boolean debug = false;
	/**
	 * Filled and drawn only by paintMemberChildren_new; it is separate from cache.
	 */
	transient BufferedImage groupCache;

	/**
	 * A group that is not ungroupable acts as a single leaf item that takes no children.
	 */
	public boolean getAllowsChildren(){
		if(!isUngroupable()){
			return false;
		}
		return true;
	}
	
	public boolean isLeaf(){
		if(!isUngroupable()){
			return true;
		}
		return super.isLeaf();
	}

	/**
	 * Turning the group shadow on switches every child's shadow off. Turning it off gives each
	 * child its recorded state back; children with no record are left as they are.
	 */
	public void setShadowActive(boolean b){
		super.setShadowActive(b);
		if(b){
			for(int i=0;i<getChildCount();i++){
				VisualMember m = (VisualMember)getChildAt(i);
				m.setShadowActive(false);
			}
		} else {
			for(int i=0;i<getChildCount();i++){
				VisualMember m = (VisualMember)getChildAt(i);
				if(m.getValue(WAS_SHADOW_ACTIVE)!=null){
					m.setShadowActive(((Boolean)m.getValue(WAS_SHADOW_ACTIVE)).booleanValue() );
				}
			}
		}
	}

	/**
	 * Whenever the superclass accepts a new IS_BUTTON value, the outline is rebuilt if the group
	 * is now a button.
	 */
	public boolean setValue(String key, Object v){
		boolean b = super.setValue(key,v);
		if(b && key.equals(IS_BUTTON)){
			proofButton();
		}
		return b;
	}

	/**
	 * False shadow records are dropped, since setShadowActive(false) leaves a child without a
	 * record unchanged; true records are kept.
	 */
	public void trimProperties(){
		super.trimProperties();
		for(int i=0;i<getChildCount();i++){
			VisualMember m = (VisualMember)getChildAt(i);
			if(m.getValue(WAS_SHADOW_ACTIVE)!=null){
				Boolean b = (Boolean)m.getValue(WAS_SHADOW_ACTIVE);
				if(b.equals(Boolean.FALSE)){
					m.setValue(WAS_SHADOW_ACTIVE,null,true);
				}
			}
		}
	}
	
	// "ungroupable" is the user-level concept of a group, as opposed to a locked group;
	// a missing value means the group can be ungrouped
	private static String UNGROUPABLE = "ungroupable";
	/**
	 * Stored as an explicit Boolean, so createGroup's check for a missing value no longer applies.
	 */
	public void setUngroupable(boolean b){
		setValue(UNGROUPABLE,new Boolean(b),true);
	}
	
	public boolean isUngroupable(){
		Object v = getValue(UNGROUPABLE);
		if(v==null){
			return true;
		}
		return ((Boolean)v).booleanValue();
	}

	/**
	 * A group that is not ungroupable, or one inside a table, is exported as one piece by the
	 * superclass. Otherwise each child is exported in turn, as if the group were not there.
	 */
	public void exportHTML(java.io.BufferedWriter writer, String offset, com.t4l.io.ResourceManager rm, com.t4l.html.StyleSheetManager style, java.awt.Dimension d) throws java.io.IOException{
		if (!isUngroupable() || getParentTable(this)!=null){
			super.exportHTML( writer,  offset, rm, style, d);
		} else {
			for(int i=0;i<getChildCount();i++){
				VisualMember m = (VisualMember)getChildAt(i);
				m.exportHTML( writer,  offset, rm, style, d);
			}
		}
	}

	/**
	 * A single pass replaces each ungroupable group with its direct children and keeps other nodes
	 * in place. Example: [G1[a, G2[b]], c] becomes [a, G2, c], and in recursive mode a second pass
	 * gives [a, b, c]. The input array is wrapped only for reading; each pass builds a new list.
	 */
	public static DocumentNode[] expandUngroupable(DocumentNode[] nodes, boolean recursive){
		java.util.List expandedNodes = java.util.Arrays.asList(nodes);
		int beforeSize=0;
		// In recursive mode, expansion repeats until no ungroupable group is left in the list.
		do {
			beforeSize = expandedNodes.size();
			expandedNodes = expandUngroupableOnce(expandedNodes);
		} while(recursive && containsUngroupable(expandedNodes));
		return DocumentNodeUtils.toDocumentNodeArray(expandedNodes);
	}

	/**
	 * True when any node in the list is a group that is ungroupable.
	 */
	private static boolean containsUngroupable(java.util.List nodes){
		for(int i=0;i<nodes.size();i++){
			Object o = nodes.get(i);
			if(o instanceof VisualGroup && ((VisualGroup)o).isUngroupable()){
				return true;
			}
		}
		return false;
	}

	public static DocumentNode[] expandUngroupable(DocumentNode node, boolean recursive) {
		return expandUngroupable(new DocumentNode[] {node},recursive);
	}

	/**
	 * Keeps order: children take their group's position in the list.
	 */
	private static ArrayList expandUngroupableOnce(java.util.List nodes){
		ArrayList expandedNodes = new ArrayList();
		java.util.Iterator nodeIter = nodes.iterator();
		while(nodeIter.hasNext()){
			Object o = nodeIter.next();
			if(o instanceof VisualGroup && ((VisualGroup)o).isUngroupable()){
				expandedNodes.addAll(java.util.Arrays.asList(((VisualGroup)o).getChildArray()));
			} else {
				expandedNodes.add(o);
			}
		}
		return expandedNodes;
	}

	/**
	 * Text bubbles and ungroupable groups have no image filter of their own; only groups that are
	 * not ungroupable use the superclass's filters.
	 */
	public com.t4l.raster.filters.ImageFilter[] getImageFilter(){
		if(TextBubbleEditor.isTextBubble(this) || isUngroupable()){
			return null;
		} else {
			return super.getImageFilter();			
		}
	}
	/**
	 * The root filter follows the same rule as getImageFilter.
	 */
	public com.t4l.raster.filters.ImageFilter[] getRootImageFilter(){
		if(TextBubbleEditor.isTextBubble(this) || isUngroupable()){
			return null;
		} else {
			return super.getRootImageFilter();			
		}
	}
}
