/*
 * Represents an animated document as a tree node whose first child is a VisualCanvasGroup holding
 * the visual canvases and whose remaining children are audio tracks. A list-data listener
 * re-checks that layout after every reported child change, unless strict rules are turned off in
 * the node's values. Instances can be built with a given number of tracks, copied, assigned from
 * another instance, or loaded from XML, where keys are read before children. The inner
 * ExportableAnimation flattens the group's canvases into one numbered frame sequence when it is
 * created and paints each frame on request, alongside the audio tracks and the collected bric
 * animations.
 */
package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.Assignable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class VisualTreeAnimation extends DocumentNode implements Assignable {

    public static Dimension playbackImageSize = null;

    /**
     * Same object as child 0 after every constructor; assign() copies into it rather than
     * replacing it.
     */
    final VisualCanvasGroup group;

    /**
     * Runs the integrity check on every add, remove or change of children, so a bad edit fails at
     * once with a RuntimeException.
     */
    ListDataListener listDataListener = new ListDataListener() {
        public void contentsChanged(ListDataEvent e) {
            proofTreeIntegrity();
        }

        public void intervalAdded(ListDataEvent e) {
            proofTreeIntegrity();
        }

        public void intervalRemoved(ListDataEvent e) {
            proofTreeIntegrity();
        }
    };

    /** This function should be called whenever changes are made to this object. It throws
     * a RuntimeException if the node tree does not conform to the rules outlined
     * below, unless strict rules are turned off.
     * <p>
     * Rules for children:
     * <p>
     * 1) The first child of this object must always be a
     * VisualCanvasGroup.  Removing this object is not allowed; if you wish to replace it, instead
     * use VisualCanvasGroup.assign().  Other objects might have already made a pointer
     * to this object, so redefining the existing group is better than replacing it.
     * <p>
     * 2) All other children of this object must be instances of AudioTrack.
     */
    static final String FIRST_CHILD_ERROR="The first element of a VisualTreeAnimation"+
        " must always be a VisualCanvasGroup.  Removing this object is not allowed; if you"+
        " wish to replace it, instead use VisualCanvasGroup.assign().  Other objects might"+
        " have already made a pointer to this object, so redefining the existing group"+
        " is better than replacing it.";
    /**
     * Checks in order: strict mode on, at least one child, child 0 is a VisualCanvasGroup, then
     * each child from index 1 on is an AudioTrack; it stops at the first violation.
     */
    private void proofTreeIntegrity() {
        if(!isStrictRules())
            return;
        if(getChildCount()==0)
            throw new RuntimeException(FIRST_CHILD_ERROR);
        Object firstChild=getChildAt(0);
        if(!(firstChild instanceof VisualCanvasGroup)) {
            System.err.println("firstChild.getClass().getName() = "+firstChild.getClass().getName());
            throw new RuntimeException(FIRST_CHILD_ERROR);
        }
        for(int i=1;i<getChildCount();i++) {
            Object child=getChildAt(i);
            if(!(child instanceof AudioTrack))
                throw new RuntimeException("getChildAt("+i+") was an object of type "+
                    child.getClass().getName()+".  Every element of this tree except"+
                    " the first node must be an AudioTrack.");
        }
    }
    public static final String STRICT_RULES_KEY="enforce order";
    public void setStrictRules(boolean strict) {
        setValue(STRICT_RULES_KEY, new Boolean(strict));
    }
    public boolean isStrictRules() {
        // An unset key counts as strict, so the check is on until setStrictRules(false) stores
        // FALSE.
        Boolean strict=(Boolean)getValue(STRICT_RULES_KEY);
        if(strict==null)
            return true;
        return strict.booleanValue();
    }

    /**
     * The group is added before the listener is registered, so the check is then run once by hand
     * for that first add.
     */
    public VisualTreeAnimation(VisualCanvasGroup vcg) {
        group = vcg;
        add(group);
        addListDataListener(listDataListener);
        proofTreeIntegrity();
    }
/**
 * Builds a new group plus the given number of fresh audio tracks; with 0 the node holds only the
 * group.
 */
public VisualTreeAnimation(int audioTrackCount) {
    group=new VisualCanvasGroup(true);
    add(group);
    for(int i=0;i<audioTrackCount;i++)
        add(new AudioTrack());
    addListDataListener(listDataListener);
}
    public void assign(Object obj) {
        assign(obj, true);
    }
    /**
     * Assigns the value from <code>obj</code> into this object.
     *
     * @param obj an instance of <code>VisualTreeAnimation</code>.
     */
    public void assign(Object obj, boolean cloneChildren) {
        // The type is checked first, so a wrong argument is rejected before any state changes.
        if(!(obj instanceof VisualTreeAnimation))
            throw new IllegalArgumentException("Object of class "+
                obj.getClass().getName()+".");
        VisualTreeAnimation other=(VisualTreeAnimation)obj;

        assignValues(other);
        // The existing group is filled from the other one, keeping its identity for anything
        // already referring to it.
        group.assign(other.group, cloneChildren);

        //now the audio tracks.  To keep it simple, I'm going to destroy any
        //excess tracks and add the necessary ones, rather than attempt to
        //deduce which tracks in this and the other object are the same and
        //which ones are new.
        while(getChildCount()>other.getChildCount())
            remove(getChildCount()-1);
        // After the loop above drops surplus trailing tracks, this one appends blank tracks until
        // the counts match; e.g. 2 children here and 4 there adds two.
        while(getChildCount()<other.getChildCount())
            add(new AudioTrack());

        // Starts at 1 because child 0 is the group, already assigned above; each track is filled
        // from the track at the same index in the other node.
        for(int i=1;i<getChildCount();i++) {
            AudioTrack thisTrack=(AudioTrack)getChildAt(i);
            AudioTrack otherTrack=(AudioTrack)other.getChildAt(i);
            thisTrack.assign(otherTrack, cloneChildren);
        }
    }

    public void addCanvas(VisualCanvas vc) {
        group.add(vc);
    }
    /**
     * Deep-copies every child with cloneNode, and the cloned child at index 0 becomes this node's
     * group; the listener is added only after the children are in place.
     */
    public VisualTreeAnimation(VisualTreeAnimation source) {
        Vector v=new Vector();
        for(int i=0;i<source.getChildCount();i++) {
            v.add(source.getChildAt(i).cloneNode());
        }

        group=(VisualCanvasGroup)v.get(0);
        addAll(-1, v);
        addListDataListener(listDataListener);
    }

    /**
     * Keys come first because chapter parsing below reads the global ImageFilter from this node's
     * values.
     */
    public VisualTreeAnimation(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
        //important that the keys are loaded first.
        loadKeys(tag, resources);
        addListDataListener(listDataListener);
        // Progress moves to this tag's offset only for a determinate monitor and only when the
        // offset is below its maximum.
        if(pm != null && !pm.isIndeterminate()) {
            int offset=XMLTag.getOffsetFromRoot(tag);
            if(offset < pm.getMaximum())
                pm.setProgress(offset);
        }
        Vector kiddos=new Vector();
        for(int i=0;i<tag.getTagCount();i++) {
            // Cancellation is polled before each child tag, so a long load can stop between
            // children.
            if(pm != null && pm.isCancelled())
                throw new UserCancelledException();
            XMLTag t=tag.getTag(i);
            // Only tags named child, in any letter case, become children; other tags are skipped.
            if(!t.getName().toLowerCase().equals("child"))
                continue;
            // A chapter becomes a canvas group and an audiotrack an AudioTrack, both matched
            // case-insensitively; any other type aborts the load.
            String type=t.getTag("type").getValue();
            if(type.equalsIgnoreCase("chapter"))
                kiddos.add(new VisualCanvasGroup(t, resources, null,
                    false, pm, (ImageFilter)getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
            else if(type.equalsIgnoreCase("audiotrack")) {
                AudioTrack audio=new AudioTrack(t, resources, pm);
                kiddos.add(audio);
            }
            else
                throw new IllegalArgumentException("Unexpected child type in the this "+
                    "animation: \""+type+"\"");
        }
        // Children are added in file order, so the group field below expects the chapter tag to
        // come first.
        addAll(-1, kiddos);
        group=(VisualCanvasGroup)getChildAt(0);
        if(pm != null && pm.isCancelled())
            throw new UserCancelledException();
    }

    public boolean canAcceptChild(DocumentNode node) {
        // A group is accepted only while child 0 is not already a group, so at most one exists;
        // audio tracks are always accepted and anything else is refused.
        if(node instanceof VisualCanvasGroup) {
            //only one group is allowed, and it must be the first child.
            if(getChildAt(0) instanceof VisualCanvasGroup)
                return false;
            return true;
        }
        if(node instanceof AudioTrack)
            return true;
        return false;
    }
    /** @return true, always. */
    public boolean getAllowsChildren() { return true; }

    public DocumentNode cloneNode() { return new VisualTreeAnimation(this); }

    public String getXMLObjectType() { return "movie"; }

    public int getHeight() { return group.getHeight(); }
    public int getWidth() { return group.getWidth(); }

    /**
     * The index is shifted past the group, so audio track 0 is child 1.
     */
    public AudioTrack getAudioTrack(int index) {
        return (AudioTrack)getChildAt(index+1);
    }
    /**
     * The count excludes the group at child 0.
     */
    public int getAudioTrackCount() { return getChildCount()-1; }

    /**
     * Exposes the tree as a frame-based animation for export. Frame data is built once in the
     * constructor, so later edits to the canvases are not reflected in an existing instance.
     */
    public class ExportableAnimation extends AbstractAnimation implements BricAwareAnimation {
        Map frameInfoMap=new HashMap();
        ArrayList flashFrameList=new ArrayList();

        /**
         * Read from preferences when each instance is created, 24 if unset; field initializers run
         * before the constructor body, so buildFrameInfoMap sees this value.
         */
        int FRAMES_PER_SECOND=PreferenceManager.roaming.getInt("Frames.transitionRate", 24);

        int numberOfFrames;
        int numberOfFlashFrames;

        /**
         * One exported frame: its global number, the canvas it comes from, the tick to paint at,
         * and how many frames that canvas was split into.
         */
        protected class FrameInfo {
            public FrameInfo(int frameNumber, VisualCanvas c, float tick, int totalTicks) {
                this.frameNumber=frameNumber;
                this.c=c;
                this.tick=tick;
                this.totalTicks=totalTicks;
            }
            public int frameNumber;
            public VisualCanvas c;
            public float tick;
            public int totalTicks;
        }

        public ExportableAnimation() {
            buildFrameInfoMap();
        }

        /**
         * Walks canvases in group order and numbers frames consecutively across all of them. An
         * animated canvas gets duration times frame rate frames, truncated; a canvas that is
         * static or yields fewer than 2 frames gets a single frame at DEFAULT_TICK.
         */
        private void buildFrameInfoMap() {
            numberOfFrames=0;
            for(int i=0;i<VisualTreeAnimation.this.group.getCanvasCount();i++) {
                VisualCanvas c=VisualTreeAnimation.this.group.getCanvas(i);
                boolean addSingleFrame=true;
                if(c.isAnimated()) {
                    int numFramesInCanvas=(int)(c.getDuration()*FRAMES_PER_SECOND);
                    if(numFramesInCanvas>=2) {
                        addSingleFrame=false;
                        for(int f=0;f<numFramesInCanvas;f++) {
                            // Dividing by n-1 spreads ticks evenly and lands the last frame
                            // exactly on MAX_TICK; e.g. 1.5 s at 24 fps gives 36 frames at ticks
                            // 0, MAX_TICK/35, and so on up to MAX_TICK.
                            float tick=f*VisualCanvas.MAX_TICK/(numFramesInCanvas-1.0f);
                            frameInfoMap.put(new Integer(numberOfFrames),
                                new FrameInfo(numberOfFrames, c, tick, numFramesInCanvas));
                            numberOfFrames++;
                        }
                    }
                }
                if(addSingleFrame) {
                    frameInfoMap.put(new Integer(numberOfFrames),
                        new FrameInfo(numberOfFrames, c, VisualCanvas.DEFAULT_TICK, 1));
                    numberOfFrames++;
                }
                // Each canvas's bric animations are appended in canvas order, however many frames
                // that canvas produced.
                flashFrameList.addAll(Arrays.asList(BricAnimationGenerator.generateBricAnimation2DList(c)));
            }
        }

        public int getFrameCount() { return numberOfFrames; }

        public AudioTrack getAudioTrack(int index) {
            return VisualTreeAnimation.this.getAudioTrack(index);
        }
        public int getAudioTrackCount() { return VisualTreeAnimation.this.getAudioTrackCount(); }
        public int getHeight() { return VisualTreeAnimation.this.getHeight(); }
        public int getWidth() { return VisualTreeAnimation.this.getWidth(); }

        /**
         * Splits the canvas duration evenly over its frames in the given timescale; e.g. a 2 s
         * canvas cut into 48 frames at timescale 600 gives 1200/48 = 25 units per frame. Unknown
         * frame numbers give 0.
         */
        public int getFrameLength(int which, int timescale) {
            FrameInfo info=(FrameInfo)frameInfoMap.get(new Integer(which));
            if(info != null)
                return (int)(info.c.getDuration()*timescale/info.totalTicks);
            return 0;
        }
        public double getLength() { return VisualTreeAnimation.this.group.getDuration(); }
        public String getName() { return VisualTreeAnimation.this.getName(); }
        public int getPreferredTimeScale() {
            return VisualTreeAnimation.this.group.getPreferredTimeScale();
        }
        public boolean isFrameAlphaEnabled(int frame) { return true; }
        /**
         * The float frame is truncated to an int key. A cached canvas is uncached for the paint
         * and re-cached after, so its cache state is left as found; the result is the canvas
         * bounds, or null for a frame outside the map.
         */
        public Rectangle[] paint(Graphics2D g, float frame) {
            FrameInfo frameInfo=(FrameInfo)frameInfoMap.get(new Integer((int)frame));
            if(frameInfo != null) {
                boolean isCached=frameInfo.c.isCached();
                if(isCached)
                    frameInfo.c.uncache();
                frameInfo.c.paint(frameInfo.tick, g, true, true);
                if(isCached)
                    frameInfo.c.cache();
                return new Rectangle[] {new Rectangle(0, 0, frameInfo.c.getWidth(), frameInfo.c.getHeight())};
            }
            return null;
        }
        public boolean isRenameable() { return false; }
        public boolean setName(String name) { throw new UnsupportedOperationException(); }

        public int getBricAnimationCount() { return flashFrameList.size(); }
        public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i) {
            return (BricAnimationGenerator.BricAnimation2DInstance)flashFrameList.get(i);
        }
    }
}
