/*
 * Builds and runs the main editing window of an animation editor: a frame tree and storyboard on
 * the left, a preview in the middle that switches between frame editing and live camera capture,
 * an options and library pane on the right, and a timeline underneath. One document editor, one
 * selection model and one action manager are created together in init and shared by every view.
 * Most changes go through actions performed on the action manager, whose listeners then repaint
 * the tree, storyboard and timeline and refresh menus and buttons through updateMenus. The
 * selection model's listener and the timeline's property listener keep the previewed frame and the
 * timeline's selected time in step, and the adjustingTimeline counter stops each from echoing the
 * other. Imports of images, folders, documents, movies and audio build canvases off the event
 * thread and hand them to addFramesOrGroups, which picks the insertion point from the current
 * selection and the visible left tab.
 */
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
import com.t4l.io.FileManager;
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
import com.t4l.Application;
import com.t4l.border.RoundedBorder;
import com.t4l.i18n.LocalizedString;
import com.t4l.job.JobManager;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.window.WindowManager;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import com.t4l.OSTricks;
import com.t4l.about.AboutDialogManager;
import com.t4l.awt.Paintable;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.exit.ExitManager;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.io.ResourceMenuItem;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.window.WindowMenu;
import java.awt.GridLayout;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;
import com.t4l.NonReportableException;
import com.t4l.SystemConfiguration;
import com.t4l.animation.Animation;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.io.MiscFileDialog;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PressupMenu;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Properties;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import org.apache.commons.lang.ArrayUtils;
import com.t4l.UserFriendlyException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.image.ImageUtilities;
import com.t4l.io.NaturalFileComparator;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.gif.Gif;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.VisualShape;
import com.t4l.visual.job.CropJob;
import java.awt.Color;
import java.io.FileInputStream;
import com.t4l.action.AddToMultipleAction;
import com.t4l.awt.Guides;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.visual.action.CropCanvasAction;
import java.util.HashSet;
import com.t4l.awt.Fillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.util.PaintableVector;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.controls.VisualTransformControls;
import java.awt.Paint;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractAction;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.debug.Debugger;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.raster.filters.Chromakey;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.netcast.VisualNetcast;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import com.t4l.awt.IsTexturePaint;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;
import java.awt.FileDialog;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Locale;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import com.t4l.i18n.LocalizedCheckBox;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;
import javax.swing.MenuElement;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The main Frames application window.
 */
public class FRWindow extends ApplicationFrame implements PreferenceHandler
{
	/**
	 * Localized default text for new text boxes; being a static final, it is looked up once when
	 * the class loads, so a later change of language does not alter it.
	 */
	public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("WINDOW_DEFAULT_TEXT");

	/**
	 * Menu bar that initializeMenuBar fills with the File, Edit, View, Frame, Options, Window and
	 * Help menus and installs with setJMenuBar.
	 */
	JMenuBar mb = new JMenuBar();

	// ********* TOOLBAR *********
	ToolbarButton copyButton, pasteButton, undoButton, duplicateButton, groupButton, ungroupButton,
							addShapeButton, arrowToolButton, pencilToolButton, penToolButton,
                    		addTextButton, addAudioButton, resizeButton, addFrameToolbarButton;

	/**
	 * Shows the animation's total duration; updateMenus rewrites it after each change, rounded to
	 * two decimals.
	 */
	LocalizedLabel durationLabel = new LocalizedLabel();
	/**
	 * Shows the frame size as width and height taken from visualRoot; updateMenus rewrites it and
	 * disables it while the duration is zero.
	 */
	LocalizedLabel sizeLabel = new LocalizedLabel();
	/**
	 * Live camera panel, created in the constructor and placed on cardPanel under the name
	 * "capture"; its "mode change" property switches the visible card and the snapshot button.
	 */
	DVCapturePanel capturePanel;

	// Mode Buttons
	LocalizedToggleButton cameraButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"), new Insets(5, 1, 5, 8)));
	/**
	 * The edit and camera toggles are put in one ButtonGroup in the constructor, so selecting one
	 * clears the other, and modeListener reacts to both. Their padded icons have mirrored insets
	 * (left 8, right 1 here; left 1, right 8 for the camera button) so the two read as one joined
	 * control.
	 */
	LocalizedToggleButton editButton = new LocalizedToggleButton(new PaddedIcon(Tech4Learning.getIcon("frames/resources/buttonEditMode.png"), new Insets(5, 8, 5, 1)));

	// Timeline zoom buttons
	AbstractButton
	zoomInTimeline = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomIn.gif"), "ZoomInTooltip", Strings.getDefaultStrings(), "ZoomIn"),
    zoomOutTimeline = new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomOut.gif"), Strings.Get("ZoomOutTooltip"), Strings.getDefaultStrings(), "ZoomOut");

	/**
	 * Ends in-place text editing on every text box of the current canvas. The constructor runs it
	 * whenever the storyboard or the frame tree gains focus, so a text box does not keep editing
	 * while the user works in another view.
	 */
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
				while(m instanceof VisualScrollPane)
					m = (VisualMember)m.getChildAt(0);

				if(m instanceof VisualTextBox && ((VisualTextBox)m).isEditing())
				{
					((VisualTextBox)m).setEditing(false);
					// Only the member whose editing ended is repainted, not the whole preview.
					getVisualCanvasPanel().getRepaintable().repaint(m);
				}
			}
		}
	};

	static long lastNewAnimationTime = 0L;

	FRCanvasDimensionEditor canvasDimensionEditor;
	JDialog bcDialog;

	/**
	 * This field must stay declared above "actions", because field initializers run in textual
	 * order and FRActions would otherwise receive a null listener.
	 * It is the one dispatcher of every menu and toolbar command (FRCommandDispatcher).
	 */
	ActionListener actionListener = new FRCommandDispatcher(this);

	// Action map.
	FRActions actions = new FRActions(true, actionListener);

	// Document manager.
	SimpleDocumentManager docManager;

	// Selection model.
	FRSelectionModel selectionModel;

	// Action manager.
	ActionManager actionManager;
	/**
	 * Per-document preferences backed by a fresh, empty Properties object; init hands it to the
	 * document editor.
	 */
	PreferenceManager docPrefs;

	// Document editor.
	FRDocumentEditor docEditor;

	// Preview.
	FRPreview vcp;

	// Main editor pane
	CardLayout cardLayout = new CardLayout();
    /**
     * Placeholder shown on cardPanel under the name "empty"; updateMenus shows it whenever
     * visualRoot has no canvases and the window is not in capture mode.
     */
    EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel(this);
    /**
     * Holds the cards "vcp" (the preview), "empty" (emptyPanel) and "capture" (capturePanel);
     * cardLayout switches between them from updateMenus, setCameraMode, setEditMode and the
     * capture panel's mode listener.
     */
    JPanel cardPanel = new JPanel(cardLayout);

    // Visual animation and layers.
    VisualTreeAnimation animation;
	/**
	 * First child of the animation and the group that holds every frame and group; start times,
	 * durations and the canvas at a given timeline time are all computed from it.
	 */
	public VisualCanvasGroup visualRoot;
	/**
	 * Tree model over visualRoot's tree node view; setAnimation announces a structure change on it
	 * and the multi-paste hook reloads it.
	 */
	DefaultTreeModel treeModel;
	/**
	 * Tree view of the frames and groups shown on the left "FrameList" tab; its lead selection and
	 * expansion state decide where addFramesOrGroups and createNewGroup insert.
	 */
	FRFrameTree frameTree;

	/**
	 * Must stay declared after actions: the HorizontalToolbar constructor runs during field
	 * initialization and reads frame.actions, and it also assigns the window's toolbar button
	 * fields such as copyButton and arrowToolButton.
	 */
	HorizontalToolbar toolbar = new HorizontalToolbar(this);
	/**
	 * Scroll pane around frameTree, with horizontal scrolling turned off in the constructor,
	 * placed as the first left tab.
	 */
	JScrollPane frameScrollPane;

	// Editing panel.
	FREditingPanel editingPanel;

	/*
	 * Non-zero while the timeline is being adjusted programmatically,
	 * so that timeline changes are not synchronized back.
	 */
	int adjustingTimeline = 0;
	/**
	 * Moves the timeline when the leading selection changes. It finds the time span of the
	 * selected frame, group or audio entry and, when the timeline's selected time lies outside it,
	 * moves the timeline to the span's start and previews the canvas found there. Example: a frame
	 * starting at 2.0 with duration 1.5 gives the span 2.0001 to 3.4999; with the timeline at 4.0,
	 * the timeline moves to 2.0001 and that frame is previewed.
	 */
	ChangeListener selectionModelListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			Object obj = selectionModel.getLeadingSelection();
			VisualCanvas vc = null;
			double startTime, endTime,
					timelineTime = timeline.getSelectedTime();

			// Any visual component is previewed through its own canvas, so selecting a member of a
			// frame previews that frame.
			if(obj instanceof VisualComponent)
			{
				vc = ((VisualComponent)obj).getCanvas();
				vcp.setCanvas(vc);

				// A canvas that is not under visualRoot, such as one detached from the document,
				// gets the whole animation as its span, which leaves the timeline where it is
				// unless the time is outside the animation.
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
				// Anything else (no selection, an audio track) changes no time; the preview is
				// cleared only once the animation has no canvases left.
				if(visualRoot.getCanvasCount() == 0)
					vcp.setCanvas(null);
				return;
			}

			// Shrinking the span by 0.0001 at both ends makes a time on a shared boundary count as
			// outside. Example: with the timeline at exactly 2.0, where one frame ends and the
			// selected one starts, the timeline moves to 2.0001, which getCanvasAtTime resolves to
			// the selected frame rather than the one before it.
			startTime += 0.0001;
			endTime -= 0.0001;

			if(!(startTime <= timelineTime && timelineTime <= endTime))
			{
				// Raised so that timelineListener ignores the "selected time" change made here;
				// otherwise it would call syncSelectionToTimeline and change the selection again
				// from inside this listener.
				adjustingTimeline++;
				timeline.setSelectedTime(startTime);

				// No canvas at the start time means it lies before the first or after the last
				// frame, so the nearest end is previewed instead.
				VisualCanvas vc2 = visualRoot.getCanvasAtTime(startTime);
				if(vc2 == null)
				{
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
	// addShapeButton is the button that opens the popup.  The actual thumbnails are
	// in the popup.
	VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);
	JPopupMenu extraShapesPopup;

	/**
	 * Steps the timeline zoom by 0.1 per click and keeps it within 0 to 1, disabling the button
	 * that would pass a limit. Example: at zoom 0.95 a zoom-in gives 1.05, which is clamped to 1
	 * and disables zoom-in; a later zoom-out gives 0.9 and enables both buttons again.
	 */
	ActionListener addTimelineZoomActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent ae)
		{
			// Playback is stopped before the zoom changes; most handlers in this window do the
			// same before they change the view.
			stopPlayback();
			Object src = ae.getSource();
			float z1 = timeline.getZoom();
			if(src == zoomInTimeline)
				z1 += 0.1f;
			else if(src == zoomOutTimeline)
				z1 -= 0.1f;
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

	/**
	 * Stops playback when the window starts to close, so sound does not keep playing after the
	 * window goes.
	 */
	WindowListener soundWindowListener = new WindowAdapter()
	{
		public void windowClosing(WindowEvent evt)
		{
			stopPlayback();
		}
	};

    /**
     * Follows user changes of the timeline's "selected time": during playback the played canvas
     * jumps to that time, otherwise the selection and preview follow it. Changes made while
     * adjustingTimeline is above zero come from this class itself and are ignored.
     */
    PropertyChangeListener timelineListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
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

	/**
	 * Keyboard handler of the timeline (TimelineKeyListener): arrows nudge selected audio or drive rewind
	 * and fast-forward, space plays or pauses (or snaps in capture mode), delete removes the
	 * selection.
	 */
	KeyListener timelineKeyListener = new TimelineKeyListener(this);

	// Playback.
	public FRController controller;

    /** For onion skinning. */
    OnionSkinPanel onionSkin = new OnionSkinPanel(this);

	/**
	 * Tabbed pane on the left side of the window.
	 */
	LocalizedTabbedPane leftTabs = new LocalizedTabbedPane(),
	/**
	 * The right tabbed pane showing tabs for <tt>Options</tt> and
	 * <tt>Library</tt>.
	 */
	rightTabs = new LocalizedTabbedPane();

	/**
	 * Stacks previewControls1 (the mode buttons and the duration and size labels) over
	 * previewControls2 (edit or camera controls) with an OverlayLayout; the constructor makes all
	 * of them transparent so both layers stay visible.
	 */
	JPanel previewControls = new JPanel();
	JPanel previewControls1 = new JPanel(new GridBagLayout());
	/**
	 * Switches previewControls2 between the "edit" card, holding the playback controller, and the
	 * "camera" card, holding the snapshot button; setCameraMode and setEditMode choose the card.
	 */
	CardLayout controlsLayout = new CardLayout();
	JPanel previewControls2 = new JPanel(controlsLayout);
	JPanel editModeControls = new JPanel(new GridBagLayout());
	JPanel cameraModeControls = new JPanel(new GridBagLayout());
	/**
	 * Button that is used to snap a picture from the camera.
	 */
	LocalizedButton snapshotButton = new LocalizedButton();

	/**
	 * The library panel (library component).
	 */
	FRLibraryPanel library;
	/**
	 * Three add-frame buttons (blank, file, folder) shown under the left tabs; the constructor
	 * leaves them out in low-resolution mode.
	 */
	Toolbar addFrameToolbar = new Toolbar();

	// Timeline-related components
	public FRTimeline timeline;

	/**
	 * Lifts the block the constructor puts on the window. The constructor calls block and
	 * schedules this with ActionManager.scheduleTimedRunnable at 50 ms; once the registration
	 * check reports done, a run stops its own scheduling and unblocks the window.
	 */
	private Runnable blockRegRunnable = new Runnable()
	{
		public void run()
		{
			if(Frames.checkedRegistration())
			{
				ActionManager.stopRunnable(blockRegRunnable);
				unBlock();
			}
		}
	};

	/**
	 * The component that last gained or lost focus among the storyboard list, frame tree, timeline
	 * and preview, recorded with its time by the constructor's focus listener. selectAll reads it
	 * because using a menu can move focus away from the view the user worked in.
	 */
	Object lastMainComponentWithFocus;
	long lastMainComponentFocusTime = 0L;

	/**
	 * Options menu placed in the menu bar and returned by getObjectMenu.
	 */
	LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");

	/**
	 * File menu items; initializeMenuBar creates each from its command in actions, and revertItem
	 * and closeItem also lend their icons to other items.
	 */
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

	/**
	 * Ruler and guide toggles; viewMenuListener applies their changes and
	 * getRulerContextualMenuItems hands the same objects to the ruler's context menu, so both
	 * places show one state.
	 */
	public LocalizedCheckBoxMenuItem
	showRulersItem,
	showGuidesItem;

	/**
	 * Guide snapping and locking; viewMenuListener applies them only while the guides are visible,
	 * and updateMenus enables them only when the canvas has guides.
	 */
	LocalizedCheckBoxMenuItem
	snapGuidesItem,
	lockGuidesItem;

	/**
	 * clearGuidesItem goes to the command dispatcher rather than viewMenuListener;
	 * cropToGuidesItem is enabled by updateMenus when two or more guides run in one direction.
	 */
	LocalizedMenuItem
	clearGuidesItem,
	cropToGuidesItem,
	undoItem,
	redoItem;

	/**
	 * Public Edit menu items, created in initializeMenuBar from the shared commands in actions;
	 * updateMenus enables them from the current selection.
	 */
	public LocalizedMenuItem
	cutItem,
	copyItem,
	pasteItem,
	selectAllItem,
	selectSimilarItem,
	deleteItem,
	duplicateItem;

	/**
	 * Enabled by updateMenus only while something is selected.
	 */
	LocalizedMenuItem
	unselectItem;

	/** Menu-resident items. */
	public LocalizedCheckBoxMenuItem
	fillHandlesItem,
	nodeHandlesItem;

	/**
	 * Stay null until initializeMenuBar runs; updateMenus returns at once while editMenu is null,
	 * so it is safe to call earlier in construction.
	 */
	LocalizedMenu editMenu, frameMenu;

	/**
	 * Zoom submenu; updateMenus enables it only while a canvas with guides is previewed.
	 */
	LocalizedMenu zoomMenu = new LocalizedMenu("ApplicationFrame.ZoomMenu");

	/**
	 * Each zoom item maps to a magnification in ViewMenuListener.actionPerformed: 25% to 0.25 up
	 * to 1000% to 10.0, and the fit item to the "ZOOM TO FIT" setting.
	 */
	LocalizedMenuItem
	zoomItem_25 = new LocalizedMenuItem("25%"),
	zoomItem_50 = new LocalizedMenuItem("50%"),
	zoomItem_100= new LocalizedMenuItem("100%"),
	zoomItem_200= new LocalizedMenuItem("200%"),
	zoomItem_500= new LocalizedMenuItem("500%"),
	zoomItem_1000= new LocalizedMenuItem("1000%"),
	zoomItem_TOFIT = new LocalizedMenuItem("ApplicationFrame.ZoomToFitMenu");

	/**
	 * Top-level menus created with their localized keys; initializeMenuBar fills them and adds
	 * them to mb.
	 */
	LocalizedMenu
	fileMenu = new LocalizedMenu("FileMenuName"),
	viewMenu = new LocalizedMenu("ViewMenuName"),
	helpMenu = new LocalizedMenu("HelpMenuName");

    /**
     * Runs after every action the action manager reports. A CombinedAction is looked at one part
     * at a time. When a performed (DO) action leaves visualRoot with no children, a blank frame is
     * added and marked transparent, so deleting the last content does not leave an empty animation
     * behind.
     */
    ActionListener actionManagerListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if(e instanceof ActionManager.ActionManagerEvent)
			{
				Action src = ((ActionManager.ActionManagerEvent)e).getSourceAction();
				if(src instanceof CombinedAction)
				{
					Action [] a = ((CombinedAction)src).getActions();
					for(int b = 0; b<a.length; b++)
						evaluate(a[b]);
				}
				else
					evaluate(src);

				if(visualRoot.getChildCount() == 0 && ((ActionManager.ActionManagerEvent)e).getEventType() == ActionManager.DO)
				{
					Action a = addFrame((VisualCanvas)null);
					a.setTransparent(true);
				}
			}
		}
		// Reacts to one visual action: actions that change time (reorder, duration, add, remove,
		// audio change) make the timeline recompute its times, a rename only repaints it, and the
		// tree and storyboard repaint the changed objects. In capture mode any add other than type
		// 4, the type addFrame uses for camera snapshots, returns the window to edit mode.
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
				if(type != 4)
				{
					setEditMode();
				}
			}

			// After an add in edit mode while no drawing tool (freehand, polygon, shape) is
			// active, edit mode is reapplied and the preview takes focus; this is queued on the
			// event thread to run after the current event, so keys then go to the canvas.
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

	/**
	 * Enables the playback controller only once RenderThumbnailJob reports this window's
	 * thumbnails finished.
	 */
	ChangeListener renderFinishedListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			controller.setEnabled(RenderThumbnailJob.isFinished(FRWindow.this));
		}
	};

	/**
	 * Switches between camera and edit mode on the toggles' change events. Camera mode starts only
	 * when the camera button holds focus, is selected and the window is not already in camera
	 * mode, so a state change arriving without that focus does not start the camera;
	 * setCameraMode's result is kept in wasInCameraMode.
	 */
	ChangeListener modeListener = new ChangeListener()
    {
		// True between a successful switch to camera mode and the next switch back, so repeated
		// change events (rollover, arming) do not re-enter either mode.
		boolean wasInCameraMode = false;

		public void stateChanged(ChangeEvent e)
		{
			Object src = e.getSource();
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

	/**
	 * Shared by all windows; initializeShapes sets it the first time any window builds its shape
	 * popup.
	 */
	private static boolean addedGlobalShapes = false;

    /**
     * Refreshes menus and buttons whenever the preview fires "VisualCanvas Property", so enabled
     * states follow the previewed canvas.
     */
    PropertyChangeListener vcpListener = new PropertyChangeListener()
    {
		public void propertyChange(PropertyChangeEvent e)
        {
			if(e.getPropertyName().equals("VisualCanvas Property"))
				updateMenus();
		}
	};

    /**
     * Created on first use by getSortedSelection.
     */
    SelectionComparator selectionComparator;
    /**
     * One listener object serves the View menu's check items (as ItemListener) and its zoom items
     * (as ActionListener).
     */
    ViewMenuListener viewMenuListener = new ViewMenuListener();
    private ChangeListener captureRepaintListener;

	/**
	 * Same key text as the "adjusted yet" transient value that assignRecordedAttributes sets on
	 * new objects.
	 */
	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";

	/**
	 * Imports a dropped or chosen file by kind: a directory goes to addFolder, a file accepted by
	 * the document filter goes to addFRFile, and anything else becomes a frame through addFrame.
	 * Each runs off the event thread, since the imports show feedback monitors and wait for
	 * actions to finish.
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
					// An indeterminate monitor is used since the time of a single import is not
					// known; the finally block closes it even when the import throws.
					FeedbackPanel pm = FRWindow.this.showFeedbackMonitor(Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(file)),
																											Strings.Get("LoadingFileDialogTitle"));
					pm.setIndeterminate(true);
					try { FRWindow.this.addFrame(file, true, pm); }
					finally { pm.finish(); }
				}
			});
		}
	}

	/**
	 * Makes the preview and selection follow the timeline's selected time. Example: canvas A
	 * covers 0 to 2 and B covers 2 to 3; at time 2.5 B is chosen and previewed at
	 * getPercentForTime(0.5). A time with no canvas picks the first canvas when it is exactly 0,
	 * otherwise the last one, at percent 0.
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
					if(time == 0)
						vc = visualRoot.getFirstCanvas();
					else
						vc = visualRoot.getLastCanvas();
				}
				else
					percent = vc.getPercentForTime(time - visualRoot.getStartTimeOfCanvas(vc));

				// Nothing changes while no canvas is previewed, or when the same canvas is already
				// shown at the same position (canvasTick), which skips a selection change on every
				// tick.
				if(vcp.getCanvas() != null && (vcp.getCanvas() != vc || percent != vcp.canvasTick))
				{
					DocumentNode topmost = vc;

					// A multi-selection that already contains the canvas is kept; otherwise the
					// canvas alone is selected.
					if(!selectionModel.contains(topmost))
                        selectionModel.setSingleSelection(topmost);
					// Reasserts the time because the selection change above can run
					// selectionModelListener, which moves a time outside the canvas's slightly
					// shrunken span (such as a time on its start boundary) to the span's start.
					timeline.setSelectedTime(time);
					vcp.setCanvas(vc, percent);
				}
			}
		};

		// Runs inline on the event thread, otherwise it is queued there, since it changes the
		// selection and Swing components.
		if(SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Removes content that can never be seen before a save; saveFile calls it with its progress
	 * monitor.
	 */
	public void trimProject(FeedbackMonitor p)
	{
		trimNode(animation, p);
	}

	/**
	 * Walks the document recursively. On a canvas it removes members lying wholly outside the
	 * frame; on an audio track it removes entries wholly outside the animation's time; other nodes
	 * are searched through their children. A cancelled monitor stops the walk with
	 * UserCancelledException, which saveFile catches as a cancelled save.
	 */
	protected void trimNode(DocumentNode n, FeedbackMonitor p)
	{
		if(p.isCancelled())
			throw new UserCancelledException();

		if(n instanceof VisualCanvas)
		{
			VisualCanvas vc = (VisualCanvas)n;
			// Runs from the last child to the first, so a removal does not shift the index of a
			// child still to be checked.
			for(int a = vc.getChildCount()-1; a>=0; a--)
			{
				VisualMember m = (VisualMember)vc.getChildAt(a);
				// Only a member whose bounds do not meet the canvas bounds at all is removed.
				// Example: on an 800 by 600 canvas, a member at x 900 goes, while one from x 700
				// to 900 stays because part of it shows.
				if(!vc.getBounds().intersects(m.getBounds()))
				{
					try
					{
						// Marked transparent, as the other automatic actions in this window are.
						RemoveAction rm = new RemoveAction(docEditor, new DocumentNode[] { m });
						rm.setTransparent(true);
						actionManager.perform(rm);
						// Polls every 40 ms until the action reports state 1 before going on, so
						// the children are removed one at a time and the next index is read from
						// the tree after the removal.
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
			for(int a = t.getChildCount()-1; a>=0; a--)
			{
				AudioEntry e = (AudioEntry)t.getChildAt(a);
				// An entry is removed only when it starts after the animation's end or ends before
				// time 0. Example: with a duration of 10, an entry at 12 goes, while one starting
				// at 9 with duration 5 stays even though part of it runs past the end.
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
			// Groups, the animation root and other containers are walked child by child in order.
			for(int a = 0; a<n.getChildCount(); a++)
			{
				DocumentNode n2 = n.getChildAt(a);
				trimNode(n2, p);
			}
		}
	}


	/**
	 * Document editor bound to one window. It empties the window's document on reset, makes every
	 * save wait for background jobs, and reverts by reloading the saved file into the same window.
	 * lastSavedFile starts as null in both constructors.
	 */
	static class FRDocumentEditor extends FileDocumentEditor {
		
		public FRDocumentEditor(FRWindow nWindow, DocumentManager nDocumentManager, SelectionModel nSelectionModel, ActionManager nActionManager, PreferenceManager nPreferences, Repaintable nRepainter, File nFile, VisualCanvasPanel nVisualCanvasPanel) {
			super(nDocumentManager, nSelectionModel, nActionManager, nPreferences, nRepainter, nFile, nVisualCanvasPanel);
			window = nWindow;
			lastSavedFile = null;
		}
		
		public FRDocumentEditor(FRWindow nWindow, DocumentManager nDocumentManager, SelectionModel nSelectionModel, ActionManager nActionManager, Repaintable nRepainter, File nFile, VisualCanvasPanel nVisualCanvasPanel) {
			super(nDocumentManager, nSelectionModel, nActionManager, nRepainter, nFile, nVisualCanvasPanel);
			window = nWindow;
			lastSavedFile = null;
		}
		
		/**
		 * The order matters. The saved file is unlocked before it is forgotten, and each child of
		 * the animation is emptied through the tree's model so the frame tree sees the change.
		 * Selection and timeline are cleared only afterwards. Close and Revert call it from a thread of
		 * their own; the work is done on the event thread, where the look and feel allows the toolbar's
		 * tool buttons to change.
		 */
		public void reset() {
			// Called from other threads too, so the call is repeated on the event thread and this
			// call returns.
			if (!SwingUtilities.isEventDispatchThread()) {
				MiscAWT.runInEventDispatchThread(false, true, this::reset);
				return;
			}
			// The action manager's record of unsaved changes is cleared first, as revertFile also
			// does after a reload.
			window.actionManager.revertPerformed();
			if (getSavedFile() != null) {
				setFileLocking(getSavedFile(), false);
			}
			setSavedFile(null);
			setName(Strings.Get("WINDOW_DEFAULT_DOCUMENT_NAME"));
			// Clearing the counter makes createBlankFrame name the next blank frame with the
			// first-frame name again rather than continuing the old count.
			window.animation.setValue("blank_frame_counter", null);
			window.animation.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
			window.updateFrameTitle();
			window.vcp.setCanvas(null);
			// Each child of the animation (the frame group and any audio tracks) is emptied by
			// replaceAll with an empty array through the frame tree's model, so the tree hears of
			// the removal.
			for (int i = 0; i < window.animation.getChildCount(); i++) {
				window.animation.getChildAt(i).replaceAll(new
DocumentNode[0], 0, (DefaultTreeModel) window.frameTree.getModel());
			}
			window.docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
			window.timeline.reset();
			window.storyboard.repaint();
			window.updateMenus();
		}
		
		/**
		 * Background jobs may still be changing the document, so they are waited for first; a
		 * cancelled wait throws UserCancelledException instead of saving.
		 */
		public boolean save() {
			window.waitForBackgroundJobs();
			return super.save();
		}
		
		/**
		 * Needs a saved file: without one an error is shown and nothing happens. After
		 * confirmation the file lock is released, the window is emptied and the file is loaded
		 * again with true as the second argument, so the same window is reused.
		 */
		public void revertFile() throws IOException {
			File savedFile = getSavedFile();
			if (savedFile == null) {
				MessageDialog.showErrorDialog(window, Strings.getDefaultStrings().get("RevertError"));
				return;
			}
			boolean confirmed = MessageDialog.showWarningDialog(window, Strings.getDefaultStrings().get("RevertWarning"), true);
			if (!confirmed) {
				return;
			}
			setFileLocking(savedFile, false);
			window.docEditor.reset();
			window.load(savedFile, true);
			window.actionManager.revertPerformed(); // clear changes (since last saved) marker
			window.updateMenus();
		}
		
		/**
		 * Last destination chosen; when no saved file exists, saveFile passes it to the save
		 * dialog as the starting file.
		 */
		File lastSavedFile;
		final FRWindow window;

		public File getLastSavedFile() {
			return lastSavedFile;
		}
		
		public void setLastSavedFile(File nLastSavedFile) {
			lastSavedFile = nLastSavedFile;
		}
		
		/**
		 * Writes the document to its saved file, or asks for a destination first when there is
		 * none, it cannot be written, or isVB2Doc recognizes it, so such a file is never written
		 * over. The project is trimmed, the ruler state stored, and XMLZipWriter writes under the
		 * editor's file lock. Returns true on success; a cancel or an error restores the previous
		 * saved file and returns false.
		 */
		public boolean saveFile() throws IOException {
			File save = null;
			File previous = getSavedFile();
			boolean ret = false;
			FeedbackMonitor feedbackMonitor = null;
			try {
				save = getSavedFile();
				if ((save == null) || (!save.canWrite()) || (isVB2Doc(save))) {
					
					// The old lock is released and its channel closed before the dialog, so the
					// file is not held while another destination is chosen.
					FileLock fileLock = getFileLock();
					if (fileLock != null && fileLock.isValid()) {
						try {
							fileLock.release();
							fileLock.channel().close();
						} catch (IOException e) {
							ErrorManager.println(e);
						}
					}
					
					// A one-element array lets the dialog runnable on the event thread hand the
					// chosen file back to this thread; it starts from the current file when there
					// is one, otherwise from the last saved file.
					final File[] f = new File[] { getLastSavedFile() };
					final String lastSaveName = getName();
					if (save != null) {
						f[0] = save;
					}
					// ask the user for the destination on the event thread; f[0] stays null if cancelled
					// The save dialog (SaveAsDialogRunnable) adds the document suffix and confirms overwriting.
					MiscAWT.runInEventDispatchThread(true, new SaveAsDialogRunnable(this, f, lastSaveName));
					if (f[0] == null) {
						throw new UserCancelledException();
					}
					save = f[0];
				}
				
				// The indeterminate monitor is handed to trimProject and then to the writer, which
				// can update it.
				feedbackMonitor = window.showFeedbackMonitor(Strings.Get("WritingFile"), Strings.Get("SavingProgressDialogTitle"));
				feedbackMonitor.setIndeterminate(true); // initially
				feedbackMonitor.setNote(Strings.Get("CleaningProject"));
				window.trimProject(feedbackMonitor);
				// The ruler setting is stored on the animation as "true" or "false"; setAnimation
				// reads it back when the document is opened.
				window.animation.setValue("rulers visible", new Boolean(window.vcp.areRulersVisible()).toString());
				XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(window.animation, save.getName(), save.getPath()), true, getFileLock());
				writer.setFeedbackMonitor(feedbackMonitor);
				writer.run();
				// A template save finishes here without recording the file as the saved file or
				// marking the document saved, and it clears the template flag.
				if (isTemplate()) {
					feedbackMonitor.finish();
					setTemplate(false);
					return true;
				}
				// The writer's file, rather than save, becomes the saved file, the
				// recent-documents entry and the source of the animation's new name.
				setSavedFile(writer.file);
				window.actionManager.savePerformed();
				RecentDocumentMenu.documentOpened(getSavedFile(), System.currentTimeMillis());
				window.updateFrameTitle();
				window.updateMenus(); // the dirty marker and Save follow the clean state, as after a revert
				feedbackMonitor.finish();
				String fileNameWithoutSuffix = MiscIO.getFileNameWithoutSuffix(writer.file.getName());
				window.animation.setName(fileNameWithoutSuffix);
				ret = true;
			} catch (UserCancelledException e) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(previous);
			} catch (Exception e) {
				if (feedbackMonitor != null) {
					feedbackMonitor.finish();
				}
				setSavedFile(previous);
				ErrorManager.showErrorDialog(Strings.Get("SavingError",
					e.getLocalizedMessage()));
				ErrorManager.println(e);
			}
			if (feedbackMonitor != null) {
				feedbackMonitor.finish();
			}
			return ret;
		}
		
	} // class FRWindow.FRDocumentEditor

	/**
	 * Selection model that keeps selections to one kind at a time (visual items or audio tracks),
	 * refuses selecting the frame group itself, falls back to a canvas when nothing valid is
	 * chosen, and switches the window's side panel and drawing mode to suit what is selected.
	 */
	static class FRSelectionModel extends SimpleSelectionModel {

		public FRSelectionModel(FRWindow nWindow) {
			window = nWindow;
			// Records the leading selection just before each change, so setSelection can tell what
			// was selected before.
			addPreChangeListener(new PreChangeListener() {
				public void preChange() {
					previousSelection = getLeadingSelection();
				}
			});
		}
		
		public DocumentNode getPreviousSelection() {
			return previousSelection;
		}
		
		/**
		 * Extends the selection only when the current selection and the new objects are all visual
		 * components, or all audio tracks; any other mix replaces the selection. Example: with a
		 * frame selected, adding an audio track replaces the frame with the track.
		 */
		public void addObjects(DocumentNode[] objectsArray) {
			if (objectsArray == null || objectsArray.length == 0 || objectsArray[0] == null) {
				return;
			}
			DocumentNode[] selection = getSelection();
			if (selection != null && selection.length > 0 && selection[0] != null) {
				if (assignableArray(selection, objectsArray, VisualComponent.class)) {
					super.addObjects(objectsArray);
					return;
				} else if (assignableArray(selection, objectsArray, AudioTrack.class)) {
					super.addObjects(objectsArray);
					return;
				}
			}
			setSelection(objectsArray);
		}
		
		/**
		 * True when every element of both arrays is an instance of c; two empty arrays give true.
		 */
		private boolean assignableArray(Object[] selection, Object[] newObjects, Class c) {
			for (int i = 0; i < selection.length; i++) {
				if (!c.isAssignableFrom(selection[i].getClass())) {
					return false;
				}
			}
			for (int i = 0; i < newObjects.length; i++) {
				if (!c.isAssignableFrom(newObjects[i].getClass())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Applies the window's selection rules before calling the superclass. Selecting visualRoot
		 * alone is refused with false. A multi-selection is filtered by the kind of its first
		 * element, then a first element that is not inside this animation is dropped, and an empty
		 * result falls back to a canvas. Afterwards it may show the Options tab, leave a drawing
		 * tool and update transform and paint handles.
		 */
		public boolean setSelection(DocumentNode[] newSelection) {
			if (newSelection != null && newSelection.length == 1 && newSelection[0] == window.visualRoot) {
				return false;
			} else if (newSelection != null && newSelection.length > 1 && newSelection[0] != null) {
				// Components are kept first and groups after them, so the order can change.
				// Example: member, audio entry, group becomes member, group.
				if (newSelection[0] instanceof VisualComponent || newSelection[0] instanceof VisualCanvasGroup) {
	                ArrayList filteredSelection = new ArrayList();
	                filteredSelection.addAll(
	                    Arrays.asList(
	                        DocumentNodeUtils.isolateInstancesOf(
	                            newSelection, VisualComponent.class)));
	                filteredSelection.addAll(
	                    Arrays.asList(
	                        DocumentNodeUtils.isolateInstancesOf(newSelection, VisualCanvasGroup.class)));

	                newSelection = DocumentNodeUtils.toDocumentNodeArray(filteredSelection);
				} else if (newSelection[0] instanceof AudioTrack) {
					newSelection = DocumentNodeUtils.isolateInstancesOf(newSelection, AudioTrack.class);
				}
			}
			// Walks up from the first element until a node whose parent is the animation; with
			// none the element is outside this document and its slot is set to null, which sends
			// it to the fallback below.
			if (newSelection != null && newSelection.length >= 1) {
				DocumentNode node = newSelection[0];
				while (node != null) {
					if (node.getParent() == window.animation) break;
					node = node.getParent();
				}
				if (node == null) {
					newSelection[0] = null;
				}
			}
			// Fallback for an empty or invalid selection: the previewed canvas, or, when that
			// canvas belongs to another document, the canvas before the one at the timeline's
			// selected time. Example: the timeline at 5.0 lies in frame C whose previous frame is
			// B, so B is selected; with no canvas at that time, canvas 0 is used.
			if (newSelection == null || newSelection.length == 0 || newSelection[0] == null) {
				VisualCanvas vc = window.getCanvas();
				if (vc != null && vc.getDocument().getRoot() != window.animation) {
					double time = window.timeline.getSelectedTime();
					vc = window.visualRoot.getCanvasAtTime(time);
					if (vc == null) {
						vc = window.visualRoot.getCanvas(0);
					} else {
						VisualCanvas vc2 = vc.getPreviousCanvas();
						if (vc2 != null) vc = vc2;
					}
				}
				if (vc != null) {
					newSelection = new DocumentNode[] { vc };
				}
			}
			boolean returnValue = super.setSelection(newSelection);
			// A group selected while no canvas is previewed previews the group's first canvas.
			if (newSelection != null && newSelection.length == 1 && newSelection[0] instanceof VisualCanvasGroup) {
				VisualCanvas vc = window.getCanvas();
				if (vc == null) window.vcp.setCanvas(
					((VisualCanvasGroup) newSelection[0]).getCanvas(0));
			}
			
			// choose the editing panel if a text item or an editable shape is selected:
			if (newSelection != null && newSelection.length == 1 && newSelection[0] instanceof VisualMember) {
				VisualMember m = (VisualMember) newSelection[0];
				boolean switchToEditingPanel = false;
				if (TextBubbleEditor.isTextOrTextBubble(m)) switchToEditingPanel = true;
				if (m instanceof VisualShape) {
					VisualShape s = (VisualShape) m;
					if (s.getVectorizer() != null) switchToEditingPanel = true;
					if (s.getTransientValue("CoolShapes.IsCoolShape") == Boolean.TRUE) switchToEditingPanel = true;
				}
				if (switchToEditingPanel) window.showEditingPanel();
			}
			
			// reselect SelectionMode if we're currently in ShapeMode and a shape isn't being
			// selected:
			if (window.getVisualCanvasPanel() != null &&
				(window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
					window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE ||
					window.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)) {
				// A drawing tool stays on only in two cases: no shape is being drawn and a plain
				// (non-transition) canvas is selected, which is what setMode itself selects; or a
				// shape is being drawn and the call reselected the previewed canvas without a
				// change. Anything else returns to the arrow tool.
				boolean switchToArrow = true;
				VisualMember currentShape = window.getVisualCanvasPanel().getModeShape();
				if (newSelection != null && newSelection.length == 1) {
					if (currentShape == null) {
						if (newSelection[0] instanceof VisualCanvas &&
							!(newSelection[0] instanceof TransitionCanvas)) {
							switchToArrow = false;
						}
					} else {
						if (!returnValue && newSelection[0] == window.vcp.getCanvas()) {
							switchToArrow = false;
						}
					}
				}
				if (switchToArrow) window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			}
			
			// When the selection changed away from a member, the transform controls return to
			// scaling.
			if (returnValue && previousSelection instanceof VisualMember) {
				window.setTransformControlsMode(VisualTransformControls.MODE_SCALING);
			}
			
			// With fill handles switched on, a selected canvas with an active texture fill hides
			// the paint handles; any other leading selection shows them.
			if (window.fillHandlesItem != null && window.fillHandlesItem.isSelected()) {
				if (getLeadingSelection() instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) getLeadingSelection();
					if (vc.isFillActive()) {
						window.vcp.setShowPaintHandles(!(vc.getFill() instanceof IsTexturePaint));
					}
				} else {
					window.vcp.setShowPaintHandles(true);
				}
			}
			return returnValue;
		}
		
		DocumentNode previousSelection;
		final FRWindow window;

	} // class FRWindow.FRSelectionModel

	/**
	 * Placeholder for an animation with no frames: two lines of text around buttons that add a
	 * blank frame, frames from a file, or frames from a folder, and a drop target for files. The
	 * border turns darker and thicker while a drag hovers over it.
	 */
	static class EmptyAnimationPanel extends LocalizedPanel {
		
		public EmptyAnimationPanel(FRWindow window) {
			super(new GridBagLayout());
			frameWindow = window;
			this.window = window;
			// The upper line is set at 18 points and the lower at 14.
			text1 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("emptyAnimationText1"), 18.0f);
			text2 = new SimpleTextBoxComponent(Strings.getDefaultStrings().get("emptyAnimationText2"), 14.0f);
			
			myToolbar = new Toolbar();
			
			// A move is accepted as a move and anything else as a copy; the border highlights while
			// the drag hovers, and a drop is handed on to the preview (EmptyAnimationDropListener).
			dropTargetListener = new EmptyAnimationDropListener(this);
			
			// Normal border is a 1 pixel gray line; while dragging, a 2 pixel dark gray line.
			normalBorder = new LineBorder(Color.gray, 1);
			draggingBorder = new LineBorder(Color.darkGray, 2);
				
			// Rows from top: a filler of weight 1, text1, the button toolbar, text2, and a second
			// filler of weight 1, so the content stays centered vertically.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 1.0;
			add(new JPanel(), c);
			c.gridy++;
			c.weighty = 0.0;
			c.insets = new Insets(5, 5, 5, 5);
			add(text1, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			
            // The buttons are built from the window's add-frame commands, so they run the same
            // actions as the Frame menu and the toolbar popup.
            ToolbarButton
                 addBlankFrameButton = new LocalizedToolbarButton(
                         window.actions.addFrameBlank,
                         3,
                         false, false, Strings.DEFAULT,
                         "Frames.addFrameBlank"),
                 addFrameFromFileButton = new LocalizedToolbarButton(
                         window.actions.addFrameFile,
                         3,
                         false, false, Strings.DEFAULT,
                         "Frames.addFrameFile"),
                 addFrameFromFolderButton = new LocalizedToolbarButton(
                         window.actions.addFrameFolder,
                         3,
                         false, false, Strings.DEFAULT,
                         "Frames.addFrameFolder");

            addBlankFrameButton.setIcon(
                    new ImageIcon(
                        FRWindow.class.getResource(
                        		"resources/toolbarMenuFrameBlank.png")));
            addFrameFromFileButton.setIcon(
                    new ImageIcon(
                        FRWindow.class.getResource(
                        		"resources/toolbarMenuFrameFile.png")));
            addFrameFromFolderButton.setIcon(
                    new ImageIcon(
                        FRWindow.class.getResource(
                        		"resources/toolbarMenuFrameFolder.png")));

            myToolbar.add(addBlankFrameButton);
            myToolbar.add(addFrameFromFileButton);
            myToolbar.add(addFrameFromFolderButton);
            myToolbar.setTextVisible(false);

			add(myToolbar, c);
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(text2, c);
			c.gridy++;
			c.weighty = 1.0;
			add(new JPanel(), c);
			setBorder(normalBorder);
			
			// Constructing a DropTarget with a component installs it on that component, so the
			// object needs no reference here.
			new DropTarget(this, dropTargetListener);
		}
		
		/**
		 * The two text components are not localized on their own, so their text is fetched again
		 * when the language changes.
		 */
		public void updateLocale(Locale locale) {
			text1.setText(Strings.Get("emptyAnimationText1"));
			text2.setText(Strings.Get("emptyAnimationText2"));
		}
		
		/**
		 * Set the border of the panel.
		 * @param draggingOver true to set the border to dragging over, false to set it to normal.
		 */
		public void setDraggingOver(boolean draggingOver) {
			if (draggingOver) {
				setBorder(draggingBorder);
			} else {
				setBorder(normalBorder);
			}
		}
		
		SimpleTextBoxComponent text1;
		SimpleTextBoxComponent text2;
		Toolbar myToolbar;
		
		DropTargetListener dropTargetListener;
		Border normalBorder, draggingBorder;
		final FRWindow frameWindow;
		/** The same window, under the name the drop listener reads. */
		final FRWindow window;

	} // class FRWindow.EmptyAnimationPanel

  // ********* VIEWMENU *********

  class ViewMenuListener implements ItemListener, ActionListener
	{
		
		/**
		 * Applies a View menu check item. Rulers and handles go straight to the preview, and the
		 * handle choices are saved to roaming preferences, which initializeMenuBar reads at
		 * startup. Guide items act only when the previewed canvas has guides, and lock and snap
		 * only while those guides are visible. updateMenus then resets the check marks to the real
		 * state.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			stopPlayback();

			Object src = e.getSource();
			Guides guides = null;
      if(vcp != null && vcp.getCanvas() != null)
			  guides = vcp.getCanvas().getGuides();

			if (src == showRulersItem) 
			{
        vcp.setRulersVisible(showRulersItem.isSelected());
			}
      else if (src == nodeHandlesItem) 
			{
        vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
        PreferenceManager.roaming.setBoolean("node.handles", nodeHandlesItem.isSelected());
			}
      else if (src == fillHandlesItem) 
			{
        vcp.setShowPaintHandles(fillHandlesItem.isSelected());
        PreferenceManager.roaming.setBoolean("fill.handles", fillHandlesItem.isSelected());
			}
      else if (src == showGuidesItem && guides != null) 
			{
        guides.setVisible(showGuidesItem.isSelected());
        vcp.repaint();
			}
      else if (src == lockGuidesItem && guides != null) 
			{
        if(guides.areVisible())
        {  
          guides.setLocked(lockGuidesItem.isSelected());
        }  
			}
      else if (src == snapGuidesItem && guides != null) 
			{
        if(guides.areVisible())
			    guides.setGuideSnapOn(snapGuidesItem.isSelected());
			}
			
			updateMenus();
		}

		/**
		 * Sets the preview's magnification from the chosen zoom item, then refreshes menus.
		 */
		public void actionPerformed(ActionEvent e)
		{
			stopPlayback();

			Object src = e.getSource();
 
      if (src == zoomItem_25) 
			{
        vcp.setMagnification(0.25);
      }
       else if (src == zoomItem_50) 
			{
        vcp.setMagnification(0.5);
      }
      else if (src == zoomItem_100) 
			{
        vcp.setMagnification(1.0);
      }
       else if (src == zoomItem_200) 
			{
        vcp.setMagnification(2.0);
      }
       else if (src == zoomItem_500) 
			{
        vcp.setMagnification(5.0);
      }
       else if (src == zoomItem_1000) 
			{
        vcp.setMagnification(10.0);
      }
			else if (src == zoomItem_TOFIT)
			{
        vcp.setMagnification("ZOOM TO FIT");
			}
			
			updateMenus();
		}
		
	}

  /**
   * Panel holding the onion-skin checkbox; toggling it repaints the preview, and isActive reports
   * the box's state.
   */
  static class OnionSkinPanel extends JPanel
  {
    LocalizedCheckBox button;
    ActionListener onionListener;
    final FRWindow frame;

    public boolean isActive()
    {
      return button.isSelected();
    }
     
    public OnionSkinPanel(FRWindow frame)
    {
      super(new GridBagLayout());

      this.frame = frame;

      button = new LocalizedCheckBox("OnionSkin");
      onionListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The panel is built during field initialization, before init creates vcp, so the
          // preview is checked for null.
          if(OnionSkinPanel.this.frame.vcp != null)
            OnionSkinPanel.this.frame.vcp.repaint();
        }
      };

      // The checkbox font is 11 points, or 14 when the inherited font is larger than 14. Example:
      // a 16 point default gives 14, a 12 point default gives 11.
      Font font = button.getFont();
      float fSize = 11;
      if(font.getSize2D() > 14)
        fSize = 14;

      button.setFont(font.deriveFont(fSize));

      GridBagConstraints gridConstraints = new GridBagConstraints();
      gridConstraints.gridx = 0;
      gridConstraints.gridy = 0;
      gridConstraints.weightx = 1.0f;
      gridConstraints.weighty = 0.0f;
      gridConstraints.fill = GridBagConstraints.BOTH;

      add(button, gridConstraints);
     
      button.addActionListener(onionListener);
      button.setToolTipText(new LocalizedString.Basic("OnionSkin_tip"));
    }

    /**
     * Enables or disables only the checkbox; updateMenus calls it with at least two canvases
     * needed in edit mode, one in capture mode.
     */
    public void setEnabled(boolean enab)
    { 
      button.setEnabled(enab);
    }
  }

  /*
  SelectionComparator orders tree nodes (in the visualComponent hierarchy) by
  an index summed over each node's chain of parents, up to the visual root.
  This can be used to sort an array of treeNode references.
  */
  class SelectionComparator implements Comparator 
  {
    /**
     * Sums a node's index in its parent with the index of each ancestor up to visualRoot (or a
     * node without a parent), does the same for the other node, and returns the difference.
     * Example: a frame at index 2 of a group that sits at index 1 of visualRoot scores 3; a frame
     * at index 0 of visualRoot scores 0, so it sorts first. Objects that are not document nodes
     * compare equal.
     */
    public int compare(Object o1, Object o2) 
    {
      // Tree views are unwrapped, so rows taken from the frame tree sort by their document nodes.
      if(o1 instanceof com.t4l.tree.DocumentNode.TreeNodeView
          && o2 instanceof com.t4l.tree.DocumentNode.TreeNodeView)
      {
        o1 = ((com.t4l.tree.DocumentNode.TreeNodeView)o1).getDocumentNode();
        o2 = ((com.t4l.tree.DocumentNode.TreeNodeView)o2).getDocumentNode();
      }

      if (o1 instanceof com.t4l.tree.DocumentNode && o2 instanceof com.t4l.tree.DocumentNode)
      {
        com.t4l.tree.DocumentNode dn = (com.t4l.tree.DocumentNode)o1;
        DocumentNode parent = dn.getParent();
        int i1 = parent.getIndex(dn);
        int i2 = 0;
        while(parent.getParent() != null && parent != visualRoot)
        {
          dn = parent;
          parent = parent.getParent();
          i1 += parent.getIndex(dn);
        }

        dn = (com.t4l.tree.DocumentNode)o2;
        parent = dn.getParent();
        i2 = parent.getIndex(dn);
        while(parent.getParent() != null && parent != visualRoot)
        {
          dn = parent;
          parent = parent.getParent();
          i2 += parent.getIndex(dn);
        }

        return (i1-i2);
      }
      else
        return 0;
    }
  
  }

	/**
	 * Main toolbar. It creates the window's toolbar buttons from the shared commands, stores them
	 * in the window's fields for updateMenus and updateModeButtons, and lays them out in groups
	 * split by separators.
	 */
	static class HorizontalToolbar extends Toolbar
	{
		final FRWindow frame, window;
	
		public HorizontalToolbar(FRWindow frame)
		{
			// Both fields name the same window; init runs here, during the window's field
			// initialization.
			this.frame = this.window = frame;
      init();
		}

    public void init()
    {
    	frame.copyButton = frame.actions.makeToolbarButton(frame.actions.copy, false, false);
      frame.pasteButton = frame.actions.makeToolbarButton(frame.actions.paste, false, false);
      frame.undoButton = frame.actions.makeToolbarButton(frame.actions.undo, false, false);
      
      frame.duplicateButton = frame.actions.makeToolbarButton(frame.actions.duplicate, false, false);
      frame.groupButton = frame.actions.makeToolbarButton(frame.actions.group, false, false);
      frame.ungroupButton = frame.actions.makeToolbarButton(frame.actions.ungroup, false, false);

      frame.addTextButton = frame.actions.makeToolbarButton(frame.actions.addText, false, false);
     	frame.resizeButton = frame.actions.makeToolbarButton(frame.actions.resize, false, false);

      // The add-shape popup starts with no items; initializeShapes later replaces it with the
      // thumbnail popup.
      AbstractAction[] addShapeActions = {};
      boolean[] vertical = {};
      frame.addShapeButton = frame.actions.makeToolbarPopup(frame.actions.addShape, addShapeActions, vertical, false, true, false, false);

      AbstractAction[] arrowActions = {frame.actions.scaleArrowTool,
                                       frame.actions.rotateArrowTool,
                                       frame.actions.skewArrowTool};
      boolean[] isSysIcon = new boolean[arrowActions.length];
      frame.arrowToolButton = frame.actions.makeToolbarPopup(frame.actions.arrowTool, arrowActions, isSysIcon, false, true, true, false);
      // Opening the arrow tool's popup stops playback, as the other view changes do.
      frame.arrowToolButton.getPopupMenu().addPopupMenuListener(new PopupMenuListener()
      {
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
          frame.stopPlayback();
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
        }

        public void popupMenuCanceled(PopupMenuEvent e)
        {
        }
      });
      // Arms the popup item that matches the current transform mode.
      frame.arrowToolButton.getPopupMenu().addPopupMenuListener(new ArrowToolPopupArmer(this));

      frame.pencilToolButton = frame.actions.makeToolbarButton(frame.actions.pencilTool, false, true);
      frame.penToolButton = frame.actions.makeToolbarButton(frame.actions.penTool, false, true);

      frame.addAudioButton = frame.actions.makeToolbarButton(frame.actions.addAudioRecord, false, false);

      // The three popup items are taken by position 0, 1, 2 to set their icons, so they must stay
      // in the order of addFrameActions.
      AbstractAction[] addFrameActions = {frame.actions.addFrameBlank,
                                          frame.actions.addFrameFile,
                                          frame.actions.addFrameFolder};
      boolean[] isEnabled = {true, true, true};
      frame.addFrameToolbarButton = frame.actions.makeToolbarPopup(frame.actions.addFrame, addFrameActions, isEnabled, false, false, true, false);
      MenuElement[] menuItems = frame.addFrameToolbarButton.getPopupMenu().getSubElements();
      JMenuItem menuItem = (JMenuItem)menuItems[0];
      menuItem.setIcon(new ImageIcon(FRWindow.class.getResource("resources/toolbarMenuFrameBlank.png")));
      menuItem =(JMenuItem)menuItems[1];
      menuItem.setIcon(new ImageIcon(FRWindow.class.getResource("resources/toolbarMenuFrameFile.png")));
      menuItem =(JMenuItem)menuItems[2];
      menuItem.setIcon(new ImageIcon(FRWindow.class.getResource("resources/toolbarMenuFrameFolder.png")));

      // Order of the groups: open, save and make; copy, paste and undo; duplicate, group and
      // ungroup; add frame and audio; the drawing tools; resize.
      add(frame.actions.makeToolbarButton(frame.actions.openAnimation, false, false));
      add(frame.actions.makeToolbarButton(frame.actions.saveAnimation, false, false));
      add(frame.actions.makeToolbarButton(frame.actions.makeAnimation, false, false));
      addSeparator();
      add(frame.copyButton);
      add(frame.pasteButton);
      add(frame.undoButton);
      addSeparator();
      add(frame.duplicateButton);
      add(frame.groupButton);
      add(frame.ungroupButton);
      addSeparator();
      add(frame.addFrameToolbarButton);
      add(frame.addAudioButton);
      addSeparator();

      add(frame.arrowToolButton);
      add(frame.addTextButton);
      add(frame.addShapeButton);
      add(frame.pencilToolButton);
      add(frame.penToolButton);

      addSeparator();
      add(frame.resizeButton);
    }

    /**
     * Enables or disables the buttons of this toolbar that run the given command. Only the
     * buttons change: the menu items of the same command keep their own state.
     */
    public void setEnabled(javax.swing.Action action, boolean b)
    {
      // Only the toolbar's direct children are checked, and a button matches when its Action is
      // the same object.
      for(int a = 0; a < getComponentCount(); a++)
      {
        java.awt.Component c = getComponent(a);
        if(c instanceof javax.swing.AbstractButton && ((javax.swing.AbstractButton)c).getAction() == action)
          c.setEnabled(b);
      }
    }

	}

  /**
   * Builds the window. init must run before the timeline, which needs the animation, selection
   * model, document editor and action manager; the layout is then assembled, listeners attached,
   * menus built and the window blocked until registration is checked.
   */
  public FRWindow() {

    super("Frames");

    // The library utilities are initialized before the library panel that relies on them is
    // created.
    LibraryUtils.initialize(this, FRRegistrar.global.getCode());
    library = new FRLibraryPanel(this);

    // Closing is handled by the window and document managers, so Swing does nothing on its own.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setIconImage();

    init();

    timeline = new FRTimeline(this, animation.getListModelView(), 0, 24,
        selectionModel, docEditor, actionManager);
    timeline.setInverted(true);

    // A failure building the frame tree is printed and construction goes on.
    try {
      frameTree = new FRFrameTree(this);
    } catch (Throwable e) {
      System.out.println(e);
      e.printStackTrace();
    }

    // Camera mirroring defaults to off when the preference has never been stored.
    if (!PreferenceManager.roaming.containsKey("dvcamera.mirror")) {
      PreferenceManager.roaming.setBoolean("dvcamera.mirror", false);
    }

   
    getDefaultDimension();
    // The capture panel is built at 324 by 240.
    capturePanel =
        new NoSnapshotCapturePanel(this, this, new Dimension(324, 240), false, false);

    // A "mode change" whose new value is the string "capture_panel" shows the preview card and
    // enables the snapshot button; any other value shows the capture card and disables it.
    capturePanel.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName() != null
            && evt.getPropertyName().equals("mode change")) {
          if (evt.getNewValue() == "capture_panel") {
            cardLayout.show(cardPanel, "vcp");

            snapshotButton.setEnabled(true);
          } else {
            cardLayout.show(cardPanel, "capture");
            snapshotButton.setEnabled(false);
          }
        }

      }
    });

    cardPanel.add(capturePanel, "capture");

    docManager.addDocumentEditor(docEditor);

    selectionModel.addChangeListener(selectionModelListener);

    
    // Must come before buildDurationEditorPanel, which reads the duration editor from the editing
    // panel.
    editingPanel = new FREditingPanel(this);

    storyboard = new FRStoryboard(this);

    vcp.addPropertyChangeListener(vcpListener);

    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c;
    c = new GridBagConstraints();

    // A second set of add-frame buttons for the area under the left tabs, built from the same
    // commands as the toolbar popup.
    LocalizedToolbarButton addBlankFrameButton =
        new LocalizedToolbarButton(actions.addFrameBlank, 3,
            false, false, Strings.getDefaultStrings(), "Frames.addFrameBlank");
    LocalizedToolbarButton addFrameFromFileButton =
        new LocalizedToolbarButton(actions.addFrameFile, 3,
            false, false, Strings.getDefaultStrings(), "Frames.addFrameFile");
    LocalizedToolbarButton addFrameFromFolderButton =
        new LocalizedToolbarButton(actions.addFrameFolder,
            3, false, false, Strings.getDefaultStrings(),
            "Frames.addFrameFolder");

    addFrameToolbar.add(addBlankFrameButton);
    addFrameToolbar.add(addFrameFromFileButton);
    addFrameToolbar.add(addFrameFromFolderButton);
    addFrameToolbar.setTextVisible(false);

    snapshotButton.setIcon(new PaddedIcon(Tech4Learning
        .getIcon("frames/resources/buttonSnapPicture.png"), new Insets(0, 1, 0,
        0)));

    snapshotButton.setToolTipText(new LocalizedString.Basic("CAPTURE_TIP"));
    snapshotButton.setOpaque(false);
    snapshotButton.setBorderPainted(false);


    // Outer padding of 5 pixels top and bottom and 10 at the sides, reduced to 2 and 4 in
    // low-resolution mode.
    int frameTopPadding = 5;
    int frameBottomPadding = 5;
    int frameLeftPadding = 10;
    int frameRightPadding = 10;

    if (Application.LOW_RESOLUTION_MODE) {
      frameTopPadding = 2;
      frameBottomPadding = 2;
      frameLeftPadding = 4;
      frameRightPadding = 4;
    }

    // Grid of the content pane: row 0 the toolbar across all columns; rows 1 and 2 the left panel,
    // the card panel over the middle panel, and the right tabs; then the timeline panel across all
    // columns below.
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 10;
    c.weighty = 0;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(frameTopPadding, frameLeftPadding, 5,
        frameRightPadding);
    c.gridwidth = GridBagConstraints.REMAINDER;
    JPanel toolbarPanel = new JPanel(new GridBagLayout());
    getContentPane().add(toolbarPanel, c);

    c.gridy++;
    c.gridwidth = 1;
    c.weightx = 0.0;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, frameLeftPadding, 0, frameRightPadding);

    
    // The frame tree scrolls only vertically.
    frameScrollPane = new JScrollPane(frameTree);
    frameScrollPane
        .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(leftTabs);
    OptionsTabbedPaneUI ui2 = new OptionsTabbedPaneUI(rightTabs);
    leftTabs.setUI(ui);
    rightTabs.setUI(ui2);

    leftTabs.add(frameScrollPane, "FrameList");
    leftTabs.add(storyboard, "Storyboard");

    // The left tabs, tree and storyboard are fixed at 250 by 200 for minimum, preferred and
    // maximum size, so the left column does not grow with the window.
    int lwidth = 250;
    int lheight = 200;
    frameScrollPane.setMinimumSize(new Dimension(lwidth, lheight));
    storyboard.setMinimumSize(new Dimension(lwidth, lheight));
    leftTabs.setMinimumSize(new Dimension(lwidth, lheight));
    frameScrollPane.setPreferredSize(new Dimension(lwidth, lheight));
    storyboard.setPreferredSize(new Dimension(lwidth, lheight));
    leftTabs.setPreferredSize(new Dimension(lwidth, lheight));
    frameScrollPane.setMaximumSize(new Dimension(lwidth, lheight));
    storyboard.setMaximumSize(new Dimension(lwidth, lheight));
    leftTabs.setMaximumSize(new Dimension(lwidth, lheight));

    JPanel middlePanel = new JPanel(new GridBagLayout());

    // The left panel spans two rows so it stands beside both the preview and the controls under
    // it.
    c.gridheight = 2;
    JPanel leftPanel = new JPanel(new GridBagLayout());
    getContentPane().add(leftPanel, c);
    c.gridx++;
    c.weightx = 1;
    c.gridheight = 1;

    // The preview and the empty placeholder join the capture card already added.
    cardPanel.add(vcp, "vcp");
    cardPanel.add(emptyPanel, "empty");
    getContentPane().add(cardPanel, c);

    c.gridy++;
    c.weighty = 0;

    getContentPane().add(middlePanel, c);

    c.gridx++;
    c.weightx = 0.0;
    c.gridy--;
    c.gridheight = 2;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, frameLeftPadding, 0, frameRightPadding);

    // Options tab content: the editing panel in the center and the duration editor panel along the
    // bottom.
    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BorderLayout(0, 4));
    optionsPanel.add(editingPanel, BorderLayout.CENTER);

    JPanel durationPanel = buildDurationEditorPanel();
    optionsPanel.add(durationPanel, BorderLayout.SOUTH);

    getContentPane().add(rightTabs, c);

    JPanel ppp = new JPanel();
    ppp.add(new JLabel("hello"));
    ppp.setBorder(new RoundedBorder());

    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new JPanel(), c);

    // The timeline panel goes below the filler, two rows down, across all columns.
    c.gridy += 2;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx = 0;
    c.weighty = 0.0;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, frameLeftPadding, frameBottomPadding,
        frameRightPadding);
    c.gridheight = 1;

    JPanel timelinePanel = new JPanel(new GridBagLayout());
    getContentPane().add(timelinePanel, c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    // Left panel: the tabs above, taking all extra height, and a stub panel below with the
    // add-frame buttons and the onion-skin box.
    leftPanel.add(leftTabs, c);

    StubPanel stubPanel = new StubPanel(new GridBagLayout());
    c.gridy++;
    c.weighty = 0.0;
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.HORIZONTAL;
    leftPanel.add(stubPanel, c);
    
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(5, 4, 2, 2);
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    if (!Application.LOW_RESOLUTION_MODE) stubPanel.add(addFrameToolbar, c);

    c.gridx = 1;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(5, 0, 2, 8);
    stubPanel.add(onionSkin, c);

    // The shape popup is built on the event dispatch thread since it creates popups and sets
    // button icons; a failure is logged and construction goes on.
    try {
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          initializeShapes();
        }
      });
    } catch (Exception e) {
      ErrorManager.println(e);
    }

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = 1;
    c.gridheight = 1;
    middlePanel.add(previewControls, c);

    // OverlayLayout stacks the two control layers in the same area.
    previewControls.setLayout(new OverlayLayout(previewControls));
    previewControls.add(previewControls1);
    previewControls.add(previewControls2);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 0, 0, 0);
    c.anchor = GridBagConstraints.NORTHWEST;

    JToolBar modeToolbar = new JToolBar();
    modeToolbar.setFloatable(false);
    modeToolbar.add(editButton);
    modeToolbar.add(cameraButton);

    editButton.setToolTipText(new LocalizedString.Basic("EDIT_MODE_TIP"));
    cameraButton.setToolTipText(new LocalizedString.Basic("CAMERA_MODE_TIP"));

    previewControls1.add(modeToolbar, c);

    // Low-resolution mode pushes the duration label to the bottom with a filler and leaves the
    // size label out.
    if (Application.LOW_RESOLUTION_MODE) {
      c.gridy++;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.VERTICAL;
      previewControls1.add(new JPanel(), c);
      
      c.gridy++;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      previewControls1.add(durationLabel, c);
    } else {
      c.gridy++;
      previewControls1.add(durationLabel, c);
      c.gridy++;
      previewControls1.add(sizeLabel, c);
    }

    // Both labels use an 11 point font derived from the size label's font.
    sizeLabel.setFont(sizeLabel.getFont().deriveFont(11f));
    durationLabel.setFont(sizeLabel.getFont());

    c.anchor = GridBagConstraints.SOUTHWEST;

    previewControls.setOpaque(false);
    previewControls1.setOpaque(false);
    previewControls2.setOpaque(false);

    previewControls2.add(editModeControls, "edit");
    previewControls2.add(cameraModeControls, "camera");

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(5, 0, 0, 0);
    c.anchor = GridBagConstraints.NORTH;

    c.anchor = GridBagConstraints.NORTH;
    // The playback controller is created here and placed on the edit card.
    controller = new FRController(this);
    editModeControls.add(controller, c);
    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    editModeControls.add(JobManager.background.createLabeledIdler(), c);
    c.gridy++;
    c.anchor = GridBagConstraints.SOUTHEAST;

    c.gridy++;

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(3, 3, 3, 3);
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;

    c.gridx = 0;
    c.gridy = 0;

    // The zoom buttons are moved down by the timeline thumb's height plus the timeline's top inset
    // plus 5 pixels, so they line up with the tracks rather than the time ruler.
    BasicTimelineUI tui = timeline.getUI();

    int trackOffset = tui.getThumbHeight() + timeline.getInsets().top + 5;

    c.insets = new Insets(trackOffset, 0, 0, 5);
    c.weightx = 0.0;
    c.weighty = 0;
    timelinePanel.add(zoomInTimeline, c);
    c.gridy++;
    c.insets = new Insets(0, 0, 0, 5);
    timelinePanel.add(zoomOutTimeline, c);
    c.gridy++;
    c.weighty = 1.0;
    c.insets = new Insets(0, 0, 0, 0);
    timelinePanel.add(new JPanel(), c);

    c.gridx++;
    c.gridy = 0;
    c.weightx = 1;
    c.gridheight = GridBagConstraints.REMAINDER;
    timelinePanel.add(timeline, c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.insets = new Insets(5, 0, 0, 0);

    cameraModeControls.add(snapshotButton, c);

    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    cameraModeControls.add(JobManager.background.createLabeledIdler(), c);

    // Both zoom buttons share addTimelineZoomActionListener; zoom-out starts disabled, and the
    // listener enables it once the zoom is above 0.
    zoomInTimeline.addActionListener(addTimelineZoomActionListener);

    zoomOutTimeline.addActionListener(addTimelineZoomActionListener);
    zoomOutTimeline.setEnabled(false);

    timeline.addKeyListener(timelineKeyListener);

    timeline.addPropertyChangeListener(timelineListener);

    rightTabs.add(optionsPanel, "Options");
    rightTabs.add(library, "Library");

    // The right tabs are 250 wide with a minimum and preferred height of 300.
    Dimension d2 = new Dimension(250, 300);
    rightTabs.setPreferredSize(d2);
    rightTabs.setMinimumSize(d2);
    d2.height = 900;
    rightTabs.setMaximumSize(d2);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;

    toolbarPanel.add(toolbar, c);

    c.gridx++;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.NORTHEAST;

    // Warning icon shown only when the screen check set screenSizeWrong; clicking it repeats the
    // check against 1024 by 768.
    JButton warningButton =
        new JButton(new ImageIcon(Tech4Learning.class
            .getResource("resources/warning.gif")));
    warningButton.setUI(new EmptyButtonUI(true));
    warningButton.setVisible(Frames.screenSizeWrong);

    warningButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Frames.checkMinimumRequirements(FRWindow.this, new Dimension(1024, 768),
            "Frames", false, false, false);

      }
    });

    toolbarPanel.add(warningButton, c);

    // Packed once the layout is complete, so the preferred sizes above give the first window size.
    pack();

    addWindowListener(soundWindowListener);
    // Deactivating the window ends text editing in the current frame.
    addWindowListener(new DeselectTextOnDeactivate(this));

    // The mode listener is attached before editButton is selected, but that selection starts no
    // switch because wasInCameraMode is still false.
    cameraButton.addChangeListener(modeListener);
    editButton.addChangeListener(modeListener);

    snapshotButton.setUI(new CircleButtonUI(37f));

    ButtonGroup bg = new ButtonGroup();
    bg.add(cameraButton);
    bg.add(editButton);

    editButton.setSelected(true);

    cameraButton.setUI(new RoundedBorderUI());
    editButton.setUI(new RoundedBorderUI());
    cameraButton.setBorder(new EmptyBorder(3, 4, 3, 4));
    editButton.setBorder(new EmptyBorder(3, 4, 3, 4));
    cameraButton.setOpaque(false);
    editButton.setOpaque(false);
    cameraButton.setBorderPainted(false);
    editButton.setBorderPainted(false);
    cameraButton.setContentAreaFilled(false);
    editButton.setContentAreaFilled(false);

    // Adds a camera snapshot as a new frame. Names come from the document's "snapshotCounter",
    // starting at 1: the first snapshot uses 1 and stores 2, so the next gets 2. The image is
    // added as JPEG-encoded with the camera flag, which stretches it to the frame and uses add
    // type 4.
    snapshotButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        Dimension d =
            PreferenceManager.roaming.getDimension("Frames.frameDimension",
                new Dimension(800, 600));
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if (w <= 0) w = d.width; // default
        if (h <= 0) h = d.height; // default
        Dimension result = new Dimension(w, h);
        BufferedImage bi = capturePanel.getCaptureImage(false);

        Number n = (Number) visualRoot.getValue("snapshotCounter");
        if (n == null)
          n = new Integer(1);
        int ctr = n.intValue();
        String name = Strings.Get("SnapshotFrameName", ctr++);

        visualRoot.setValue("snapshotCounter", new Integer(ctr));
        addFrame(bi, name, true, true);
      }
    });

    // The chosen left tab is restored from the roaming preference and saved again on each change.
    int p = PreferenceManager.roaming.getInt("frame.storyboard.tab", 0);
    leftTabs.setSelectedIndex(p);

    leftTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int p = leftTabs.getSelectedIndex();
        PreferenceManager.roaming.setInt("frame.storyboard.tab", p);
        updateMenus();
      }
    });
    
    // A double click on the preview or the timeline brings the Options tab to the front.
    MouseListener doubleClickListener = new DoubleClickShowsOptions(this);

    // Double clicks on the preview or the timeline both bring the Options tab forward.
    vcp.getContentPanel().addMouseListener(doubleClickListener);
    timeline.addMouseListener(doubleClickListener);

    // Choosing the Library tab while a drawing tool is active turns the tool off and clears the
    // selection; the Library tab is selected again in case a listener of those changes brought
    // Options forward.
    rightTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent arg0) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) return;
        if (rightTabs.getSelectedIndex() == 1
            && vcp.getMode() != VisualCanvasPanel.NO_MODE) {
          vcp.setMode(VisualCanvasPanel.NO_MODE);
          getSelectionModel().setSelection(new DocumentNode[0]);
          if (rightTabs.getSelectedIndex() != 1) {
            rightTabs.setSelectedIndex(1);
          }
        }

      }
    });

    // Menus are built after the preview exists, since initializeMenuBar sets the preview's handle
    // display.
    preferencesPrepare();

    initializeMenuBar();

    getActionManager().addActionListener(actionManagerListener);
    updateMenus();

    // The window stays blocked until blockRegRunnable sees the registration check finished.
    block();

    ActionManager.scheduleTimedRunnable(blockRegRunnable, 50L);

    WindowManager.handleNewFrame(this, false, false, false);

    // Gaining focus in the storyboard or frame tree ends any text editing in the preview.
    FocusListener textFocusListener = new FocusListener() {
      public void focusGained(FocusEvent e) {
        deselectText.run();
      }

      public void focusLost(FocusEvent e) {
        // empty
      }
    };
    storyboard.addFocusListener(textFocusListener);
    frameTree.addFocusListener(textFocusListener);

    leftTabs.setToolTipTextAt(0, Strings.Get("FrameList_tip"));
    leftTabs.setToolTipTextAt(1, Strings.Get("Storyboard_tip"));

    rightTabs.setToolTipTextAt(0, Strings.Get("Options_tip"));
    rightTabs.setToolTipTextAt(1, Strings.Get("Library_tip"));

    // Both gaining and losing focus record the component and time, so selectAll knows the last of
    // these views in use even after a menu took focus.
    FocusListener focusListener = new FocusListener() {
      public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        lastMainComponentWithFocus = src;
        lastMainComponentFocusTime = System.currentTimeMillis();
      }

      public void focusGained(FocusEvent e) {
        focusLost(e);
      }
    };

    storyboard.list.addFocusListener(focusListener);
    
    frameTree.addFocusListener(focusListener);
    timeline.addFocusListener(focusListener);
    vcp.getContentPanel().addFocusListener(focusListener);

    // Every action stops playback before it is performed.
    actionManager.addPreActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent a) {
        Action action = (Action) a.getSource();
        stopPlayback();
      }
    });

    // A "play" event starts the timeline's playback repaint; every playback event refreshes the
    // editing panel. Both are queued on the event thread.
    controller.addPlaybackActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if ("play".equals(e.getActionCommand())) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              timeline.startPlayRepaint();
            }
          });
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            editingPanel.updateEverything();
          }
        });

      }
    });

    // Applies the recorded stroke and fill to newly added objects.
    actionManager.addActionListener(new AddActionListener(this));
  }

  /**
   * After an AddAction of type 0, gives each added object the recorded stroke and fill and
   * refreshes the editing panel, except while freehand drawing. An add that reports state 3
   * repaints the preview's content panel.
   */
  class AddActionListener implements ActionListener {

    ApplicationFrame frame;

    public AddActionListener(ApplicationFrame frame) {
      this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src instanceof AddAction) {
        AddAction action = (AddAction) src;
        if (action.getType() == 0) {
          Object[] obj = action.getChangedObjects();
          for (int a = 0; a < obj.length; a++) {
            assignRecordedAttributes(obj[a]);
          }
          if (getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE) {
            getEditingPanel().updateEverything();
          }
        }
        if (action.getState() == 3) {
          VisualCanvasPanel vcp = getVisualCanvasPanel();
          if (vcp != null) {
            vcp.getContentPanel().repaint();
          }
        }
      }
    }
  };

	/**
	 * Wraps the duration editor's static panel in a rounded border and tints it with the darkened
	 * background color, so it stands apart from the editing panel above it in the Options tab.
	 */
	private JPanel buildDurationEditorPanel()
	{
		FRCanvasDurationEditor durationEditor = editingPanel.getCanvasDurationEditor();
		JPanel durationPanel = new JPanel();
		durationPanel.setLayout(new GridLayout(1,1));
		durationPanel.setBorder(new RoundedBorder(MiscAWT.getDarkenedBackgroundColor(),1));
		durationPanel.add(durationEditor.getStaticPanel());
		MiscAWT.tintPanel(durationEditor.getStaticPanel(),MiscAWT.getDarkenedBackgroundColor());
		durationEditor.getStaticPanel().setBackground(MiscAWT.getDarkenedBackgroundColor());

		return 	durationPanel;
	}

	/**
	 * Opens the page dialog for the previewed canvas alone with page scaling, after resetting the
	 * print preferences; errors are printed and the dialog is skipped.
	 */
	final void doPrint()
	{
		try
		{
			Paintable paintables[] = {getCanvas()};
			Print.resetPrefs();
			PrintPageDialog ppd = new PrintPageDialog(FRWindow.this,paintables,PrintPageDialog.Mode.PAGE_SCALE);
			ppd.setVisible(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Prints the storyboard. A first pass counts the storyboard nodes that contain a canvas and a
	 * second fills an array of exactly that size. Example: five nodes of which three hold canvases
	 * give three pages. Print preferences are reset and both print mode values set to 7 before the
	 * dialog opens.
	 */
	final void doPrintStoryboard()
	{
		try
		{
			DocumentNode children[] = storyboard.getDocumentNodeList();
			int count = 0;
			for (int i = 0; i < children.length; i++)
			{
				DocumentNode node = children[i];
				DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass(node,VisualCanvas.class,false);
				if (aCanvas != null)
					count = count + 1;
			}
			Paintable[] paintables = new Paintable[count];
			count = 0;
			for (int i = 0; i < children.length; i++)
			{
				DocumentNode node = children[i];
				DocumentNode aCanvas = DocumentNodeUtils.findDescendantOfClass(node,VisualCanvas.class,false);
				if (aCanvas != null)
					paintables[count++] = (Paintable) node;
			}
			Print.resetPrefs();
			PreferenceManager.roaming.setInt("print.mode",7);
			PreferenceManager.roaming.setInt("print.mode.dialog",7);
			new PrintPageDialog(FRWindow.this,paintables,PrintPageDialog.Mode.NONE).setVisible(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds every menu from the shared commands, wires the View items to viewMenuListener, sets
	 * the handle display from roaming preferences, removes icons from the Frame menu and assembles
	 * the menu bar, with 6 pixel struts between menus on Windows.
	 */
	protected void initializeMenuBar()
	{
		editMenu = new LocalizedMenu("EditMenuName");
		frameMenu = new LocalizedMenu("FrameMenuName");

		frameMenu.add(actions.makeMenuItem(actions.addFrameBlank,false));
		frameMenu.add(actions.makeMenuItem(actions.addFrameFile,true));
		frameMenu.add(actions.makeMenuItem(actions.addFrameFolder,true));
		frameMenu.addSeparator();
		frameMenu.add(actions.makeMenuItem(actions.addImage,true));
		frameMenu.add(actions.makeMenuItem(actions.addAudioFile,true));
		frameMenu.add(actions.makeMenuItem(actions.addText,false));
		frameMenu.addSeparator();
		frameMenu.add(actions.makeMenuItem(actions.stepNext,false));
		frameMenu.add(actions.makeMenuItem(actions.stepPrev,false));

		newItem = actions.makeMenuItem(actions.newAnimation, false);
		openItem = actions.makeMenuItem(actions.openAnimation,true);
		revertItem = actions.makeMenuItem(actions.revertAnimation,true);
		saveItem = actions.makeMenuItem(actions.saveAnimation,false);
		closeItem = actions.makeMenuItem(actions.closeAnimation,false);
		saveAsItem = actions.makeMenuItem(actions.saveAnimationAs,true);
		makeItem = actions.makeMenuItem(actions.makeAnimation,true);
		batchItem = actions.makeMenuItem(actions.openBatchConverter,true);
		chromaItem = actions.makeMenuItem(actions.doChromakeying,true);
		cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides,false);
		recentDocMenu = new RecentDocumentMenu(FRWindow.this, this,10);
		recentDocMenu.setIcon(closeItem.getIcon());
		printItem = actions.makeMenuItem(actions.printMenu,true);
		printStoryboardItem = actions.makeMenuItem(actions.printStoryboardMenu, true);
		collapseItem =  actions.makeMenuItem(actions.collapse,false);
		expandItem = actions.makeMenuItem(actions.expand,false);

		showRulersItem = new LocalizedCheckBoxMenuItem("Frames.showRulers");
		showGuidesItem = new LocalizedCheckBoxMenuItem("Frames.showGuides");
		snapGuidesItem = new LocalizedCheckBoxMenuItem("Frames.snapGuides");
		lockGuidesItem = new LocalizedCheckBoxMenuItem("Frames.lockGuides");
		clearGuidesItem = new LocalizedMenuItem("Frames.clearGuides");
		
		nodeHandlesItem = new LocalizedCheckBoxMenuItem("Frames.nodeHandles");
		fillHandlesItem = new LocalizedCheckBoxMenuItem("Frames.fillHandles");
		
		cropToGuidesItem.setIcon(clearGuidesItem.getIcon());
		
		zoomMenu.add(zoomItem_25);
		zoomMenu.add(zoomItem_50);
		zoomMenu.add(zoomItem_100);
		zoomMenu.add(zoomItem_200);
		zoomMenu.add(zoomItem_500);
		zoomMenu.add(zoomItem_1000);
		zoomMenu.addSeparator();
		zoomMenu.add(zoomItem_TOFIT);

		zoomItem_25.addActionListener(viewMenuListener);
		zoomItem_50.addActionListener(viewMenuListener);
		zoomItem_100.addActionListener(viewMenuListener);
		zoomItem_200.addActionListener(viewMenuListener);
		zoomItem_500.addActionListener(viewMenuListener);
		zoomItem_1000.addActionListener(viewMenuListener);
		zoomItem_TOFIT.addActionListener(viewMenuListener);
		
		showRulersItem.addItemListener(viewMenuListener);
		showGuidesItem.addItemListener(viewMenuListener);
		snapGuidesItem.addItemListener(viewMenuListener);
		lockGuidesItem.addItemListener(viewMenuListener);
		// Clearing guides is a command handled by the dispatcher, unlike the other View items.
		clearGuidesItem.addActionListener(actionListener);
		

		nodeHandlesItem.addItemListener(viewMenuListener);
		fillHandlesItem.addItemListener(viewMenuListener);

		// Handles are hidden first; the stored preferences switch them on again at the end.
		vcp.setShowNodeHandles(false);
		vcp.setShowPaintHandles(false);
		
		fileMenu.add(newItem);
		fileMenu.add(openItem);
		fileMenu.add(recentDocMenu);
		fileMenu.add(revertItem);
		fileMenu.add(closeItem);
		fileMenu.addSeparator();
		fileMenu.add(saveItem);
		fileMenu.add(saveAsItem);
		fileMenu.addSeparator();
		fileMenu.add(printItem);
		fileMenu.add(printStoryboardItem);
		fileMenu.addSeparator();
		fileMenu.add(makeItem);
		fileMenu.add(batchItem);
		// The Exit item and its separator appear only when the exit manager returns an action.
		javax.swing.Action exitAction = ExitManager.addExitHandler();
		if(exitAction != null)
		{
			fileMenu.addSeparator();
			LocalizedMenuItem exitItem = new LocalizedMenuItem(exitAction,Strings.getDefaultStrings(),"exit");
			exitItem.setIcon(closeItem.getIcon());
			fileMenu.add(exitItem);
		}

		viewMenu.add(zoomMenu);
		viewMenu.addSeparator();
		viewMenu.add(showRulersItem);
		viewMenu.addSeparator();
		viewMenu.add(showGuidesItem);
		viewMenu.add(snapGuidesItem);
		viewMenu.add(lockGuidesItem);
		viewMenu.add(clearGuidesItem);
		viewMenu.addSeparator();
		viewMenu.add(cropToGuidesItem);
		viewMenu.addSeparator();
		viewMenu.add(nodeHandlesItem);
		viewMenu.add(fillHandlesItem);
		viewMenu.addSeparator();
		viewMenu.add(collapseItem);
		viewMenu.add(expandItem);
		expandItem.setIcon(fillHandlesItem.getIcon());
		collapseItem.setIcon(fillHandlesItem.getIcon());
		library.addViewControls(viewMenu, true);

		//editMenu
		undoItem = actions.makeMenuItem(actions.undo,false);
		redoItem = actions.makeMenuItem(actions.redo,false);
		copyItem = actions.makeMenuItem(actions.copy,false);
		cutItem = actions.makeMenuItem(actions.cut,false);
		pasteItem = actions.makeMenuItem(actions.paste,false);
		deleteItem = actions.makeMenuItem(actions.delete,false);
		duplicateItem = actions.makeMenuItem(actions.duplicate,false);
		selectAllItem = actions.makeMenuItem(actions.selectAll,false);
		selectSimilarItem = actions.makeMenuItem(actions.selectSimilar,false);
		unselectItem = actions.makeMenuItem(actions.unselect,false);
		editMenu.add(undoItem);
		editMenu.add(redoItem);
		editMenu.addSeparator();
		editMenu.add(cutItem);
		editMenu.add(copyItem);
		editMenu.add(pasteItem);
		editMenu.addSeparator();
		editMenu.add(deleteItem);
		editMenu.add(duplicateItem);
		editMenu.add(selectAllItem);
		editMenu.add(selectSimilarItem);
		editMenu.add(unselectItem);
		editMenu.addSeparator();
		editMenu.add(chromaItem);

		// A Preferences item is added only when the preference manager returns an action.
		javax.swing.Action prefAction = PreferenceManager.addPreferenceHandler(this);
		if(prefAction != null)
		{
			editMenu.addSeparator();
			// the item takes its name from the strings, so it follows a change of language
			prefAction.putValue(FRActions.KEY_PROPERTY, "PreferenceManager.PreferencesItem");
			JMenuItem prefItem = actions.makeMenuItem(prefAction,true);
			editMenu.add(prefItem);
		}

		//help menu
		com.t4l.io.ResourceMenuItem menuItem = null;
		// The help item points at a Windows-specific path on Windows and at the general path
		// elsewhere.
		if (OSTricks.usingWindows)
			menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuHelpItem","FRWindow.menuHelpPathWindows");
		else
			menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuHelpItem","FRWindow.menuHelpPath");
		helpMenu.add(menuItem);
		menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"FRWindow.menuHomePage","FRWindow.menuHomePageURL");
		helpMenu.add(menuItem);
		// The update-check item builds its URL from the version, OS and language.
		menuItem = new CheckForUpdatesMenuItem(FRWindow.this, Strings.getDefaultStrings(),"FRWindow.menuCheckForUpdates",null);
		helpMenu.add(menuItem);
			helpMenu.addSeparator();
			LocalizedString aboutText;
			FRRegistrar.global.getCode();
			aboutText = new LocalizedString.Complex()
				.append(new LocalizedString.Basic(Strings.getDefaultStrings(),"AboutLine1",
												new String[]{Float.toString(Frames.getApplicationVersion()),BuildInfo.buildNumber}))
				.append("\n")
				.append(Strings.getDefaultStrings(),"AboutLine2");

			LocalizedMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(
						FRWindow.this,
						Tech4Learning.class.getResource("frames/resources/fr_about.png"),
						FRRegistrar.global,
						Strings.getDefaultStrings(),
						"AboutFRMenuItem","AboutFRDialogTitle",aboutText);
			if(aboutItem != null)
			{
				helpMenu.add(aboutItem);
				helpMenu.addSeparator();
			}
			menuItem = new com.t4l.io.ResourceMenuItem(Strings.getDefaultStrings(),"Recipes4Success","Recipes4SuccessURL",false);
			helpMenu.add(menuItem);

		// JMenu.getItem returns null for separators, so those entries are skipped while icons are
		// removed from every Frame menu item.
		for (int i = 0; i < frameMenu.getItemCount(); i++)
			if (frameMenu.getItem(i) != null)
			{
				JMenuItem item = frameMenu.getItem(i);
				item.setIcon(null);
			}

		mb.add(fileMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(editMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(viewMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(frameMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(optionsMenu);
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(WindowMenu.createJMenu(this));
		if (OSTricks.usingWindows)
			mb.add(Box.createHorizontalStrut(6));
		mb.add(helpMenu);	
		setJMenuBar(mb);

		// Both handle kinds default to shown when no preference is stored.
		nodeHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("node.handles",true));
		fillHandlesItem.setSelected(PreferenceManager.roaming.getBoolean("fill.handles",true));

		vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
		vcp.setShowPaintHandles(fillHandlesItem.isSelected());

		new DebugMenu(mb);
	}

	/**
	 * Debug text for a tree path: a list of each node's class name and name; every path component
	 * must be a DocumentNode.
	 */
	public static String toString(TreePath path)
	{
		Vector parts = new Vector();
		for(int i = 0; i < path.getPathCount(); i++)
		{
			Object obj = path.getPathComponent(i);
			parts.add(obj.getClass().getName()+" "+((DocumentNode)obj).getName());
		}
		return parts.toString();
	}

	/**
	 * Always false for this window.
	 */
	public boolean isResolvingFiles()
	{
		return false;
	}

	/**
	 * Dissolves the last group found in the selection, throwing a NullPointerException with a
	 * localized message when none is selected. Its children are first moved to the group's
	 * position with a ReorderAction and the now empty group is then removed. The removal is
	 * transparent only when children were moved; an empty group is removed by a single ordinary
	 * action.
	 */
	public void ungroup()
	{
		Object[] obj = selectionModel.getSelection();
		VisualCanvasGroup vcg = null;

		for(int i=0; i < obj.length; i++)
		{
			if(obj[i] instanceof VisualCanvasGroup)
			{
				vcg = (VisualCanvasGroup)obj[i];
			}
		}
		
		if(vcg == null)
		{
			throw new NullPointerException(Strings.Get("UngroupError1"));
		}
		
		TreePosition tp = TreePosition.forNode(vcg);
		DocumentNode [] n = vcg.getChildArray();
		try
		{
			if(n.length > 0)
			{
				ReorderAction action = new ReorderAction(docEditor, n, tp, frameTree);
				docEditor.getActionManager().perform(action);
			}
			RemoveAction removeAction = new RemoveAction(docEditor, new DocumentNode[] {vcg});
			removeAction.setTransparent(n.length > 0);
			docEditor.getActionManager().perform(removeAction);
		}
		catch (Exception e)
		{
			 e.printStackTrace();
		}
	}

	/**
	 * Wraps the selected frames and groups in a new group. The sorted selection is reduced to root
	 * objects and then to canvases and groups. The position comes from the frame tree's lead row:
	 * its nearest ancestor among those children (or the first child), taken as the node itself
	 * when fromSelection is true or as its sibling otherwise, climbing until the parent can accept
	 * a group. Without a lead row the group goes first in visualRoot. The group is added, then the
	 * children are moved into it by a transparent reorder that ends with the group selected.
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
		// The group counter is null for the first group: it gets the first-group name and 1 is
		// stored; afterwards 1 becomes 2 and the name is built with "2".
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
			// The new group goes right after tp.sibling in tp.parent.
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

	/**
	 * Enters camera mode: stops playback, shows the camera controls and capture card, starts the
	 * camera preview and puts the preview in playback mode so it cannot be edited. Always returns
	 * true, which modeListener stores as its camera flag.
	 */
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

	/**
	 * Returns to edit mode, the reverse of setCameraMode. Selecting editButton here fires
	 * modeListener, which, while its camera flag is set, calls this method once more and clears
	 * the flag; that second call finds the button already selected, so no further event follows.
	 */
	public void setEditMode() {
		controlsLayout.show(previewControls2, "edit");		
		cardLayout.show(cardPanel, "vcp");
		capturePanel.stopPreviewing();
		editButton.setSelected(true);
		updateMenus();
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
		editingPanel.updateEverything();
	}

	/**
	 * Brings the Options tab, index 0, to the front.
	 */
	public void showEditingPanel() {
		if (rightTabs.getSelectedIndex() != 0) {
			rightTabs.setSelectedIndex(0);
		}
	}

	/**
	 * No garbage-collection job runs during playback.
	 */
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
        
		// Each entry keeps its offset within the track. Example: time 4.0 and an entry starting at
		// 1.5 place it at 5.5. Entries that addAudioEntry places on a new track at once return
		// null and are not part of the combined action.
		for (int i = 0; i < track.getChildCount(); i++) {
			final AudioEntry e = track.getAudioEntry(i);
			Action action = addAudioEntry(time + e.getStartTime(), e);
			if (action != null) {
				actions.add(action);
			}
		}

        if (actions.size() < 1)
            return null;
        
        // Now set the selection state
        try {
            // The combined action is performed on the event thread; when changeSelection is false
            // it restores the selection held before the add.
            final CombinedAction combined = new CombinedAction(actions);
            if (!changeSelection)
            {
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

    /**
     * Checks that some audio track has room at the insertion time, needing 1 second for a
     * recording and 0 for a file; tracks are tried from last to first. Without room it shows the
     * matching error and throws UserCancelledException, which ends the caller's work.
     */
    public void checkSpaceForNewAudio(boolean isRecording)
    {
        double time = getAudioInsertionTime();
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
        
        throw new UserCancelledException();
    }

    /**
     * Downloads an audio file from a URL and adds it. The room check runs first on the calling
     * thread; the download then runs on a new thread under a wait cursor, a cancelled save stops
     * there, and the add and the cursor's end both run on the event thread.
     */
    public void addAudioFile(final ExtendedURL url, final String name) {
        checkSpaceForNewAudio(false);

        final Thread t = new Thread("Downloading: " + name)
        {
            public void run()
            {
                final WaitCursor wc = WaitCursor.start(FRWindow.this);

                try
                {
                    final File file = FileDownloadDialog.saveAs(name, url, FRWindow.this);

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
                    MiscAWT.runInEventDispatchThread(false, new Runnable(){
                        public void run() {
                            wc.stop();
                        }});
                }
            }
        };
        t.start();
    }

	/**
	 * Adds an audio file as a new entry. It requires at least one frame, asks for a file when none
	 * is given, and turns a file that cannot be read as audio into a NonReportableException naming
	 * it. A failure to place the entry is only logged.
	 */
	public void addAudioFile(File file, String name)
	{
	    if (visualRoot.getAllCanvases() == null || visualRoot.getAllCanvases().length == 0)
	    {
	        throw new NonReportableException( Strings.Get("AudioErrorNoFrames") );
	    }
	    
		if (file == null)
		{
		    file = MiscFileDialog.openFileDialog(null, FRWindow.this, 
			        AudioUtilities.getFilenameFilter(), Strings.Get("AudioFileDialogTitle"));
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
			ErrorManager.println(e);
		}			
	}

    /**
     * Places an entry at the audio insertion time and performs the action; a null action is
     * reported as a RuntimeException whose message names the file when one is known.
     */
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
     * The timeline's selected time, except that a time at or past the timeline's duration moves to
     * the start of the last frame. Example: with a duration of 10 and the last frame starting at
     * 9, a selected time of 10 gives 9.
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

    /**
     * A clone is placed at the selected time, so the clipboard entry can be pasted again.
     */
    protected void pasteAudioEntry(AudioEntry e)
    {
        Action action = addAudioEntry(timeline.getSelectedTime(), (AudioEntry)e.cloneNode());
        if (action != null)
            docEditor.getActionManager().perform(action);
    }

    /**
     * Each entry is placed separately at the same selected time, so later entries go where
     * addAudioEntry finds room.
     */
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
            // The start time is set first because the room check below measures from it.
            e.setStartTime(time);
            
            // Find the best track to put it in without clipping it
            int bestTrackIndex = -1;
            double bestLength = 0;
            // Picks the track offering the longest insertion length, scanning from the last track
            // to the first; only a strictly longer length replaces the choice. Example: for a 5
            // second entry, track 1 allowing 3 and track 0 allowing 5 gives track 0.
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
            // When even the best track allows only part of the entry, the user is warned and the
            // entry is shortened to fit and set to loop. Example: 3 seconds free for a 5 second
            // entry gives a 3 second looping entry.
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
            // With no track chosen and fewer than two tracks, a new track and the entry are added
            // at once and null is returned; with two tracks already, an error is shown and null is
            // returned as well.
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
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the add-shape popup around the thumbnail grid and makes it the add-shape button's
	 * popup. Choosing a thumbnail leaves capture mode, arms shape mode with that shape and selects
	 * the previewed canvas; choosing none returns to the arrow tool. The first global shape
	 * becomes the preview's default shape.
	 */
	protected void initializeShapes() {
		extraShapesPopup = new PressupMenu(addShapeButton.getName(), addShapeButton, false);
		extraShapesPopup.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.BOTH;
		extraShapesPopup.add(extraShapesThumbs, c);
		
		addShapeButton.setPopupMenu(extraShapesPopup);
		// Key events reaching the popup are passed on to the thumbnails' own key listeners; the
		// menu key listener is attached only when the Java version is 1.5 or later.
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
				// Without a previewed canvas there is nothing to draw on, so the choice is ignored
				// and the popup stays open.
				if (vp == null || vp.getCanvas() == null) {
					return;
				}
				
				
				if (thumb != null) {
					if (isCaptureMode()) {
						setEditMode();
					}					
                    
					thumb.setName(Strings.Get("COOL_SHAPES_NAME"));
					vp.setShapeMode(thumb);
					selectionModel.setSelection(new DocumentNode[] { vp.getCanvas() });
				} else {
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
			
		vcp.setShape(CoolShapes.global.getVisualMembers()[0]);
		extraShapesThumbs.setVisualMembers(CoolShapes.global.getVisualMembers());
		
	}

	/**
	 * Size for new frames: visualRoot's width and height where positive, else the stored frame
	 * dimension, else 800 by 600. Example: a root of 0 by 0 with a stored 640 by 480 gives 640 by
	 * 480.
	 */
	public Dimension getDefaultDimension() {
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

	/**
	 * Capture mode is the camera toggle being selected.
	 */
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

	/**
	 * Creates the shared document objects, the preview with its repaint routing, the animation
	 * with one blank frame previewed and selected, and the tree model. It runs once: the
	 * docManager check makes later calls return, since both getSimpleDocumentManager and the
	 * constructor call it.
	 */
	private void init()
	{
		if (docManager != null)
			return;				

		docManager = new com.t4l.doc.swing.WindowManager(this);
		selectionModel = new FRSelectionModel(this);
		actionManager = new ActionManager();
		docPrefs = new PreferenceManager("FR Doc Properties", new Properties());
        docEditor = new FRDocumentEditor(this, docManager, selectionModel, actionManager, docPrefs, null, null, null);
		vcp = new FRPreview(this, docEditor);
        // Switching to a drawing tool brings the Options tab forward; a "shape change" gives the
        // add-shape button a 32 by 32 colored icon drawn from a clone, so the preview's shape is
        // left unchanged.
        vcp.addPropertyChangeListener(new PropertyChangeListener(){
        	public void propertyChange(PropertyChangeEvent evt) {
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
                        m = (VisualMember) m.cloneNode();
                        BufferedImage img = CoolShapes.colorize(m, 32, 32, 3);
                        addShapeButton.setIcon(new ImageIcon(img));
                    }                                        
                }
            }
        });         
        
        // Routes repaints: audio entries and tracks repaint the timeline, everything else goes to
        // the preview. For arrays the timeline repaints once per audio object and the whole array
        // still goes to the preview.
        Repaintable repaintable = new Repaintable()
        {
            public Rectangle getBounds(Object[] objects)
            {
                return vcp.getRepaintable().getBounds(objects);
            }

            public void repaint(Object objects)
            {
                if (objects instanceof AudioEntry || objects instanceof AudioTrack)
                    timeline.repaint();
                else
                    vcp.getRepaintable().repaint(objects);
            }

            public void repaint(Object[] objects)
            {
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

		// visualRoot is the animation's first child, and it is given a blank frame before the tree
		// model is built over it.
		animation = new VisualTreeAnimation(2);
    	visualRoot = (VisualCanvasGroup) animation.getChildAt(0);
		VisualCanvas blankframe = createBlankFrame();
		visualRoot.add(blankframe);
   	    vcp.setCanvas(blankframe);
    	selectionModel.setSingleSelection(blankframe);	
    	
        treeModel = new DefaultTreeModel(visualRoot.getTreeNodeView());
	}

    /**
     * Each document gets its own window rather than a tab.
     */
    public boolean supportsTabbedDocuments() {
        return false;
    }

    /**
     * Opens the export dialog for this animation. Background jobs are waited for first, and the
     * dialog is built on the event thread. When any visible document window has unsaved changes or
     * no file, the user is asked to save first; agreeing saves all documents on another thread and
     * exports only when saving reports no error. The toolbar's make button is enabled again once
     * the dialog closes.
     */
    public void exportAnimation() {
    	waitForBackgroundJobs();

        final Animation toExport = animation.new ExportableAnimation();
    	
        // The dialog is built on the event thread (the look and feel refuses other threads; a
        // lambda, not an anonymous class: FRWindow$N names belong to the FRWindow$N files).
        final JDialog[] built = new JDialog[1];
        MiscAWT.runInEventDispatchThread(true, () -> { built[0] = new SimpleAnimationExportDialog(this, toExport); });
        final JDialog exportDialog = built[0];
            
        Runnable runme = new Runnable() {
	    	public void run() {
	    		try {
	                exportDialog.setVisible(true);
	    		} finally {
	    			toolbar.setEnabled( actions.makeAnimation, true );
	    		}
	    	}
	    };

		// Builds the key "save.before.export" that is passed to the question dialog.
		String exportSaveKey = "save." + "before" + "." + "export";		

		Frame[] frames = WindowManager.getVisibleFrames();
		boolean needsSave = false;
		for( int i=0; i<frames.length; i++ ) {
			Frame f = frames[i];
			if( !(f instanceof ApplicationFrame))
				continue;
			DocumentManager dm = ((ApplicationFrame) f).getDocumentManager();
			FileDocumentEditor fde = (FileDocumentEditor) dm.getDocumentEditor(0);
			File file = fde.getSavedFile();
			// A dirty document or one never saved makes the question appear.
			if( fde.isDirty() || file == null ) {
				needsSave = true;
			}
		}


		if( needsSave ) {
			final String msg = Strings.Get( "SaveBeforeExportMessage" );
			final String title = Strings.Get( "SaveBeforeExportTitle" );
			int value = MessageDialog.showDialog(this, title, MessageDialog.QUESTION_ICON, 
					msg, null, MessageDialog.interpretOptions(2), null, null, exportSaveKey, true);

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

	/**
	 * Blocks until the background job manager has finished, showing progress. Every 50 ms it
	 * activates the manager if idle and shows the finished fraction as a percentage clamped to 0
	 * to 100; example: 0.374 shows 37. A cancel throws UserCancelledException. On Mac it waits 50
	 * ms more after finishing.
	 */
	public void waitForBackgroundJobs() {
		if (JobManager.background.isFinished()) return;
		FeedbackMonitor monitor = showFeedbackMonitor(0, Strings.Get("BackgroundJobs"), Strings.Get("BackgroundJobsDialogTitle"));
		monitor.setMaximum(100);
		while (!JobManager.background.isFinished() && !monitor.isCancelled()) {
			if ((!JobManager.background.isActive())) {
				JobManager.background.setActive(true);	//set active triggers the activation of the job
			}
			int i = (int) (100 * JobManager.background.getFraction());
			if (i < 0) i = 0;
			if (i > 100) i = 100;
			monitor.setProgress(i);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		if (monitor.isCancelled()) throw new UserCancelledException();
		monitor.finish();

		if (OSTricks.usingMac) {
			//on mac, pause just a bit longer after finishing
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}

	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	/**
	 * Sets the window icon except on Mac, storing the image as the shared frame icon.
	 */
	protected void setIconImage() {
		if (!OSTricks.usingMac) {
			Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	/**
	 * Calls init first, because this can be called before the constructor body has run.
	 */
	public SimpleDocumentManager getSimpleDocumentManager() {
		init();
		return docManager;
	}

	public LocalizedMenu getObjectMenu() {
		return optionsMenu;
	}

	public void setSelectedCanvas(VisualCanvas canvas) {
		vcp.setCanvas(canvas);
	}

	/**
	 * Opens an animation into a window: this one when reverting, or when it is untouched (no
	 * changes, no actions) and has no existing saved file; otherwise a new window built on the
	 * event thread. Cancelling returns false. Dirty canvases are re-cached with progress, the
	 * first canvas selected, and a new window packed and shown.
	 */
	public boolean loadDocument(final Object obj, final File file, boolean resultOfRevert, String creatorName, final FeedbackMonitor cancellable) {

		if (!(obj instanceof VisualTreeAnimation)) throw new IllegalArgumentException("Unsupported class type: " + obj.getClass().getName());

		ActionManager actions = getDocumentEditor().getActionManager();
		boolean documentUntouched = !actions.isDirty() && actions.getPerformedActionCount() == 0;
		boolean savedFile = false;
		File previousFile = docEditor.getSavedFile();
		if (previousFile != null && previousFile.exists()) {
			savedFile = true;
		}

		FRWindow w = null;
		if (resultOfRevert || (documentUntouched && !savedFile)) {
			w = this;
		} else {
			final FRWindow[] results = new FRWindow[1];	//have to use array so it can be final
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					try {
						results[0] = new FRWindow();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			});
			w = results[0];
		}

		if (w == null || (cancellable != null && cancellable.isCancelled())) return false;

		w.setAnimation((VisualTreeAnimation) obj);

		VisualCanvas[] c = w.visualRoot.getCanvases();
		if (cancellable != null) {
			cancellable.setIndeterminate(false);
			cancellable.setProgress(0);
			cancellable.setMaximum(c.length);
		}
		for (int i = 0; i < c.length; i++) {
			if (cancellable != null) {
				if (cancellable.isCancelled()) {
					return false;
				}
				cancellable.setProgress(i);
			}
			if (c[i].isDirty()) {
				c[i].uncache();	//clear out the drawing before caching again
				c[i].cache();
			}
		}


		VisualCanvas vc = w.visualRoot.getFirstCanvas();
		if (vc != null) {
			w.selectionModel.setSelection(new DocumentNode[]{vc});
		}

		// a document made from a picture is not the picture's file: its first save asks for a file
		boolean picture = Tech4Learning.getGraphicImageFileFilter().accept(file, file.getName());
		w.docEditor.setSavedFile(picture ? null : file);
		if (picture) w.docEditor.setName(MiscIO.getHumanReadableFileName(file));
		if (isVB2Doc(file) || picture) {
			w.actionManager.setForcedDirty(true);
		}
		w.updateFrameTitle();

		if (w != this) {
			w.pack();
			w.setVisible(true);
		}


		return true;
	}

	/**
	 * Copies the loaded animation into this window's existing animation object, which the views
	 * and listeners already hold, then applies the stored ruler setting, rebuilds the tree and
	 * refreshes the timeline. The time taken is printed.
	 */
	public void setAnimation(VisualTreeAnimation newAnimation) {

		long time = System.currentTimeMillis();

		animation.assign(newAnimation, false);

		String s = (String) newAnimation.getValue("rulers visible");
		if (s != null) vcp.setRulersVisible(s.equalsIgnoreCase("true"));

		treeModel.nodeStructureChanged(visualRoot.getTreeNodeView());
		frameTree.reloadAnimation();

		timeline.revalidate();
		timeline.notifyTimeChanged();

		time = System.currentTimeMillis() - time;
		System.out.println("BUILDING TIME = " + time);
	}

	/**
	 * Imports a chosen file or folder into this window. With five or more windows open it refuses
	 * with an error. The open dialog runs on its own thread, accepts several file types and
	 * folders, sets a matching window title, and passes the choice to addFileOrFolder.
	 */
	protected void open() {

		int openDocs = WindowManager.getOpenWindowCount();
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(this, Strings.Get("OpeningExceedingMaxError"));
			return;
		}


		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					ChooseFile cf = new ChooseFile();
					OpenDialogRunner runner = new OpenDialogRunner(cf, FRWindow.this);
					runner.addFileFilter(Tech4Learning.getTVG_FCDFileFilter());
					runner.addFileFilter(AudioUtilities.getArchiveFilter());
					runner.addFileFilter(IApertureFile.getApertureFileFilter());
					runner.addFileFilter(IPhotoAlbumFile.filter);
					runner.setFilesOnly(false);
					Tech4Learning.centerComponent(runner.getDialog(), false, true);
					cf.setLocalizedDialogTitle("ChooseImageTitle", "ImportImage");
					runner.run();
					File f = runner.getFile();
					if (f != null) {
						if (f instanceof IPhotoAlbumFile) {
							setTitle(Strings.Get("OpeningIPhotoAlbum", FileListCellRenderer.getHumanReadableName((IPhotoAlbumFile) f)));
						} else if (f.isDirectory()) {
							setTitle(Strings.Get("ImportingFolderToFrames", f.getName()));
						} else {
							setTitle(Strings.Get("ImportingImageToFrames", f.getName()));
						}
						addFileOrFolder(f);
					}
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		};
		thread.start();
	}

	/**
	 * Turns every image or graphic file of a folder into a frame. Files are sorted naturally
	 * except for album folders, which keep their own order and names. Hidden files, subfolders,
	 * the folder index icon and other types are skipped, and a file that fails to load is printed
	 * and skipped. The monitor's maximum is the last index: ten files give 9 and progress 0 to 9.
	 */
	private Action addFolder(File folder) {
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("This method requires a directory.  The file \"" + folder.getName() + "\" is not a directory.");
		}

		Vector canvases = new Vector();

		File[] files = folder.listFiles();

		FeedbackPanel monitor = showFeedbackMonitor(0, Strings.getDefaultStrings().get("LoadingFiles"), Strings.Get("OpeningFolderDialogTitle"));
		monitor.setMaximum(files.length - 1);
		try {
			//sort alpha as a convenience for the user
			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort) {
				Arrays.sort(files, new NaturalFileComparator(true));
			}
			for (int i = 0; i < files.length; i++) {
				monitor.setProgress(i);
				if (monitor.isCancelled()) throw new UserCancelledException();
				if (files[i].isHidden() || files[i].isDirectory()) continue;

				//some hidden index files with miniature icons for directories (windows)
				if (FileLabel.INDEX_ICON.equals(files[i].getName())) continue;

				if (
						!ImageUtilities.getFilenameFilter().accept(files[i].getParentFile(), files[i].getName())
						&& !Tech4Learning.getGraphicFileFilter().accept(files[i].getParentFile(), files[i].getName())
				) continue;


				try {
					String name = null;
					if (folder instanceof IPhotoAlbumFile) {
						name = ((IPhotoAlbumFile) folder).getName(files[i]);
					}
					VisualCanvas vc = createCanvas(files[i], true, name, monitor);
					canvases.add(vc);
				} catch (Exception e) {
					//skip anything that doesn't seem to be an image
					e.printStackTrace();
				}
			}


			// The monitor turns indeterminate for the add, since its length is unknown.
			monitor.setIndeterminate(true);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.yield();
			}
			return addFramesOrGroups((VisualCanvas[]) canvases.toArray(new VisualCanvas[canvases.size()]));
		} finally {
			monitor.finish();
		}
	}

	/**
	 * Hides scroll bars on every scroll pane in the member's subtree and clears the button flag of
	 * a group that is not a text bubble, since those features are not offered in frames.
	 */
	protected void filterUnsupportedFeatures(VisualMember m) {
		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof com.t4l.visual.VisualScrollPane) {
					((VisualScrollPane) node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane) node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
		if (m instanceof VisualGroup) {
			if (!TextBubbleEditor.isTextBubble(m) && ((VisualGroup) m).isButton()) {
				((VisualGroup) m).setButton(false);
			}
		}
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent) {
		add(member, loc, type, center, resize, transparent, null);
	}

	/**
	 * Adds members to the previewed canvas; with no canvas previewed each member becomes a frame
	 * of its own instead. Members are resized, unsupported ones replaced by rasterized images,
	 * filtered and unlocked before the superclass adds them; a cancelled monitor stops the add
	 * before that.
	 */
	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent, FeedbackPanel monitor) {

		if (getCanvas() == null) {
			addAsCanvases(member, monitor);
			return;
		}

		resizeComponents(member, type, false);

		for (int i = 0; i < member.length; i++) {
			if (!isMemberSupported(member[i])) {
				member[i] = rasterizeVisualMember(member[i]);
			}
			filterUnsupportedFeatures(member[i]);
			member[i].setLocked(false);
		}
		if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

		super.add(member, loc, type, center, resize, transparent, monitor);
	}

	/**
	 * Turns each member into its own cached canvas and adds them together. The monitor counts one
	 * step more than the members: three members give a maximum of 4 and progress 1, 2 and 3.
	 */
	public void addAsCanvases(VisualMember[] member, FeedbackPanel monitor) {

		boolean foundActionYet = false;

		if (monitor != null) {
			monitor.setIndeterminate(false);
			monitor.setMaximum(member.length + 1);
		}
		VisualCanvas[] vc = new VisualCanvas[member.length];
		for (int i = 0; i < member.length; i++) {
			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
			if (monitor != null) monitor.setProgress(i + 1);
			VisualMember m = member[i];
			vc[i] = getNewCanvasForMember(m, m.getName(), true);
			vc[i].cache();
		}

		if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
		if (monitor != null) monitor.setIndeterminate(true);

		addFramesOrGroups(vc);
	}

	/**
	 * Does nothing while the frame size is unknown (zero); images are fitted inside the frame and
	 * other members scaled by resizeMember.
	 */
	protected void resizeComponents(VisualComponent[] c, int type, boolean checkPrefs) {
		if (visualRoot == null) return;
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		if (w == 0 || h == 0) return;

		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof VisualImage) resizeImage(((VisualImage) c[i]), type, checkPrefs);
			else if (c[i] instanceof VisualMember) resizeMember(((VisualMember) c[i]), type);
		}
	}

	/**
	 * Scales a member so its larger side is half the frame's smaller side; add type 1 leaves
	 * members unchanged. Example: on an 800 by 600 frame the target is 300, so a 1200 by 400
	 * member gets ratio 0.25 and becomes 300 by 100. Locked members keep their size (ratio 1) and
	 * are unlocked only while transformed; scroll panes and text boxes are skipped.
	 */
	private void resizeMember(VisualMember m, int type) {


		if (type == 1) return;
		double lockedScale = 1;

		if (visualRoot == null) return;
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		double max = (w >= h) ? h * .5 : w * .5;
		if ((m instanceof VisualScrollPane) || (m instanceof VisualTextBox)) {
			//will be sized properly, can't be resized
		} else {
			AffineTransform t = new AffineTransform();
			double ratio = 1;
			boolean locked = m.isLocked();
			if (!locked) {
				Rectangle2D mbounds = m.getBounds(true, true);
				ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
			} else {
				ratio = lockedScale;
				m.setLocked(false);
			}
			t.scale(ratio, ratio);
			m.transform(t);
			if (locked) m.setLocked(true);
		}
	}

	/**
	 * With checkPrefs the scale-to-fit and proportional preferences decide the fit; otherwise the
	 * image's default fit inside the frame is used.
	 */
	private void resizeImage(VisualImage vi, int type, boolean checkPrefs) {
		if (visualRoot == null) return;
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		if (w == 0 || h == 0) return;

		if (checkPrefs) {
			boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
			boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
			vi.scaleToFitInside(w, h, proportional, scale);
		} else {
			vi.scaleToFitInside(w, h);
		}
	}

	/**
	 * Scales an image toward the frame size (visualRoot's, else the stored size). An image that
	 * already fits is returned as the same object when scale-to-fit is off; createCanvas compares
	 * identity to know whether scaling happened. Otherwise a scaled copy is made, proportional by
	 * preference.
	 */
	protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
		int w = d.width;
		int h = d.height;

		if (visualRoot != null) {
			int vw = visualRoot.getWidth();
			int vh = visualRoot.getHeight();

			if (vw > 0) w = vw;
			if (vh > 0) h = vh;
		}


		if (bi.getWidth() <= w && bi.getHeight() <= h) {
			//keep the default size, or smaller

			//don't resize images unless user choice requires it
			if (!PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true)) {
				return bi;
			}
		}

		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
		return ImageUtilities.createScaledImage(bi, w, h, proportional, checkInImage);
	}

	/**
	 * Gives a canvas the project's frame size, transforming its contents to match. A canvas larger
	 * than the frame is always scaled. With scaling off, contents shrink only when too big and are
	 * centered. Example: a 400 by 300 canvas into 800 by 600 keeps ratio 1 and shifts the contents
	 * by 200 and 150. The canvas is cached afterwards.
	 */
	protected void resizeCanvas(VisualCanvas vc) {

		if (visualRoot == null) return;
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		if (w <= 0) w = d.width;

		if (h <= 0) h = d.height;


		if (vc.getWidth() == w && vc.getHeight() == h) {
			//don't resize frame, it's already exactly what we want
			return;
		}

		boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
		if (vc.getWidth() > w || vc.getHeight() > h) {
			//if frame already too big, force scale to fit regardless of prefs
			scale = true;
		}

		if (scale) {
			//need to transform the entire widget contents

			AffineTransform t = null;
			// Proportional scaling fits the old size into the frame and centers it, leaving bands;
			// otherwise the contents are stretched to the full frame.
			if (proportional) {

				//1. create t for actual project scale
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Dimension targetSize = MiscAWT.scaleInto(new Dimension(vc.getWidth(), vc.getHeight()), new Dimension(w, h));
				double targetWidth = targetSize.getWidth();
				double targetHeight = targetSize.getHeight();
				Rectangle2D targetRect = new Rectangle2D.Double(w / 2 - targetWidth / 2d, h / 2 - targetHeight / 2d, targetWidth, targetHeight);
				t = AffineTransformUtils.createTransform(oldRect, targetRect);

			} else {

				//1. create t for actual project scale
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Rectangle2D newRect = new Rectangle2D.Double(0, 0, w, h);
				t = AffineTransformUtils.createTransform(oldRect, newRect);

			}
			vc.transformContents(t);


		} else {

			//shrink the contents only if they are larger than the frame, and center them
			float wRatio = (float) w / (float) vc.getWidth();
			float hRatio = (float) h / (float) vc.getHeight();
			float ratio = 1;
			if (wRatio < 1 || hRatio < 1) {
				ratio = Math.min(wRatio, hRatio);
			}
			float newW = vc.getWidth() * ratio;
			float newH = vc.getHeight() * ratio;
			AffineTransform t = new AffineTransform(ratio, 0, 0, ratio, (w - newW) / 2f, (h - newH) / 2f);
			vc.transformContents(t);
		}


		vc.setWidth(w);
		vc.setHeight(h);
		vc.cache();
	}

	/**
	 * Makes a canvas from a file. Images are loaded, scaled, wrapped in a VisualImage on a canvas
	 * of the image's size and fitted to the frame; other files are parsed, filtered and put on a
	 * canvas through getNewCanvasForMember. The document's global image filter is set on the
	 * canvas only while it caches, then cleared.
	 */
	protected VisualCanvas createCanvas(File file, boolean cache, String defaultName, FeedbackPanel monitor) {
		String name = null;
		if (defaultName != null) {
			name = defaultName;
		} else {
			name = MiscIO.getHumanReadableFileName(file);
		}
		if (ImageUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName())) {

			BufferedImage bi = ImageUtilities.createBufferedImage(file);
			// A null image is turned into an exception here so the caller skips this file.
			if (bi == null) throw new NullPointerException();	//image probably failed to load completely?
			BufferedImage scaled = resizeImage(bi, true);
			boolean resized = bi != scaled;
			bi = scaled;

			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

			String type = MiscIO.getFileType(file, true);
			boolean isJPEG = type.equals("jpeg") || type.equals("jpg");
			VisualImage vi = new VisualImage(bi, isJPEG);
			vi.setTransientValue("source", file, true);
			// The original file is recorded only when the image was not scaled, since a scaled
			// image no longer matches it.
			if (!resized) {
				vi.setOriginalFile(file);
			}
			if (defaultName != null) {
				vi.setName(defaultName);
			} else {
				vi.setName(Strings.Get("Image", name));
			}

			VisualCanvas vc =
					new VisualCanvas(
							PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
							bi.getWidth(), bi.getHeight());
			vc.setName(name);

			//apply the document's global image filter while caching
			Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
			vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);

			resizeCanvas(vc);
			vc.add(vi, true);
			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
			if (cache) {
				// Asks for a full-size thumbnail and checks it in, so the canvas's image is cached
				// before the caller uses it.
				ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null, null, false));		//force a cache of the image
				vc.cache();
				ImageUtilities.checkinImage(bi);
			}

			vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);

			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

			return vc;

		} else {

			try {
				DocumentNode node = parse(file, null, false);
				node.setTransientValue("source", file, true);

				if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

				filterParsedNode(node);
				VisualMember m;
				if (node instanceof VisualCanvas) {
					//canvas, not member, try to convert
					m = ((VisualCanvas) node).convertToVisualMember(true);
				} else if (node instanceof VisualMember) {
					//easy
					m = (VisualMember) node;
				} else {
					throw new IllegalArgumentException("The file \"" + file.getName() + "\" contained an unexpected data type.  (" + node.getClass().getName() + ")");
				}
				if (m instanceof VisualGroup) {
					//keep the group from being ungrouped
					((VisualGroup) m).setUngroupable(false);
				}

				m.setTransientValue("source", file, true);

				VisualCanvas vc = getNewCanvasForMember(m, name, cache);
				if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
				return vc;

			} catch (Exception e) {
				// A user-friendly error passes through unchanged, a cancel returns null, and any
				// other error is logged and replaced by a localized read error naming the file.
				if (e instanceof UserFriendlyException) {
					throw (UserFriendlyException) e;
				} else if (!(e instanceof UserCancelledException)) {
					ErrorManager.println(e);
					throw new IllegalArgumentException(Strings.Get("ReadError1", file.getName()));
				}
				return null;
			}
		}
	}

	/**
	 * Builds a canvas the size of the member, moves the member's audio value onto the canvas, fits
	 * the member at 0, gives both the same name, fits the canvas to the frame size and optionally
	 * caches it with the global image filter applied only during caching.
	 */
	private VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache) {
		VisualCanvas vc = new VisualCanvas(
				PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT), m.getWidth(), m.getHeight());

		//move any audio from the member to the canvas
		if (m.getValue(AudioUtilities.KEY_AUDIO) != null) {
			vc.setValue(AudioUtilities.KEY_AUDIO, m.getValue(AudioUtilities.KEY_AUDIO));
			m.setValue(AudioUtilities.KEY_AUDIO, null);
		}

		//apply the document's global image filter while caching
		Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
		m.setLocked(false);
		fitMemberOnCanvas(vc, m, 0);

		vc.setName(name);
		m.setName(name);
		vc.add(m, true);
		resizeCanvas(vc);
		if (cache) {
			ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null, null, false));		//force a cache of the image
			vc.cache();
		}
		vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
		return vc;
	}

    /**
     * Adds the frames and audio of another document to this one. A file isVB2Doc recognizes is
     * converted first, and a failed conversion falls back to the regular parser. The group is
     * renamed after the file. The work runs on a new thread when called on the event thread, since
     * it shows a monitor.
     */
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
                    VisualTreeAnimation a = (VisualTreeAnimation)n;
                    if ( a.getChildAt(0) instanceof VisualCanvasGroup)
                        a.getChildAt(0).setName( MiscIO.getHumanReadableFileName(file));
                    
                    addFRFile( a);
                }
                catch (Exception e)
                {
                    ErrorManager.println(e);
                    if ( !pm.isCancelled())
                        throw new RuntimeException( Strings.Get("ReadError2", file.getName()));
                }
                finally
                {
                    pm.finish();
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
    } //addFRFile

    /**
     * Closes the window when another document window is visible; the last window instead asks
     * about unsaved changes and, if allowed, empties its document and stays open. Both run off the
     * event thread.
     */
    public void close()
    {
        // count the # of FR windows
        Frame[] f = WindowManager.getVisibleFrames();
        int ctr = 0;
        for (int a = 0; a < f.length; a++)
            if (f[a] instanceof FRWindow) ctr++;
        
        // if this is not the only FR window, just close this one (off the event thread, as below)
        if ( ctr > 1)
            new Thread(() -> WindowManager.tryToClose(this, true), "close").start();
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

    /**
     * Adds the animation's first group, waits up to 1.5 seconds, polling every 50 ms, until that
     * group belongs to this animation, and then adds each of its audio tracks at the group's start
     * time, with transparent actions and the selection kept.
     */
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

    /**
     * Movie and animated GIF files are imported by addAnimation and return null; other files
     * become one canvas.
     */
    private Action addFrame( File file, boolean cache, FeedbackPanel monitor)
    {
        if ( addAnimation( file, null, monitor))
            return null;
        VisualCanvas vc = createCanvas( file, cache, null, monitor);
        return addFrame( vc);
    }

    /**
     * Starts a frame import for a movie or animated GIF. A GIF without animation returns false so
     * it is treated as a still image. The importer runs on its own thread when called on the event
     * thread, otherwise on the calling thread.
     */
    public boolean addAnimation( File file, String name, FeedbackPanel monitor)
    {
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

    /**
     * Creates the local (temporary) file a URL is downloaded into. It keeps the URL's base name
     * and suffix, so the file type is kept.
     */
    File createFile( ExtendedURL url) throws IOException
    {
        String filename = url.getFileName();
        return FileManager.createTempFile( -1, null, MiscIO.getFileNameWithoutSuffix( filename), MiscIO.getSuffix( filename), true);
    } //createFile( ExtendedURL)
    /**
     * Returns true and starts a download thread when the URL's file name is a movie type,
     * otherwise returns false.
     */
    public boolean addAnimation( ExtendedURL url, String name)
    {
        String filename = url.getFileName();
        if ( MovieUtilities.getFilenameFilter().accept( null, filename))
        {
            // Downloads into a temporary file with a progress monitor, then imports it.
            Thread t = new DownloadAnimationThread( this, ("Downloading: " + filename), filename, url);
            t.start();
            return true;
        }
        return false;
    } //addAnimation( ExtendedURL)

    /**
     * Turns an animation into a group at the current frame size and adds it, with a monitor; on
     * the event thread the work moves to a new thread.
     */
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

    /**
     * Cleans a parsed node tree before it is added: images that crop down to one pixel of value 0
     * are removed, children are handled last to first so removals keep indexes valid, text boxes
     * are replaced by shapes in the same place (replacing a wrapping scroll pane too), and
     * canvases get a white background.
     */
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
        for (int a = n.getChildCount() - 1; a >= 0; a--)
            filterParsedNode( n.getChildAt(a));
        // turn each text box into a shape
        if (n instanceof VisualTextBox)
        {
            VisualShape s = ((VisualTextBox)n).toShape();
            s.setStrokeActive(false);
            s.setName(n.getName());
            // replace the textbox with the shape
            DocumentNode parent = n.getParent();
            if (parent instanceof VisualScrollPane)
            {
                n = parent;
                parent = n.getParent();
            }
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

    /**
     * Makes a frame from an image at the frame size. A camera image is stretched to the whole
     * frame and added with type 4; others keep their own bounds and use type 0. The thumbnail and
     * cache are built before the add, with the global filter set only meanwhile.
     */
    public void addFrame( BufferedImage bi, String name, boolean encodeAsJPEG, boolean fromCamera)
    {
        VisualImage vi = new VisualImage( bi, encodeAsJPEG);
        
        Dimension d = PreferenceManager.roaming.getDimension( "Frames.frameDimension", new Dimension(800,600));
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if ( w <= 0) w = d.width;
        if ( h <= 0) h = d.height;
        VisualCanvas vc = new VisualCanvas( PreferenceManager.roaming.getColor( "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
        w, h);
        if ( fromCamera)
            vi.setBounds( vc.getBounds());
        Object pf = visualRoot.getDocument().getValue( ImageFilter.IMAGEFILTER_GLOBAL_KEY);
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

    /**
     * A null canvas is replaced by a new blank frame.
     */
    public Action addFrame( VisualCanvas c, int addType)
    {
        if ( c == null)
            c = createBlankFrame();
        return addFrameOrGroup( c, addType);
    } //addFrame

    /**
     * Creates a blank frame at the frame size with the background color preference and the default
     * duration. Names come from "blank_frame_counter": null gives the first-frame name and stores
     * 1; then 1 becomes 2 and the name uses "2".
     */
    private VisualCanvas createBlankFrame()
    {
        Dimension d = PreferenceManager.roaming.getDimension( "Frames.frameDimension", new Dimension(800,600));
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if ( w <= 0) w = d.width;
        if ( h <= 0) h = d.height;
        VisualCanvas c = new VisualCanvas( PreferenceManager.roaming.getColor( "Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
        w, h);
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

    /**
     * A null group is replaced by a new, numbered group, named like createNewGroup's.
     */
    public void addGroup( VisualCanvasGroup vcg)
    {
        if ( vcg == null)
        {
            vcg = new VisualCanvasGroup( true);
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

    /**
     * Inserts frames or groups after the current selection and waits for the add to finish when
     * not on the event thread. On the Frame list tab the lead selection is raised to a row visible
     * in the tree: after a canvas goes into its parent; an expanded or empty group takes a single
     * non-group item at its end; otherwise after the group. On the storyboard tab it goes after
     * the selection's top-level ancestor. Audio stored on the new canvases is placed from the end
     * of canvas i-1 of visualRoot.
     */
    protected Action addFramesOrGroups( DocumentNode[] c, int addType)
    {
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
						if ( l != null)
							path = TreePosition.getTreeNodePath(l, visualRoot);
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
            // Add types 1 and 2, used by paste and duplicate, keep the copies' own durations;
            // other adds get the default.
            if ( addType != 2
            && addType != 1)
                setDefaultDuration( c);
            resizeCanvases(c);
            action = new AddAction(getDocumentEditor(), p, c, i, false, addType);
            double selectedTime = 0;
            VisualCanvas previousCanvas = visualRoot.getCanvas(i-1);
            if (previousCanvas != null)
                selectedTime = visualRoot.getStartTimeOfCanvas(previousCanvas) + previousCanvas.getDuration();
            Vector audioActions = new Vector();
            for (int j = 0; j < c.length; j++)
                selectedTime = getMatchedAudioAction( audioActions, c[j], selectedTime);
            if (audioActions.size() > 0)
            {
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
            return null;
        }
        return action;
    } // addFramesOrGroups

    /**
     * Collects an add action for each canvas's stored audio at the running time and returns the
     * time after the node. Example: starting at 4.0 with canvases of 1.0 and 2.0, their audio goes
     * at 4.0 and 5.0 and 7.0 is returned.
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
                // placed on a track now, where the document keeps it
                vc.setValue(AudioUtilities.KEY_AUDIO, null);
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

    /**
     * Resizes each canvas, descending into groups.
     */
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

    /**
     * Sets durations on a timescale of 600 ticks per second. A canvas without both cadence and
     * timescale gets the frame-ticks preference times 600, rounded: the default 0.5 gives 300. A
     * canvas with audio takes the audio's length instead: 2.3 seconds at 600 gives 1380. Groups
     * are walked recursively.
     */
    private void setDefaultDuration( DocumentNode[] c)
    {
        int newTimeScale = 600;
        int newCadence = (int)(PreferenceManager.roaming.getFloat( "Frames.frameTicks", 0.5f) * newTimeScale + 0.5);
        for ( int i = 0; i < c.length; i++)
        {
            DocumentNode n = c[i];
            if ( n instanceof VisualCanvas)
            {
                Number cadence2 = (Number)((VisualCanvas)n).getValue( "cadence");
                Number timescale2 = (Number)((VisualCanvas)n).getValue( "timescale");
                if ( cadence2 == null
                || timescale2 == null)
                {
                    ((VisualCanvas)n).setCadence( newCadence);
                    ((VisualCanvas)n).setTimeScale( newTimeScale);
                }
                AudioEntry ae = ((VisualCanvas)n).getAudioEntry();
                if ( ae != null)
                    ((VisualCanvas)n).setCadence((int)(ae.getDuration() * ((VisualCanvas)n).getTimeScale() + 0.5));
            }
            else if ( n instanceof VisualCanvasGroup)
                setDefaultDuration( ((VisualCanvasGroup)n).getChildArray());
        }
    }

    /**
     * A path ending in ".vbd" (case-sensitive) counts; graphic, image and movie files do not;
     * otherwise the file counts only when its first byte is 'P'. An empty or unreadable file gives
     * false.
     */
    static public boolean isVB2Doc(File file)
    {
        if ( file.getAbsolutePath().endsWith(".vbd"))
            return true;
        if (Tech4Learning.getGraphicImageMovieFileFilter().accept( file.getParentFile(), file.getName()))
            return false;
        
        // test for zip header
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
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

    /**
     * Converts a file isVB2Doc recognizes, finishing the monitor only when shouldFinishMonitor is
     * set; a runtime failure in the conversion falls back to the superclass parser, which handles
     * all other files.
     */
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

    /**
     * A picture opened as a document becomes a new animation holding one canvas named after the
     * file; other files go to the superclass.
     */
    public DocumentNode parseNewDocument(File file, FeedbackPanel panel, boolean revert, boolean shouldFinishMonitor) throws Exception
    {
        if ( Tech4Learning.getGraphicImageFileFilter().accept( file, file.getName()))
        {
            VisualTreeAnimation a = new VisualTreeAnimation(2);
            VisualCanvas c = createCanvas( file, true, MiscIO.getHumanReadableFileName(file), panel);
            a.getChildAt(0).add(c);
            return a;
        }
        else
            return super.parseNewDocument(file, panel, revert, shouldFinishMonitor);
    } //parseNewDocument

    /**
     * Pastes into several frames when any selected component lies on a canvas other than the
     * previewed one, or a group is selected; otherwise a normal paste runs.
     */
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
            // Pastes into every selected frame, and falls back to a normal paste on error.
            Thread thread = new PasteMultipleThread(this);
            thread.start();
        }
    } //paste

    /**
     * Gives PasteMultipleThread access to the superclass paste.
     */
    final void pasteInherited()
    {
        super.paste();
    } //pasteInherited

    /**
     * Pastes a clone of the clipboard content into every frame touched by the selection.
     * In-process clipboard objects are used first, else the system clipboard. Frames and groups
     * are refused, members unlocked, and other objects turned into laid-out members; an empty
     * result or no target frame throws. AddToMultipleAction with type 1 does the add under an
     * indeterminate monitor.
     */
    protected void pasteMultiple() {
        Object clip = ClipboardManager.javaObjects;
        if(clip == null) {
            clip = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
        }
        Object[] objs;
        if(clip instanceof Vector) {
            objs = ((Vector)clip).toArray();
        } else {
            objs = new Object[] {clip};
        }
        for(int i=0; i<objs.length; i++) {
            if(objs[i] instanceof VisualCanvas || objs[i] instanceof VisualCanvasGroup) {
                throw new RuntimeException("Cannot paste a frame or a group into multiple frames.");
            }
        }
        for(int i=0; i<objs.length; i++) {
            if(objs[i] instanceof DocumentNode) {
                objs[i] = ((DocumentNode)objs[i]).cloneNode();
            }
        }
		Vector members = new Vector();
		for(int i=0; i<objs.length; i++) {
		    if(objs[i] instanceof VisualMember) {
		        ((VisualMember)objs[i]).setLocked(false);
				members.add(objs[i]);
		    } else {
			    try {
			        VisualMember[] m = VisualMember.createVisualMember(objs[i], null);
			        layoutPastedObjects(m);
					for(int k=0; k<m.length; k++) {
						members.add(m[k]);
					}
			    } catch(Exception e) {
			        ErrorManager.println(e);
			    }
		    }
		}
		if(members.size() == 0) {
		    throw new RuntimeException(Strings.Get("MultiplePasteError1"));
		}
		
        HashSet list = new HashSet();
        Object[] seltemp = selectionModel.getSelection();
        for(int i=0; i<seltemp.length; i++) {
            if(seltemp[i] instanceof VisualComponent) {
                VisualCanvas vc = ((VisualComponent)seltemp[i]).getCanvas();
                if(list.contains(vc) == false) {
                    list.add(vc);
                }
            } else if(seltemp[i] instanceof VisualCanvasGroup) {
                VisualCanvas[] vc = ((VisualCanvasGroup)seltemp[i]).getCanvases();
                for(int j=0; j<vc.length; j++) {
                    if(list.contains(vc) == false) {
                        list.add(vc[j]);
                    }
                }
            }
        }
        if(list.size() == 0) {
            throw new RuntimeException(Strings.Get("PasteError1"));
        }
        
        FeedbackMonitor monitor = showFeedbackMonitor(
                Strings.Get("PASTING"),
                Strings.Get("PASTING"));
        monitor.setIndeterminate(true);
        try {
            Thread.sleep(50);
        } catch(Exception e) {Thread.yield();}

        try {

            DocumentNode[] p = (DocumentNode[])list.toArray(new DocumentNode[list.size()]);
            DocumentNode[] c = (DocumentNode[])members.toArray(new DocumentNode[members.size()]);

            p = AddToMultipleAction.filterParents(p, c);

            if(p.length > 0) {
                AddToMultipleAction action = new AddToMultipleAction(
                        docEditor, p, c, -1, false, 1);

                // keep the tree's expanded rows expanded across the reload
                action.addActionHook(new Runnable() {
                    public void run() {
                        // Expanded rows are recorded as paths, the model reloaded on the event
                        // thread, and each path still present expanded again.
                        int c = frameTree.getRowCount();

                        int ctr = 0;
                        for(int i=0; i<c; i++) {
                            if(frameTree.isExpanded(i))
                                ctr++;
                        }
                        TreePath[] expanded = new TreePath[ctr];

                        ctr=0;
                        for(int i=0; i<c; i++) {
                            if(frameTree.isExpanded(i))
                                expanded[ctr++] = frameTree.getPathForRow(i);
                        }

                        MiscAWT.runInEventDispatchThread(true, new Runnable() {
                            public void run() {
                                treeModel.reload();
                            }
                        });

                        for(int i=0; i<expanded.length; i++) {
                            int r = frameTree.getRowForPath(expanded[i]);
                            if(r != -1) {
                                frameTree.expandRow(r);
                            }
                        }
                    }
                });

                actionManager.perform(action);
            }

        } catch(UserCancelledException e) {
        } catch(LockedException e) {
            e.printStackTrace();
        } finally {
            monitor.finish();
        }
    }

    /**
     * Pastes groups or frames as new groups or frames; anything else
     *  is handed to the superclass.
     *  @param obj The objects to be pasted.
     */
    public void pasteObjects(Object[] obj) {
        // When any group is present only the groups are added, with type 1; else any canvases are
        // added; other content goes to the superclass paste.
        int groupCtr = 0;
        int canvasCtr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualCanvasGroup) {
                groupCtr++;
            }
            else if (obj[i] instanceof VisualCanvas) {
                canvasCtr++;
            }
        }
        if (groupCtr > 0) {
            VisualCanvasGroup[] group = new VisualCanvasGroup[groupCtr];
            groupCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualCanvasGroup) {
                    group[groupCtr++] = (VisualCanvasGroup) obj[i];
                }
            }
            addFramesOrGroups(group, 1);
            return;
        }
        if (canvasCtr > 0) {
            VisualCanvas[] canvases = new VisualCanvas[canvasCtr];
            canvasCtr = 0;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualCanvas) {
                    canvases[canvasCtr++] = (VisualCanvas) obj[i];
                }
            }
            addFramesOrGroups(canvases, 1);
            return;
        }

        super.pasteObjects(obj);
    }

    /**
     * All canvases in visual root are cropped to the outside 
     *  guides.
     */
    public void cropToGuides() {
        // The crop area starts as the previewed canvas's bounds; two or more horizontal guides set
        // its top and height from the outermost ones. Example: guides at 50, 120 and 400 give y 50
        // and height 350. Vertical guides set x and width the same way.
        VisualCanvas vc = getCanvas();
        Guides guides = vc.getGuides();
        if (guides == null) {
            throw new NullPointerException("There are no guides.");
        }
        Rectangle2D area = vc.getBounds();

        // find out crop area
        if (guides.getHorizontalGuideCount() >= 2) {
            double y1 = guides.getMinHorizontalGuide();
            double y2 = guides.getMaxHorizontalGuide();
            area.setFrame(area.getX(), y1, area.getWidth(), y2 - y1);
        }
        if (guides.getVerticalGuideCount() >= 2) {
            double x1 = guides.getMinVerticalGuide();
            double x2 = guides.getMaxVerticalGuide();
            area.setFrame(x1, area.getY(), x2 - x1, area.getHeight());
        }
        try {
            // crop all canvases
            CropCanvasAction action = new CropCanvasAction(docEditor,
                    visualRoot.getCanvases(), area);
            action.setSelectionAfterAction(selectionModel.getSelection());
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Only files accepted by the document file filter are added to the recent-documents list.
	 */
	public boolean isFileAddedToRecentDocuments(Object doc, File file) {
		// only files accepted by the document file filter
		if(file != null) {
			if(Tech4Learning.getFRVBDFileFilter().accept(file, file.getName())) {
				return true;
			}
		}
		return false;
	}

	public void preferencesRequested() {
		showPreferences();
	}

	public boolean usesMagnificationSlider() {
		return false;
	}

    /**
     * Brings every menu item, toolbar button and label in line with the document, selection,
     * preview and clipboard. It shows the empty card when there are no canvases outside capture
     * mode, scans the selection for locks, shapes, non-color fills and groups, and enables save,
     * print, undo, paste, group and ungroup, guide and stepping items from that state.
     */
    public void updateMenus() {
        if(editMenu == null)
            return;
        // Menus and buttons are changed on the event dispatch thread only (the look and feel
        // refuses other threads); calls from the document's worker threads are queued there.
        // (A lambda, not an anonymous class: FRWindow$N names belong to the FRWindow$N files.)
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateMenus());
            return;
        }

        if(visualRoot.getCanvasCount() == 0 && !isCaptureMode())
            cardLayout.show(cardPanel, "empty"); // $NON-NLS-1$
        else if(!isCaptureMode())
            cardLayout.show(cardPanel, "vcp"); // $NON-NLS-1$

        DocumentNode[] selection = getSelectionModel().getSelection();
        DocumentNode lead = getSelectionModel().getLeadingSelection();
        boolean isAnythingLocked = false;
        boolean containsAnyShapes = false;
        boolean containComplicatedFills = false;
        int groupCount = 0;
        boolean multipleCanvases = false;
        boolean canvasPresent = false;
        int unGroupedCanvasCount = 0;
        for(int index = 0; index < selection.length; index++) {

            if(selection[index] instanceof VisualComponent) {
                VisualComponent vc = (VisualComponent) selection[index];
                if(vc.isLocked())
                    isAnythingLocked = true;
            }

            if(selection[index] instanceof VisualCanvas) {
                unGroupedCanvasCount ++;
                if(!canvasPresent){
                    canvasPresent = true;
                }else
                    multipleCanvases = true;
            } else if(selection[index] instanceof VisualCanvasGroup) {
                int canvasCount = ((VisualCanvasGroup)selection[index]).getCanvasCount();
                if(canvasCount > 1)
                    multipleCanvases = true;
                else if(canvasCount == 1){
                if(!canvasPresent){
                  canvasPresent = true;
                }else
                    multipleCanvases = true;
                }
                }
                if(selection[index] instanceof VisualShape)
                    containsAnyShapes = true;

                if(selection[index] instanceof Fillable) {
                    Paint fill = ((Fillable)selection[index]).getFill();
                    if(!(fill instanceof Color))
                        containComplicatedFills = true;
                }

                if(selection[index] instanceof VisualCanvasGroup)
                    groupCount ++;
               }
        fillHandlesItem.setEnabled(containComplicatedFills);
        nodeHandlesItem.setEnabled(containsAnyShapes);
        // The dirty state drives Save and the root pane's "windowModified" property.
        boolean saveable = actionManager.isDirty();
        getRootPane().putClientProperty("windowModified", new Boolean(saveable)); // $NON-NLS-1$
        boolean isDocumentEmpty = visualRoot.getChildCount() == 0;
        boolean isDocumentWithoutCanvases = visualRoot.getCanvasCount() == 0;


        MiscAWT.setEnabled(fileMenu, actions.saveAnimation, saveable && !isDocumentEmpty);
        MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);
       MiscAWT.setEnabled(fileMenu, actions.printMenu, !isDocumentWithoutCanvases);
       MiscAWT.setEnabled(fileMenu, actions.printStoryboardMenu, !isDocumentWithoutCanvases);
        MiscAWT.setEnabled(fileMenu, actions.saveAnimationAs, !isDocumentEmpty);
        toolbar.setEnabled(actions.saveAnimation, saveable && !isDocumentEmpty);
        MiscAWT.setEnabled(fileMenu, actions.makeAnimation, visualRoot.getCanvasCount() > 0);
        toolbar.setEnabled(actions.makeAnimation, visualRoot.getCanvasCount() > 0);
        
            MiscAWT.setEnabled(editMenu, actions.undo, actionManager.canUndo());
            MiscAWT.setEnabled(editMenu, actions.redo, actionManager.canRedo());
            toolbar.setEnabled(actions.undo, actionManager.canUndo());

        frameTree.updateCollapsibleCounts();
        expandItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getExpandableNodeCount() > 0);
        collapseItem.setEnabled(leftTabs.getSelectedIndex() == 0 && frameTree.getCollapsibleNodeCount() > 0);

        boolean canvasVisible = vcp.getCanvas() != null;       
        boolean canvasEditable = vcp.getCanvas() != null && !(vcp.getCanvas() instanceof TransitionCanvas);
        updateModeButtons();
        toolbar.setEnabled(actions.addShape, canvasEditable);
        toolbar.setEnabled(actions.arrowTool, canvasEditable);
        toolbar.setEnabled(actions.pencilTool, canvasEditable);
        toolbar.setEnabled(actions.penTool, canvasEditable);
        toolbar.setEnabled(actions.addText, canvasEditable);
        toolbar.setEnabled(actions.addAudioRecord, canvasVisible);



        boolean pasteEnabled;
        // Paste is enabled while a canvas is previewed; otherwise only when the clipboard holds a
        // PaintableVector.
        if(canvasVisible)
            pasteEnabled=true;
        else {
            Object clipboardObj = ClipboardManager.getClipboardContents(null);
            if(clipboardObj instanceof PaintableVector)
                 pasteEnabled=true;
            else
                pasteEnabled=false;
        }
        toolbar.setEnabled(actions.paste, pasteEnabled);
        MiscAWT.setEnabled(editMenu, actions.paste, pasteEnabled);

        MiscAWT.setEnabled(frameMenu, actions.addText, canvasEditable);
        MiscAWT.setEnabled(frameMenu, actions.addImage, canvasEditable);

        double duration = visualRoot.getDuration();
        // The duration is rounded to two decimals: 12.345 becomes 1234.5 plus 0.5, truncated to
        // 1235, then divided to 12.35.
        String s = new StringBuffer(" ").append((float)((int)(100.0 * duration + 0.5))/100).toString(); // $NON-NLS-1$
        durationLabel.setText(new LocalizedString.Complex()
                .append(new LocalizedString.Basic("durationLabel1")) // $NON-NLS-1$
                .append(s)
                .append(new LocalizedString.Basic("durationLabel2"))); // $NON-NLS-1$
        durationLabel.setEnabled(duration > 0.);
        int width = visualRoot.getWidth();
        int height = visualRoot.getHeight();
        sizeLabel.setEnabled(duration > 0.);
        sizeLabel.setText(new LocalizedString.Basic("sizeLabelCombined", // $NON-NLS-1$
                 new String[] { new StringBuffer(String.valueOf(width)).toString(), new StringBuffer(String.valueOf(height)).toString()}));

        MiscAWT.setEnabled(fileMenu, actions.revertAnimation, actionManager.isDirty() && docEditor.getSavedFile() != null);
        toolbar.setEnabled(actions.resize,  canvasVisible);
        MiscAWT.setEnabled(frameMenu, actions.newGroup,  canvasVisible);
        showRulersItem.setEnabled(canvasVisible);
        // The check mark follows the rulers, which an opened document may have switched.
        showRulersItem.setSelected(vcp.areRulersVisible());

        // Select All is disabled only when nothing can be undone and the document has no children.
        if(!actionManager.canUndo() && visualRoot.getChildCount() == 0)
            MiscAWT.setEnabled(editMenu, actions.selectAll,  false);
        else
            MiscAWT.setEnabled(editMenu, actions.selectAll,  true);
        MiscAWT.setEnabled(editMenu, actions.unselect, selection.length > 0);

        // Onion skinning compares frames, so it needs two frames in edit mode but one in capture
        // mode, where the live picture is the other layer.
        int minCanvasCountForOS = 2;
        if(isCaptureMode())
            minCanvasCountForOS = 1;
        onionSkin.setEnabled(visualRoot.getCanvasCount() >= minCanvasCountForOS);

        if(selection.length > 0) {
            MiscAWT.setEnabled(editMenu, actions.copy,  true);
            toolbar.setEnabled(actions.copy,  true);

            MiscAWT.setEnabled(editMenu, actions.duplicate,  true);
            toolbar.setEnabled(actions.duplicate,  true);

            MiscAWT.setEnabled(editMenu, actions.cut,  !isAnythingLocked && isDeleteAllowed());
            toolbar.setEnabled(actions.cut,  !isAnythingLocked && isDeleteAllowed());

            MiscAWT.setEnabled(editMenu, actions.delete,  !isAnythingLocked && isDeleteAllowed());

        } else {
            MiscAWT.setEnabled(editMenu, actions.copy,  false);
            toolbar.setEnabled(actions.copy,  false);

            MiscAWT.setEnabled(editMenu, actions.cut,  false);
            toolbar.setEnabled(actions.cut,  false);

            MiscAWT.setEnabled(editMenu, actions.duplicate,  false);
            toolbar.setEnabled(actions.duplicate,  false);
            
            MiscAWT.setEnabled(editMenu, actions.delete,  false);
            }



              // Group and ungroup share one place: the group button shows unless the selection can
              // only be ungrouped.
              if(frameTree.groupEditor.canGroup(selection)) {
                groupButton.setVisible(true);
                ungroupButton.setVisible(false);
                toolbar.setEnabled(actions.group, true);
              } else if(frameTree.groupEditor.canUngroup(selection)) {
                groupButton.setVisible(false);
                ungroupButton.setVisible(true);
                toolbar.setEnabled(actions.ungroup, true);
              } else {
                groupButton.setVisible(true);
                ungroupButton.setVisible(false);
                toolbar.setEnabled(actions.group, false);
              }

        Guides guides = null;
        if(vcp != null && vcp.getCanvas() != null)
            guides = vcp.getCanvas().getGuides();
        if(guides == null) {
            showGuidesItem.setEnabled(false);
            clearGuidesItem.setEnabled(false);
            snapGuidesItem.setEnabled(false);
            lockGuidesItem.setEnabled(false);
            cropToGuidesItem.setEnabled(false);
        } else {
            if(guides.areVisible()) {
                if(guides.getGuidesCount() == 0 && !vcp.areRulersVisible()) {
                    showGuidesItem.setEnabled(false);
                    clearGuidesItem.setEnabled(false);
                    snapGuidesItem.setEnabled(false);
                    lockGuidesItem.setEnabled(false);
                    cropToGuidesItem.setEnabled(false);
                } else {
                    showGuidesItem.setSelected(true);
                    snapGuidesItem.setSelected(guides.isGuideSnapOn());
                    showGuidesItem.setEnabled(true);
                    clearGuidesItem.setEnabled(guides.getGuidesCount() > 0);
                    lockGuidesItem.setEnabled(guides.getGuidesCount() > 0);
                    snapGuidesItem.setEnabled(guides.getGuidesCount() > 0);
                    cropToGuidesItem.setEnabled(guides.getHorizontalGuideCount() >= 2 ||
                            guides.getVerticalGuideCount() >= 2);
                }
            } else {
                showGuidesItem.setSelected(false);
                snapGuidesItem.setSelected(false);
                lockGuidesItem.setEnabled(false);
                showGuidesItem.setEnabled(true);
                clearGuidesItem.setEnabled(false);
                snapGuidesItem.setEnabled(false);
                cropToGuidesItem.setEnabled(false);
            }

            zoomMenu.setEnabled(vcp != null && vcp.getCanvas() != null);
        }

        VisualCanvas vc = vcp.getCanvas();

        controller.updateEnabledState();

       if(vc == null) {
            MiscAWT.setEnabled(frameMenu, actions.stepNext, false);
            MiscAWT.setEnabled(frameMenu, actions.stepPrev, false);
        } else {
            MiscAWT.setEnabled(frameMenu,actions.stepNext, vc.getNextCanvas() != null);
            MiscAWT.setEnabled(frameMenu,actions.stepPrev, vc.getPreviousCanvas() != null);
        }


        boolean textBoxFound = false;
        boolean multipleFramesSelected = false;

        Object []selected = getSelectionModel().getSelection();
        VisualCanvas fCanvas = null;

        for(int i = 0 ; i < selected.length; i++) {
            Object o =  selected[i] ;
              if(o instanceof VisualComponent)
                    o = ((VisualComponent)o).getCanvas();
 
              if(o instanceof VisualCanvas) {
                    if((fCanvas == null) || (fCanvas == o)) {
                        fCanvas = (VisualCanvas) o;
                    } else {
                        multipleFramesSelected = true;
                        break;
                    }
                }
        }


        if(fCanvas != null && !multipleFramesSelected ) {
            for(int childIndex = 0; childIndex < fCanvas.getChildCount(); childIndex++) {
                VisualMember m = (VisualMember) fCanvas.getChildAt(childIndex);
                if(m instanceof VisualScrollPane)
                    m = (VisualMember) ((VisualScrollPane)m).getChildAt(0);

                if(m instanceof VisualTextBox) {
                    textBoxFound = true;
                }
            }
         }

        chromaItem.setEnabled(getFirstChromaKeyableMember(false) != null);

        // Select Similar is shown only for a single selection, with a label naming the kind it
        // will select.
        boolean show = false;
        if(selection.length == 1) {


            if (TextBubbleEditor.isTextOrTextBubble(lead) || lead instanceof VisualTextBox){
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_TEXT"));
            } else if(lead instanceof VisualImage || lead instanceof VisualGroup) {
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_GRAPHICS"));
            } else if(lead instanceof VisualShape) {
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_SHAPES"));
            } else if(lead instanceof TransitionCanvas) {
                show = true;
                selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_TRANSITIONS"));
            } else if(lead instanceof VisualCanvas) {
            	show = true;
            	selectSimilarItem.setText(actions.getShortDescription("Frames.selectSimilar") + " " + Strings.Get("SELECT_ALL_FRAMES"));
            }
         } 
        selectSimilarItem.setVisible(show);
    }

    /**
     * Runs a tool command from the dispatcher (the arrow tool and its scale, rotate and skew
     * items, the pencil, the pen and the shape tool). Tools draw on the edited frame, so capture
     * mode is left first.
     */
    void performAction(AbstractAction action) {
        if (isCaptureMode()) {
            setEditMode();
        }
        setMode(action);
    }

    // Sets mode of operation:
    private void setMode(AbstractAction src) {
        // The action is handed to the preview first. Pencil, pen and shape tools select the
        // previewed canvas, which FRSelectionModel accepts while a drawing mode is on with no
        // shape in progress. The shape tool falls back to the first global shape when none is set.
        vcp.setAction(src);
        if (src == actions.arrowTool){
            vcp.setMode(VisualCanvasPanel.NO_MODE);
        }else if (src == actions.scaleArrowTool) {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
        } else if (src == actions.rotateArrowTool) {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
                setTransformControlsMode(VisualTransformControls.MODE_ROTATING);
        } else if (src == actions.skewArrowTool) {
            vcp.setMode(VisualCanvasPanel.NO_MODE);
            setTransformControlsMode(VisualTransformControls.MODE_SHEARING);
        }
        else if (src == actions.pencilTool ){
            vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
            selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
        } else if (src == actions.penTool) {
            vcp.setMode(VisualCanvasPanel.POLYGON_MODE);
            selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
        }else if(src == actions.addShape){
            vcp.setMode(VisualCanvasPanel.SHAPE_MODE);
            selectionModel.setSelection(new DocumentNode[]{vcp.getCanvas()});
            if(vcp.getShape() == null) {
                vcp.setShapeMode(CoolShapes.global.getVisualMembers()[0]);
            }

        }
        updateModeButtons() ;
    }

    /**
     *  Puts the selected editor's transform controls into the given mode.
     */
     private void setTransformControlsMode(int mode) {
        // The preview is repainted only when the controls report that the mode changed.
        DocumentEditor docEditor =  docManager.getSelectedDocumentEditor();
        if(docEditor != null) {
            VisualTransformControls vtc =(VisualTransformControls) 
                docEditor.get("visualTransformControls", null);
                if(vtc != null)  {
                    if(vtc.setMode(mode)) {
                    vcp.repaint();
                    }
                }
        }
    }

    /**
     * The current transform controls mode, or -1 when there is no selected editor or no controls.
     */
    final int getTransformControlsMode() {
        DocumentEditor docEditor =  docManager.getSelectedDocumentEditor();
        if(docEditor != null) {
            VisualTransformControls vtc =(VisualTransformControls)
                docEditor.get("visualTransformControls", null);
                if(vtc != null)  
                    return  vtc.getMode();
         }
        return -1;
    }

    /**
     * Selects the one tool button that matches the preview's mode.
     */
    public void updateModeButtons() {

        arrowToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.NO_MODE);
        addShapeButton.setSelected(vcp.getMode() == VisualCanvasPanel.SHAPE_MODE);
        pencilToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE);
        penToolButton.setSelected(vcp.getMode() == VisualCanvasPanel.POLYGON_MODE);

    }

    /**
     * Sorts the selection with SelectionComparator; Arrays.asList is backed by the array, so the
     * sort orders the array itself.
     */
    private DocumentNode[] getSortedSelection() {

            if(selectionComparator == null)
                selectionComparator = new SelectionComparator();
            DocumentNode[] nodes = selectionModel.getSelection();
            if(nodes == null)
                return null;
            List selectionList = Arrays.asList(nodes);
            Collections.sort(selectionList, selectionComparator);
            nodes = DocumentNodeUtils.toDocumentNodeArray(selectionList);


         return nodes;
    }

    protected void deleteSelection(boolean fromKey) {
        deleteSelection(fromKey, false);
    }

    /**
     * Refuses deletion when the only selected item is the document's single top-level child and it
     * is a canvas, so the last frame cannot be deleted.
     */
    protected boolean isDeleteAllowed() {
        final DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        DocumentNode[] selected = docEditor.getSelectionModel().getSelection();
        if(selected.length == 1 && visualRoot.getChildCount() == 1 &&
          selected[0] == visualRoot.getChildAt(0) && selected[0] instanceof VisualCanvas)
                return false;

        return true;

    }

    /**
     * Deletes the selection, but a key press on the previewed frame alone deletes nothing unless
     * canDeleteFrame is set. When canvases are deleted near the end of the tree, the row above the
     * old lead is selected, walking upward past selected rows. Example: with five rows and the
     * lead on row 4, row 3 is chosen; after the delete there are four rows, so row 3's node is
     * selected.
     */
    protected void deleteSelection(boolean fromKey, boolean canDeleteFrame) {
        final DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        DocumentNode[] selected = docEditor.getSelectionModel().getSelection();

        if(!isDeleteAllowed())
            return ;

        if(selected.length == 0)
            return ;

        if(selected.length == 1 && selected[0] == getCanvas() && fromKey && !canDeleteFrame)
            return ;

        int row = -1;
        for ( int i = 0; i < selected.length; i++ ) {
            if(selected[i] instanceof VisualCanvas) {
                row = frameTree.getLeadSelectionRow() - 1;
            }
        }
        super.deleteSelection(false);
        if(row >= ( frameTree.getRowCount() - 1) && frameTree.getRowCount() > 1) {
            TreePath path = null;
            while(row >= 0) {
                path = frameTree.getPathForRow(row);
                if(path != null) {
                    DocumentNode node =
                        ((DocumentNode.TreeNodeView)path.getLastPathComponent()).getDocumentNode();
                    DocumentNode[] array = new DocumentNode[1];
                    array[0] = node;
                    if(!selectionModel.contains(node)) {
                        selectionModel.setSelection(array);
                        break;
                    }
                }
                row--;
            }
        }
    }

    /**
     * Duplicates frames and groups as clones added with type 2, which keeps their durations, and
     * audio entries as clones at the selected time; a selection with neither goes to the
     * superclass.
     */
    protected boolean duplicateSelection(boolean offset) {
        Object[] obj = getSortedSelection();
        Vector clones = null;
        Vector audio = null;

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualCanvas) {
                if (clones == null) clones = new Vector();
                clones.add(((VisualCanvas) obj[i]).cloneNode());
            } else if (obj[i] instanceof VisualCanvasGroup) {
                if (clones == null) clones = new Vector();
                clones.add(((VisualCanvasGroup) obj[i]).cloneNode());
            } else if (obj[i] instanceof AudioEntry) {
                if (audio == null) audio = new Vector();
                audio.add(((AudioEntry) obj[i]).cloneNode());
            }
        }

        if (clones == null && audio == null) {
            return super.duplicateSelection(offset);
        }

        if (clones != null) {
            addFramesOrGroups((DocumentNode[]) clones.toArray(new DocumentNode[clones.size()]), 2);
        }

        if (audio != null) {
            addAudioEntries((AudioEntry[]) audio.toArray(new AudioEntry[audio.size()]));
        }

        return true;
    }

    /**
     * Selects everything in the view that has, or last had, focus among storyboard, frame tree and
     * timeline; otherwise the superclass selects on the canvas.
     */
    public void selectAll() {
        if (storyboard.hasFocus() || lastMainComponentWithFocus == storyboard.list) {
            storyboard.selectAll();
        } else if (frameTree.hasFocus() || lastMainComponentWithFocus == frameTree) {
            frameTree.selectAll();
        } else if (timeline.hasFocus() || lastMainComponentWithFocus == timeline) {
            timeline.selectAll();
        } else super.selectAll();
    }

    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Menu items for the ruler's context menu: rulers in the first group, guides in the second.
     */
    public JMenuItem[][] getRulerContextualMenuItems() {
        return new JMenuItem[][]{
            {showRulersItem,},
            {showGuidesItem, snapGuidesItem, lockGuidesItem, clearGuidesItem}
        };
    }

    public void setProjectChromakey() {
        // The filter starts from the stored preferences: global key on, green, tolerance -0.5.
        Chromakey chromakeyFilter = new Chromakey();
        chromakeyFilter.setChromaKeying(false);
        chromakeyFilter.setGlobalKey(PreferenceManager.roaming.getBoolean("filter.chromakey.global", true));
        chromakeyFilter.setChromaKeyColor(PreferenceManager.roaming.getColor("filter.chromakey.color", Color.green));
        chromakeyFilter.setChromaRange(PreferenceManager.roaming.getFloat("filter.chromakey.tolerance", -0.5f));

        DocumentNode realRoot = visualRoot.getDocument().getRoot();
        Object globalFilter = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        // A copy of the chroma key stored on the document replaces the one built from preferences,
        // so the dialog edits the document's current settings while the stored key stays as it was
        // for the undoable action.
        if (globalFilter != null && globalFilter instanceof Chromakey) {
            try {
                chromakeyFilter = (Chromakey) ((Chromakey) globalFilter).clone();
            } catch (CloneNotSupportedException e) {
            }
        }

        // The first image or group from the selection, the previewed frame, or any frame is the
        // member whose picture the dialog shows.
        VisualMember chromaMember = getFirstChromaKeyableMember(true);
        if (chromaMember == null) {
            throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
        }

        BufferedImage image = null;
        boolean cached = false;
        if (chromaMember instanceof VisualImage) {
            cached = chromaMember.isCached();
            image = ((VisualImage) chromaMember).getBufferedImage();
        } else if (chromaMember instanceof VisualGroup) {
            // A group is drawn without its own filters for the dialog, and the filters are put
            // back afterwards.
            VisualGroup vg = (VisualGroup) chromaMember;
            cached = chromaMember.isCached();
            ImageFilter[] filters = vg.getImageFilter();
            vg.setImageFilter(null);
            vg.setDirty(true);
            image = MiscAWT.paint(new Object[]{vg}, null, false, false, true);
            vg.setImageFilter(filters);
        }

        if (image == null) {
            throw new NullPointerException("Sorry, Chroma Key filter requires at least one valid image to complete.");
        }

        // A copy taken before the dialog lets a result of 1 be compared with the edited filter, so
        // an unchanged filter performs no action.
        Chromakey originalFilter = null;
        try {
            originalFilter = (Chromakey) chromakeyFilter.clone();
        } catch (CloneNotSupportedException e) {
        }

        int dialogResult = FRChromakeyDialog.showDialog(this, image, chromakeyFilter);
        if (cached) chromaMember.cache();

        if ((dialogResult == 1) && (!chromakeyFilter.equals(originalFilter))) {
            PreferenceManager.roaming.setBoolean("filter.chromakey.global", chromakeyFilter.isGlobalKey());
            PreferenceManager.roaming.setColor("filter.chromakey.color", chromakeyFilter.getChromaKeyColor());
            PreferenceManager.roaming.setFloat("filter.chromakey.tolerance", chromakeyFilter.getChromaRange());

            try {
                Action action;

                // A global key is applied to the document root; otherwise the document's key is
                // taken off and the key is applied only to the member that was previewed.
                if (chromakeyFilter.isGlobalKey()) {
                    action = new SetImageFilterAction(docEditor, new DocumentNode[]{realRoot}, chromakeyFilter, true, false);
                } else {
                    action = new CombinedAction(new SetImageFilterAction(docEditor, new DocumentNode[]{realRoot}, (Chromakey) null, true, false),
                            new SetImageFilterAction(docEditor, new DocumentNode[]{chromaMember}, chromakeyFilter, false, false));
                }

                docEditor.getActionManager().perform(action);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }

    /**
     * Finds a member for chroma keying. With checkSelection it tries the leading selection, then
     * the rest of the selection, then the previewed frame's children; in every case it ends with
     * the children of all frames. Images and groups are the members that qualify.
     */
    private VisualMember getFirstChromaKeyableMember(boolean checkSelection) {
        if (checkSelection) {
            Object sel = selectionModel.getLeadingSelection();
            if (sel != null) {
                if (sel instanceof VisualImage) return (VisualImage) sel;
                else if (sel instanceof VisualGroup) return (VisualGroup) sel;
            }

            Object[] selected = selectionModel.getSelection();
            for (int i = 0; i < selected.length; i++) {
                sel = selected[i];
                if (sel != null) {
                    if (sel instanceof VisualImage) return (VisualImage) sel;
                    else if (sel instanceof VisualGroup) return (VisualGroup) sel;
                }

            }

            VisualCanvas vc = vcp.getCanvas();
            int count = vc.getChildCount();
            DocumentNode node;
            for (int i = 0; i < count; i++) {
                node = vc.getChildAt(i);
                if (node instanceof VisualImage) return (VisualImage) node;
                else if (node instanceof VisualGroup) return (VisualGroup) node;
            }
        }

        Iterator iter = visualRoot.getCanvasIterator();
        while (iter.hasNext()) {
            VisualCanvas vc = (VisualCanvas) iter.next();
            int count = vc.getChildCount();
            DocumentNode node;
            for (int i = 0; i < count; i++) {
                node = vc.getChildAt(i);
                if (node instanceof VisualImage) return (VisualImage) node;
                else if (node instanceof VisualGroup) return (VisualGroup) node;
            }
        }

        return null;
    }

    /**
     * My Documents and Photos start hidden, and My Pictures on Mac; all other library sources
     * start shown.
     */
    public boolean getMediaLibraryDefaultState(String key) {
        if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) return false;
        else if (OSTricks.usingMac && key.equals(LibraryPanel.KEY_MYPICTURES)) return false;
        else if (key.equals(LibraryPanel.KEY_PHOTOS)) return false;
        else return true;
    }

    /**
     * Library sources in display order; one source is left out on Linux and one is added only on
     * Mac.
     */
    public String[] getMediaLibraryKeys() {
        ArrayList keys = new ArrayList();
        keys.add(LibraryPanel.KEY_MYDOCUMENTS);
        keys.add(LibraryPanel.KEY_MYPICTURES);
        keys.add(LibraryPanel.KEY_MYMUSIC);
        keys.add(LibraryPanel.KEY_CAMERA);
        keys.add(LibraryPanel.KEY_CLIPART);
        keys.add(LibraryPanel.KEY_PHOTOS);
        keys.add(LibraryPanel.KEY_SOUNDS);
        if (!OSTricks.usingLinux) keys.add(LibraryPanel.KEY_ITUNES);
        keys.add(LibraryPanel.KEY_TUTORIALS);
        keys.add(LibraryPanel.KEY_PICS4LEARNING);
        keys.add(LibraryPanel.KEY_DVCAMERA);
        keys.add(LibraryPanel.KEY_MEDIASERVER);
        if (OSTricks.usingMac) keys.add(LibraryPanel.KEY_IPHOTO);
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /**
     * Selects everything like the leading selection across all frames: transitions select
     * transitions, frames select non-transition frames, text selects any text or bubble, images
     * and groups select each other (not bubbles), and any class selects its own class. Focus then
     * goes to the preview.
     */
    protected void selectSimilar() {
        DocumentNode cur = getSelectionModel().getLeadingSelection();
        boolean isText = TextBubbleEditor.isTextOrTextBubble(cur);
        boolean isImageOrGroup = !isText && (cur instanceof VisualImage || cur instanceof VisualGroup);
        boolean isTransition = cur instanceof TransitionCanvas;
        boolean isCanvas = !isTransition && cur instanceof VisualCanvas;
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        Vector list = new Vector();
        VisualCanvas[] canvii = visualRoot.getCanvases();
        VisualCanvas canvas;
        for (int i = 0; i < canvii.length; i++) {
            canvas = canvii[i];

            if (isTransition && canvas instanceof TransitionCanvas) {
                list.add(canvas);
            } else if (isCanvas && !(canvas instanceof TransitionCanvas)) {
                list.add(canvas);
            } else {
                for (int a = 0; a < canvas.getChildCount(); a++) {
                    DocumentNode c = canvas.getChildAt(a);
                    if (isText && TextBubbleEditor.isTextOrTextBubble(c)) {
                        list.add(c);
                    } else if (c.getClass().equals(cur.getClass())) {
                        list.add(c);
                    } else if (isImageOrGroup && (c instanceof VisualImage || c instanceof VisualGroup) && !TextBubbleEditor.isTextBubble(c)) {
                        list.add(c);
                    }
                }
            }
        }

        getSelectionModel().setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
        vcp.getContentPanel().requestFocus();
    }

    /**
     * General preferences without the print handling preference, plus the movie, frame, drawing
     * shape and sound and video preferences.
     */
    protected Collection getDefinedPreferences() {
        Vector prefs = ApplicationFrame.makeGeneralPrefs(this);

        CollectionUtils.filter(prefs, new NotPredicate(new InstanceofPredicate(PrintHandlingPreference.class)));

        prefs.add(new MoviePreference());
        prefs.add(new FramePreference());
        prefs.add(new DrawingShapePreference());
        prefs.add(new SoundAndVideoPreference());

        return prefs;
    }

    /**
     * Library updates run on the event thread after preferences change.
     */
    protected void handlePreferencesUpdate() {
        if (library != null) {
            Runnable updater = new Runnable() {
                public void run() {
                    library.update();
                }
            };
            MiscAWT.runInEventDispatchThread(false, updater);
        }
    }

    /**
     * Adds a transition the size of the previewed frame as that frame's sibling. An existing
     * transition, the previewed frame itself or the next one, is removed in the same combined
     * action, which then selects the new transition. The Options tab is shown.
     */
    public void addTransition(Transition transition, TransitionOption option) {
        VisualCanvas oldCanvas = getCanvas();
        if (oldCanvas == null) {
            return;
        }

        VisualCanvas newCanvas = new TransitionCanvas(transition, option, oldCanvas.getWidth(), oldCanvas.getHeight());
        VisualCanvas toRemove = null;

        if (oldCanvas instanceof TransitionCanvas) {
            toRemove = oldCanvas;
        } else if (oldCanvas.getNextCanvas() instanceof TransitionCanvas) {
            toRemove = oldCanvas.getNextCanvas();
        }

        try {
            Action add = new AddAction(getDocumentEditor(), TreePosition.forSibling(oldCanvas), new DocumentNode[]{newCanvas}, false, 0);
            if (toRemove != null) {
                RemoveAction remove = new RemoveAction(getDocumentEditor(), new DocumentNode[]{toRemove});
                add = new CombinedAction(add, remove);
                add.setSelectionAfterAction(new DocumentNode[]{newCanvas});
            }

            getActionManager().perform(add);
            showEditingPanel();
        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    /**
     * Applies stroke, fill, etc. to a newly added object, if necessary. Object
     * types that remember strokes and fills need to do so, while, say, photos
     * don't.
     */
    public Object assignRecordedAttributes(Object obj) {
        // Library members, frames and groups are returned unchanged.
        if (obj == null) {
            return null;
        } else if ((obj instanceof VisualMember) && (((VisualMember) obj).getValue("library member") != null)) {
            return obj;
        } else if ((obj instanceof VisualCanvas) || (obj instanceof VisualCanvasGroup)) {
            return obj;
        } else {
            DocumentEditor docEditor = getDocumentEditor();
            boolean shouldIgnore = (obj instanceof VisualTextBox && ((VisualTextBox) obj).getTransientValue("pasted from attributed string") != null);
            shouldIgnore = shouldIgnore || (obj instanceof DocumentNode && ((DocumentNode) obj).getTransientValue("should not reassign") != null);
            boolean isFreeHandSketch = (obj instanceof VisualShape && ((VisualShape) obj).getVectorizer() instanceof SimpleVectorizer);
            boolean isPolygon = (obj instanceof VisualShape && ((VisualShape) obj).getVectorizer() instanceof PolygonVectorizer);

            if (isFreeHandSketch) {
                return obj;
            }

            Object src = null;
            if (obj instanceof DocumentNode) src = ((DocumentNode) obj).getTransientValue("source");
            if (src instanceof File) {
                File file = (File) src;
                if (Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName())) {
                    return obj;
                }
            }

            // The "adjusted yet" mark is set once and never cleared.
            if (((DocumentNode) obj).getTransientValue("adjusted yet") == null) {
                ((DocumentNode) obj).setTransientValue("adjusted yet", Boolean.TRUE);
            }

            if ((obj instanceof HasStroke) && !shouldIgnore) {
                StrokeEditor.assignRecordedStroke((HasStroke) obj, docEditor, vcp.getMode());
            }

            if ((obj instanceof HasOptionalFill) && !shouldIgnore) {
                FillableEditor.assignRecordedFill((HasOptionalFill) obj, docEditor, vcp.getMode());
            }

            return obj;
        }
    }

    /**
     * Not all types of visual members are supported. This method checks
     * whether the given member is supported or not.
     */
    public boolean isMemberSupported(VisualMember m) {
        // Netcasts and tables are not supported.
        if (m instanceof VisualNetcast || m instanceof VisualTable) {
            return false;
        }

        // A group that cannot be ungrouped scoring above 40 is not supported; add rasterizes it.
        if (m instanceof VisualGroup && !((VisualGroup) m).isUngroupable()) {
            int c = evaluateComplexity(m);
            if (c > 40) {
                if (Debugger.isDebugging()) System.out.println("Evaluated a complex group: " + m + " score: " + c);
                return false;
            }
        }

        return true;
    }

    /**
     * Scores how complex a node is: one point per descendant, plus extra
     * points for active shadows and text boxes.
     */
    private int evaluateComplexity(DocumentNode n) {
        // Example: a group with two childless children, one of them a text box with an active
        // shadow, scores 2 plus (0 + 2 + 1) plus 0, which is 5.
        int total = n.getChildCount();

        DocumentNode child;
        for (int i = 0; i < n.getChildCount(); i++) {
            child = n.getChildAt(i);
            total += evaluateComplexity(child);

            if (child instanceof VisualMember) {
                if (((VisualMember) child).isShadowActive()) {
                    total += 2;
                }
                if (child instanceof VisualTextBox) {
                    total += 1;
                }
            }
        }

        return total;
    }

    /**
     * Records audio after checking for 1 second of room, resamples it to the quality preference
     * and adds a new entry at the insertion time; errors are logged.
     */
    final void recordAudio() {
        checkSpaceForNewAudio(true);
        AudioEntry recorded = AudioUtilities.record(this);
        if (recorded != null) {
            String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW);
            try {
                AudioUtilities.resampleAudioEntry(recorded, quality);
                AudioEntry resampled = new AudioEntry(recorded.getStartTime(), recorded.getFile(), recorded.getName(), recorded.getDuration());
                addAudioEntry(resampled, null);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }

    /**
     * Returns true when playback was running and has been stopped.
     */
    final boolean stopPlayback() {
        if (controller.isPlaying()) {
            controller.stop();
            return true;
        }

        return false;
    }

    /**
     * Shows the canvas at the given time during playback. A time with no canvas picks the last
     * canvas when positive, or the first with the time set to 0; the position within the canvas
     * comes from getPercentForTime.
     */
    public void syncPlaybackToTimeline(double time) {
        VisualCanvas vc = visualRoot.getCanvasAtTime(time);
        if (vc == null) {
            if (time > 0) {
                vc = visualRoot.getLastCanvas();
            } else {
                vc = visualRoot.getFirstCanvas();
                time = 0.0;
            }
        }

        float percent = 0.0f;
        if (vc != null) {
            double canvasTime = time - visualRoot.getStartTimeOfCanvas(vc);
            percent = vc.getPercentForTime(canvasTime);
        }

        vcp.setPlaybackCanvas(vc, percent);
    }

}
