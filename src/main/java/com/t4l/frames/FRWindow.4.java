package com.t4l.frames;
import com.t4l.NonReportableException;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.animation.Animation;
import com.t4l.animation.DVCapturePanel;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.window.WindowManager;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.commons.lang.ArrayUtils;

public class FRWindow extends ApplicationFrame implements PreferenceHandler
{
	// Mode Buttons
	LocalizedToggleButton cameraButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"), new Insets(5,1,5,8)));
	LocalizedToggleButton editButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonEditMode.png"), new Insets(5,8,5,1)));

	
	// Actions
	FRActions actions = new FRActions(true, actionListener);
	
	// Animation data
	SimpleDocumentManager docManager;	
    FRSelectionModel selectionModel;
    ActionManager actionManager;
    PreferenceManager docPrefs;
    FRDocumentEditor docEditor;

	
	FRPreview vcp;
	
	DVCapturePanel capturePanel;
	CardLayout cardLayout = new CardLayout();
	JPanel cardPanel = new JPanel(cardLayout);

	// Animation data
	VisualTreeAnimation animation;		

	// Animation data	
	public VisualCanvasGroup visualRoot;
	DefaultTreeModel treeModel;
	FRFrameTree frameTree;

	// Controls
	HorizontalToolbar toolbar = new HorizontalToolbar(this);
	FREditingPanel editingPanel;

	// This is the button that opens the popup.  The actual thumbnails are
	// in the popup.
	ToolbarButton addShapeButton;
	VisualMemberThumbnails extraShapesThumbs =
		new VisualMemberThumbnails(7, 35, 35);
	JPopupMenu extraShapesPopup;
	
	public FRController controller;
	LocalizedTabbedPane rightTabs = new LocalizedTabbedPane();
	
	CardLayout controlsLayout = new CardLayout();
	JPanel previewControls2 = new JPanel(controlsLayout);

	public FRTimeline timeline;

    private static boolean addedGlobalShapes = false;

	/**
	 * Groups the selected canvases and groups under one new group node. Only VisualCanvas and
	 * VisualCanvasGroup roots are kept; other selected nodes are dropped before anything moves.
	 */
	public void createNewGroup(boolean fromSelection) {
		DocumentNode[] newChildren = getSortedSelection();
		newChildren = DocumentNodeUtils.filterRootObjects(newChildren);

		// Find all the canvas and group members among the selected objects.		
		int countCangroup = 0;
		for (int i = 0; i < newChildren.length; i++) {
			if (newChildren[i] instanceof VisualCanvas ||
				newChildren[i] instanceof VisualCanvasGroup)
			{
				countCangroup++;
			}
		}
		
		// The first loop only counts matches, so this array is sized exactly and has no null
		// slots.
		DocumentNode[] v = new DocumentNode[countCangroup];
		int k = 0;
		for (int i = 0; i < newChildren.length; i++) {
			if (newChildren[i] instanceof VisualCanvas ||
				newChildren[i] instanceof VisualCanvasGroup)
			{
				v[k] = newChildren[i];
				k++;
			}
		}
		newChildren = v;

		// Movement of objects is handled later as a ReorderAction
		// Create the new group node		
		VisualCanvasGroup parent = new VisualCanvasGroup(true);
		// The counter is stored on the animation, so numbering goes on across calls. The first
		// group takes UNTITLED_FIRST_GROUP and stores 1; the next stores 2 and is named with "2",
		// and so on.
		Number gCount = (Number) animation.getValue("new_group_counter");
		if (gCount == null) {
			parent.setName(Strings.Get("UNTITLED_FIRST_GROUP"));
			gCount = new Integer(1);
		}
		else {
			gCount = new Integer(gCount.intValue() + 1);
			parent.setName(Strings.Get("UNTITLED_NTH_GROUP", gCount.toString()));
		}
		animation.setValue("new_group_counter", gCount);
		TreePosition tp;
		int index;
		if (frameTree.getLeadSelectionPath() != null) {
			
			DocumentNode node = ((DocumentNode.TreeNodeView)
					frameTree.getLeadSelectionPath().getLastPathComponent())
					.getDocumentNode();
			// Starts from the lead selection and climbs until it reaches a node being grouped, so
			// the group lands next to that node rather than inside it.
			while (node != null && !ArrayUtils.contains(newChildren, node)) {
				// walk up to the nearest ancestor that is among the new children
				node = node.getParent();
			}
			if (node == null) {
				node = newChildren[0];
			}
			TreePath path = TreePosition.getPath(node,
					((DocumentNode.TreeNodeView) frameTree.getRoot()).getDocumentNode());
			if (fromSelection) {
				tp = TreePosition.forNode((DocumentNode)
						(path.getLastPathComponent() ));
			}
			else {
				tp = TreePosition.forSibling((DocumentNode)
						(path.getLastPathComponent() ));
			}

			// move up until the parent object can hold the new group
			while (!TreePosition.canAcceptChild(tp.parent, parent, false))
			{
				tp = TreePosition.forSibling(tp.parent);
			}
			// Inserts just after the sibling; without a lead selection the group goes first under
			// visualRoot.
			index = tp.parent.getIndex(tp.sibling) + 1;
		}
		else {
			tp = TreePosition.forChildIndex(visualRoot, 0);
			index = 0;
		}
	    
		try {
			Action addAction = new AddAction(
					docEditor, tp.parent, parent, index, false, 0);
	        
		    docEditor.getActionManager().perform(addAction);
		    // The add and the move are two actions. The move is transparent and leaves the new
		    // group selected.
		    if (fromSelection) {
		    	Vector reorderNodes = new Vector();
				for (int i = 0; i < newChildren.length; i++) {
					if (newChildren[i] instanceof VisualCanvas) {
						reorderNodes.add(newChildren[i]);
					}
					else if (newChildren[i] instanceof VisualCanvasGroup) {
						reorderNodes.add(newChildren[i]);
					}
					else if (newChildren[i] instanceof VisualComponent) {
						reorderNodes.add(((VisualComponent)newChildren[i]).getCanvas());
					}
				}
				DocumentNode[] reorderNodeArray = (DocumentNode[])
						reorderNodes.toArray(new DocumentNode[reorderNodes.size()]);
				tp = TreePosition.forNewChild(parent);
		    	Action reorderAction = new ReorderAction(
		    			docEditor, reorderNodeArray, tp, frameTree);
		    	reorderAction.setTransparent(true);
		    
		    	reorderAction.setSelectionAfterAction(new DocumentNode[] {parent});
			    docEditor.getActionManager().perform(reorderAction);
		    }
		}
	    catch (LockedException le) {
	    	le.printStackTrace();	    	
	    }
    }


	public boolean setCameraMode()
	{
		stopPlayback();
		
		controlsLayout.show(previewControls2, "camera");		
		cardLayout.show(cardPanel, "capture");
		capturePanel.startPreviewing();
		editingPanel.updateEverything();
		updateMenus();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.PLAYBACK_MODE);
				
		return true;
	}

	public void setEditMode() {
		controlsLayout.show(previewControls2, "edit");		
		cardLayout.show(cardPanel, "vcp");
		capturePanel.stopPreviewing();
		editButton.setSelected(true);
		updateMenus();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
		editingPanel.updateEverything();
	}

	public void showEditingPanel() {
		if (rightTabs.getSelectedIndex() != 0) {
			rightTabs.setSelectedIndex(0);
		}
	}


	protected boolean shouldRunGCJob()
	{
		if (controller.isPlaying())
			return false;
			
		return super.shouldRunGCJob();
	}


    /**
     * Add the entries of the specified audio track in tracks containing empty space for them.  
     * If none of them can be added this function returns null.  The action is
     * compounded of a set of AudioEntry adds.
     * 
     * If changeSelection == false then the current selection is kept as the
     * selection after the action.
     * 
     * @return the action performed, or null if add failed.
     */
	public Action addAudioTrack(double time, AudioTrack track, boolean changeSelection) {
		// Add all the AudioEntries
        Vector actions = new Vector();
        
		for (int i = 0; i < track.getChildCount(); i++) {
			final AudioEntry e = track.getAudioEntry(i);
			// Each entry keeps its offset within the track; at time 2.0 an entry starting at 1.5
			// goes in at 3.5.
			Action action = addAudioEntry(time + e.getStartTime(), e);
			// Entries with no room are skipped. Null is returned only when none at all could be
			// placed.
			if (action != null) {
				actions.add(action);
			}
		}

        if (actions.size() < 1)
            return null;
        
        // Now set the selection state
        try {
            final CombinedAction combined = new CombinedAction(actions);
            if (!changeSelection)
            {
                // The selection is read before the combined action runs, so it is the selection
                // from before the add.
                combined.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            }    
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run() {
                    docEditor.getActionManager().perform(combined);
                }});
            return combined;    
        } catch (Exception e) {
            e.printStackTrace();
            
            return null;
        }
	}

    public void checkSpaceForNewAudio(boolean isRecording)
    {
        double time = getAudioInsertionTime();
        // A recording needs room for at least 1 unit; a file only needs its start point free.
        // Tracks are checked from last to first and the first one with room ends the check.
        double duration = isRecording ? 1 : 0;
        
        for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--)
        {
            if (JTimeline.proofInsertion(animation.getAudioTrack(i), null, time, duration ))
                return;
        }

        if (isRecording)
            MessageDialog.showErrorDialog(FRWindow.this, Strings.Get("AudioError.noRoomForRecording"));
        else
            MessageDialog.showErrorDialog(FRWindow.this, Strings.Get("AudioError.noRoomForFile"));
        
        // The error has already been shown, so callers stop as if the user cancelled.
        throw new UserCancelledException();
    }
    
    public void addAudioFile(final ExtendedURL url, final String name) {
        // Space is checked before the download starts, so a full timeline never triggers a
        // download.
        checkSpaceForNewAudio(false);

        final Thread t = new Thread("Downloading: " + name)
        {
            public void run()
            {
                final WaitCursor wc = WaitCursor.start(FRWindow.this);

                try
                {
                    final File file = FileDownloadDialog.saveAs(name, url, FRWindow.this);

                    // A null file ends the thread; the finally block below still stops the wait
                    // cursor.
                    if (file == null)
                        return;

                    MiscAWT.runInEventDispatchThread(true, new Runnable()
                    {
                        public void run()
                        {
                            addAudioFile(file, name);
                        }
                    });
                }
                finally
                {
                    // Stops the wait cursor on the event thread whether the download succeeded,
                    // returned null or threw.
                    MiscAWT.runInEventDispatchThread(false, new Runnable(){
                        public void run() {
                            wc.stop();
                        }});
                }
            }
        };
        t.start();
    }
	
	public void addAudioFile(File file, String name)
	{
	    // Audio needs at least one frame to attach to.
	    if (visualRoot.getAllCanvases() == null || visualRoot.getAllCanvases().length == 0)
	    {
	        throw new NonReportableException( Strings.Get("AudioErrorNoFrames") );
	    }
	    
		if (file == null)
		{
		    file = MiscFileDialog.openFileDialog(null, FRWindow.this, 
			        AudioUtilities.getFilenameFilter(), Strings.Get("AudioFileDialogTitle"));
            // Cancelling the file dialog returns quietly, with no error.
            if (file == null)
                return;
		}
		
		AudioEntry audioEntry;
		
		try
		{		
			audioEntry = new AudioEntry(file);
			if (name != null)
				audioEntry.setName(name);
		}
        catch (Exception e)
        {
			ErrorManager.println(e);
			throw new NonReportableException( Strings.Get("AudioError1", file.getName()) );
		}
		
		// DO NOT set the duration of the audio to match the animation duration.
		// This is the responsibility of the actions performed by addAudioEntry()
		
		try
		{
			addAudioEntry(audioEntry, file);
		} 
		catch (RuntimeException e)
		{
			// Placement errors are logged and not thrown further.
			ErrorManager.println(e);
		}			
	}
	
    public void addAudioEntry(AudioEntry e, File file)
    {
		double time = getAudioInsertionTime();
        Action action = addAudioEntry(time, e);
        if (action != null)
		    docEditor.getActionManager().perform(action);
        else
        {
            if (file == null)
                throw new RuntimeException( Strings.Get("AudioError2") );
            else
                throw new RuntimeException( Strings.Get("AudioError3", file.getName()) );
        }
    }

    /**
     * Returns the timeline's selected time. If that is at or past the end, it uses the start of
     * the last canvas instead; with no canvas the selected time stays.
     */
    private double getAudioInsertionTime()
    {
        double time = timeline.getSelectedTime();
        if (time >= timeline.getDuration())
        {
            // Past the end: start the audio at the last canvas
            VisualCanvas canvas = visualRoot.getLastCanvas();
            if (canvas != null)
                time = visualRoot.getStartTimeOfCanvas(canvas);
        }
        return time;
    }

    protected void pasteAudioEntry(AudioEntry e)
    {
        // Inserts a clone, so repeated pastes each add a separate node and the pasted entry is
        // left unchanged.
        Action action = addAudioEntry(timeline.getSelectedTime(), (AudioEntry)e.cloneNode());
        if (action != null)
            docEditor.getActionManager().perform(action);
    }
	
    private void addAudioEntries(AudioEntry[] entries)
    {
        for (int i = 0; i < entries.length; i++)
        {
            Action action = addAudioEntry(timeline.getSelectedTime(), entries[i]);
            if (action != null)
                docEditor.getActionManager().perform(action);
        }
    }
    
	/**
	 * Add the given AudioEntry to some AudioTrack that can hold it at the time specified.
	 * Returns an Action for the caller to perform, or null if there is none: the
	 * AudioEntry could not be added, or it was added to a new track right away.
	 */
	private Action addAudioEntry(double time, AudioEntry e)
    {
		try
        {
            e.setStartTime(time);
            
            // Find the best track to put it in without clipping it
            int bestTrackIndex = -1;
            double bestLength = 0;
            for (int k = animation.getAudioTrackCount() - 1; k >= 0; k--)
            {
                double length = JTimeline.getInsertionLength(
                    animation.getAudioTrack(k), e, e.getStartTime(), e.getDuration());
                if (length > bestLength)
                {
                    bestTrackIndex = k;
                    bestLength = length;
                }
            }
            // Partial room shortens the entry and sets it to loop. A 10-unit entry with 6 units
            // free gets duration 6 and looping on.
            if (bestLength > 0 && bestLength < e.getDuration())
            {
                // Warn the user
                MessageDialog.showWarningDialog(this, Strings.Get("AudioError.clippedAudio"));
                e.setDuration(bestLength);
                e.setLooping(true);
            }
            
            // 'Add' AudioEntry to an existing track
            // If none exist, then there must not be room to even clip it
            Action action = null;
            if (bestTrackIndex != -1) 
			{
                // Basic
                action = new AddAction(docEditor, animation.getAudioTrack(bestTrackIndex),
                                            e, false, 0);
			}
            // With fewer than two tracks, a new track is made and both adds run here, so null is
            // returned even though the entry was added. The track add is transparent.
            if (action == null)
            {
                // No track worked
                
                if (animation.getAudioTrackCount() < 2)
				{
                    // Create a new track and add the audio entry to that
                    AudioTrack t = new AudioTrack();
                    
                    Action addTrack = new AddAction(docEditor, animation, t, false, 0);
			        addTrack.setTransparent(true);
				    docEditor.getActionManager().perform(addTrack);
                    
                    Action addEntry = new AddAction(docEditor, t, e, false, 0);
				    docEditor.getActionManager().perform(addEntry);
				}
                else
                {
                    // Still don't have room
                    MessageDialog.showErrorDialog(FRWindow.this, Strings.Get("AudioError3", e.getName()) );
                }
            }

            return action;
		}
        catch (Exception e1)
        {
			// Any failure is printed and gives null, the same as no room.
			e1.printStackTrace();
		}
		return null;
	}

	protected void initializeShapes() {
		extraShapesPopup = new PressupMenu(addShapeButton.getName(), addShapeButton, false);
		extraShapesPopup.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.BOTH;
		extraShapesPopup.add(extraShapesThumbs, c);
		
		addShapeButton.setPopupMenu(extraShapesPopup);
		// addMenuKeyListener is only called on Java 1.5 or later. MenuKeyEvent is a KeyEvent, so
		// it can go straight to the thumbnails' key listeners.
		if (SystemConfiguration.getJavaVersion() >= 1.5) {
			// Forward the popup's key events to the thumbnails
			extraShapesPopup.addMenuKeyListener(new MenuKeyListener() {
				
				public void menuKeyPressed(MenuKeyEvent event) {
					KeyListener[] listeners =
						extraShapesThumbs.getKeyListeners();
					for( int i=0; i<listeners.length; i++ ) {
						listeners[i].keyPressed(event);
					}
				}
				
				public void menuKeyReleased(MenuKeyEvent event) {
					KeyListener[] listeners =
						extraShapesThumbs.getKeyListeners();
					for( int i=0; i<listeners.length; i++ ) {
						listeners[i].keyReleased(event);
					}
				}
				
				public void menuKeyTyped(MenuKeyEvent event) {
					KeyListener[] listeners =
						extraShapesThumbs.getKeyListeners();
					for( int i=0; i<listeners.length; i++ ) {
						listeners[i].keyTyped(event);
					}
				}
			
			} );
		}
		
		extraShapesThumbs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				VisualMember thumb = extraShapesThumbs.getSelectedMember();
				VisualCanvasPanel vp = getVisualCanvasPanel();
				// Without a canvas in the preview there is nothing to draw a shape on, and the
				// popup stays open.
				if (vp == null || vp.getCanvas() == null) {
					return;
				}
				
				
				if (thumb != null) {
					// Shape mode needs the editing view, so capture mode is left first.
					if (isCaptureMode()) {
						setEditMode();
					}					
                    
					thumb.setName(Strings.Get("COOL_SHAPES_NAME"));
					vp.setShapeMode(thumb);
					selectionModel.setSelection(new DocumentNode[] { vp.getCanvas() });
				} else {
					// A null selection means no shape was picked, so the panel leaves any drawing
					// mode.
					vp.setMode(VisualCanvasPanel.NO_MODE);
				}

				extraShapesPopup.setVisible(false);
				updateModeButtons();
			}
		});

		extraShapesThumbs.setDragEnabled(false);

        if (!addedGlobalShapes)
        {
            addedGlobalShapes = true;
        }
			
		// Uses the first global shape as the default, so CoolShapes.global must hold at least one
		// member.
		vcp.setShape(CoolShapes.global.getVisualMembers()[0]);
		extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
		
	}

	public Dimension getDefaultDimension() {
		// Size order: the root's own size if positive, then the stored preference, then 800x600.
		Dimension defaultDim = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
		
		int preferredX = - 1;
		int preferredY = - 1;
		if (visualRoot != null) {
			preferredX = visualRoot.getWidth();
			preferredY = visualRoot.getHeight();	
		}
			

			if (preferredX <= 0) preferredX = defaultDim.width;
			if (preferredY <= 0) preferredY = defaultDim.height;			

			return new Dimension(preferredX, preferredY);
	}

	public boolean isCaptureMode()
	{
		if (cameraButton != null && cameraButton.isSelected())
			return true;
		else
			return false;
	}

	public DVCapturePanel getCapturePanel() {
		return capturePanel;
	}

	private void init()
	{
		// docManager is set only here, so a second call does nothing.
		if (docManager != null)
			return;				

		docManager = new SimpleDocumentManager(this);
		selectionModel = new FRSelectionModel(this);
		actionManager = new ActionManager();
		docPrefs = new PreferenceManager("FR Doc Properties", new Properties());
        docEditor = new FRDocumentEditor(this, docManager, selectionModel, actionManager, docPrefs, null, null, null);
		vcp = new FRPreview(this, docEditor);
        vcp.addPropertyChangeListener(new PropertyChangeListener(){
        	public void propertyChange(PropertyChangeEvent evt) {
                // Entering a drawing mode brings the editing tab to the front.
                if (evt.getPropertyName().equals("mode"))
                {
                    if (vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE || 
                        vcp.getMode() == VisualCanvasPanel.POLYGON_MODE || 
                        vcp.getMode() == VisualCanvasPanel.SHAPE_MODE)
                    {
                        showEditingPanel();
                    }
                }
                else if (evt.getPropertyName().equals("shape change"))
                {
                    VisualMember m = vcp.getShape();
                    if (m != null)
                    {
                        // Colorizes a clone for the button icon, so the shape used by the preview
                        // is not changed.
                        m = (VisualMember) m.cloneNode();
                        BufferedImage img = CoolShapes.colorize(m, 32, 32, 3);
                        addShapeButton.setIcon(new ImageIcon(img));
                    }                                        
                }
            }
        });         
        
        Repaintable repaintable = new Repaintable()
        {
            public Rectangle getBounds(Object[] objects)
            {
                return vcp.getRepaintable().getBounds(objects);
            }

            public void repaint(Object objects)
            {
                // Audio nodes are not drawn by the preview, so they repaint the timeline instead.
                if (objects instanceof AudioEntry || objects instanceof AudioTrack)
                    timeline.repaint();
                else
                    vcp.getRepaintable().repaint(objects);
            }

            public void repaint(Object[] objects)
            {
                // Any audio item repaints the timeline, and the whole array still goes to the
                // preview.
                for (int i = 0; i < objects.length; i++)
                {
                    if (objects[i] instanceof AudioEntry || objects[i] instanceof AudioTrack)
                        timeline.repaint();
                }
                vcp.getRepaintable().repaint(objects);
            }

            public void repaint(Rectangle rect)
            {
                vcp.getRepaintable().repaint(rect);
            }

            public void repaintAll()
            {
                vcp.getRepaintable().repaintAll();
                timeline.repaint();
            }
        };
        
        docEditor.setRepaintable(repaintable);
        docEditor.setVisualCanvasPanel(vcp);
        
		actionManager.setDocumentEditor(docEditor);

		// The blank frame gives the new document one canvas from the start, and it is shown and
		// selected at once.
		animation = new VisualTreeAnimation(2);
    	visualRoot = (VisualCanvasGroup) animation.getChildAt(0);
		VisualCanvas blankframe = createBlankFrame();
		visualRoot.add(blankframe);
   	    vcp.setCanvas(blankframe);
    	selectionModel.setSingleSelection(blankframe);	
    	
        treeModel = new DefaultTreeModel(visualRoot.getTreeNodeView());
	}

    public boolean supportsTabbedDocuments() {
        return false;
    }

    public void exportAnimation() {
    	// Waits for background jobs before the document is captured for export.
    	waitForBackgroundJobs();

        final Animation toExport = animation.new ExportableAnimation();
    	
        final JDialog exportDialog = new SimpleAnimationExportDialog(this, toExport);
            
        Runnable runme = new Runnable() {
	    	public void run() {
	    		try {
	                // The makeAnimation toolbar entry is re-enabled once setVisible returns, even
	                // if the dialog throws.
	                exportDialog.setVisible(true);
	    		} finally {
	    			toolbar.setEnabled( actions.makeAnimation, true );
	    		}
	    	}
	    };

		String exportSaveKey = "save." + "before" + "." + "export";		

		Frame[] frames = WindowManager.getVisibleFrames();
		boolean needsSave = false;
		// Saving is asked for if any visible ApplicationFrame has a dirty or never-saved document.
		// Only the first document editor of each frame is checked.
		for( int i=0; i<frames.length; i++ ) {
			Frame f = frames[i];
			if( !(f instanceof ApplicationFrame))
				continue;
			DocumentManager dm = ((ApplicationFrame) f).getDocumentManager();
			FileDocumentEditor fde = (FileDocumentEditor) dm.getDocumentEditor(0);
			File file = fde.getSavedFile();
			if( fde.isDirty() || file == null ) {
				needsSave = true;
			}
		}


		if( needsSave ) {
			final String msg = Strings.Get( "SaveBeforeExportMessage" );
			final String title = Strings.Get( "SaveBeforeExportTitle" );
			int value = MessageDialog.showDialog(this, title, MessageDialog.QUESTION_ICON, 
					msg, null, MessageDialog.interpretOptions(2), null, null, exportSaveKey, true);

			// On answer 1, saving runs off the event thread and export happens only if the save
			// reports null or an empty status. Any other answer exports without saving.
			if (value == 1) {
				Thread t = new Thread( "save" ) {
					public void run() {
						WaitCursor wc = WaitCursor.start( FRWindow.this );
						String status = ((com.t4l.doc.swing.WindowManager) getDocumentManager()).saveAllFrameDocuments();
						// only export if saving succeeded
						if( status == null || status.equals("") ) {
							try {
								MiscAWT.runInEventDispatchThread(true, runme);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// Any non-null status, even an empty one, shows the save error dialog.
						if(status != null) {
							MessageDialog.showErrorDialog(
								FRWindow.this, Strings.Get("TutorialSaveError", status));
						}
						wc.stop();
					}
				};
                MiscAWT.runOffEventDispatchThread(false, t);
				return;
			}
		}
		
		SwingUtilities.invokeLater( runme );
	}	
}
