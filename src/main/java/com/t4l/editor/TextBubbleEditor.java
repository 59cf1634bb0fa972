/*
 * Handles text boxes and text bubbles, where a bubble is a group marked with TEXT_BUBBLE_KEY that
 * holds a stroked shape and a text box, possibly wrapped in a scroll pane. getSelectedNodes lifts
 * each accepted leaf of the selection to its enclosing bubble, and the stroke, flip and
 * bubble-swap operations work on that list. Each operation builds an action and performs it
 * through the document editor's action manager. setTextBubble replaces each selected member with a
 * clone of a loaded bubble template, or with a plain text box, carrying over the text, mirroring,
 * shadow, animation and stroke. It records the last template used on the canvas so
 * setTextBubbleState can reuse it, and bubble outlines are recalculated whenever their shapes
 * change.
 */
package com.t4l.editor;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.action.ReplaceMemberAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.HashSet;

public abstract class TextBubbleEditor extends Editor {
    /**
     * Any non-null value under this key marks a group as a bubble; setTextBubble stores the
     * template URL here, or null for a plain text box, which therefore never counts as a bubble.
     */
    public static String TEXT_BUBBLE_KEY = "text.bubble.key";
    /**
     * Template resources resolved in the constructor; squareURL is the fallback when no bubble has
     * been applied on this canvas yet.
     */
    protected URL squareURL;
    protected URL circleURL;
    protected URL cloudURL;
    protected ApplicationFrame frame;
    protected SelectionModel selectionModel;
    protected EditingPanel ep;

    /**
     * A scroll pane is judged by its first child, so a scroll pane wrapping a text box counts as
     * text.
     */
    public static boolean isTextOrTextBubble(Object obj) {
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }
        if (obj instanceof VisualTextBox) {
            return true;
        }
        return isTextBubble(obj);
    }

    /**
     * Only the presence of the key matters, not its value, and only VisualGroup instances can
     * qualify.
     */
    public static boolean isTextBubble(Object obj) {
        if (!(obj instanceof VisualGroup)) {
            return false;
        }
        Object val = ((VisualGroup)obj).getValue(TEXT_BUBBLE_KEY);
        if (val == null) {
            return false;
        }
        return true;
    }

    /**
     * Group children are searched from last to first, so the last text box in child order wins;
     * one scroll pane level is unwrapped per child, and nested groups are not searched.
     */
    public static VisualTextBox getTextBox(VisualMember m) {
        if (m instanceof VisualTextBox) {
            return (VisualTextBox)m;
        }
        if (m instanceof VisualScrollPane) {
            return (VisualTextBox)m.getChildAt(0);
        }
        if (!(m instanceof VisualGroup)) {
            return null;
        }
        VisualGroup g = (VisualGroup)m;
        int c = g.getChildCount();
        for (int i=c-1; i>=0; i--) {
            DocumentNode node = g.getChildAt(i);
            if (node instanceof VisualScrollPane) {
                node = ((VisualScrollPane)node).getChildAt(0);
            }
            if (node instanceof VisualTextBox) {
                return (VisualTextBox)node;
            }
        }
        return null;
    }
	
    /**
     * Unlike getTextBox, this searches children from first to last and returns the first stroked
     * child, unwrapping one scroll pane level.
     */
    public static HasStroke getShape(VisualMember m) {
        if (m instanceof HasStroke) {
            return (HasStroke)m;
        }
        if (!(m instanceof VisualGroup)) {
            return null;
        }
        VisualGroup g = (VisualGroup)m;
        int c = g.getChildCount();
        for (int i=0; i<c; i++) {
            DocumentNode node = g.getChildAt(i);
            if (node instanceof VisualScrollPane) {
                node = ((VisualScrollPane)node).getChildAt(0);
            }
            if (node instanceof HasStroke) {
                return (HasStroke)node;
            }
        }
        return null;
    }
	
    /**
     * The selection is passed through isolateInstancesOf with VisualGroup.class before the action
     * is built, and any exception is printed rather than rethrown.
     */
    public void setStrokeWidth(float newWidth, Object eventKey) {
        try {
            DocumentEditor docEditor = frame.getDocumentEditor();
            VisualMember[] selectedNodes = getSelectedNodes();
            DocumentNode[] nodes = DocumentNodeUtils.isolateInstancesOf(
            selectedNodes,
            VisualGroup.class
            );
            SetStrokeAction action = new SetStrokeAction(
            docEditor,
            nodes,
            newWidth,
            SetStrokeAction.TYPE_CHANGE_WIDTH,
            eventKey
            );
            // Keeps the selection unchanged across the action.
            action.setSelectionAfterAction(action.getSelectionBeforeAction());
            action.addActionHook(new ActionHook() { public void run(Action action) {
                DocumentNode[] nodes = action.getChangedObjects();
                for (int i=0; i<nodes.length; i++) {
                    // Changed objects can be inner shapes, so each is mapped to its enclosing
                    // bubble, whose outline depends on the stroke width.
                    DocumentNode node = getParentBubbleOrSelf(
                    nodes[i]
                    );
                    if (node instanceof VisualGroup) {
                        ((VisualGroup)node).recalculateOutline();
                    }
                }
            }});
            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Precondition: newMember must be a text box or a scroll pane over one, otherwise target stays
     * null and the read below fails.
     */
    private void duplicateTextBox(VisualMember oldMember, VisualMember newMember) {
        VisualTextBox target = null;
        VisualTextBox source = null;
        if (oldMember instanceof VisualTextBox) {
            source = (VisualTextBox)oldMember;
        }
        else if (oldMember instanceof VisualScrollPane) {
            source = (VisualTextBox)((VisualScrollPane)oldMember).getChildAt(0);
        }
        if (newMember instanceof VisualTextBox) {
            target = (VisualTextBox)newMember;
        }
        else if (newMember instanceof VisualScrollPane) {
            target = (VisualTextBox)((VisualScrollPane)newMember).getChildAt(0);
        }
        // Bounds and transform are captured before assign so they can be restored once the
        // source's content has been copied in.
        Rectangle2D bounds = target.getBounds(false, false);
        AffineTransform originalTransform = target.getTransform();
        target.assign(source);
        target.setTransform(originalTransform);
        //this is to preserve the scale factor of the text box.
        target.setBounds(bounds);
    }
    /**
     * Both flip entry points are final and delegate to the overridable flip.
     */
    public final void flipHorizontal() {
        flip(true);
    }
    public final void flipVertical() {
        flip(false);
    }

    /**
     * Transform controls get the first chance: if they report the flip as handled, no action is
     * built here.
     */
    protected void flip(boolean horizontal) {
        VisualTransformControls vtc = getVisualTransformControls();
        if (vtc != null) {
            if (horizontal && vtc.flipHorizontal()) {
                return;
            }
            if (!horizontal && vtc.flipVertical()) {
                return;
            }
        }
        // A LockedException is caught and ignored, so a locked document is left unflipped with no
        // action performed.
        try {
            VisualMember[] nodes = getSelectedNodes();
            // Each shape is mirrored about its text box bounds rather than its own bounds, so the
            // text stays in place.
            Rectangle2D[] flipRects = new Rectangle2D[nodes.length];
            AffineTransform[] originalTextTransforms = new AffineTransform[nodes.length];
            VisualTextBox[] textBoxes = new VisualTextBox[nodes.length];
            VisualMember[] shapes = new VisualMember[nodes.length];
            for (int i=0; i<nodes.length; i++) {
                textBoxes[i] = getTextBox(nodes[i]);
                flipRects[i] = textBoxes[i].getBounds();
                originalTextTransforms[i] = textBoxes[i].getTransform();
                shapes[i] = (VisualMember)getShape(nodes[i]);
            }
            DocumentEditor docEditor = frame.getDocumentEditor();
            FlipAction flipAction = new FlipAction(
            docEditor,
            shapes,
            horizontal,
            flipRects
            );
            // The text boxes' transforms captured before the flip are applied again, so the text
            // itself is not mirrored.
            SetTransformAction transformAction = new SetTransformAction(
            docEditor,
            textBoxes,
            textBoxes,
            originalTextTransforms,
            true,
            null
            );
            // The bubble outline depends on the flipped shape, so it is recomputed after both
            // doing and undoing. A flipped shape outside any bubble group has no outline to
            // recompute.
            Action action = new CombinedAction(flipAction, transformAction) {
                protected void doWork() throws Exception {
                    super.doWork();
                    recalculateOutlines();
                }
                protected void undoWork() throws Exception {
                    super.undoWork();
                    recalculateOutlines();
                }
                private void recalculateOutlines() {
                    // The flip action is the first action passed to the CombinedAction constructor
                    // above.
                    Action flip = getActions()[0];
                    DocumentNode[] nodes = flip.getChangedObjects();
                    for (int i=0; i<nodes.length; i++) {
                        DocumentNode g = getParentBubble(
                        nodes[i]
                        );
                        if (g instanceof VisualGroup) {
                            ((VisualGroup)g).recalculateOutline();
                        }
                    }
                }
            };
            // The selection after the action is the one recorded by the flip action before it ran.
            action.setSelectionAfterAction(flipAction.getSelectionBeforeAction());
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {}
    }

    /**
     * The controls are stored in the document editor under "visualTransformControls"; null when
     * there is no document editor or no stored value.
     */
    protected VisualTransformControls getVisualTransformControls() {
        DocumentEditor docEditor = frame.getDocumentEditor();
        if (docEditor == null) {
            return null;
        }
        return (VisualTransformControls)docEditor.get("visualTransformControls", null);
    }
	
    /**
     * When state is true, the template last applied on this canvas is reused, defaulting to the
     * square; when false, the selection becomes plain text boxes.
     */
    protected void setTextBubbleState(boolean state, boolean fromDetailedPanel) {
        if (state) {
            URL last = (URL)frame.getCanvas().getTransientValue("last.text.bubble");
            if (last == null) {
                last = squareURL;
            }
            setTextBubble(last, fromDetailedPanel);
        }
        else {
            setTextBubble(null, fromDetailedPanel);
        }
    }
	
    /**
     * Template URLs are resolved relative to the Tech4Learning class.
     */
    public TextBubbleEditor(ApplicationFrame frame, EditingPanel ep) {
        super(frame.getSelectionModel());
        squareURL = Tech4Learning.class.getResource("resources/bubbles/square.button");
        circleURL = Tech4Learning.class.getResource("resources/bubbles/circle.button");
        cloudURL = Tech4Learning.class.getResource("resources/bubbles/cloud.button");
        selectionModel = frame.getSelectionModel();
        this.frame = frame;
        this.ep = ep;
    }

    public boolean acceptsObject(DocumentNode obj) {
        return isTextOrTextBubble(obj);
    }

    /**
     * Hidden unless a canvas panel exists and is in NO_MODE.
     */
    public boolean shouldShow() {
        if (
        frame.getVisualCanvasPanel() == null ||
        frame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.NO_MODE
        ) {
            return false;
        }
        return acceptsLeafNodesInSelection(false);
    }

    /**
     * Returns null without changing anything when every keyed member in the selection already uses
     * src (compared by toString) or when the template cannot be loaded; otherwise returns the
     * performed action.
     */
    protected Action setTextBubble(URL src, boolean fromDetailedPanel) {
        VisualMember[] nodes = getSelectedNodes();
        String curShape = null;
        boolean allMatch = true;
        // Members without the key are skipped here; one mismatching pair of keys stops the scan.
        for (int i=0; i<nodes.length; i++) {
            Object val = nodes[i].getValue(TEXT_BUBBLE_KEY);
            if (val != null) {
                if (curShape != null && !curShape.equals(val.toString())) {
                    allMatch = false;
                    break;
                }
                curShape = val.toString();
            }
        }
        // For example, two bubbles both keyed with the cloud template and src equal to cloudURL
        // return null.
        if (allMatch &&
        curShape != null &&
        src != null &&
        curShape.equals(src.toString())
        ) {
            return null;
        }

        // The template is created once and then cloned for each selected member.
        VisualMember newShape = null;
        if (src == null) {
            newShape = (VisualMember)new VisualTextBox();
        }
        else {
            VisualMember[] created = (VisualMember[])null;
            try {
                created = VisualMember.createVisualMember(src, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A load failure, an empty result or a null first element yields no action.
            if (created == null || created.length == 0 || created[0] == null) {
                return null;
            }
            newShape = (VisualMember)created[0];
            newShape.setValue("button", Boolean.TRUE);
        }
        // The key written here is copied into every clone; a null src leaves the new text box
        // unmarked.
        newShape.setLocked(false);
        newShape.setValue(TEXT_BUBBLE_KEY, src);


        try {
            Action[] actions = new Action[nodes.length];
            VisualMember[] newObjects = new VisualMember[nodes.length];
            DocumentEditor docEditor = frame.getDocumentEditor();
            for (int i=0; i<nodes.length; i++) {
                VisualMember oldMember = nodes[i];
                //It's possible to select the scrollpane and the textbox from
                //nodes... if overlap is detected, just turn the node to the scrollpane.
                if (oldMember instanceof VisualTextBox && oldMember.getParent() instanceof VisualScrollPane) {
                    oldMember = (VisualMember)oldMember.getParent();
                }
                // A fresh clone per member keeps the replacements independent of each other.
                VisualMember newMember = (VisualMember)newShape.cloneNode();
                newObjects[i] = newMember;
                // Plain text path: the old text content is copied into the new text box directly.
                if (newMember instanceof VisualTextBox) {
                    VisualTextBox oldText = getTextBox(oldMember);
                    newMember.assign(oldText);
                    ((VisualTextBox)newMember).setVerticalAlignment(
                    1
                    );
                }
                else {
                    VisualTextBox oldText = getTextBox(oldMember);
                    VisualTextBox newText = getTextBox(newMember);
                    // Only an old bubble can carry a mirrored shape that has to be reproduced on
                    // the new one.
                    if (isTextBubble(oldMember)) {
                        HasStroke oldShape = getShape(oldMember);
                        //a VisualShape supplies its applied transform; other shapes
                        //are read through their own transform.
                        AffineTransform oldTransform=null;
                        
                        if( oldShape instanceof VisualShape )
                        	oldTransform=((VisualShape)getShape(oldMember)).getAppliedTransform();
                        else
                        	oldTransform=((VisualMember)getShape(oldMember)).getTransform();
                        	
                        //detect whether the old shape is mirrored on either axis
                        double sx = 1.0;
                        double sy = 1.0;
						
                        // The small tolerance keeps a scale that is only slightly negative from
                        // rounding from being treated as a mirror.
                        if (oldTransform.getScaleX() < -0.0001) {
                            sx = -1.0;
                        }
                        if (oldTransform.getScaleY() < -0.0001) {
                            sy = -1.0;
                        }
						
                        // Example: with scaleX of -1 and text bounds x=10, width=100, centerX is
                        // 60 and the combined transform maps x to 120 - x, mirroring about x=60.
                        if (sx < 0.0 || sy < 0.0) {
                            Rectangle2D flipRectangle = getTextBox(newMember).getBounds();
                            double centerX = flipRectangle.getX() + flipRectangle.getWidth()/2.0;
                            double centerY = flipRectangle.getY() + flipRectangle.getHeight()/2.0;
							
                            //If original bubble built around text object has flipped it's x or y scaling, then we need to flip the new bubble
                            //around x or y axis as well, but use the text bounding box as the center, rather than the bubble's built in bounding
                            //box.
                            AffineTransform translate1 = AffineTransform.getTranslateInstance(-centerX, -centerY);
                            AffineTransform flip  = AffineTransform.getScaleInstance(sx, sy);
                            AffineTransform translate2 = AffineTransform.getTranslateInstance(centerX, centerY);
							
                            // Concatenation applies the last transform first, so points are moved
                            // to the origin, scaled, then moved back.
                            AffineTransform combined = new AffineTransform();
                            combined.concatenate(translate2);
                            combined.concatenate(flip);
                            combined.concatenate(translate1);
							
                            ((VisualMember)getShape(newMember)).transform(combined);

                        }
                    }
                    // The transform is built from the old and new text bounds, and its inverse is
                    // applied to the whole new bubble so shape and text move together.
                    AffineTransform textTransform = AffineTransformUtils.
                             createTransform(
                             oldText.getBounds(true, false),
                             newText.getBounds(true, false)
                             );
                    newMember.transform(textTransform.createInverse());

                    // The content is copied after positioning, and duplicateTextBox keeps the
                    // geometry just set.
                    duplicateTextBox(oldText, newText);
                    newText.setVerticalAlignment(0);
                    ((VisualGroup)newMember).setUngroupable(false);
                }
				
                //copy over the shadow attributes of the old shape.
                if (oldMember.isShadowActive()) {
                    newMember.setShadowActive(true);
                    newMember.setShadowAlpha(oldMember.getShadowAlpha());
                    newMember.setShadowColor(oldMember.getShadowColor());
                    newMember.setShadowDiffusion(oldMember.getShadowDiffusion());
                    newMember.setShadowOffset(oldMember.getShadowOffset());
                    newMember.setShadowTheta(oldMember.getShadowTheta());
                }
				
                //copy over the object animation of the old shape, if any
                if (oldMember.hasObjectAnimation()) {
                    newMember.setObjectAnimationActive(oldMember.isObjectAnimationActive());
                    newMember.setObjectAnimation(oldMember.getObjectAnimation());
                }
				
                // Stroke settings are copied only when both the old and the new member have a
                // stroked shape.
                HasStroke oldStroke = getShape(oldMember);
                HasStroke newStroke = getShape(newMember);
                if (oldStroke != null && newStroke != null) {
                    newStroke.setStroke(oldStroke.getStroke());
                    newStroke.setStrokeActive(oldStroke.isStrokeActive());
                    newStroke.setStrokePaint(oldStroke.getStrokePaint());
                }
	
                if (newMember instanceof VisualGroup) {
                    ((VisualGroup)newMember).recalculateOutline(); //before going into undo system
                }
                // The new member's ID is made unique within the old member's document before it
                // replaces the old member.
                DocumentNodeUtils.guaranteeUniqueID(newMember, oldMember.getDocument());
                actions[i] = new ReplaceMemberAction(docEditor, oldMember, newMember);
            }
            // All replacements are performed as one combined action.
            CombinedAction action = new CombinedAction(actions);
            docEditor.getActionManager().perform(action);
            // The last template is recorded only for real bubbles, and only after the action was
            // performed without an exception.
            if (src != null) {
                frame.getCanvas().setTransientValue("last.text.bubble", src);
            }
            return action;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //collects the accepted leaf objects of the selection, replacing each one
    //with its enclosing text bubble if it has one, without duplicates.
    public VisualMember[] getSelectedNodes() {
        // The set removes duplicates, such as a text box and its bubble both being selected, but
        // the result does not keep selection order.
        HashSet set = new HashSet();
        DocumentNode[] leafObjects = selectionModel.getLeafObjects();
        for (int index = 0; index < leafObjects.length; index++) {
            if (acceptsObject(leafObjects[index])) {
                VisualMember member = (VisualMember)leafObjects[index];
                DocumentNode parentBubble = getParentBubble(member);
                if (parentBubble != null) {
                    member = (VisualMember)parentBubble;
                }
                if (!set.contains(member)) {
                    set.add(member);
                }
            }
        }
        return (VisualMember[]) set.toArray(new VisualMember[set.size()]);
    }

    /**
     * Climbs the ancestors and returns the nearest one carrying the key; it never returns m
     * itself, and returns null for a null node or once the root is passed.
     */
    public static DocumentNode getParentBubble(DocumentNode m) {
        if (m == null) {
            return null;
        }
        DocumentNode parent = m.getParent();
        if (parent == null) {
            return null;
        }
        else if (parent.getValue(TEXT_BUBBLE_KEY) != null) {
            return parent;
        }
        else {
            return getParentBubble(parent);
        }
    }

    /**
     * Falls back to the node itself when it has no enclosing bubble.
     */
    public static DocumentNode getParentBubbleOrSelf(DocumentNode m) {
        DocumentNode bubble = getParentBubble(m);
        if (bubble != null) {
            return bubble;
        }
        return m;
    }

}
