/*
 * Builds the transition library shown in the frames program. A Folder lists every transition
 * except the one keyed "none", wrapping each in a TransitionObject whose label draws a 100x100
 * preview between two sample images. An unselected label shows a still image, which is rendered
 * once, kept in memory and, when no TransitionCanvas is attached, also saved to a temp file
 * recorded in the static cacheTable. A selected, renderable label shows an animated preview
 * instead. That animation comes from a single static AnimatorThread, which labels retarget or
 * replace while holding the AnimatorThread.class lock, and which repaints about ten times a second
 * until its label is deselected.
 */
package com.t4l.frames;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.swing.RendererCallback;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.AbstractSingleResourceObject;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class FramesTransitionLibraryObject
{

    /**
     * Maps a transition's localized name to the temp file holding its still preview; entries are
     * written only for stills rendered without a canvas and read only when no canvas is set.
     */
    private static Hashtable cacheTable = new Hashtable();
    /**
     * The one animator shared by all labels; it is read and replaced only under the
     * AnimatorThread.class lock, the same lock run() holds when it decides to stop.
     */
    private static AnimatorThread animator = null;


    public static class Folder implements ResourceObject
    {

        public static class FolderResourceLabel extends ResourceLabel implements LibraryResourceLabel
        {

            final Folder folder;

            public FolderResourceLabel(Folder folder)
            {
                this.folder = folder;
                setText(folder.getName());
                setToolTipText(folder.getName());
            }

            protected boolean _isContainer()
            {
                return true;
            }


            public Object getObject()
            {
                return folder;
            }

            public BufferedImage getPreview()
            {
                return icon;
            }

            public boolean isUpdated()
            {
                return true;
            }

            public boolean updateIcon()
            {
                return false;
            }

            public void dispatchEvent(MouseEvent e)
            {
            }

            public LocalizedMenuItem[] getContextualMenuItems()
            {
                return null;
            }

            public ResourceObject getLibraryObject()
            {
                return folder;
            }

            public boolean isDraggable()
            {
                return false;
            }

        }

        /**
         * Starts at 5 and changes only through setWeight.
         */
        int weight = 5;
        /**
         * Loaded once when the class initializes and shared by every FolderResourceLabel as its
         * preview.
         */
        public static final BufferedImage icon;

        static
        {
            // The relative name resolves against the package of Frames, so the image is looked up
            // under com/t4l/frames/resources.
            Class c = Frames.class;
            icon = ImageUtilities.createBufferedImage(c.getResource("resources/blend.png"));
        }

        /**
         * The same array is passed to TransitionManager.getTransitions on every listChildren call.
         */
        int speeds[] = new int[]{0, 1, 2};

        public Folder()
        {
        }

        /**
         * Builds the whole child list just to count it, so each call creates new TransitionObject
         * wrappers; the count never includes the "none" transition.
         */
        public int getChildCount()
        {
            return listChildren(null, null).length;
        }

        public String getName()
        {
            return Strings.Get("FramesTransitionLibraryObject.FolderName");
        }

        public Object getObject()
        {
            return null;
        }

        public ResourceObject getParentObject()
        {
            return null;
        }

        public ResourceLabel getResourceLabel()
        {
            return new FolderResourceLabel(this);
        }

        public Comparator getSortOrderForChildren()
        {
            return null;
        }

        public int getWeight()
        {
            return this.weight;
        }

        public boolean isMissing()
        {
            return false;
        }

        public boolean isResourceContainer()
        {
            return true;
        }

        /**
         * Both arguments are ignored. Every call returns fresh TransitionObjects, so labels and
         * their images are not shared between two calls.
         */
        public ResourceObject[] listChildren(SortedListModel targetChildListModel, Cancellable cancellable)
        {
            List toReturn = new ArrayList();
            Transition t[] = TransitionManager.getTransitions(false, true, speeds);

            for (int i = 0; i < t.length; i++)
            {
                Transition t2 = t[i];
                // Drops the transition keyed "none"; for example, 12 transitions including "none"
                // give 11 children.
                if (!t2.getKey().equals("none"))
                {
                    toReturn.add(new TransitionObject(t2));
                }
            }

            return (ResourceObject[]) toReturn.toArray(new ResourceObject[toReturn.size()]);
        }

        /**
         * Search is not supported here and returns null for any phrase.
         */
        public ResourceObject[] searchChildren(String phrase, SortedListModel targetModel, boolean deep, boolean inthread, Cancellable cancellable)
        {
            return null;
        }

        public void setWeight(int weight)
        {
            this.weight = weight;
        }


    }

    /**
     * Wraps one Transition. Its label is created on first request and then reused, so preview
     * images and animation state persist for the object's lifetime.
     */
    public static class TransitionObject extends AbstractSingleResourceObject
    {
        Transition transition;
        TransitionCanvas transitionCanvas = null;
        TransitionObjectResourceLabel label = null;

        /**
         * Requires getResourceLabel to have run first, since label is dereferenced. Dropping the
         * still preview makes the next getPreview() repaint using the canvas's transition and
         * option.
         */
        public void setTransitionCanvas(TransitionCanvas transitionCanvas)
        {
            this.transitionCanvas = transitionCanvas;
            ImageUtilities.checkinImage(label.previewImage);
            label.previewImage = null;
        }

        /**
         * The animator paints each frame into transitionImage and only then copies it onto
         * transitionImageBuffer, the image getPreview(RendererCallback) hands out. As a result,
         * the returned image changes only by whole-frame copies. fromImage and toImage are the
         * shared sample images drawn by initialize().
         */
        static class TransitionObjectResourceLabel extends ResourceLabel implements LibraryResourceLabel
        {
            final TransitionObject transitionObject;
            BufferedImage transitionImage;
            BufferedImage transitionImageBuffer;
            Dimension targetDimension;
            boolean animating;
            BufferedImage previewImage;
            BufferedImage fromImage;
            BufferedImage toImage;

            public TransitionObjectResourceLabel(TransitionObject o)
            {
                this.transitionObject = o;
                // Every size set in this class is 100x100.
                this.targetDimension = new Dimension(100, 100);
                this.animating = false;
                setText(o.getName());
                setToolTipText(o.getName());
            }

            protected boolean _isContainer()
            {
                return false;
            }

            public Object getObject()
            {
                return transitionObject;
            }

            public boolean isDraggable()
            {
                return true;
            }

            /**
             * Serves the animated preview only when the label is selected and the callback can
             * render it. In that case it makes sure a matching pair of pooled 100x100 images
             * exists, then points the animator at this object and returns the buffer the animator
             * fills. In every other case it falls back to the superclass preview.
             */
            public BufferedImage getPreview(RendererCallback rc)
            {
                if (isSelected() && rc != null && rc.isRenderable(this))
                {
                    Dimension targetDim = new Dimension(100, 100);
                    this.targetDimension = targetDim;
                    if (transitionImage != null)
                    {
                        // A pooled pair of a different size is returned to the pool and checked
                        // out again at the target size below.
                        if (transitionImage.getWidth() != this.targetDimension.width || transitionImage.getHeight() != this.targetDimension.height)
                        {
                            ImageUtilities.checkinImage(transitionImage);
                            ImageUtilities.checkinImage(transitionImageBuffer);
                            transitionImage = null;
                            transitionImageBuffer = null;
                        }
                    }
                    if (transitionImage == null)
                    {
                        transitionImage = ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
                        transitionImageBuffer = ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
                    }
                    synchronized (AnimatorThread.class)
                    {
                        // if background thread is animating already, we'll just set it to this one, then...
                        if (animator != null && animator.isAlive() && animator.transitionObject != null)
                        {
                            animator.setTransitionObject(transitionObject, rc);
                        }
                        else
                        {
                            // else, create thread that will animate this transition
                            animator = new AnimatorThread();
                            animator.setTransitionObject(transitionObject, rc);
                            animator.start();
                        }
                    }
                    return transitionImageBuffer;
                }
                return super.getPreview(rc);
            }


            /**
             * Tries three sources in order: the in-memory still, then the cached file (only when
             * no canvas is set), and finally a fresh render. A failed read from the cache is
             * logged and falls through to rendering.
             */
            public BufferedImage getPreview()
            {
                if (previewImage != null)
                {
                    return previewImage;
                }

                if (transitionObject.transitionCanvas == null && cacheTable.get(transitionObject.getName()) != null)
                {
                    File f = (File) cacheTable.get(transitionObject.getName());
                    try
                    {
                        previewImage = MiscAWT.uncache(null, f, null);
                        return previewImage;
                    }
                    catch (IOException e)
                    {
                        ErrorManager.println(e);
                    }
                }

                initialize();

                Dimension targetDim = new Dimension(100, 100);

                previewImage = ImageUtilities.checkoutImage(targetDim.width, targetDim.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = previewImage.createGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, targetDim.width, targetDim.height);
                // The still uses qualityHints, while the animator's frames use previewHints.
                g.setRenderingHints(ImageUtilities.qualityHints);
                // Without a canvas the still uses the transition's default option; with one, the
                // canvas transition and option. Either way at the transition's own preview progress.
                if (transitionObject.transitionCanvas == null)
                {
                    TransitionManager.paintTransition(g, fromImage, toImage, transitionObject.transition, transitionObject.transition.getDefaultOption(), transitionObject.transition.getPreviewProgress(), true);
                }
                else
                {
                    TransitionManager.paintTransition(g, fromImage, toImage, transitionObject.transitionCanvas.getTransition(), transitionObject.transitionCanvas.getTransitionOption(), transitionObject.transitionCanvas.getTransition().getPreviewProgress(), true);
                }
                g.dispose();
                // The cache key is only the transition name, so only stills that depend on nothing
                // but the transition are stored; canvas stills depend on the canvas's option too.
                if (transitionObject.transitionCanvas == null)
                {
                    try
                    {
                        File f = FileManager.createTempFile(-1, null, "tran", "img", true);
                        MiscAWT.cache(this.previewImage, f);
                        // Later labels with this name, such as those from a new listChildren call,
                        // load this file instead of repainting.
                        cacheTable.put(transitionObject.getName(), f);
                    }
                    catch (IOException e)
                    {
                        ErrorManager.println(e);
                    }
                }
                return previewImage;
            }

            /**
             * A selected label, which is the state in which it serves animated frames, always
             * reports itself as not up to date.
             */
            public boolean isUpdated()
            {
                if (this.isSelected())
                {
                    return false;
                }
                return true;
            }

            public boolean updateIcon()
            {
                return false;
            }

            public void dispatchEvent(MouseEvent e)
            {
            }

            public LocalizedMenuItem[] getContextualMenuItems()
            {
                return null;
            }

            public ResourceObject getLibraryObject()
            {
                return transitionObject;
            }

            /**
             * Runs its body once per label, guarded by fromImage. Both sample images are 100x100
             * whatever targetDimension holds, and one text box draws the two example captions at
             * vertical alignment 0.5.
             */
            private void initialize()
            {
                if (fromImage != null)
                {
                    return;
                }
                fromImage = ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);
                toImage = ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);

                Color exampleTextColor = Color.black;
                SimpleTextBox t = new SimpleTextBox("Default", 72, Strings.Get("VisualCanvasSlideShow.ExampleA"), exampleTextColor, true);
                t.setVerticalAlignment(0.5f);
                Graphics2D g = fromImage.createGraphics();
                // The diagonal gradient runs from red at the top-left to yellow at the
                // bottom-right.
                g.setPaint(new GradientPaint(0, 0, Color.red, fromImage.getWidth(), fromImage.getHeight(), Color.yellow));
                g.fillRect(0, 0, fromImage.getWidth(), fromImage.getHeight());
                t.bounds = new Rectangle(0, 0, fromImage.getWidth(), fromImage.getHeight());
                t.draw(g, false, false);
                g.dispose();
                g = toImage.createGraphics();
                // The gradient runs from green at the bottom-left to blue at the top-right, the
                // opposite diagonal to the first image.
                g.setPaint(new GradientPaint(0, fromImage.getHeight(), Color.green, fromImage.getWidth(), 0, Color.blue));
                g.fillRect(0, 0, fromImage.getWidth(), fromImage.getHeight());
                // The text box keeps the bounds set for fromImage, which is valid because both
                // images are the same size.
                t.setText(Strings.Get("VisualCanvasSlideShow.ExampleB"));
                t.draw(g, false, false);
                g.dispose();
            }
        }

        public TransitionObject(Transition t)
        {
            this.transition = t;
        }

        public String getName()
        {
            return transition.getLocalizedName();
        }

        public Object getObject()
        {
            return transition;
        }

        /**
         * Created once and reused, which setTransitionCanvas relies on.
         */
        public ResourceLabel getResourceLabel()
        {
            if (label == null)
            {
                label = new TransitionObjectResourceLabel(this);
            }
            return label;
        }

    }

    /**
     * Keeps running while transitionObject is non-null; a label can swap the object and callback
     * while the thread runs.
     */
    static class AnimatorThread extends Thread
    {

        TransitionObject transitionObject;
        RendererCallback callback;

        AnimatorThread()
        {
            super("TransitionsPreviewAnimator");
        }

        public void setTransitionObject(TransitionObject o, RendererCallback rc)
        {
            this.transitionObject = o;
            this.callback = rc;
        }

        /**
         * Does nothing itself; its only use is being passed to MiscAWT.runInEventDispatchThread
         * after each frame.
         */
        Runnable breather = new Runnable()
        {
            public void run()
            {
            }
        };

        /**
         * Each pass paints the transition at progress amount into transitionImage, copies it to
         * the buffer, notifies the callback and sleeps 100 ms. It then checks under the lock
         * whether to stop. Progress steps by 0.1 and wraps to 0 once it exceeds 1, so one cycle
         * takes about ten frames, or a little over a second.
         */
        public void run()
        {
            float amount = 0f;
            while (transitionObject != null)
            {
                Graphics2D g;
                // Makes sure the sample images exist, since the animator may paint before any
                // still preview has been rendered.
                transitionObject.label.initialize();
                if (transitionObject.transitionCanvas == null)
                {
                    g = transitionObject.label.transitionImage.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, transitionObject.label.targetDimension.width, transitionObject.label.targetDimension.height);
                    g.setRenderingHints(ImageUtilities.previewHints);
                    TransitionManager.paintTransition(g, transitionObject.label.fromImage, transitionObject.label.toImage, transitionObject.transition, transitionObject.transition.getDefaultOption(), amount, true);
                    g.dispose();
                }
                else
                {
                    g = transitionObject.label.transitionImage.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, transitionObject.label.targetDimension.width, transitionObject.label.targetDimension.height);
                    g.setRenderingHints(ImageUtilities.previewHints);
                    TransitionManager.paintTransition(g, transitionObject.label.fromImage, transitionObject.label.toImage, transitionObject.transitionCanvas.getTransition(), transitionObject.transitionCanvas.getTransitionOption(), amount, true);
                    g.dispose();
                }
                g = transitionObject.label.transitionImageBuffer.createGraphics();
                g.drawImage(transitionObject.label.transitionImage, 0, 0, null);
                g.dispose();
                if (callback != null)
                {
                    callback.update(transitionObject.label);
                }

                // Float rounding decides whether the step landing near 1.0 is drawn or wrapped,
                // since amount is recomputed from a double sum each pass.
                amount += 0.1;
                if (amount > 1f)
                {
                    amount = 0f;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only printed; the loop continues.
                    e.printStackTrace();
                }

                synchronized (AnimatorThread.class)
                {
                    // Stops once the label is deselected or no longer renderable; doing this under
                    // the class lock keeps it from interleaving with a label reusing this thread.
                    if (!(transitionObject.label.isSelected() && callback.isRenderable(transitionObject.label)))
                    {
                        transitionObject = null;
                        break;
                    }
                }
                MiscAWT.runInEventDispatchThread(true, breather);
            }
        }
    }
}
