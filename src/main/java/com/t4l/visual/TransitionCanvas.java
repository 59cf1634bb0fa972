/*
 * Renders a transition between the canvases on either side of this node. The transition and option
 * are stored as key strings in the node's values and resolved through TransitionManager.Legacy
 * when read. Before painting, uncache draws the last tick of the previous canvas and the first
 * tick of the next canvas into pooled images. It reuses images stored in temp files when the
 * neighbor's id, its dirty.time stamp and this canvas's size still match. paint passes both images
 * to TransitionManager.paintTransition at the requested progress, and isDirty compares the
 * recorded ids and stamps so that stale images are rebuilt on the next paint.
 */
package com.t4l.visual;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class TransitionCanvas extends VisualCanvas implements Serializable{
    
    /**
     * Value key holding the transition's key string rather than the Transition object.
     */
    public final static String TRANSITION_KEY = "TransitionCanvas.Transition";    

    /**
     * Value key for the option's key string; it holds null when no option is set.
     */
    public final static String TRANSITION_OPTION_KEY = "TransitionCanvas.TransitionOption";
    

    /**
     * Each setter calls update, so the name and thumbnails match the transition and option from
     * construction on.
     */
    public TransitionCanvas(Transition transition,TransitionOption option, int width, int height){
        super(null,width,height,false);
        setTransition(transition);
        setTransitionOption(option);
        setBackgroundFill(Color.white);
        setBackgroundFillActive(true);
    }
    
   
    /**
     * Field initializers run here, so a copy starts with neighbor ids of -1 and null paintables
     * and renders its own neighbor images on first paint.
     */
    public TransitionCanvas(TransitionCanvas canvas){
        super(canvas);
    }
    
    @Override
    public DocumentNode cloneNode() {
        return new TransitionCanvas(this);
    }
    public void setTransition(Transition transition){
        // A null transition throws NullPointerException at getKey.
        setValue(TRANSITION_KEY,transition.getKey());
        update();
    }    
    public void setTransitionOption(TransitionOption option){
        // A null option stores null, and getTransitionOption then looks up with a null option
        // name.
        setValue(TRANSITION_OPTION_KEY,option == null ? null : option.getKey());
        update();
    }    

    /**
     * A missing or unknown name falls back to BricTransitionRenderer.BLEND.
     */
    public Transition getTransition(){
        String transitionName = (String) getValue(TRANSITION_KEY);
        Transition t = TransitionManager.Legacy.getTransitionByName(transitionName);
        if(t == null){
            t = BricTransitionRenderer.BLEND;
        }
        return t;
    }    
    public TransitionOption getTransitionOption(){
        String transitionName = (String) getValue(TRANSITION_KEY);
        String transitionOptionName = (String) getValue(TRANSITION_OPTION_KEY);
        // The option is resolved together with the transition's name, not by its own name alone.
        return TransitionManager.Legacy.getTransitionOptionByNames(transitionName,transitionOptionName);
    }    
    public TransitionCanvas(XMLTag tag, Hashtable resources, boolean printErrors, FeedbackMonitor pm, ImageFilter tempFilter) {
        super(tag,resources, printErrors,pm,tempFilter);
    }
    public String getXMLObjectType(){
        return "transitionCanvas";
    }
    public boolean isAnimated(){
        return true;
    }
    
    /**
     * Builds base name, colon, transition name and then the option name if present; with a base of
     * "Transition", transition "Fade" and option "Left" the name becomes "Transition: Fade Left".
     */
    protected void update(){
        String name = Strings.Get("TransitionCanvas.BaseName");
        name += ": " + getTransition().getLocalizedName();
        if(getTransitionOption() != null){
            name += " " + getTransitionOption().getLocalizedName();
        }
        
        setName(name);
        // Thumbnails depend on the transition, so they are cleared on every change.
        clearThumbnails();
    }
    
    public boolean canAcceptChild(DocumentNode node){
        return false;
    }
    /**
     * Returns both neighbor images to the ImageUtilities pool and drops them, so the next paint
     * sees null paintables and calls uncache.
     */
    public synchronized void cache() {
        super.cache();
        if(prevPaintable instanceof BufferedImagePaintable){
            ImageUtilities.checkinImage(((BufferedImagePaintable) prevPaintable).getBufferedImage());
        }
        if(nextPaintable instanceof BufferedImagePaintable){
            ImageUtilities.checkinImage(((BufferedImagePaintable) nextPaintable).getBufferedImage());
        }
        prevPaintable = null;
        nextPaintable = null;
    }
    
    /**
     * Unique id and dirty.time stamp of the neighbors whose images are held, with -1 meaning none
     * recorded; cached_width and cached_height record the size they were drawn at.
     */
    long next_id = -1;
    long next_dirty_time = -1;
    long prev_id = -1;
    long prev_dirty_time = -1;
    int cached_width = -1;
    int cached_height = -1;
    
    
    /**
     * Keys passed to the inherited cache and uncache methods to name the two stored neighbor
     * images.
     */
    private static String PREVIOUS_CACHE_KEY = "previous.cache.image";
    private static String NEXT_CACHE_KEY = "next.cache.image";
    
    /**
     * By default, a neighbor that had to be loaded for rendering is cached again afterwards.
     */
    public synchronized void uncache(){
        uncache(true);
    }
    public synchronized void uncache(boolean recacheNeighbors) {
        super.uncache();
        VisualCanvas previousCanvas = getPreviousCanvas();
        VisualCanvas nextCanvas = getNextCanvas();
        BufferedImage prevImage = null;
        BufferedImage nextImage = null;

        int w = getWidth();
        int h = getHeight();
        
        // A stored image is reused only for the same neighbor, with an unchanged stamp and the
        // same size; a failed read leaves prevImage null, so it is rendered again below.
        if(previousCanvas != null
           && prev_id == previousCanvas.getUniqueID()
           && previousCanvas.getValue("dirty.time") != null
           && prev_dirty_time == ((Long)previousCanvas.getValue("dirty.time")).longValue()
           && w == cached_width
           && h == cached_height
        ){
                    
            try {
                prevImage = uncache(null,PREVIOUS_CACHE_KEY);
            } catch (IOException e) {
                
            }
        }

        if(nextCanvas != null
           && next_id == nextCanvas.getUniqueID()
           && nextCanvas.getValue("dirty.time") != null
           && next_dirty_time == ((Long)nextCanvas.getValue("dirty.time")).longValue()
           && w == cached_width
           && h == cached_height
           
        ){
                    
            try {
                nextImage = uncache(null,NEXT_CACHE_KEY);
            } catch (IOException e) {
                
            }
        }
        


        if(prevImage == null){

            boolean pCached = false;
            // A missing neighbor or another transition is replaced by a black canvas of this size,
            // so two adjacent transitions never render each other.
            if(previousCanvas == null || previousCanvas instanceof TransitionCanvas){
                previousCanvas = new VisualCanvas(Color.black,getWidth(),getHeight());
            }else{
                // A cached neighbor is loaded to paint it and, if recacheNeighbors is set, cached
                // again afterwards.
                pCached = previousCanvas.isCached();
                if(pCached){
                    previousCanvas.uncache();
                }
                
            }
            
            
            
            // Pooled image; it goes back to the pool in cache() or at the end of this method when
            // replaced.
            prevImage = ImageUtilities.checkoutImage(w,h,2,true);
            
            // The previous canvas is drawn at MAX_TICK, its final state, where the transition
            // begins.
            previousCanvas.paint(MAX_TICK,prevImage,true,false,true);
            
            if(recacheNeighbors && pCached){
                previousCanvas.cache();
            }
                

            try {
                // cache ids are this canvas's id with a fixed suffix per neighbor
                long id = Long.decode(getUniqueID()+"0001").longValue();
                File cacheFile = FileManager.createTempFile(id,null,"tc_p","img",true);
                this.cache(cacheFile,prevImage,"tc_p",PREVIOUS_CACHE_KEY);
                
                // The neighbor id and stamp are recorded only after cache returns, so a failed
                // write leaves the old values and isDirty keeps reporting a change.
                prev_id = previousCanvas.getUniqueID();
                
                // A neighbor with no stamp gets the current time, so later isDirty checks have a
                // value to compare.
                if(previousCanvas.getValue("dirty.time") == null){
                    previousCanvas.setTransientValue("dirty.time",new Long(System.currentTimeMillis()),true);
                }
                prev_dirty_time = ((Long)previousCanvas.getValue("dirty.time")).longValue();
                
            } catch (Exception e) {
                //caching failures are ignored
            }

            
        
        
            
        }
        
        if(nextImage == null){
            boolean nCached = false;
            if(nextCanvas == null || nextCanvas instanceof TransitionCanvas){
                nextCanvas = new VisualCanvas(Color.black,getWidth(),getHeight());
            }else{
                nCached = nextCanvas.isCached();
                if(nCached){
                    nextCanvas.uncache();
                }                    
            }

            nextImage = ImageUtilities.checkoutImage(w,h,2,true);
            
            // The next canvas is drawn at MIN_TICK, its opening state, where the transition ends.
            nextCanvas.paint(MIN_TICK,nextImage,true,false,true);

            if(recacheNeighbors && nCached){
                nextCanvas.cache();
            }
                

            try {
                // Same scheme as the previous image, with suffix 0002.
                long id = Long.decode(getUniqueID()+"0002").longValue();
                File cacheFile = FileManager.createTempFile(id,null,"tc_n","img",true);
                this.cache(cacheFile,nextImage,"tc_n",NEXT_CACHE_KEY);

                next_id = nextCanvas.getUniqueID();
                if(nextCanvas.getValue("dirty.time") == null){
                    nextCanvas.setTransientValue("dirty.time",new Long(System.currentTimeMillis()),true);
                }
                next_dirty_time = ((Long)nextCanvas.getValue("dirty.time")).longValue();
                
            } catch (Exception e) {
                //caching failures are ignored
            }
            
            
        }
        
        // The size is recorded even when storing failed, since the in-memory images were drawn at
        // this size.
        cached_width = w;
        cached_height = h;
        
        // These images come from ImageUtilities.checkoutImage and are returned in cache(), or
        // here when they are replaced.
        if(prevPaintable instanceof BufferedImagePaintable && ((BufferedImagePaintable) prevPaintable).getBufferedImage() != prevImage){
            ImageUtilities.checkinImage(((BufferedImagePaintable) prevPaintable).getBufferedImage());
        }
        if(nextPaintable instanceof BufferedImagePaintable && ((BufferedImagePaintable) nextPaintable).getBufferedImage() != nextImage){
            ImageUtilities.checkinImage(((BufferedImagePaintable) nextPaintable).getBufferedImage());
        }
        prevPaintable = new BufferedImagePaintable(prevImage);
        nextPaintable = new BufferedImagePaintable(nextImage);
    }
    
    
    Paintable prevPaintable;
    Paintable nextPaintable;
    
    /**
     * percent runs from 0 to 100; 50 gives progress 0.5, 150 is clamped to 1, and any negative
     * value uses the transition's preview progress.
     */
    public synchronized void paint(float percent,Graphics g, boolean topleft, boolean paintChildren, boolean includeTransitions) {
        if(isDirty() || prevPaintable == null || nextPaintable == null){
            uncache();
        }
        float progress = percent / 100f;
        if(progress < 0){
            progress = getTransition().getPreviewProgress();
        }else if(progress > 1){
            progress = 1;
        }
        
        
        
        // Drawing is clipped to this canvas's bounds on a copy that is disposed afterwards, so the
        // caller's Graphics keeps its state.
        Graphics g2 = g.create(0,0,getWidth(),getHeight());
        paintBackgroundFill((Graphics2D)g2);
        // Preview hints are merged over the existing hints rather than replacing them.
        RenderingHints hints = ((Graphics2D)g2).getRenderingHints();
        hints.putAll(ImageUtilities.previewHints);
        ((Graphics2D)g2).setRenderingHints(hints);
            
            
        TransitionManager.paintTransition((Graphics2D)g2,prevPaintable,nextPaintable, getTransition(),getTransitionOption(),progress,true);
        g2.dispose();
    }

    

         /**
          * Presents one canvas at a fixed tick as a Paintable, reporting the canvas's size and
          * painting it at the stored tick.
          */
         private final class CanvasAtTick implements Paintable {

         VisualCanvas canvas;
         int tick;
         public CanvasAtTick(VisualCanvas canvas,int tick){
             this.canvas = canvas;
             this.tick = tick;
             if(canvas instanceof TransitionCanvas){
                 Thread.dumpStack();
                 tick = DEFAULT_TICK;
             }
         }
         public int getHeight() {
             return canvas.getHeight();
         }
         public int getWidth() {
             return canvas.getWidth();
         }
         public void paint(Graphics g, boolean topleft) {
             canvas.paint(tick,g,topleft);
         }
     }     

    
    /**
     * Custom serialization that delegates to the superclass's object data methods.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Neighbor ids, stamps and paintables are not written, so a read object starts with null
        // paintables and rebuilds its neighbor images on first paint.
        super.writeObjectData(out);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super.readObjectData(in);
    }


    /**
     * Also out of date when either neighbor cleared its thumbnails at or after this canvas last
     * did, since the preview shows the neighbors' content.
     */
    public boolean isThumbnailUpToDate(float tick){
        boolean upToDate = super.isThumbnailUpToDate(tick)
                && (getPreviousCanvas() == null || lastClearedThumbnails > getPreviousCanvas().lastClearedThumbnails)
                && (getNextCanvas() == null || lastClearedThumbnails > getNextCanvas().lastClearedThumbnails);
           
        return upToDate;
    }


    /**
     * Dirty when either neighbor changed identity or stamp since its image was drawn, or when a
     * neighbor that is not a transition is dirty itself; transition neighbors are skipped so
     * adjacent transitions do not query each other in turn.
     */
    public boolean isDirty() {
        VisualCanvas previousCanvas = getPreviousCanvas();

        // A neighbor without a dirty.time stamp always counts as changed.
        if(previousCanvas != null
            && (prev_id != previousCanvas.getUniqueID()
               || previousCanvas.getValue("dirty.time") == null
               || prev_dirty_time != ((Long)previousCanvas.getValue("dirty.time")).longValue())
        ){
            return true;
        }

        
        VisualCanvas nextCanvas = getNextCanvas();
        if(nextCanvas != null
                && (next_id != nextCanvas.getUniqueID()
                   || nextCanvas.getValue("dirty.time") == null
                   || next_dirty_time != ((Long)nextCanvas.getValue("dirty.time")).longValue())
            ){
                return true;
            }
        if (getPreviousCanvas() != null 
                && !(getPreviousCanvas() instanceof TransitionCanvas)
                && getPreviousCanvas().isDirty()
        ){
            return true;
        }

        if (getNextCanvas() != null 
                && !(getNextCanvas() instanceof TransitionCanvas)
                && getNextCanvas().isDirty()
        ){
            return true;
        }
        // With both neighbors unchanged, the result depends only on this canvas's own state.
        return super.isDirty();
    }
}
