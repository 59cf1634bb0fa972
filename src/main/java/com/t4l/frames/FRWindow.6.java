package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.gif.Gif;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.job.CropJob;
import com.t4l.window.WindowManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame implements PreferenceHandler
{
    FRDocumentEditor docEditor;
    FRSelectionModel selectionModel;
    FRPreview vcp;
    VisualTreeAnimation animation;
    public VisualCanvasGroup visualRoot;
    FRFrameTree frameTree;
    LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();
    
    private void addFRFile(File file)
    {
        // we need to do this in a thread (since it will pop up feedback monitors)
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                FeedbackPanel pm = showFeedbackMonitor( Strings.Get ("AddingFRFile"),  Strings.Get("ReadingFileDialogTitle"));
                
                if ( isVB2Doc(file))
                {
                    FileInputStream fileIn = null;
                    try
                    {
                        fileIn = new FileInputStream(file);
                        VBAnimation vba = new VBAnimation(fileIn, pm);
                        
                        pm.setIndeterminate(true);
                        pm.setNote( Strings.Get("Converting20File"));
                        VisualTreeAnimation a = vba.convertToVisualAnimation();
                        if ( a.getChildAt(0) instanceof VisualCanvasGroup)
                            a.getChildAt(0).setName( MiscIO.getHumanReadableFileName(file));
                        addFRFile(a);
                        // The finally block below still closes the stream and finishes the monitor
                        // before this return. If conversion fails, the monitor is finished there
                        // and then again after the regular parse.
                        return;
                    }
                    catch (Exception e)
                    {
                        // fall through and try to read it as a regular document
                        e.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            fileIn.close();
                        }
                        catch (Exception e)
                        {
                            ;
                        }
                        pm.finish();
                    }
                }
                try
                {
                    DocumentNode n = parse(file, pm, false);
                    // If the parsed node is not a VisualTreeAnimation, the cast throws and the
                    // failure is reported as a read error below.
                    VisualTreeAnimation a = (VisualTreeAnimation)n;
                    if ( a.getChildAt(0) instanceof VisualCanvasGroup)
                        a.getChildAt(0).setName( MiscIO.getHumanReadableFileName(file));
                    
                    addFRFile( a);
                }
                catch (Exception e)
                {
                    ErrorManager.println(e);
                    // A cancelled monitor swallows the failure. Otherwise the failure is rethrown
                    // with a localized message naming the file.
                    if ( !pm.isCancelled())
                        throw new RuntimeException( Strings.Get("ReadError2", file.getName()));
                }
                finally
                {
                    pm.finish();
                }
            }
        };
        // On the event thread the work moves to a new thread; on any other thread it runs inline
        // and this call blocks until it is done.
        if ( SwingUtilities.isEventDispatchThread())
        {
            Thread t = new Thread(runnable);
            t.start();
        }
        else
            runnable.run();
    } //addFRFile
    
    public void close()
    {
        // count the # of FR windows
        Frame[] f = WindowManager.getVisibleFrames();
        int ctr = 0;
        for (int a = 0; a < f.length; a++)
            if (f[a] instanceof FRWindow) ctr++;
        
        // if this is not the only FR window, just close this one
        if ( ctr > 1)
            WindowManager.tryToClose(this, true);
        else
        {
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    if ( WindowManager.askToClose(docEditor, true, FRWindow.this))
                        docEditor.reset();
                }
            };
            Thread t = new Thread(runnable);
            t.start();
        }
    }
    
    protected void addFRFile( VisualTreeAnimation a)
    {
        a.setStrictRules(false);
        VisualCanvasGroup g = (VisualCanvasGroup)a.getChildAt(0);
        addFrameOrGroup(g);
        // wait (at most 1.5 seconds) until the group has been added to this animation
        long startTime = System.currentTimeMillis();
        while ( true)
        {
            if ( g.getDocument().getRoot() == animation)
                break;
            if ( System.currentTimeMillis() - startTime >= 1500)
                break;
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e) { Thread.yield(); }
        }
        double t = visualRoot.getStartTimeOfGroup(g);
        // add the audio tracks at the start of the group
    	for (int i = a.getChildCount() - 1; i >= 0; i--)
    	{
    		DocumentNode dn = a.getChildAt(i);
    		if (dn instanceof AudioTrack)
    		{
    			Action action = addAudioTrack(t, (AudioTrack)dn, false);
    			if (action != null)
    				action.setTransparent(true);
    		}
    	}
    } // addFRFile

    private Action addFrame( File file, boolean cache, FeedbackPanel monitor)
    {
        // Once a frame importer takes the file, it adds the frames itself, so no single canvas is
        // created and null is returned.
        if ( addAnimation( file, null, monitor))
            return null;
        VisualCanvas vc = createCanvas( file, cache, null, monitor);
        return addFrame( vc);
    }
    public boolean addAnimation( File file, String name, FeedbackPanel monitor)
    {
        // A GIF that is not animated returns false, so it is handled as a single still image.
        if (MiscIO.getSuffix(file).equalsIgnoreCase("gif") && (!Gif.isAnimatedGif(file)))
            return false;
        FrameImporter i = MovieUtilities.getFrameImporter( file);
        if ( i != null)
        {
            Thread importerThread = new ImporterThread( this, i, name, monitor);
            if (SwingUtilities.isEventDispatchThread())
            	importerThread.start();
            else
            	importerThread.run();
            return true;
        }
        return false;
    } //addAnimation( File)
    public boolean addAnimation( ExtendedURL url, String name)
    {
        String filename = url.getFileName();
        if ( MovieUtilities.getFilenameFilter().accept( null, filename))
        {
            Thread t = new Thread( ("Downloading: " + filename))
            {
                public void run()
                {
                    FRWindow.this.show();
                    addAnimation( FRWindow.this.createFile( url), null, null);
                }
            };
            // Returns true as soon as the download thread starts. The import then runs on that
            // thread with no feedback monitor.
            t.start();
            return true;
        }
        return false;
    } //addAnimation( ExtendedURL)
    public void addAnimation( final Animation animation, final String dialogText,
    final String dialogTitle)
    {
        // we need to do this in a thread (since it will pop up feedback monitors)
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                FeedbackMonitor monitor = showFeedbackMonitor(dialogTitle, dialogText);
                try
                {
                    Dimension d = new Dimension(visualRoot.getWidth(),
                    visualRoot.getHeight());
                    VisualCanvasGroup vcg = new VisualCanvasGroup( animation, monitor, d, null, null, true);
                    addFramesOrGroups( new DocumentNode[]{vcg});
                }
                finally
                {
                    monitor.finish();
                }
            }
        };
        if ( SwingUtilities.isEventDispatchThread())
        {
            Thread t = new Thread(runnable);
            t.start();
        }
        else
            runnable.run();
    } //addAnimation( Animation)

    protected void filterParsedNode( DocumentNode n)
    {
        // extreme hack: if an image is completely transparent, zap it!
        if ( n instanceof VisualImage)
        {
            BufferedImage bi = ((VisualImage)n).getBufferedImage();
            // crop the image
            CropJob j = new CropJob((VisualImage)n);
            j.run();
            bi = ((VisualImage)n).getBufferedImage();
            if (bi.getWidth() == 1 && bi.getHeight() == 1)
            {
                int[] i = new int[1];
                bi.getRaster().getDataElements(0, 0, 1, 1, i);
                if (i[0] == 0)
                    n.removeFromParent();
            }
        }
        // Children are filtered before this node's own text box and canvas handling.
        for (int a = 0; a < n.getChildCount(); a++)
            filterParsedNode( n.getChildAt(a));
        // turn each text box into a shape
        if (n instanceof VisualTextBox)
        {
            VisualShape s = ((VisualTextBox)n).toShape();
            s.setStrokeActive(false);
            s.setName(n.getName());
            // replace the textbox with the shape
            DocumentNode parent = n.getParent();
            // A text box inside a scroll pane causes the whole scroll pane to be replaced by the
            // shape.
            if (parent instanceof VisualScrollPane)
            {
                n = parent;
                parent = n.getParent();
            }
            // The shape is inserted at the replaced node's index, so sibling order is kept.
            int idx = parent.getIndex(n);
            n.removeFromParent();
            parent.insert( s, idx);
        }
        // make the canvas background white
        if (n instanceof VisualCanvas)
        {
            VisualCanvas vc = (VisualCanvas)n;
            vc.setBackgroundFill(Color.white);
            vc.setBackgroundFillActive(true);
        }
    } //filterParsedNode( DocumentNode)
    public void addFrame( BufferedImage bi, String name, boolean encodeAsJPEG, boolean fromCamera)
    {
        VisualImage vi = new VisualImage( bi, encodeAsJPEG);
        
        Dimension d = PreferenceManager.roaming.getDimension( "Frames.frameDimension", new Dimension(800,600));
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        // A zero or negative visualRoot size falls back to the frameDimension preference, which
        // defaults to 800x600.
        if ( w <= 0) w = d.width;
        if ( h <= 0) h = d.height;
        VisualCanvas vc = new VisualCanvas( PreferenceManager.roaming.getColor( "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
        w, h);
        if ( fromCamera)
            vi.setBounds( vc.getBounds());
        Object pf = visualRoot.getDocument().getValue( ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        // The document's global image filter is applied to the canvas only while the thumbnail and
        // cache are built, and is cleared again afterwards.
        vc.setValue( ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
        vc.add(vi, true);
        ImageUtilities.checkinImage( vc.getThumbnail(0f, null, null, false));
        vc.cache();
        if ( name != null)
            vc.setName(name);
        vc.setValue( ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
        if ( fromCamera)
            addFrame( vc, 4);
        else
            addFrame( vc);
    } //addFrame( BufferedImage)
    
    public Action addFrame( VisualCanvas c)
    {
        return addFrame( c, 0);
    }
    
    public Action addFrame( VisualCanvas c, int addType)
    {
        if ( c == null)
            c = createBlankFrame();
        return addFrameOrGroup( c, addType);
    } //addFrame
    
    private VisualCanvas createBlankFrame()
    {
        Dimension d = PreferenceManager.roaming.getDimension( "Frames.frameDimension", new Dimension(800,600));
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if ( w <= 0) w = d.width;
        if ( h <= 0) h = d.height;
        VisualCanvas c = new VisualCanvas( PreferenceManager.roaming.getColor( "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
        w, h);
        // The counter is stored in the animation, so numbering restarts for each document. The
        // first blank frame gets UNTITLED_FIRST_FRAME and counter 1; the next one is numbered "2".
        Number t = (Number)animation.getValue( "blank_frame_counter");
        if ( t == null)
        {
            c.setName( Strings.Get("UNTITLED_FIRST_FRAME"));
            t = new Integer(1);
        }
        else
        {
            t = new Integer( t.intValue() + 1);
            c.setName( Strings.Get("UNTITLED_NTH_FRAME", t.toString()));
        }
        animation.setValue( "blank_frame_counter", t);
        setDefaultDuration(new DocumentNode[]{c});
        return c;
    } //createBlankFrame
    
    public void addGroup( VisualCanvasGroup vcg)
    {
        if ( vcg == null)
        {
            vcg = new VisualCanvasGroup( true);
            // Group names are numbered per document in the same way as blank frames.
            Number t = (Number)animation.getValue( "new_group_counter");
            if ( t == null)
            {
                vcg.setName( Strings.Get("UNTITLED_FIRST_GROUP"));
                t = new Integer(1);
            }
            else
            {
                t = new Integer( t.intValue() + 1);
                vcg.setName( Strings.Get("UNTITLED_NTH_GROUP", t.toString()));
            }
            animation.setValue( "new_group_counter", t);
        }
        addFrameOrGroup( vcg);
    } //addGroup
    
    protected Action addFrameOrGroup( DocumentNode c)
    {
        return addFrameOrGroup( c, 0);
    }
    
    protected Action addFrameOrGroup( DocumentNode c, int addType)
    {
        return addFramesOrGroups(new DocumentNode[]{c}, addType);
    }
    
    protected Action addFramesOrGroups( DocumentNode[] c)
    {
        return addFramesOrGroups(c, 0);
    }
    
    protected Action addFramesOrGroups( DocumentNode[] c, int addType)
    {
        // The anchor is the last item of the sorted selection, or the leading selection if nothing
        // is selected. A member such as an image or shape is replaced by the canvas that holds it.
        DocumentNode[] obj = getSortedSelection();
        DocumentNode l = null;
        if ( obj != null && obj.length > 0)
            l = obj[obj.length - 1];
        else
            l = selectionModel.getLeadingSelection();
        Action action = null;
        if ( l instanceof VisualMember)
            l = ((VisualMember)l).getCanvas();
        try
        {
            DocumentNode p = visualRoot;
            int i;
            int groupCtr = 0;
            for ( int a = 0; a < c.length; a++)
                if ( c[a] instanceof VisualCanvasGroup)
                    groupCtr++;
            if ( leftTabs.getSelectedIndex() == 0)
            {
				// walk up to a node that is visible in the frame tree
				if ( l instanceof VisualCanvas || l instanceof VisualCanvasGroup)
				{
					TreePath path = TreePosition.getTreeNodePath(l, visualRoot);
					while ( l != null)
					{
						if ( frameTree.isVisible(path))
							break;
						l = l.getParent();
					}
				}

                if ( l instanceof VisualCanvas)
                {
                    VisualCanvas l2 = (VisualCanvas)l;
                    p = l2.getParent();
                    if ( p == null)
                        p = visualRoot; // shouldn't happen...
                    i = p.getIndex( l2) + 1;
                }
                else if ( l instanceof VisualCanvasGroup)
                {
                    TreePath path = TreePosition.getTreeNodePath(l,visualRoot);
                    p = l;
                    // New content goes inside the group only when it is a single item, none of the
                    // items are groups, and the group is empty or expanded in the frame tree.
                    // Otherwise it goes right after the group in the group's parent.
                    if (groupCtr <= 0
                    && c.length <= 1
                    && (p.getChildCount() <= 0 || !frameTree.isCollapsed(path)))
                        i = p.getChildCount();
                    else
                    {
                        // we're not appending to end of group but rather the parent
                        p = p.getParent();
                        i = p.getIndex( (VisualCanvasGroup)l) + 1;
                    }
                }
                else
                    i = p.getChildCount();
            }
            else
            {
                // On any other tab, climb to the top-level ancestor of the anchor and insert after
                // it. With no anchor, append to the end of visualRoot.
                while ( l != null && l.getParent() != visualRoot)
                    l = l.getParent();
                if ( l == null || l.getParent() != visualRoot)
                    i = p.getChildCount();
                else
                {
                    p = visualRoot;
                    i = p.getIndex(l) + 1;
                }
            }
            // Add types 1 and 2 keep the durations the nodes already carry; all other types get
            // default durations first.
            if ( addType != 2
            && addType != 1)
                setDefaultDuration( c);
            resizeCanvases(c);
            action = new AddAction(getDocumentEditor(), p, c, i, false, addType);
            // Audio placement starts where the canvas at index i-1 of visualRoot ends, or at 0 if
            // there is no such canvas.
            double selectedTime = 0;
            VisualCanvas previousCanvas = visualRoot.getCanvas(i-1);
            if (previousCanvas != null)
                selectedTime = visualRoot.getStartTimeOfCanvas(previousCanvas) + previousCanvas.getDuration();
            Vector audioActions = new Vector();
            for (int j = 0; j < c.length; j++)
                selectedTime = getMatchedAudioAction( audioActions, c[j], selectedTime);
            if (audioActions.size() > 0)
            {
                // The audio actions are wrapped together with the add action and performed as a
                // single action.
                CombinedAction a = new CombinedAction(audioActions);
                action = new CombinedAction(action, a);
            }
            docEditor.getActionManager().perform( action);
			// wait until the action completes
			if (!SwingUtilities.isEventDispatchThread())
				while (docEditor.getActionManager().getPendingActionCount() > 0)
				{
					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException e)
					{
						Thread.yield();
					}
				}

        }
        catch (LockedException e)
        {
            e.printStackTrace();
            // A locked document adds nothing and returns null instead of an action.
            return null;
        }
        return action;
    } // addFramesOrGroups
    
    /**
     * Returns the time just after n. A canvas advances the time by its duration, a group by the
     * durations of all its canvases, and any other node not at all. Example: insertionTime 2.0
     * plus a canvas of 0.5 returns 2.5, and a canvas with audio queues that audio at 2.0.
     */
    private double getMatchedAudioAction( Vector v, DocumentNode n, double insertionTime)
    {
        if (n instanceof VisualCanvas)
        {
            VisualCanvas vc = (VisualCanvas)n;
            AudioEntry ae = vc.getAudioEntry();
            if (ae != null)
            {
                Action a = addAudioEntry( insertionTime, ae);
                if (a != null)
                    v.add(a);
            }
            insertionTime += vc.getDuration();
        }
        else if (n instanceof VisualCanvasGroup)
        {
            VisualCanvasGroup g = (VisualCanvasGroup)n;
            for (int i = 0; i < g.getCanvasCount(); i++)
                insertionTime = getMatchedAudioAction( v, g.getCanvas(i), insertionTime);
            return insertionTime;
        }
        return insertionTime;
    }
    
    
    private void resizeCanvases( DocumentNode[] c)
    {
        for ( int i = 0; i < c.length; i++)
        {
            DocumentNode n = c[i];
            if ( n instanceof VisualCanvas)
                resizeCanvas( (VisualCanvas)n);
            else if ( n instanceof VisualCanvasGroup)
                resizeCanvases( ((VisualCanvasGroup)n).getChildArray());
        }
    }
    
    private void setDefaultDuration( DocumentNode[] c)
    {
        // Durations are counted in ticks of 1/600 s. The default frameTicks of 0.5 gives
        // (int)(0.5*600+0.5) = 300 ticks, which is half a second.
        int newTimeScale = 600;
        int newCadence = (int)(PreferenceManager.roaming.getFloat( "Frames.frameTicks", 0.5f) * newTimeScale + 0.5);
        for ( int i = 0; i < c.length; i++)
        {
            DocumentNode n = c[i];
            if ( n instanceof VisualCanvas)
            {
                Number cadence2 = (Number)((VisualCanvas)n).getValue( "cadence");
                Number timescale2 = (Number)((VisualCanvas)n).getValue( "timescale");
                // A canvas keeps its own timing only when both cadence and timescale are present;
                // if either is missing, both are overwritten.
                if ( cadence2 == null
                || timescale2 == null)
                {
                    ((VisualCanvas)n).setCadence( newCadence);
                    ((VisualCanvas)n).setTimeScale( newTimeScale);
                }
                AudioEntry ae = ((VisualCanvas)n).getAudioEntry();
                // Attached audio always overrides the cadence, rounded to whole ticks. Example:
                // 2.3 s of audio at timescale 600 gives 1380 ticks.
                if ( ae != null)
                    ((VisualCanvas)n).setCadence((int)(ae.getDuration() * ((VisualCanvas)n).getTimeScale() + 0.5));
            }
            else if ( n instanceof VisualCanvasGroup)
                setDefaultDuration( ((VisualCanvasGroup)n).getChildArray());
        }
    }
    
    static public boolean isVB2Doc(File file)
    {
        // The suffix test is case-sensitive and runs before the filter, so a ".vbd" file always
        // matches. Files the image/movie filter accepts never match.
        if ( file.getAbsolutePath().endsWith(".vbd"))
            return true;
        if (Tech4Learning.getGraphicImageMovieFileFilter().accept( file.getParentFile(), file.getName()))
            return false;
        
        // test for zip header
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            // Any file whose first byte is 'P' (a zip file begins with "PK") counts as a match. An
            // empty file, where read returns -1, or a read error counts as no match.
            int i = in.read();
            if ( i != ('P'))
                return false;
            return true;
        }
        catch (Exception e) { return false; }
        finally
        {
            try { in.close(); } catch (Exception e) { ; }
        }
    } //isVB2Doc
    
    public DocumentNode parse(File file, FeedbackPanel pm, boolean revert, boolean shouldFinishMonitor) throws Exception
    {
        if ( isVB2Doc(file))
        {
            if ( pm != null)
            {
                pm.setNote(Strings.Get("OpeningDocument"));
                pm.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
            }
            // do the conversion
            FileInputStream fileIn = null;
            try
            {
                try
                {
                    fileIn = new FileInputStream(file);
                    VBAnimation a = new VBAnimation(fileIn, pm);
                    if ( pm != null)
                    {
                        pm.setIndeterminate(true);
                        pm.setNote( Strings.Get("Converting20Format"));
                    }
                    VisualTreeAnimation va = a.convertToVisualAnimation();
                    // The monitor is finished here only when the caller asked for it. The finally
                    // block still closes the stream after this return.
                    if (pm != null && shouldFinishMonitor)
                        pm.finish();
                    return va;
                }
                catch (RuntimeException e)
                {
                    // fall back to the regular parser
                    e.printStackTrace();
                }
            }
            finally
            {
                try { fileIn.close(); } catch (Exception e) {}
            }
        }
        return super.parse( file, pm, revert, shouldFinishMonitor);
    } //parse(File)
    
    public DocumentNode parseNewDocument(File file, FeedbackPanel panel, boolean revert, boolean shouldFinishMonitor) throws Exception
    {
        if ( Tech4Learning.getGraphicImageFileFilter().accept( file, file.getName()))
        {
            // An image file opened as a new document becomes a new animation with one canvas,
            // named after the file and added to the animation's first child.
            VisualTreeAnimation a = new VisualTreeAnimation(2);
            VisualCanvas c = createCanvas( file, true, MiscIO.getHumanReadableFileName(file), panel);
            a.getChildAt(0).add(c);
            return a;
        }
        else
            return super.parseNewDocument(file, panel, revert, shouldFinishMonitor);
    } //parseNewDocument
    
    public void paste()
    {
        // find whether the paste will go into multiple places
        boolean pasteToMulitple = false;
        Object[] s = selectionModel.getSelection();
        for (int a = 0; a < s.length; a++)
        {
            if (s[a] instanceof VisualComponent)
            {
                if (((VisualComponent)s[a]).getCanvas() != vcp.getCanvas())
                {
                    pasteToMulitple = true;
                    break;
                }
            }
            else if (s[a] instanceof VisualCanvasGroup)
            {
                pasteToMulitple = true;
                break;
            }
        }
        if (!pasteToMulitple)
            super.paste();
        else
        {
            // A paste that touches a group or a canvas other than the previewed one goes to a
            // separate thread; a paste onto the previewed canvas alone runs on the calling thread.
            Thread thread = new Thread()
            {
                public void run()
                {
                    FRWindow.this.paste2();
                }
            };
            thread.start();
        }
    } //paste
    /**
     * Exists so the background thread in paste() can reach the inherited paste; calling
     * FRWindow.this.paste() from there would re-enter this override and run the multi-target check
     * again.
     */
    final void paste2()
    {
        super.paste();
    } //paste2
    
} //FRWindow
