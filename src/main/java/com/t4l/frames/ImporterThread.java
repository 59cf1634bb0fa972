/*
 * Imports an animation file into the frames window on a background thread. It reads frames one at
 * a time from a FrameImporter and turns each into a cached VisualCanvas, counting failed frames
 * instead of stopping, while a FeedbackPanel shows progress and can cancel the import. After
 * reading, it re-applies timing, adds the canvases to the window, and re-caches any canvas in the
 * document that needs it. It then waits until the first imported frame belongs to the window's
 * animation and places the importer's audio tracks at that frame's start time. The importer is
 * disposed exactly once and the monitor is finished however run() ends.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

/** Imports frames. Will execute in its own thread provided. */
class ImporterThread extends Thread
{

    FrameImporter importer;
    FRWindow window;
    String name;
    FeedbackPanel monitor;

    /**
     * When name is null it comes from the importer's file; it is then the prefix of each frame's
     * name, as in "name 1", "name 2".
     */
    public ImporterThread(FRWindow window, FrameImporter importer, String name, FeedbackPanel monitor)
    {
        this.importer = importer;
        this.window = window;
        if (name == null)
        {
            this.name = MiscIO.getHumanReadableFileName(importer.getFile());
        }
        else
        {
            this.name = name;
        }
        this.monitor = monitor;
    }

    public void run()
    {
        // Either opens a new monitor through the window or reuses the given one with a new title
        // and note.
        if (monitor == null)
        {
            monitor = window.showFeedbackMonitor(Strings.Get("ReadingFile"), (Strings.Get("ImportingAnimation")));
        }
        else
        {
            monitor.setTitle(Strings.Get("ImportingAnimation"));
            monitor.setNote(Strings.Get("ReadingFile"));
        }
        int est = this.importer.getEstimatedFrameCount();
        // An estimate of zero or less means the frame count is unknown, so progress is shown as
        // indeterminate.
        if (est <= 0)
        {
            monitor.setIndeterminate(true);
        }
        else
        {
            monitor.setIndeterminate(false);
            monitor.setMaximum(est);
        }
        boolean running = true;
        int ctr = 0;
        BufferedImage bi = null;
        Vector frames = new Vector();
        int errorCounter = 0;
        boolean disposed = false;

        try
        {
            while (running)
            {
                int previousErrors = errorCounter;
                if (monitor.isCancelled())
                {
                    throw new UserCancelledException();
                }

                try
                {
                    // The first frame comes back as a new image, and later frames are read into
                    // that same image, with false marking the end. A null first frame ends the
                    // loop with nothing imported.
                    if (bi == null)
                    {
                        bi = this.importer.getFrame(ctr);
                        if (bi == null)
                        {
                            running = false;
                        }
                    }
                    else
                    {
                        running = this.importer.getFrame(ctr, bi);
                    }

                    if (running)
                    {
                        VisualImage vi = new VisualImage(window.resizeImage(bi, false), !this.importer.supportsTransparency());
                        Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
                        // Frames take the document root's size; a zero or negative dimension falls
                        // back to the "Frames.frameDimension" preference, which defaults to
                        // 800x600.
                        int width = window.visualRoot.getWidth();
                        int height = window.visualRoot.getHeight();
                        if (width <= 0)
                        {
                            width = d.width;
                        }
                        if (height <= 0)
                        {
                            height = d.height;
                        }
                        VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT), width, height);
                        vc.setTimeScale(importer.getTimeScale());
                        vc.setCadence(importer.getFrameLength(ctr));
                        vc.add(vi, true);
                        Object pf = window.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
                        // The document's global image filter is set only while the thumbnail and
                        // cache are built, then cleared. The thumbnail itself goes straight back
                        // to the pool.
                        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
                        ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null, null, false));
                        vc.cache();
                        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
                        frames.add(vc);
                        // Names are 1-based: ctr 0 gives "name 1".
                        vi.setName(name + " " + (ctr + 1));
                        vc.setName(name + " " + (ctr + 1));
                    }
                }
                catch (Throwable e)
                {
                    // A failed frame is logged and counted, and the loop moves on to the next
                    // index.
                    ErrorManager.println(e);
                    errorCounter++;
                }
                // Once ctr passes the estimate the progress stops advancing. The first pass past it
                // switches to indeterminate, and after that any frame error ends the loop.
                if (ctr <= est)
                {
                    monitor.setProgress(ctr);
                    ctr++;
                    // The note is capped at the estimate; for example, with an estimate of 10 and
                    // ctr at 10, progress becomes 10, ctr becomes 11 and the note still reads 10.
                    monitor.setNote(Strings.Get("ReadingFrame", Math.min(ctr, est)));
                }
                else
                {
                    ctr++;
                    if (!monitor.isIndeterminate())
                    {
                        monitor.setIndeterminate(true);
                    }
                    else
                    {
                        if (previousErrors != errorCounter)
                        {
                            running = false;
                        }
                    }
                }
                // The estimate is re-read every pass, so the maximum follows whatever the importer
                // reports now.
                est = this.importer.getEstimatedFrameCount();
                if (est <= 0)
                {
                    monitor.setIndeterminate(true);
                }
                else
                {
                    monitor.setIndeterminate(false);
                    monitor.setMaximum(est);
                }
            }

            // Timing is reapplied per index after reading ends, so each canvas gets the values the
            // importer reports at that point.
            for (int i = 0; i < frames.size(); i++)
            {
                VisualCanvas vc = (VisualCanvas) frames.get(i);
                vc.setTimeScale(importer.getTimeScale());
                vc.setCadence(importer.getFrameLength(i));
            }
            importer.dispose();
            // Marks disposal so the finally block does not dispose the importer a second time.
            disposed = true;

            window.addFramesOrGroups((DocumentNode[]) frames.toArray(new DocumentNode[frames.size()]));
            if (monitor.isCancelled())
            {
                throw new UserCancelledException();
            }
            // Covers every canvas in the document, not only the imported ones, and re-caches those
            // flagged as needing it, with progress running from 1 to the canvas count.
            VisualCanvas vc[] = window.visualRoot.getAllCanvases();
            monitor.setIndeterminate(false);
            monitor.setMaximum(vc.length);
            for (int i = 0; i < vc.length; i++)
            {
                if (monitor.isCancelled())
                {
                    throw new UserCancelledException();
                }
                monitor.setProgress(i + 1);
                monitor.setNote(Strings.Get("ReadingFrame", i + 1));
                VisualCanvas c = vc[i];
                if (c.needsToCache)
                {
                    c.uncache();
                    c.cache();
                }
            }

            AudioTrack at[] = importer.getAudioTracks();

            double at_time = 0;

            // audio is placed at the first imported frame, so it needs at least one frame
            if (!frames.isEmpty())
            {
                while (true)
                {
                    // Polls every 50 ms, with no time limit, until the first imported frame's
                    // document root is the window's animation.
                    if (((VisualCanvas) frames.get(0)).getDocument().getRoot() == window.animation)
                    {
                        break;
                    }
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                        Thread.yield();
                    }
                }
                at_time = window.visualRoot.getStartTimeOfCanvas((VisualCanvas) frames.get(0));


                for (int j = 0; j < at.length; j++)
                {
                    // Every track starts at the first imported frame's start time, and each
                    // returned action is marked transparent.
                    Action a = window.addAudioTrack(at_time, at[j], false);
                    if (a != null)
                    {
                        a.setTransparent(true);
                    }
                }
            }

            if (errorCounter > 0)
            {
                // A single dialog reports how many frame reads failed.
                MessageDialog.showErrorDialog(window, Strings.Get("ReadError4", errorCounter, importer.getFile().getName()));

            }
        }
        finally
        {
            // This also runs when the user cancels, so the importer is released and the monitor
            // finished on every exit path.
            if (!disposed)
            {
                importer.dispose();
            }
            monitor.finish();
        }
    }
}
