package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.job.RenderThumbnailJob;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

public class FRWindow extends ApplicationFrame implements PreferenceHandler
{
	public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("WINDOW_DEFAULT_TEXT");

	JMenuBar mb = new JMenuBar();
	ToolbarButton copyButton, pasteButton, undoButton, duplicateButton, groupButton, ungroupButton,
							addShapeButton, arrowToolButton, pencilToolButton, penToolButton,
                    		addTextButton, addAudioButton, resizeButton, addFrameToolbarButton;

	LocalizedLabel durationLabel = new LocalizedLabel();
	LocalizedLabel sizeLabel = new LocalizedLabel();
	DVCapturePanel capturePanel;

	LocalizedToggleButton cameraButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"), new Insets(5, 1, 5, 8)));
	LocalizedToggleButton editButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonEditMode.png"), new Insets(5, 8, 5, 1)));

	// Timeline zoom buttons
	AbstractButton
	zoomInTimeline = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomIn.gif"), "ZoomInTooltip", Strings.getDefaultStrings(), "ZoomIn"),
    zoomOutTimeline = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomOut.gif"), Strings.Get("ZoomOutTooltip"), Strings.getDefaultStrings(), "ZoomOut");

	public Runnable deselectText = new Runnable()
	{
		public void run()
		{
			VisualCanvas vc = getCanvas();
			if(vc == null)
				return;

			for(int a = 0; a<vc.getChildCount(); a++)
			{
				// Unwrap scroll panes to reach the member they contain.
				VisualMember m = (VisualMember)vc.getChildAt(a);
				// Scroll panes may be nested, so unwrap down child 0 until a non-scroll member is
				// reached.
				while(m instanceof VisualScrollPane)
					m = (VisualMember)m.getChildAt(0);

				// Only text boxes that were editing are repainted.
				if(m instanceof VisualTextBox && ((VisualTextBox)m).isEditing())
				{
					((VisualTextBox)m).setEditing(false);
					getVisualCanvasPanel().getRepaintable().repaint(m);
				}
			}
		}
	};

	static long lastNewAnimationTime = 0L;

	FRCanvasDimensionEditor canvasDimensionEditor;
	JDialog bcDialog;

	ActionListener actionListener = new ActionListener()
	{
 		public void actionPerformed(ActionEvent evt)
		{
			actionManager.perform(evt.getSource(), evt.getID());
		}
	};

	// Action map.
	FRActions actions = new FRActions(true, actionListener);

	// Document manager.
	SimpleDocumentManager docManager;

	// Selection model.
	FRSelectionModel selectionModel;

	// Action manager.
	ActionManager actionManager;
	PreferenceManager docPrefs;

	// Document editor.
	FRDocumentEditor docEditor;

	// Preview.
	FRPreview vcp;

	// Main editor pane
	CardLayout cardLayout = new CardLayout();
    EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel(this);
    JPanel cardPanel = new JPanel(cardLayout);

    // Visual animation and layers.
    VisualTreeAnimation animation;
	public VisualCanvasGroup visualRoot;
	DefaultTreeModel treeModel;
	FRFrameTree frameTree;

	HorizontalToolbar toolbar = new HorizontalToolbar(this);
	JScrollPane frameScrollPane;

	// Editing panel.
	FREditingPanel editingPanel;

	/*
	 * Non-zero while the timeline is being adjusted programmatically,
	 * so that timeline changes are not synchronized back.
	 */
	int adjustingTimeline = 0;
	/**
	 * Maps the leading selection to a time range and moves the timeline only when its current time
	 * lies outside that range.
	 */
	ChangeListener selectionModelListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			Object obj = selectionModel.getLeadingSelection();
			VisualCanvas vc = null;
			double startTime, endTime,
					timelineTime = timeline.getSelectedTime();

			if(obj instanceof VisualComponent)
			{
				vc = ((VisualComponent)obj).getCanvas();
				vcp.setCanvas(vc);

				// A canvas outside visualRoot gets the whole animation as its range.
				if(visualRoot.isAncestorOf(vc))
				{
					startTime = visualRoot.getStartTimeOfCanvas(vc);
					endTime = startTime + vc.getDuration();
				}
				else
				{
					startTime = 0;
					endTime = visualRoot.getDuration();
				}
			}
			else if(obj instanceof VisualCanvasGroup)
			{
				VisualCanvasGroup g = (VisualCanvasGroup)obj;

				if(visualRoot.isAncestorOf(g))
				{
					startTime = visualRoot.getStartTimeOfGroup(g);
					endTime = startTime + g.getDuration();
				}
				else
				{
					startTime = 0;
					endTime = visualRoot.getDuration();
				}
			}
			else if(obj instanceof AudioEntry)
			{
				AudioEntry a = (AudioEntry)obj;
				startTime = a.getStartTime();
				endTime = startTime + a.getDuration();
			}
			else
			{
				// With nothing usable selected, the preview is cleared only once no canvases
				// remain.
				if(visualRoot.getCanvasCount() == 0)
					vcp.setCanvas(null);
				return;
			}

			// The 0.0001 margin keeps a time on a boundary out of the range. Example: a canvas
			// starting at 2.0 with duration 3.0 gives 2.0001 to 4.9999, so a time of 5.0 (the next
			// canvas) is moved to 2.0001, which falls inside this canvas and not the one ending at
			// 2.0.
			startTime += 0.0001;
			endTime -= 0.0001;

			if(!(startTime <= timelineTime && timelineTime <= endTime))
			{
				// Raised so that timelineListener ignores the setSelectedTime call below and does
				// not sync back into the selection.
				adjustingTimeline++;
				timeline.setSelectedTime(startTime);

				VisualCanvas vc2 = visualRoot.getCanvasAtTime(startTime);
				if(vc2 == null)
				{
					// No canvas at that time: a start at or before 0 falls back to the first
					// canvas, anything else to the last.
					if(startTime <= 0)
						vc2 = visualRoot.getFirstCanvas();
					else
						vc2 = visualRoot.getLastCanvas();
				}

				vcp.setCanvas(vc2);
				adjustingTimeline--;
			}
		}
	};

	FRStoryboard storyboard;
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);
	JPopupMenu extraShapesPopup;

	ActionListener addTimelineZoomActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent ae)
		{
			stopPlayback();
			Object src = ae.getSource();
			float z1 = timeline.getZoom();
			if(src == zoomInTimeline)
				z1 += 0.1f;
			else if(src == zoomOutTimeline)
				z1 -= 0.1f;
			// Zoom steps by 0.1 and is clamped to 0..1, with each button disabled at its limit.
			// Example: 0.95 plus 0.1 gives 1.05, clamped to 1, which disables zoom in.
			if(z1 <= 0)
			{
				z1 = 0;
				zoomOutTimeline.setEnabled(false);
			}
			else
				zoomOutTimeline.setEnabled(true);

			if(z1 >= 1)
			{
				z1 = 1;
				zoomInTimeline.setEnabled(false);
			}
			else
				zoomInTimeline.setEnabled(true);

			timeline.setZoom(z1);
		}
	};

	WindowListener soundWindowListener = new WindowAdapter()
	{
		public void windowClosing(WindowEvent evt)
		{
			stopPlayback();
		}
	};

    PropertyChangeListener timelineListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Changes made while adjustingTimeline is raised come from the selection listener and
			// are not echoed back.
			if(adjustingTimeline > 0)
				return;

			if(evt.getPropertyName().equals("selected time"))
			{
				if(controller.isPlaying())
					syncPlaybackToTimeline(timeline.getSelectedTime());
				else
					syncSelectionToTimeline();
			}
		}
	};

	KeyListener timelineKeyListener = new KeyListener()
	{
		public void keyPressed(KeyEvent evt)
		{
			if(evt.isConsumed())
				return;

			// Space toggles play and pause unless the editing panel is showing or a text box at
			// the current time is being edited. Consuming the event keeps other handlers from
			// acting on it too.
			if(evt.getKeyCode() == KeyEvent.VK_SPACE)
			{
				if(editingPanel.isShowing())
					return;

				VisualCanvas c = (VisualCanvas)visualRoot.getCanvasAtTime(timeline.getSelectedTime());

				if(VisualCanvasPanel.isEditingTextBox(c, true))
					return;

				evt.consume();
				controller.performPlayPauseAction();
			}
		}
		public void keyTyped(KeyEvent evt)
		{
		}
		public void keyReleased(KeyEvent evt)
		{
		}
	};

	// Playback.
	public FRController controller;

    /** For onion skinning. */
    OnionSkinPanel onionSkin = new OnionSkinPanel(this);

	LocalizedTabbedPane leftTabs = new LocalizedTabbedPane(), rightTabs = new LocalizedTabbedPane();

	JPanel previewControls = new JPanel();
	JPanel previewControls1 = new JPanel(new GridBagLayout());
	CardLayout controlsLayout = new CardLayout();
	JPanel previewControls2 = new JPanel(controlsLayout);
	JPanel editModeControls = new JPanel(new GridBagLayout());
	JPanel cameraModeControls = new JPanel(new GridBagLayout());
	LocalizedButton snapshotButton = new LocalizedButton();

	// The library panel
	FRLibraryPanel library;
	Toolbar addFrameToolbar = new Toolbar();

	// Timeline-related components
	public FRTimeline timeline;

	private Runnable blockRegRunnable = new Runnable()
	{
		public void run()
		{
			// After registration has been checked, this stops itself from running again and lifts
			// the block.
			if(Frames.checkedRegistration())
			{
				ActionManager.stopRunnable(blockRegRunnable);
				unBlock();
			}
		}
	};

	Object lastMainComponentWithFocus;
	long lastMainComponentFocusTime = 0L;

	LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");

	LocalizedMenuItem
	newItem,
	openItem,
	closeItem,
	revertItem,
	saveItem,
	saveAsItem,
    printItem,
	printStoryboardItem,
	makeItem,
	batchItem,
	chromaItem,
	collapseItem,
	expandItem;

	// Dynamic recent documents menu
	LocalizedMenu recentDocMenu;

	public LocalizedCheckBoxMenuItem
	showRulersItem,
	showGuidesItem;

	LocalizedCheckBoxMenuItem
	snapGuidesItem,
	lockGuidesItem;

	LocalizedMenuItem
	clearGuidesItem,
	cropToGuidesItem,
	undoItem,
	redoItem;

	public LocalizedMenuItem
	cutItem,
	copyItem,
	pasteItem,
	selectAllItem,
	selectSimilarItem,
	deleteItem,
	duplicateItem;

	LocalizedMenuItem
	unselectItem;

	public LocalizedCheckBoxMenuItem
	fillHandlesItem,
	nodeHandlesItem;

	LocalizedMenu editMenu, frameMenu;

	LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");

	LocalizedMenuItem
	zoomItem_25 = new LocalizedMenuItem("25%"),
	zoomItem_50 = new LocalizedMenuItem("50%"),
	zoomItem_100= new LocalizedMenuItem("100%"),
	zoomItem_200= new LocalizedMenuItem("200%"),
	zoomItem_500= new LocalizedMenuItem("500%"),
	zoomItem_1000= new LocalizedMenuItem("1000%"),
	zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");

	LocalizedMenu
	fileMenu = new LocalizedMenu("FileMenuName"),
	viewMenu = new LocalizedMenu("ViewMenuName"),
	helpMenu = new LocalizedMenu("HelpMenuName");

    ActionListener actionManagerListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if(e instanceof ActionManager.ActionManagerEvent)
			{
				Action src = ((ActionManager.ActionManagerEvent)e).getSourceAction();
				if(src instanceof CombinedAction)
				{
					// A CombinedAction is unwrapped one level so each inner action is evaluated.
					Action [] a = ((CombinedAction)src).getActions();
					for(int b = 0; b<a.length; b++)
						evaluate(a[b]);
				}
				else
					evaluate(src);

				// Once a performed action leaves the root empty, a blank frame is added, so the
				// document keeps at least one frame.
				if(visualRoot.getChildCount() == 0 && ((ActionManager.ActionManagerEvent)e).getEventType() == ActionManager.DO)
				{
					Action a = addFrame((VisualCanvas)null);
					a.setTransparent(true);
				}
			}
		}
		private void evaluate(Action src)
		{
			if(!src.isVisual())
				return;

			if(	src instanceof ReorderAction ||
				src instanceof SetDurationAction ||
				src instanceof AddAction ||
				src instanceof ChangeAudioEntryAction ||
				src instanceof RemoveAction)
			{
				timeline.notifyTimeChanged();
			}
			else if(src instanceof SetNameAction)
				timeline.repaint();

			frameTree.repaint(src.getChangedObjects(false));
			storyboard.repaint(src.getChangedObjects(false));

			controller.updateEnabledState();
			if(isCaptureMode() && src instanceof AddAction)
			{
				int type = ((AddAction)src).getType();
				// In capture mode any add except type 4 switches back to edit mode.
				if(type != 4)
				{
					setEditMode();
				}
			}

			// Adds made outside the freehand, polygon and shape tools switch to edit mode.
			// invokeLater runs this after the current event is handled, and then the content panel
			// takes focus.
			if(!isCaptureMode() && src instanceof AddAction && getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE && getVisualCanvasPanel().getMode() != VisualCanvasPanel.POLYGON_MODE && getVisualCanvasPanel().getMode() != VisualCanvasPanel.SHAPE_MODE)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() {
						setEditMode();
						vcp.getContentPanel().requestFocus();
					}
				});
			}
		}
	};

	ChangeListener renderFinishedListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			// Playback controls stay disabled until thumbnail rendering for this window has
			// finished.
			controller.setEnabled(RenderThumbnailJob.isFinished(FRWindow.this));
		}
	};

	ChangeListener modeListener = new ChangeListener()
    {
		boolean wasInCameraMode = false;

		public void stateChanged(ChangeEvent e)
		{
			Object src = e.getSource();
			// Camera mode is entered only while the button has focus. wasInCameraMode keeps
			// setCameraMode's result, so a switch that returns false still counts as edit mode.
			if(src == cameraButton && cameraButton.hasFocus() && cameraButton.isSelected() && !wasInCameraMode)
			{
				wasInCameraMode = setCameraMode();
			}
			else if(src == editButton && editButton.isSelected() && wasInCameraMode)
			{
				setEditMode();
				wasInCameraMode = false;
			}
		}
	};

	private static boolean addedGlobalShapes = false;

    PropertyChangeListener vcpListener = new PropertyChangeListener()
    {
		public void propertyChange(PropertyChangeEvent e)
        {
			// Menus are refreshed whenever a canvas property changes.
			if(e.getPropertyName().equals("VisualCanvas Property"))
				updateMenus();
		}
	};

    SelectionComparator selectionComparator;
    ViewMenuListener viewMenuListener = new ViewMenuListener();
    private ChangeListener captureRepaintListener;

	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";

	/**
	 * All work runs off the event dispatch thread. Folders and files accepted by the FRVBD filter
	 * have their own loaders; any other file is imported as a frame, with an indeterminate
	 * progress panel that is finished afterwards.
	 */
	public void addFileOrFolder(final File file)
	{
		if(MiscIO.isDirectory(file, true))
		{
			MiscAWT.runOffEventDispatchThread(false, new Runnable()
			{
				public void run()
				{
					FRWindow.this.addFolder(file);
				}
			});
		}
		else if(Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName()))
		{
			MiscAWT.runOffEventDispatchThread(false, new Runnable()
			{
				public void run()
				{
					FRWindow.this.addFRFile(file);
				}
			});
		}
		else
		{
			MiscAWT.runOffEventDispatchThread(false, new Runnable()
			{
				public void run()
				{
					FeedbackPanel pm = FRWindow.this.showFeedbackMonitor(Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(file)),
																											Strings.Get("LoadingFileDialogTitle"));
					pm.setIndeterminate(true);
					FRWindow.this.addFrame(file, true, pm);
					pm.finish();
				}
			});
		}
	}

	/**
	 * Runs at once on the event dispatch thread and is queued there otherwise.
	 */
	public void syncSelectionToTimeline()
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				double time = timeline.getSelectedTime();
				VisualCanvas vc = visualRoot.getCanvasAtTime(time);

				float percent = 0;

				if(vc == null)
				{
					// Outside every canvas, time exactly 0 picks the first canvas and any other
					// time the last; percent then stays 0.
					if(time == 0)
						vc = visualRoot.getFirstCanvas();
					else
						vc = visualRoot.getLastCanvas();
				}
				else
					percent = vc.getPercentForTime(time - visualRoot.getStartTimeOfCanvas(vc));

				// Nothing changes when the preview has no canvas, or when it already shows this
				// canvas at this position.
				if(vcp.getCanvas() != null && (vcp.getCanvas() != vc || percent != vcp.canvasTick))
				{
					DocumentNode topmost = vc;

					// The selection is replaced only if it does not already hold the canvas, so an
					// existing multi-selection survives.
					if(!selectionModel.contains(topmost))
                        selectionModel.setSingleSelection(topmost);
					timeline.setSelectedTime(time);
					vcp.setCanvas(vc, percent);
				}
			}
		};

		if(SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	public void trimProject(FeedbackMonitor p)
	{
		trimNode(animation, p);
	}

	/**
	 * Recursively removes canvas members lying wholly outside their canvas and audio entries lying
	 * wholly outside the visual timeline. Cancellation is checked at every node and aborts with
	 * UserCancelledException.
	 */
	protected void trimNode(DocumentNode n, FeedbackMonitor p)
	{
		if(p.isCancelled())
			throw new UserCancelledException();

		if(n instanceof VisualCanvas)
		{
			VisualCanvas vc = (VisualCanvas)n;
			for(int a = 0; a<vc.getChildCount(); a++)
			{
				VisualMember m = (VisualMember)vc.getChildAt(a);
				// Members whose bounds do not intersect the canvas bounds are removed.
				if(!vc.getBounds().intersects(m.getBounds()))
				{
					try
					{
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode[] { m });
						rm.setTransparent(true);
						actionManager.perform(rm);
						// Blocks, polling every 40 ms, until the removal's state reads 1.
						while(rm.getState() != 1)
						{
							try {Thread.sleep(40); } catch(Exception e2) { Thread.yield(); }
						}
					}
					catch(LockedException e)
					{
						System.err.println("The following error occurred while trying to remove a member from a frame:");
						ErrorManager.println(e);
					}
				}
			}
		}
		else if(n instanceof AudioTrack)
		{
			AudioTrack t = (AudioTrack)n;
			double d = visualRoot.getDuration();
			for(int a = 0; a<t.getChildCount(); a++)
			{
				AudioEntry e = (AudioEntry)t.getChildAt(a);
				// Example: with a visual duration of 10, an entry starting at 12 is removed, and
				// so is one starting at -3 with duration 2, which ends at -1. An entry that only
				// overlaps an edge is kept.
				if(e.getStartTime() > d || e.getStartTime()+e.getDuration() < 0)
				{
					try
					{
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode[] { e });
						rm.setTransparent(true);
						actionManager.perform(rm);
						while(rm.getState() != 1)
						{
							try {Thread.sleep(40); } catch(Exception e2) { Thread.yield(); }
						}
					}
					catch(LockedException e2)
					{
						System.err.println("The following error occurred while trying to remove an audio entry from an audio track:");
						ErrorManager.println(e2);
					}
				}
			}
		}
		else
		{
			// Nodes of any other type are only searched for canvases and audio tracks below them.
			for(int a = 0; a<n.getChildCount(); a++)
			{
				DocumentNode n2 = n.getChildAt(a);
				trimNode(n2, p);
			}
		}
	}

}
