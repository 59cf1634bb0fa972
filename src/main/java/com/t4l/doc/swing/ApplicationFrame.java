/*
 * Abstract main window of a visual document editor: subclasses supply the canvas panel, document
 * manager, menus and preference list, while this class routes editing commands, file opening,
 * clipboard work and window state to them. Files to open are queued in waitingDocuments by load
 * and drained by one OpenDocumentsThread per frame. That thread parses each file (plain XML or
 * zipped XML) into a DocumentNode tree and hands it to the subclass's loadDocument, reporting
 * progress through FeedbackPanels stacked in one shared feedback dialog. Adds, duplicates and
 * deletes are wrapped in AddAction, RemoveAction or CombinedAction objects and performed through
 * the selected document editor's ActionManager, with hooks that fix focus, caching and image
 * previews. Window bounds and extended state are kept in roaming preferences keyed by the concrete
 * class name, and a timed idle check queues a garbage-collection job after twenty seconds without
 * input.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.OnlineLibraryPreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;

public abstract class ApplicationFrame extends JFrame implements
		HasDocumentManager, DocumentOpener, Localizable
{
	/**
	 * Key under which a canvas keeps its Repaintable as a transient value and under which the
	 * selected document editor holds one; RepaintableDelegate looks the value up there and casts
	 * it, so a Repaintable must be stored under this key before repaint calls reach that canvas or
	 * editor.
	 */
	protected final static String KEY_REPAINTABLE = "Repaintable";

	/**
	 * Created in initialize only when useDefaultObjectMenu returns true, so a subclass that
	 * overrides that method to return false gets null from getObjectMenu.
	 */
	LocalizedMenu objectMenu;

	public final static String SHOW_WHITEBOARD_TOOLS = "ApplicationFrame.ShowWhiteboardTools";
	
    /**
     * One dialog per frame that stacks every FeedbackPanel handed out by showFeedbackMonitor; its
     * layout, cancel button and listeners are built on the first call, and it hides itself once
     * its last panel is removed.
     */
    final JDialog feedbackDialog = new FakeModalDialog(this);

	/**
	 * Rows of the feedback dialog, one FeedbackPanel per running operation. Its component count
	 * decides the dialog title, the grid row of the next panel and when the dialog is hidden, and
	 * while it has no parent the one-time dialog setup has not run yet.
	 */
	JPanel progressBarPanel = new JPanel(new GridBagLayout());
	
	/**
	 * Starts the new panel at zero progress; the same thread rule applies as for the overload
	 * below.
	 */
	public FeedbackPanel showFeedbackMonitor(String initialText, final String dialogTitle)
	{
		return showFeedbackMonitor(0, initialText, dialogTitle);
	}
	
	/**
	 * Adds a new FeedbackPanel to the shared dialog and returns it once it exists. The panel is
	 * built on the event dispatch thread while the calling thread polls for it, so callers must be
	 * worker threads. initialProgress is a fraction of the 0 to 100 scale: 0.25 becomes 25. The
	 * dialog is shown only if it was hidden; otherwise the new panel simply joins the rows already
	 * on screen.
	 */
	public FeedbackPanel showFeedbackMonitor(float initialProgress, String initialText, final String dialogTitle)
	{
		// On the event dispatch thread the polling loop below would wait for a runnable that can
		// only run on that same thread, so the call is refused outright.
		if (SwingUtilities.isEventDispatchThread())
		{
			throw new RuntimeException("This method should not be called from the event dispatch thread, as it invokes a modal dialog.");
		}
		
        // One-time setup. progressBarPanel gets a parent only when it is added to the dialog
        // below, so the cancel button, listeners and layout are built on the first call only.
        // The components are made on the event dispatch thread (the look and feel refuses others).
        if (progressBarPanel.getParent() == null) MiscAWT.runInEventDispatchThread(true, new Runnable() { public void run() {
        // Tested again on the event dispatch thread: two worker threads can both pass the outer
        // test before either setup has run, and this second test makes the later one skip the
        // build.
        if (progressBarPanel.getParent() == null) {
            String cancelMessage = "ApplicationFrame.CancelButton";
            JButton cancel = new LocalizedButton(Strings.getDefaultStrings(), cancelMessage);
            // Cancel applies to every FeedbackMonitor row, not just one, and the dialog is
            // repacked after each so it shrinks as rows go away.
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (int i = 0; i < progressBarPanel.getComponentCount(); i++) {
                        Object obj = progressBarPanel.getComponent(i);
                        if (obj instanceof FeedbackMonitor) {
                            FeedbackMonitor m = (FeedbackMonitor) obj;
                            m.cancel();
                            feedbackDialog.pack();
                        }
                    }
                }
            });

            // Keeps the title in step with the number of rows and hides the dialog when a removal
            // leaves the panel empty; rows are removed by the change listener attached to each
            // panel.
            progressBarPanel.addContainerListener(new ContainerListener() {
                public void componentAdded(ContainerEvent e) {
                	adjustFeedbackDialogTitle();
                }

                public void componentRemoved(ContainerEvent e) {
                    if (progressBarPanel.getComponentCount() == 0) {
                        feedbackDialog.setVisible(false);
                    }
                    
                    adjustFeedbackDialogTitle();
                }
            });

            // Three rows in one column: the stretching row panel, a fixed-width spacer, and the
            // cancel button anchored to the right.
            feedbackDialog.getContentPane().setLayout(new GridBagLayout());

		    feedbackDialog.addWindowListener(new FeedbackDialogWindowListener(ApplicationFrame.this));

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            feedbackDialog.getContentPane().add(progressBarPanel, c);

            c.gridy += 1;
            c.weighty = 0;

            //Force a width on the feedbackDialog
            JPanel widthEnforcer = new JPanel();
            // A 300 by 2 pixel spacer makes the packed dialog at least 300 pixels wide even when
            // every row reports a smaller preferred width.
            widthEnforcer.setPreferredSize(new Dimension(300, 2));
            feedbackDialog.getContentPane().add(widthEnforcer, c);

            c.gridy += 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(5, 5, 5, 5);
            feedbackDialog.getContentPane().add(cancel, c);

            // Size comes only from pack calls, which follow each added or removed row.
            feedbackDialog.setResizable(false);
        }
        }});

		// One-element holder so the runnable on the event dispatch thread can hand the new panel
		// back to the waiting caller; a local captured by an anonymous class must be final and
		// cannot be reassigned.
		final FeedbackPanel[] monitor = new FeedbackPanel[1];

		Runnable runnable = new Runnable()
		{
			public void run()
			{

				 FeedbackPanel pm = null;

	                // The panel's range is 0 to 100, so progress values set on it are percentages
	                // unless a caller changes the maximum, as parse does.
	                pm = new FeedbackPanel(initialText, 0, 100);

                // Each state change of the panel is checked on the event dispatch thread; once the
                // panel is done or cancelled it is taken out of the dialog, which in turn fires
                // the container listener that hides an emptied dialog.
                pm.addChangeListener(new javax.swing.event.ChangeListener() {
                    class UpdateProgressDialogRunnable implements Runnable {
                        Object obj;

                        public UpdateProgressDialogRunnable(Object obj) {
                            this.obj = obj;
                        }

                        /**
                         * The event source may be a child component of the panel rather than the
                         * panel itself; one step up the parent chain is tried before the event is
                         * ignored.
                         */
                        public void run() {
                            if (!(obj instanceof FeedbackPanel)
                                    && (obj instanceof Component)) {
                                obj = ((Component) obj).getParent();
                            }

                            if (obj instanceof FeedbackPanel) {
                                FeedbackPanel m = (FeedbackPanel) obj;

                                // isAncestorOf guards against removing the same panel twice when
                                // further change events arrive after it has finished.
                                if ((m.isDone() || m.isCancelled())
                                        && progressBarPanel.isAncestorOf(m)) {
                                    progressBarPanel.remove(m);
                                    feedbackDialog.pack();
                                }

                                adjustFeedbackDialogTitle();
                            }
                        }
                    }

                    public void stateChanged(javax.swing.event.ChangeEvent e) {
                        Runnable runnable = new UpdateProgressDialogRunnable(e.getSource());

                        // Listeners may fire on the worker thread that updates the panel, and
                        // Swing components are touched only on the event dispatch thread, so
                        // events from other threads are queued.
                        if (SwingUtilities.isEventDispatchThread()) {
                            runnable.run();
                        } else {
                            SwingUtilities.invokeLater(runnable);
                        }
                    }
                });

				// Assigning the holder releases the polling caller, which can start using the
				// panel while the rest of this runnable is still adding it to the dialog.
				monitor[0] = pm;

				GridBagConstraints c = new GridBagConstraints();
				// Each new panel goes in the next free grid row: with two panels already shown,
				// the new one gets gridy 2 and appears below them.
				c.gridy = progressBarPanel.getComponentCount();
				c.insets = new Insets(5, 5, 5, 5);
				c.gridx = 0;
				c.weightx = 1;
				c.weighty = 1;
				c.fill = GridBagConstraints.HORIZONTAL;

                // The panel is reset, then given the caller's note, title and starting progress;
                // for example initialProgress 0.4 sets progress 40.
                pm.clearStatus();
                pm.setNote(initialText);
				pm.setTitle(dialogTitle);
				pm.setProgress((int) (initialProgress*100));

				progressBarPanel.add(pm, c);

                // Layout is forced before pack so the dialog measures the newly added row.
                progressBarPanel.revalidate();
                progressBarPanel.invalidate();
                progressBarPanel.validate();
                progressBarPanel.revalidate();
                progressBarPanel.invalidate();
                progressBarPanel.validate();

				feedbackDialog.pack();

                // Show the dialog only once, while it is hidden and has monitors.
                if (!feedbackDialog.isVisible()
                        && (progressBarPanel.getComponentCount() > 0)) {
                    // A null relative component centers the dialog on the screen.
                    feedbackDialog.setLocationRelativeTo(null);

                    try
                    {
                    	feedbackDialog.setVisible(true);
                    }
                    catch (Exception e)	// failing to show the dialog must not bring the application down
                    {
                    	// Only logged; the panel is already in place, so the caller still receives
                    	// it.
                    	ErrorManager.println(e);
                    }
                }
			}
		};

		SwingUtilities.invokeLater(runnable);

		// Polls every 20 ms until the event dispatch thread has created the panel; an interrupted
		// sleep falls back to a yield and the wait goes on, so there is no timeout.
		while (monitor[0] == null)
    	{
    		try
    		{
    			Thread.sleep(20);
    		}
    		catch (Exception e)
    		{
    			Thread.yield();
    		}
    	}

		return monitor[0];
	}

	/**
	 * Title rule: no rows gives an empty title, one row uses that monitor's own title, and two or
	 * more use the shared multiple-operations string. The first row is cast to FeedbackMonitor, so
	 * only monitors may be added to progressBarPanel. The title is set only when it differs from
	 * the current one.
	 */
	private void adjustFeedbackDialogTitle()
	{
		int count = progressBarPanel.getComponentCount();
	
		String s = "";
		
		if (count == 1)
		{
			s = ((FeedbackMonitor) progressBarPanel.getComponent(0)).getTitle();
		}
		else if (count != 0)
		{
			s = Strings.Get("ApplicationFrame.MultipleOperationsTitle");
		}
		
	
		String currentTitle = feedbackDialog.getTitle();
		if ((currentTitle == null) || !(currentTitle.equals(s)))
		{
			feedbackDialog.setTitle(s);
		}
	}

    /**
     * One blocking window is shared by every ApplicationFrame, so block and unBlock on any frame
     * act on the same glass pane component.
     */
    private static final BlockingWindow blockingWindow = new BlockingWindow();

    /**
     * Path of a list file in the user's home directory; nothing in this class reads or writes it.
     */
    public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";

    /**
     * Time of the latest AWT event delivered to any ApplicationFrame; being static, input in one
     * frame counts as activity for the idle check of all frames.
     */
    static long lastEventTime = System.currentTimeMillis();
    /**
     * Shared by all frames and built at most once until updateLocale clears it; showPreferences
     * and preferencesPrepare both create it on demand.
     */
    protected static PreferenceDialog prefDialog;

    /**
     * Builds the dialog if preferencesPrepare has not already done so, reloads its values, shows
     * it, then announces the change both to property listeners and to the subclass through
     * handlePreferencesUpdate.
     */
    public void showPreferences() {
        if (prefDialog == null) {
            prefDialog = new PreferenceDialog(this, getDefinedPreferences());
        }

        try {
            // Load failures are swallowed so the dialog still opens with whatever values it holds.
            prefDialog.load();
        } catch (Exception e) {
        }

        prefDialog.showDialog(this, Strings.Get("dialogPreferencesTitle"));
        // Old and new value are the same object; the standard path drops events whose old and new
        // values are equal, which is why the override below delivers this name by hand.
        firePropertyChange("preferences.updated", PreferenceManager.roaming,
            PreferenceManager.roaming);

        handlePreferencesUpdate();
    }

    protected void firePropertyChange(String propertyName, Object oldValue,
        Object newValue) {
        // Delivered straight to every listener from getPropertyChangeListeners, because identical
        // old and new values would otherwise suppress the event.
        if (propertyName.equals("preferences.updated")) {
            PropertyChangeListener[] l = getPropertyChangeListeners();
            PropertyChangeEvent evt = new PropertyChangeEvent(this,
                    propertyName, oldValue, newValue);

            for (int i = 0; i < l.length; i++) {
                PropertyChangeListener pcl = l[i];
                pcl.propertyChange(evt);
            }
        }

        // Other property names go only through this call. For the preferences name it delivers
        // nothing further while roaming is non-null, since the two values are equal.
        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected abstract Collection getDefinedPreferences();

    protected abstract void handlePreferencesUpdate();

    /**
     * Builds the shared preference dialog ahead of time: a priority-100 background job queues its
     * construction onto the event dispatch thread, where Swing components are made, and prints how
     * long it took. Does nothing when a dialog already exists.
     */
    protected void preferencesPrepare() {
        if (prefDialog == null) {
            JobManager.background.addJob(new Job() {
                    public int getPriority() {
                        return 100;
                    }

                    public void run() {
                        Runnable runnable = new Runnable() {
                                public void run() {
                                    long s = System.currentTimeMillis();
                                    prefDialog = new PreferenceDialog(ApplicationFrame.this,
                                            getDefinedPreferences());
                                    System.out.println(
                                        "Preferences constructed: " +
                                        (System.currentTimeMillis() - s) + "ms");
                                }
                            };

                        SwingUtilities.invokeLater(runnable);
                    }
                });
        }
    }

    /**
     * Each event reaching the frame refreshes lastEventTime before normal dispatch, which is the
     * clock the idle check measures against.
     */
    protected void processEvent(AWTEvent e) {
        lastEventTime = System.currentTimeMillis();
        super.processEvent(e);
    }

    /**
     * Idle check, scheduled in initialize with a 10000 ms interval. Activity is the later of the
     * last event and the last window activation; after more than 20 seconds without either, a
     * garbage-collection job is queued unless a slide show or playback mode is running or no
     * visible frame asks for it.
     */
    Runnable idleTimeRunnable = new Runnable() {
        public void run() {
            long comparisonTime = lastEventTime;

            if (lastWindowActivated > lastEventTime) {
                comparisonTime = lastWindowActivated;
            }

            if ((System.currentTimeMillis() - comparisonTime) > 20 * 1000L) {
                // Resetting the clock limits the job to once per idle stretch. If the check runs
                // every 10 s after an event at time 0, it sees 10000 ms and exactly 20000 ms (not
                // more than 20000), queues the job at 30000 ms, and cannot queue it again before
                // 60000 ms.
                lastEventTime = System.currentTimeMillis();

                if (readyForGCJob() && !SlideShow.isPlaying() &&
                        ((getVisualCanvasPanel() == null) ||
                        (getVisualCanvasPanel().getMode() != VisualCanvasPanel.PLAYBACK_MODE))) {
                    JobManager.background.addJob(gcJob);
                }
            }
        }
    };

    /**
     * Time of the last window activation, read by the idle check; a newer activation counts as
     * activity even without input events.
     */
    static long lastWindowActivated;
    /**
     * Priority 0 job that runs a full collection and finalization; timings are printed only while
     * the debugger is on.
     */
    private static Job gcJob = new Job() {
            public void run() {
                if (Debugger.isDebugging()) {
                    System.out.println("ApplicationFrame running gc");
                }

                long start = System.currentTimeMillis();
                System.gc();
                System.runFinalization();

                if (Debugger.isDebugging()) {
                    System.out.println("cleanMemory: " +
                        (System.currentTimeMillis() - start) + "ms");
                }
            }

            public int getPriority() {
                return 0;
            }
        };
    /**
     * Step in pixels, along both axes, between successive candidate positions in
     * getCenterForNewTextBox; public and not final, so other code can change it.
     */
    public static int NEW_TEXT_BOX_OFFSET = 40;

    /**
     * True when at least one visible ApplicationFrame agrees through shouldRunGCJob; visible
     * frames of other types are ignored.
     */
    private static boolean readyForGCJob() {
        java.awt.Frame[] list = WindowManager.getVisibleFrames();

        for (int i = 0; i < list.length; i++) {
            if (list[i] instanceof ApplicationFrame) {
                if (((ApplicationFrame) list[i]).shouldRunGCJob()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * By default only an active frame asks for collection, so the job waits while the application
     * is in the background; subclasses can widen this.
     */
    protected boolean shouldRunGCJob() {
        return isActive();
    }

    public void block() {
        blockingWindow.block();
    }

    /**
     * When already blocking, only the cursor is changed, and only if it differs, instead of
     * blocking a second time.
     */
    public void block(Cursor cursor) {
        if (isBlocking()) {
            if (!blockingWindow.getCursor().equals(cursor)) {
                blockingWindow.setCursor(cursor);
            }
        } else {
            blockingWindow.block(cursor);
        }
    }

    public void unBlock() {
        blockingWindow.unBlock();
    }

    public boolean isBlocking() {
        return blockingWindow.isVisible();
    }

    /**
     * Worker that drains waitingDocuments for one frame. Each entry is parsed through the frame's
     * parseNewDocument and handed to loadDocument; failures are gathered per file and reported
     * together once the queue is empty. One progress panel covers the whole run.
     */
    static final class OpenDocumentsThread extends Thread {
        final ApplicationFrame owner;

        /**
         * Exceptions other than UnsupportedFileException still go to the thread group's usual
         * handling.
         */
        private OpenDocumentsThread(ApplicationFrame frame) {
            this.owner = frame;
            // run() ends by throwing the message naming the files that could not be opened: it is shown
            setUncaughtExceptionHandler((t, e) -> { if (e instanceof UnsupportedFileException) MessageDialog.showErrorDialog(owner, e.getMessage());
                else t.getThreadGroup().uncaughtException(t, e); });
        }

        public void run() {
            ApplicationFrame frame = owner;

            // Waits, polling every 25 ms, until the frame is on screen so the progress dialog and
            // the loaded documents have a visible owner; stops waiting once the system is closing.
            while (!frame.isVisible() && !WindowManager.systemClosing) {
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                    Thread.yield();
                }
            }

            FeedbackPanel pm = null;
            final boolean[] ready = new boolean[1];
            File file = null; //also used to reference the file being parsed, or most recently parsed if there are cancellations

            // Maps each failed File to its exception, reported together in the finally block.
            Hashtable exceptions = new Hashtable();

            try {
                while (!WindowManager.systemClosing) {
                    try {
                        file = null;

                        boolean moreDocumentsWaiting = false;
                        boolean revert;

                        // The same lock guards load, so taking the next entry and deciding the
                        // queue is empty cannot interleave with load adding entries. Entries are
                        // Object[] pairs of a File and a Boolean revert flag.
                        synchronized (owner.waitingDocuments) {
                            if (owner.waitingDocuments.size() > 0) {
                                Object[] array = (Object[]) owner.waitingDocuments.remove(0);
                                file = (File) array[0];
                                revert = ((Boolean) array[1]).booleanValue();

                                moreDocumentsWaiting = owner.waitingDocuments.size() > 0;
                            } else {
                                // An empty queue ends the run; the finally block then reports
                                // failures or finishes the progress panel.
                                return;
                            }
                        }

                        // Template files are checked for a lock without asking for write access.
                        boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
                        boolean openForWriting = !isTemplate; // templates are checked without write access

                        boolean isLocked = MiscIO.isFileLocked(file, openForWriting);

                        // A locked file that is not being reverted fails with
                        // OverlappingFileLockException, caught below and recorded, so a run in
                        // which every failure is a lock gets the dedicated locked-file message. A
                        // file being reverted goes on to be opened even when locked.
                        if (isLocked && !revert) {
                            throw new OverlappingFileLockException();
                        } else if (!revert && isLocked) {
                            continue;
                        }

                        String creator = "unknown";

                        String title = Strings.Get(
                                "ApplicationFrame.OpeningDocumentTitle");

                        if (revert) {
                            title = Strings.Get(
                                    "ApplicationFrame.RevertingDocumentTitle");
                        }

                        // The panel is made for the first file and reused for each later file in
                        // the run; it stays indeterminate until parse knows how many tags there
                        // are.
                        if (pm == null) {
                            pm = owner.showFeedbackMonitor(0,
                                    Strings.Get(
                                        "ApplicationFrame.OpeningProgressMessageReading"),
                                    title);
                            pm.setIndeterminate(true);

                            // MDI frames get a helper that receives the ready flag, which the
                            // finally block sets to true only when the run ends without recorded
                            // failures.
                            if (frame instanceof MDIApplicationFrame) {
                                new MdiOpenDocumentsHelper(this, ready);
                            }
                        }

                        DocumentNode documentRoot;

                        try {
                            // shouldFinishMonitor is false so the shared panel stays open for the
                            // files still queued.
                            documentRoot = owner.parseNewDocument(file, pm,
                                    revert, false);
                        } catch (Throwable e) {
                            // An error after the user pressed cancel ends the run quietly and
                            // drops every queued file; any other error is rethrown to the per-file
                            // catch below, which records it and moves on.
                            if (pm.isCancelled()) {
                                owner.waitingDocuments.clear();

                                return;
                            } else {
                                throw e;
                            }
                        }

                        // Cancelling during a parse that succeeded also drops the remaining queue.
                        if (pm.isCancelled()) {
                            owner.waitingDocuments.clear();

                            return;
                        }

                        final String fileName = MiscIO.getHumanReadableFileName(file);

                        documentRoot.setName(fileName);

                        // The subclass decides whether this file enters the recent-documents menu,
                        // which records the open time.
                        if (owner.isFileAddedToRecentDocuments(documentRoot,
                                    file)) {
                            RecentDocumentMenu.documentOpened(file,
                                System.currentTimeMillis());
                        }

                        // parse stores the creator string found in the document; a missing value
                        // falls back to unknown, which proofCreator ignores because it contains no
                        // space.
                        String creator1 = (String) documentRoot.getTransientValue(
                                "creator");

                        if (creator1 == null) {
                            creator1 = "unknown";
                        }

                        // A false result from the subclass stops the run and discards the rest of
                        // the queue; on success the creator is compared with this application's
                        // version.
                        if (!frame.loadDocument(documentRoot, file, revert,
                                    creator1, pm)) {
                            owner.waitingDocuments.clear();

                            return;
                        } else {
                            frame.proofCreator(creator1);
                        }
                    } catch (Exception e) {
                        // A failing file does not stop the loop. User cancellations are left out
                        // of the report; any other exception is kept for the combined message.
                        if (file != null) {
                            synchronized (owner.waitingDocuments) {
                                owner.waitingDocuments.remove(file);
                            }

                            if (!(e instanceof UserCancelledException)) {
                                exceptions.put(file, e);
                            }
                        }
                    }
                }
            } finally {
                // With at least one failure, the panel is cancelled and an
                // UnsupportedFileException lists every failed name, the first bare and the rest
                // each on a new indented line, for the thread's handler to show. Names come out in
                // Hashtable order, not opening order, and the final steps below are skipped on
                // this path.
                if (exceptions.size() > 0) {
                    if (pm != null) {
                        pm.cancel();
                    }

                    String text = "";
                    Enumeration e = exceptions.keys();
                    int ctr = 0;
                    boolean allLockedExceptions = true;

                    while (e.hasMoreElements()) {
                        file = (File) e.nextElement();

                        if (ctr == 0) {
                            text = file.getName();
                        } else {
                            text += "\n   " + file.getName();
                        }

                        System.err.println("The file \"" + file.getName() +
                            "\" could not be opened:");

                        Exception e2 = (Exception) exceptions.get(file);
                        ErrorManager.println(e2);

                        if (!(e2 instanceof OverlappingFileLockException)) {
                            allLockedExceptions = false;
                        }

                        ctr++;
                    }

                    // The locked message is used only when every recorded failure is a lock: files
                    // a and b both locked give OpenErrorLocked, while one locked and one
                    // unreadable give the general OpenError.
                    if (allLockedExceptions) {
                        throw new UnsupportedFileException(Strings.Get(
                                "OpenErrorLocked", text));
                    }

                    throw new UnsupportedFileException(Strings.Get("OpenError",
                            text));
                }

                // Reached only without failures: the panel shows a final note during a full
                // collection, then finishes, which removes it from the dialog.
                if (pm != null) {
                    pm.setIndeterminate(true);
                    pm.setNote(Strings.Get(
                            "ApplicationFrame.OpeningProgressMessageCleaning"));
                }

                System.gc();
                System.runFinalization();

                if (pm != null) {
                    pm.finish();
                }

                // Marks the run complete for the MDI helper.
                ready[0] = true;
            }
        }
    }

    /**
     * Action hook that returns keyboard focus to the canvas content panel after an add; it expects
     * a canvas panel to exist.
     */
    Runnable shiftFocusToContentPanel = new Runnable() {
            public void run() {
                getVisualCanvasPanel().getContentPanel().requestFocus();
            }
        };

    /**
     * Action hook that keeps only the current canvas uncached: changed components on the visible
     * canvas are uncached, those on other canvases are cached.
     */
    ActionHook cacheAndUncache = new ActionHook() {
            public void run(com.t4l.action.Action action) {
                Object[] obj = action.getChangedObjects();
                VisualCanvas current = getCanvas();

                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VisualComponent) {
                        VisualComponent c = (VisualComponent) obj[i];

                        if (c.getCanvas() == current) {
                            c.uncache();
                        } else {
                            c.cache();
                        }
                    }
                }
            }
        };

    /**
     * Action hook that refreshes the cached preview of each image in the action's resulting
     * selection.
     */
    ActionHook resampleNewImages = new ActionHook() {
            public void run(com.t4l.action.Action action) {
                Object[] obj = action.getSelectionAfterAction();

                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VisualImage) {
                        getVisualCanvasPanel();
                        ((VisualImage) obj[i]).resampleCachedPreview(true);
                    }
                }
            }
        };

    /**
     * initialize runs inside this constructor, before any subclass field initializers, so the
     * subclass's getSimpleDocumentManager, useDefaultObjectMenu and getApplicationFrameMinSize
     * must already work at that point.
     */
    public ApplicationFrame(String s) {
        super(s);
        initialize();
    }

    /**
     * Same initialization, without a title.
     */
    public ApplicationFrame() {
        initialize();
    }

    /**
     * Sizes the frame from saved preferences instead of from its contents, without calling the
     * superclass pack. Low-resolution test mode uses a fixed 900 by 550 centered window. Otherwise
     * Windows restores the saved extended state, and a frame that is not maximized gets its saved
     * rectangle or a default, after which the result is saved back.
     */
    public void pack() {
    	if (Application.LOW_RESOLUTION_MODE
    			&& PreferenceManager.roaming.getBoolean("low.res.mode.test",false))	// only if explicitly stated
    	{
    		int w = 900, h = 550;
    		setBounds(new Rectangle(0, 0, w, h));
            WindowManager.centerWindow(ApplicationFrame.this);

            return;
    	}
    	
        boolean isMaximized = false;

        // Extended state is restored only on Windows; with nothing saved the default is maximized.
        if (OSTricks.usingWindows) {
            //Try to restore previous state
            try {
                int state = PreferenceManager.roaming.getInt(getClass().getName() +
                        ".frame.state", Frame.MAXIMIZED_BOTH);

                // Only a maximized or a normal state is restored.
                if ((state == MAXIMIZED_BOTH) || (state == NORMAL)) {
                    isMaximized = state == MAXIMIZED_BOTH;
                } else {
                    //Corrupt window state?
                    state = MAXIMIZED_BOTH;

                    isMaximized = true;
                }

                setExtendedState(state);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // Default rectangle: at most 1024 by 768, centered in the screen, which on Windows is
        // first reduced by 2.5% in width and 5% in height. On a 1920 by 1080 Windows screen that
        // gives 1872 by 1026 and a default of 1024 by 768 at x 424, y 129.
        if (!isMaximized) {
            //Try to restore whereever the user left the window.  If that fails, start in a similar
            //location every time.
            Dimension screenSize = WindowManager.getScreenSize();
            Rectangle sreenRect = new Rectangle(0, 0, screenSize.width,
                    screenSize.height);

            if (OSTricks.usingWindows) {
                //Don't use all the available space.
                screenSize.width = (int) (screenSize.width -
                    (screenSize.width * .025));
                screenSize.height = (int) (screenSize.height -
                    (screenSize.height * .05));
            }

            Dimension d = new Dimension(Math.min(1024, screenSize.width),
                    Math.min(768, screenSize.height));

            int x = (int) ((screenSize.width - d.width) * .5);
            int y = (int) ((screenSize.height - d.height) * .5);

            Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
            Rectangle framerect = PreferenceManager.roaming.getRectangle(getClass()
                                                                             .getName() +
                    ".frame.rect", defaultRect);

            // The saved rectangle is rejected when it is not fully on screen or is smaller than
            // the minimum size; for example a saved 700 by 650 frame against a 730 by 600 minimum
            // falls back to the default.
            if (!sreenRect.contains(framerect) ||
                    (framerect.getWidth() < getApplicationFrameMinSize().width) ||
                    (framerect.getHeight() < getApplicationFrameMinSize().height)) {
                framerect = defaultRect;
            }

            setBounds(framerect);
            setLocation(framerect.x, framerect.y);

            //On Mac, center a window that uses the default bounds.
            if (OSTricks.usingMac) {
                if (framerect.equals(defaultRect)) {
                    WindowManager.centerWindow(ApplicationFrame.this);
                }
            }
        }

        // Writing back at once makes the bounds just chosen, and the extended state, the stored
        // ones.
        saveWindowSize();
    }

    /**
     * Off the event dispatch thread this becomes setVisible(false), which is queued.
     */
    public void hide() {
        if (SwingUtilities.isEventDispatchThread()) {
            super.hide();
        } else {
            setVisible(false);
        }
    }

    /**
     * On the event dispatch thread the startup dialog manager is told after showing; other threads
     * are redirected through setVisible.
     */
    public void show() {
        if (SwingUtilities.isEventDispatchThread()) {
            super.show();
            StartupDialogManager.setActive();
        } else {
            setVisible(true);
        }
    }

    /**
     * Visibility changes happen only on the event dispatch thread; other callers get an
     * asynchronous retry through invokeLater, so the frame may still be in its old state when this
     * returns.
     */
    public void setVisible(boolean b) {
        if (SwingUtilities.isEventDispatchThread()) {
            super.setVisible(b);
            StartupDialogManager.setActive();
        } else {
            if (Debugger.isDebugging()) {
                ErrorManager.println(new AWTException(
                        "Adjusting visibility from some thread other than the AWTThread."));
            }

            final boolean v = b;
            Runnable r = new Runnable() {
                    public void run() {
                        ApplicationFrame.this.setVisible(v);
                    }
                };
            SwingUtilities.invokeLater(r);
        }
    }

    public void toFront() {
        super.toFront();

        //Toggling always-on-top forces the window to the front.
        //setAlwaysOnTop only exists as of Java 5.
        if (SystemConfiguration.getJavaVersion() > 1.4) {
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }
    }

    /**
     * False when no canvas panel exists.
     */
    public boolean areRulersVisible() {
    	VisualCanvasPanel vcp = getVisualCanvasPanel();
    	
    	if (vcp != null)
    	{
        	return getVisualCanvasPanel().areRulersVisible();
    	}
    	
    	return false;
    }

    public abstract boolean supportsTabbedDocuments();
    
    /**
     * Base frames support only DEFAULT_MODE; subclasses with more modes override this.
     */
    public boolean supportsMode(String applicationFrameMode)
    {
    	return ApplicationFrame.DEFAULT_MODE.equals(applicationFrameMode);
    }

    /**
     * The flag goes to the panel and to the canvas separately, each only when present.
     */
    public void setRulersVisible(boolean b) {
    	VisualCanvasPanel vcp = getVisualCanvasPanel();
    	
    	if (vcp != null)
    	{
        	getVisualCanvasPanel().setRulersVisible(b);
    	}
        
    	VisualCanvas vc = getCanvas();
    	
    	if (vc != null)
    	{
    		getCanvas().setRulersVisible(b);		// the canvas may be shown without a VisualCanvasPanel
    	}
    }

    public boolean useDefaultObjectMenu() {
        return true;
    }

    /**
     * Minimum frame size: 600 by 500 in low-resolution mode, otherwise 730 by 600; pack also uses
     * it to reject saved rectangles.
     */
    protected Dimension getApplicationFrameMinSize() {
        if (Application.LOW_RESOLUTION_MODE)
            return new Dimension(600, 500);
        else
            return new Dimension(730, 600);
    }

    /**
     * Runs from the constructors. Schedules the idle check, installs the minimum-size guard,
     * builds the object menu, subscribes one listener to the document manager's actions, editor
     * list and selection changes, refreshes menus on selection changes, adds window and component
     * listeners, makes the shared blocking window the glass pane, and puts the repaint overlay in
     * layer 10.
     */
    protected void initialize() {
        ActionManager.scheduleTimedRunnable(idleTimeRunnable, 10000L);
        lockInMinSize(getApplicationFrameMinSize());

        if (useDefaultObjectMenu()) {
            objectMenu = new LocalizedMenu(Strings.getDefaultStrings(),
                    "ApplicationFrame.ObjectMenuName");
        }

        // A single listener object takes action events, list changes of the open editors and
        // changes of the selected editor.
        ApplicationFrame.DocumentManagerListener documentManagerListener = new ApplicationFrame.DocumentManagerListener();
        getDocumentManager().addActionListener(documentManagerListener);
        getSimpleDocumentManager().getList()
                                  .addListDataListener(documentManagerListener);
        getDocumentManager().addChangeListener(documentManagerListener);
        getSelectionModelDelegate().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateMenus();
                }
            });

        addWindowListener(new MainFrameWindowListener(this));
        addComponentListener(new MainFrameComponentListener(this));
        setGlassPane(blockingWindow);

        // Debug overlay that tints the window on each repaint
        getRootPane().getLayeredPane().add(new ApplicationFrame.RepaintPanel(this), new Integer(10));
    }
    
    // sits in the layered pane and paints a translucent tint when repaint testing is on
    static class RepaintPanel extends JComponent
    {
    	/**
    	 * Set from the debugger's settings; while false, paint draws nothing.
    	 */
    	boolean testingRepaint;
    	/**
    	 * Hue of the tint, kept between 0 and 1 by paintMask.
    	 */
    	float hue;
    	private ChangeListener debuggerListener;
    	final ApplicationFrame owner;
    	
    	/**
    	 * Starts hidden and unfocusable with fixed 1000 by 1000 bounds; the debugger listener
    	 * registered here is what switches the overlay on.
    	 */
    	RepaintPanel(ApplicationFrame frame)
    	{
    		owner = frame;
    		testingRepaint = false;
    		hue = 0F;
    		
    		setBounds(0,0,1000,1000);	// the bounds are reset to the full window before painting
    		
    		this.setVisible(false);
    		
    		this.setFocusable(false);	// never take focus away from the components below
    		
    		// follows the debugger's settings
    		debuggerListener = new DebuggerRepaintListener(this);
    		
    		Debugger.addInstanceChangeListener(debuggerListener);
    	}
    	
    	public void paint (Graphics g)
    	{
    		if (testingRepaint)
    		{
    			paintMask(g);
    		}
    	}
    	
    	/**
    	 * Stretches itself to the frame size, then advances the hue by 0.27 and wraps to 0 once it
    	 * exceeds 1, so successive paints cycle through hues 0.27, 0.54, 0.81 and 0. The color is
    	 * drawn with alpha 60 out of 255, leaving the window below visible.
    	 */
    	private void paintMask(Graphics g)
    	{
    		setBounds(0,0,owner.getWidth(),owner.getHeight());
    		
			// shift the hue on every paint
			hue += .27F;
			
			if (hue > 1F)
			{
				hue = 0F;
			}
			
			Color c = Color.getHSBColor(hue, 1F, 1F);
			c = new Color(c.getRed(),c.getGreen(), c.getBlue(),60);
			
			g.setColor(c);
			g.fillRect(0,0,this.getWidth(),this.getHeight());
    	}
    }

    public JStatusBar getStatusBar() {
        return statusBar;
    }

    JStatusBar statusBar = new JStatusBar();
    JPanel contentPane = new JPanel();
    /**
     * Starts false; setShowingStatusBar acts only when the value changes.
     */
    boolean showingStatusBar = false;

    /**
     * Repacks after toggling the bar, and because pack is overridden this reapplies the saved or
     * default frame bounds rather than fitting the contents.
     */
    public void setShowingStatusBar(boolean showingStatusBar) {
        if (this.showingStatusBar != showingStatusBar) {
            this.showingStatusBar = showingStatusBar;
            statusBar.setVisible(showingStatusBar);
            pack();
            repaint();
        }
    }

    public boolean isShowingStatusBar() {
        return showingStatusBar;
    }

    /**
     * Does nothing on Mac; elsewhere a component listener receives the minimum size for this
     * frame.
     */
    protected void lockInMinSize(Dimension minSize) {
        if (OSTricks.usingMac) {
            return;
        }

        addComponentListener(new MinSizeComponentListener(this, minSize));
    }

    public LocalizedMenu getObjectMenu() {
        return objectMenu;
    }

    /**
     * Null whenever the subclass has no canvas panel, so callers check before use.
     */
    public VisualCanvas getCanvas() {
        if (getVisualCanvasPanel() == null) {
            return null;
        }

        VisualCanvas vc = getVisualCanvasPanel().getCanvas();

        return vc;
    }

    public abstract VisualCanvasPanel getVisualCanvasPanel();

    public abstract SimpleDocumentManager getSimpleDocumentManager();

    /**
     * Same object as getSimpleDocumentManager, seen through the DocumentManager interface.
     */
    public DocumentManager getDocumentManager() {
        return getSimpleDocumentManager();
    }

    public abstract void setSelectedCanvas(VisualCanvas canvas);

    public abstract JMenuItem[][] getRulerContextualMenuItems();

    /**
     * The canvas panel gets the first chance and returns true when it has handled the copy itself;
     * only otherwise is the document selection copied to the clipboard. cut, paste, selectAll,
     * unselect, delete and duplicate follow the same pattern.
     */
    public void copy() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.copySelection()) {
            return;
        }

        copySelection();
    }

    public void selectAll() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.selectAll()) {
            return;
        }

        selectAllObjects();
    }

    /**
     * Selects every direct child of the current canvas, and the canvas itself first when the panel
     * treats the canvas as an object: three children then give a four-entry selection with the
     * canvas at index 0. Does nothing without a panel or canvas.
     */
    protected void selectAllObjects() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas canvas = getCanvas();

        if ((vcp == null) || (canvas == null)) {
            return;
        }

        int ctr = 0;
        DocumentNode[] list;

        if (vcp.isTreatingCanvasAsObject()) {
            list = new DocumentNode[1 + canvas.getChildCount()];
            list[ctr++] = canvas;
        } else {
            list = new DocumentNode[canvas.getChildCount()];
        }

        for (int i = 0; i < canvas.getChildCount(); i++)
        {
            list[ctr++] = canvas.getChildAt(i);
        }

        getSelectionModel().setSelection(list);

        // Focus goes to the content panel so keyboard commands apply to the new selection.
        vcp.getContentPanel().requestFocus();
    }

    public SelectionModel getSelectionModel() {
        return getSelectionModelDelegate();
    }

    public SelectionModelDelegate getSelectionModelDelegate() {
        return selectionModelDelegate;
    }

    public RepaintableDelegate getRepaintableDelegate() {
        return repaintableDelegate;
    }

    /**
     * The root pane of the frame, over which whole-window cursors are set.
     */
    public JComponent getRootPanel() {
        return getRootPane();
    }

    public void openDocument(File file) {
        openDocument(new File[] { file });
    }

    /**
     * Drops files whose names match an entry of DocumentOpener.ignorableNames, ignoring case, and
     * opens the rest; nothing happens when every file is dropped.
     */
    public void openDocument(File[] files) {
        Vector f = new Vector();

        for (int i = 0; i < files.length; i++) {
            String n = files[i].getName();
            String[] ignore = DocumentOpener.ignorableNames;
            boolean ignored = false;

            for (int j = 0; j < ignore.length; j++) {
                if (ignore[j].equalsIgnoreCase(n)) {
                    ignored = true;
                }
            }

            if (!ignored) {
                f.add(files[i]);
            }
        }

        if (f.size() > 0) {
            open((File[]) f.toArray(new File[f.size()]));
        }
    }

    public void open(File file) {
        open(new File[] { file });
    }

    /**
     * A single file that some editor already has open is brought forward instead of being loaded
     * again: it is selected when this frame's manager owns it, and its window is raised and
     * restored. With several files, those already open are skipped and the others are queued with
     * revert off.
     */
    public void open(File[] files) {
        if (files.length == 1) {
            File file = files[0];
            DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);

            // WindowManager is asked rather than this frame's manager, so editors in other windows
            // are found too.
            if (existingEditor != null) {
                if (getDocumentManager().containsDocumentEditor(existingEditor)) {
                    getDocumentManager().setSelectedDocumentEditor(existingEditor);
                }

                Frame frame = this;

                if (existingEditor instanceof VisualDocumentEditor) {
                    VisualCanvasPanel vcp = ((VisualDocumentEditor) existingEditor).getVisualCanvasPanel();

                    Window w = SwingUtilities.getWindowAncestor(vcp);

                    // Only another window is raised; this frame is left as it is.
                    if (w != ApplicationFrame.this) {
                        w.toFront();
                    }

                    // Only a Frame can be taken out of the minimized state.
                    if (w instanceof Frame) {
                        frame = (Frame) w;
                        frame.setState(Frame.NORMAL); //in case it's in the minimized state
                    }
                }

                return;
            }
        }

        int ctr = 0;
        Vector v = new Vector();

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);

            if (existingEditor == null) {
                v.add(file);
            }
        }

        // Nothing left to load when every file is already open.
        if (v.size() == 0) {
            return;
        }

        final File[] openFiles = (File[]) v.toArray(new File[v.size()]);
        final boolean[] openReverting = new boolean[openFiles.length];
        Arrays.fill(openReverting, false);
        load(openFiles, openReverting);
    }

    public abstract boolean loadDocument(Object document, File file, boolean revert,
        String creator, FeedbackMonitor monitor);

    /**
     * For file-backed editors the saved file's readable name wins over the editor's name; other
     * editors give their name, and no editor gives null.
     */
    public String getOpenDocumentName() {
        DocumentEditor documentEditor = getDocumentEditor();
        String docName = null;

        if (documentEditor instanceof FileDocumentEditor) {
            FileDocumentEditor docEditor = (FileDocumentEditor) documentEditor;

            // prefer the saved file's name, and fall back to the editor's name
            File file = docEditor.getSavedFile();

            if (file != null) {
                docName = MiscIO.getHumanReadableFileName(file);
            } else {
                docName = docEditor.getName();
            }

            return docName;
        }

        if (documentEditor != null) {
            return documentEditor.getName();
        }

        return null;
    }

    /**
     * Sets the title to the application name, followed by a dash and the document name when one
     * exists, on the event dispatch thread. The returned name is computed before the title
     * changes, even when the update is queued.
     */
    public String updateFrameTitle() {
        final String docName = getOpenDocumentName();
        Runnable r = new Runnable() {
                public void run() {
                    String appName = Application.getApplicationName();

                    if (docName != null) {
                        setTitle(appName + " - " + docName);
                    } else {
                        setTitle(appName);
                    }
                }
            };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }

        return docName;
    }

    public abstract boolean isFileAddedToRecentDocuments(Object document, File file);

    /**
     * Queue of Object[] entries holding a File and a Boolean revert flag, shared between load and
     * the OpenDocumentsThread; each access in those two takes this Vector's lock.
     */
    private Vector waitingDocuments = new Vector();
    /**
     * The current worker; a new thread replaces it only after it has ended.
     */
    private Thread openDocumentsThread = null;
    /**
     * Built lazily by getMagnificationSlider.
     */
    protected MagnificationSlider magnificationSlider;

    public void load(File f, boolean isReverting) {
        load(new File[] { f }, new boolean[] { isReverting });
    }

    /**
     * Queues files with their revert flags, taken from the parallel array isReverting, which must
     * be at least as long as f. A null array fails at once with a localized message. A running
     * worker picks the new entries up in its loop; otherwise a new worker is started.
     */
    public void load(File[] f, boolean[] isReverting) {
        if (f == null) {
            throw new NullPointerException(Strings.Get(
                    "ApplicationFrame.NoFileError"));
        }

        synchronized (this.waitingDocuments) {
            Object[] toAdd = new Object[f.length];

            for (int i = 0; i < f.length; i++) {
                toAdd[i] = new Object[] { f[i], new Boolean(isReverting[i]) };
            }

            this.waitingDocuments.addAll(Arrays.asList(toAdd));

            if ((this.openDocumentsThread == null) ||
                    !this.openDocumentsThread.isAlive()) {
                this.openDocumentsThread = new OpenDocumentsThread(this);
                this.openDocumentsThread.start();
            }
        }
    }

    /**
     * Warns when a document says it was made by a newer version of this application. The creator
     * text, with quotes removed, is split at its last space into a name and a version: for an
     * application named Editor at version 2.0, a creator of "Editor 2.5" splits into Editor and
     * 2.5, and 2.5 > 2.0 shows the warning. No space, another name or a version that is not a
     * number stays silent.
     */
    private void proofCreator(String s) {
        // Remove any quotation marks that might be in the creator string
        s = MiscIO.replaceText(s, "\"", "");

        float f = Application.getApplicationVersion();
        int i = s.lastIndexOf(' ');

        if (i != -1) {
            String appName = s.substring(0, i);
            s = s.substring(i + 1);

            if (appName.equalsIgnoreCase(Application.getApplicationName())) {
                try {
                    float f2 = Float.parseFloat(s);

                    if (f2 > f) {
                        StringBuffer msg = new StringBuffer();
                        msg.append(Strings.Get(
                                "ApplicationFrame.WrongApplicationVersionError1"));
                        msg.append(" ");
                        msg.append(appName);
                        msg.append(Strings.Get(
                                "ApplicationFrame.WrongApplicationVersionError2"));
                        msg.append(" ");
                        msg.append(appName);
                        msg.append(" ");
                        msg.append(Strings.Get(
                                "ApplicationFrame.WrongApplicationVersionError3a"));
                        msg.append("\n\n");
                        msg.append(Strings.Get(
                                "ApplicationFrame.WrongApplicationVersionError3b") +
                            " ");
                        msg.append(appName);
                        msg.append(" ");
                        msg.append(Strings.Get(
                                "ApplicationFrame.WrongApplicationVersionError4"));
                        MessageDialog.showWarningDialog(this, msg.toString(),
                            "oldVersionWarning");
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Finishes the panel when done; parseNewDocument lets callers keep it open.
     */
    public final DocumentNode parse(File file, FeedbackPanel pm, boolean revert)
        throws Exception {
        return parse(file, pm, revert, true);
    }

    /**
     * Step between OpenDocumentsThread and parse that subclasses may override to post-process
     * newly opened trees.
     */
    public DocumentNode parseNewDocument(File file, FeedbackPanel panel,
        boolean revert, boolean shouldFinishMonitor) throws Exception {
        DocumentNode newNode = parse(file, panel, revert, shouldFinishMonitor);

        return newNode;
    }

    /**
     * Reads a file into a DocumentNode tree. A .xml file is parsed directly, with no resources and
     * checksum -1; anything else is read as a zip of XML plus resources. The document tag's type
     * picks the root class, and the creator and checksum are stored as transient values for the
     * caller. Errors finish the panel when shouldFinishMonitor is set and are rethrown after the
     * parsed tag tree is printed.
     */
    public DocumentNode parse(File file, final FeedbackPanel pm,
        final boolean revert, boolean shouldFinishMonitor)
        throws Exception {
        if (file == null) {
            throw new NullPointerException(Strings.Get(
                    "ApplicationFrame.NoFileError"));
        }

        XMLTag tag = null;
        final Exception[] latentException = new Exception[1];

        try {
            Hashtable resources = null;
            long checksum = -1;

            if (MiscIO.getSuffix(file).equals("xml")) {
                tag = new XMLParser(file).getTags();
            } else {
                XMLZipReader reader;

                // Files under 18 * 1024 = 18432 bytes are read in one quick pass without progress
                // reporting and with file resolving on; a 10 KB file takes this path, a 40 KB file
                // the monitored one below.
                if (file.length() < 18 * 1024) {
                    reader = new XMLZipReader(file, null, new String[] {
                                "large_preview.png", "preview.png"
                            }, true, null);

                    checksum = reader.read();
                } else {
                    // For the slow path the panel first shows a reading note and an opening or
                    // reverting title, repainted before the long read begins.
                    if (pm != null) {
                        pm.setNote(Strings.Get(
                                "ApplicationFrame.OpeningDocumentStep1"));

                        if (revert) {
                            pm.setTitle(Strings.Get(
                                    "ApplicationFrame.RevertingDocumentTitle"));
                        } else {
                            pm.setTitle(Strings.Get(
                                    "ApplicationFrame.OpeningDocumentTitle"));
                        }

                        // On the event dispatch thread the repaint is requested directly, since
                        // invokeAndWait throws when called from that thread.
                        if (SwingUtilities.isEventDispatchThread()) {
                            pm.repaint();
                        } else {
                            SwingUtilities.invokeAndWait(new Runnable() { // so we can wait for the UI update
                                        public void run() {
                                            pm.repaint();
                                        }
                                    });
                        }
                    }

                    // Here file resolving is decided by isResolvingFiles, and the panel is passed
                    // so the reader can report progress and see a cancel.
                    reader = new XMLZipReader(file, pm,
                            new String[] {
                                "large_preview.png", "preview.png"
                            }, isResolvingFiles(), null);

                    // A cancel propagates; any other read error is kept as latent so the partly
                    // read tree can still be opened, and the user is told the file is damaged
                    // further on.
                    try {
                        checksum = reader.read();
                    } catch (UserCancelledException e) {
                        throw e;
                    } catch (Exception e) {
                        latentException[0] = e;
                        System.err.println(
                            "The following error occurred while parsing \"" +
                            file.getName() + "\", but I continued as best I could.  Tree exists = " +
                            (reader.getMainTag() != null));
                        ErrorManager.println(e);
                    }
                }

                tag = reader.getMainTag();
                resources = reader.resourceMap;
            }

            // Neither reader produced a tree, so the file is not a supported document.
            if (tag == null) {
                throw new UnsupportedFileException(Strings.Get(
                        "ApplicationFrame.UnsupportedFileMessage") + file +
                    "\"");
            }

            XMLTag document = tag.getTag("document");
            String creator = "Unknown";
            boolean hit = false;

            // The creator is the value of the child that follows a child whose value is creator:
            // values [..., creator, Editor 2.5, ...] give Editor 2.5. A later pair overrides an
            // earlier one, and with no pair the default Unknown stays.
            for (int i = 0; i < document.getTagCount(); i++) {
                XMLTag t = document.getTag(i);
                String s = t.getValue();

                if ((s != null) && s.equals("creator")) {
                    hit = true;
                } else if (hit) {
                    hit = false;
                    creator = s;
                }
            }

            XMLTag type = document.getTag("type");

            // The maximum becomes the document's descendant tag count, and the panel switches to
            // determinate progress while the tree is built.
            if (pm != null) {
                pm.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep2"));
                pm.setIndeterminate(false);
                pm.setMaximum(document.getDescendantCount());
                pm.repaint();
            }

            DocumentNode documentRoot = null;

            // Type names are matched ignoring case: movie, chapter and canvas map to fixed
            // classes, other types go to VisualMember when it supports them, and anything else is
            // rejected with the type named in the message.
            if (type.getValue().equalsIgnoreCase("movie")) {
                documentRoot = new VisualTreeAnimation(document, resources, pm);
            } else if (type.getValue().equalsIgnoreCase("chapter")) {
                Dimension thumbnailSize = new Dimension(76, 57); //default

                documentRoot = new VisualCanvasGroup(document, resources,
                        thumbnailSize, false, pm, null);
            } else if (type.getValue().equalsIgnoreCase("canvas")) {
                documentRoot = new VisualCanvas(document, resources, false, pm,
                        null);
            } else if (VisualMember.supportsXMLType(type.getValue())) {
                documentRoot = VisualMember.createVisualMember(document,
                        resources, pm);
            } else {
                throw new RuntimeException(
                    Strings.Get("ApplicationFrame.UnsupportedObjectMessage") +
                    type.getValue() + "\"");
            }

            // Read back by OpenDocumentsThread for the version check; checksum is -1 for plain XML
            // files.
            documentRoot.setTransientValue("creator", creator);
            documentRoot.setTransientValue("checksum", new Long(checksum));

            // A damaged file still returns its tree. The open panel is finished (not cancelled, so
            // the readable part still opens) before the error dialog, so the dialog is not hidden
            // behind it, and shouldFinishMonitor has no effect on this path.
            if (latentException[0] != null) {
                final File theFile = file;

                Runnable showError = new Runnable() {
                        public void run() {
                            MessageDialog.showErrorDialog(ApplicationFrame.this,
                                Strings.Get(
                                    "ApplicationFrame.DamagedFileMessage1") +
                                theFile.getName() +
                                Strings.Get(
                                    "ApplicationFrame.DamagedFileMessage2"));
                        }
                    };

                if ((pm != null) && !pm.isDone()) {
                    pm.finish(); //close the progress dialog before showing the error
                }

                // The dialog is shown on the calling thread, and the tree is still returned
                // afterwards.
                showError.run();

                return documentRoot;
            }

            if ((pm != null) && shouldFinishMonitor) {
                pm.finish();
            }

            return documentRoot;
        } catch (Exception e) {
            if ((pm != null) && shouldFinishMonitor) {
                pm.finish();
            }

            if ((tag != null) && !(e instanceof UserCancelledException)) {
                System.err.println(
                    "An error occurred while parsing the following document structure:");
                XMLUtils.println(System.err, tag, "\t");
            }

            throw e;
        }
    }

    /**
     * Default for the large-file zip path; the small-file path always resolves.
     */
    public boolean isResolvingFiles() {
        return true;
    }

    /**
     * Steps magnification by 0.5, so 1.0 becomes 1.5; zoomOut does the reverse. Both fail with a
     * RuntimeException when there is no canvas panel, as do the named zoom commands below.
     */
    public void zoomIn() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        if (vcp == null) {
            throw new RuntimeException(Strings.Get(
                    "ApplicationFrame.ZoomInError"));
        }

        vcp.setMagnification(vcp.getMagnification() + .5);
    }

    public void zoomOut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        if (vcp == null) {
            throw new RuntimeException(Strings.Get(
                    "ApplicationFrame.ZoomOutError"));
        }

        vcp.setMagnification(vcp.getMagnification() - .5);
    }

    public void zoomEverything() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        if (vcp == null) {
            throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        }

        // Named zoom settings are passed to the panel as command strings.
        vcp.setMagnification("ZOOM TO EVERYTHING");
    }

    public void zoomToFit() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        if (vcp == null) {
            throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        }

        vcp.setMagnification("ZOOM TO FIT");
    }

    public void zoom100() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();

        if (vcp == null) {
            throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
        }

        vcp.setMagnification("ZOOM TO 100");
    }

    /**
     * Panel first; otherwise the document selection is cleared by setting it to an empty array.
     */
    public void unselect() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.unselect()) {
            return;
        }

        unselectObjects();
    }

    protected void unselectObjects() {
        SelectionModel s = getSelectionModel();

        if (s != null) {
            s.setSelection(new DocumentNode[0]);
        }
    }

    /**
     * Convenience overloads that fill in defaults for the full add: centering is requested where
     * loc is null or the caller asks for it, members are fitted unless resize is false, and the
     * add is never transparent.
     */
    public void add(VisualMember[] m, Point2D loc, int type) {
        add(m, loc, type, false, true, false);
    }

    public void add(VisualMember[] m, Point2D loc, int type, boolean resize) {
        add(m, loc, type, false, resize, false);
    }

    public void add(VisualMember[] m, int type, boolean center, boolean resize) {
        add(m, null, type, center, resize, false);
    }

    public void add(VisualMember m, Point2D loc, int type) {
        add(new VisualMember[] { m }, loc, type, (loc == null), true, false);
    }

    public void add(VisualMember m, Point2D loc, int type, boolean resize) {
        add(new VisualMember[] { m }, loc, type, false, resize, false);
    }

    public void add(VisualMember m, Point2D loc) {
        add(new VisualMember[] { m }, loc, 0, (loc == null), true, false);
    }

    public void add(VisualMember m, int type, boolean center, boolean resize) {
        add(new VisualMember[] { m }, type, center, resize);
    }

    public abstract DefaultTreeModel getTreeModel();

    /**
     * Add the file specified to the current document.  This only handles the
     * addition of VisualMember objects and VisualCanvas objects.  A VisualCanvas
     * object is converted to a VisualMember object.
     * Returns null on success, otherwise the error message.
     */
    public String add(final File file, boolean showErrorDialog) {
        // Parses the file with its own feedback panel, so this must not run on the event dispatch
        // thread. A parsed member is added as is; a parsed canvas is first converted to one
        // member. Either way the member records its source file and is added centered and fitted.
        // Returns null on success; on failure the message is logged and returned, and when a
        // dialog is requested any error other than IllegalArgumentException is replaced by a
        // generic message naming the file, which is then also the return value.
        try {
            Object obj = parse(file,
                    showFeedbackMonitor(Strings.Get(
                        "ApplicationFrame.LoadingFileProgressMessage"),
                        Strings.Get("ApplicationFrame.AddingFileTitle")), false);

            if (obj instanceof VisualMember) {
                ((VisualMember) obj).setTransientValue("source", file, true);
                add((VisualMember) obj, null);
            } else if (obj instanceof VisualCanvas) {
                VisualMember m = ((VisualCanvas) obj).convertToVisualMember(true);

                // A canvas that cannot become a single member is reported with the file name.
                if (m == null) {
                    throw new IllegalArgumentException(Strings.Get(
                            "ApplicationFrame.UnsupportedFileObjectCreationMessage",
                            file.getName()));
                }

                m.setTransientValue("source", file, true);
                add(m, null);
            } else {
                throw new IllegalArgumentException(Strings.Get(
                        "ApplicationFrame.UnrecognizedObjectError") +
                    obj.getClass().getName());
            }

            return null;
        } catch (Exception e) {
            String error = e.getMessage();

            ErrorManager.println(e);

            if (showErrorDialog) {
                if (!(e instanceof IllegalArgumentException)) {
                    error = Strings.Get("ApplicationFrame.FileLoadErrorMessage") +
                        file.getName() + "\".";
                }

                MessageDialog.showErrorDialog(this, error);
            }

            return error;
        }
    }
    
    // checks whether any text box on the current canvas is being edited
    public boolean isTextBoxInEditingMode()
    {
    	// Only direct children are checked, and for a scroll pane only its first child.
    	VisualCanvas vc = getCanvas();
    	if (vc == null) return false;
    	Object obj;
    	VisualTextBox t;
    	for (int i=0; i<vc.getChildCount(); i++)
    	{
    		obj = vc.getChildAt(i);
    		if (obj instanceof VisualScrollPane)
    		{
    			obj = ((VisualScrollPane) obj).getChildAt(0);
    		}
    		if (obj instanceof VisualTextBox)
    		{
    			t = (VisualTextBox) obj;
    			if (t.isEditing()) return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Applies the default font family and size from preferences, falling back to the default font
     * and 24 points, and gives the box a white fill when the canvas has an active solid color fill
     * darker than half brightness.
     */
    public void formatDefaultTextbox(VisualTextBox m)
    {
        String font = PreferenceManager.roaming.getString("textbox.font.default",
                FontUtilities.defaultFont().getFamily());
        float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default",
                24);
        m.setFontName(font);
        m.setFontSize(size);

        VisualCanvas vc = getCanvas();
        if (vc != null)
        {
        	Paint p = vc.getFill();
            if (!vc.isFillActive()) p = null;
            if (p instanceof Color)
            {
            	float[] f = new float[3];
            	int r = ((Color) p).getRed();
            	int g = ((Color) p).getGreen();
            	int b = ((Color) p).getBlue();
            	Color.RGBtoHSB(r,g,b,f);
            	// Brightness is the HSB value component: a fill of RGB 0, 0, 100 has brightness
            	// 100 / 255, about 0.39, so the box turns white; RGB 200, 200, 200 at about 0.78
            	// leaves it alone. Gradients and inactive fills are skipped.
            	if (f[2] < .5) m.setFill(Color.white);
            }
        }
    }

    public void add(VisualMember[] member, Point2D loc, int type, boolean center,
        boolean resize, boolean transparent) {
        add(member, loc, type, center, resize, transparent, null);
    }

    /**
     * Places members on the current canvas and adds them in one undoable AddAction. With a
     * location, each member's bounds center is moved onto it; without one, members are centered
     * unless type is 1. With resize, each member is fitted to the canvas and, if placed at a
     * location, moved back onto it and nudged inside the canvas. A cancelled monitor throws
     * UserCancelledException before the action is made, and a LockedException is caught and
     * ignored.
     */
    public void add(VisualMember[] member, Point2D loc, int type, boolean center,
        boolean resize, boolean transparent, FeedbackPanel monitor) {
        VisualCanvas canvas = getCanvas();

        if (canvas == null) {
            throw new NullPointerException(Strings.Get(
                    "ApplicationFrame.NoFrameError"));
        }

        if (loc != null) {
            if (monitor != null) {
                monitor.setIndeterminate(false);
                monitor.setMaximum(member.length);
                monitor.setProgress(0);
            }

            for (int i = 0; i < member.length; i++) {
                if (monitor != null) {
                    if (monitor.isCancelled()) {
                        throw new UserCancelledException();
                    }

                    monitor.setProgress(i);
                }

                VisualMember m = member[i];

                Rectangle2D r = m.getBounds(true, true);

                double cx = r.getCenterX();
                double cy = r.getCenterY();
                // Moves the bounds center onto loc: a center of 50, 50 and loc 200, 120 translate
                // by 150, 70.
                m.translate(loc.getX() - cx, loc.getY() - cy);
                center = false;
            }
        } else if (type != 1) {
            center = true;
        }

        if (resize) {
            if (monitor != null) {
                monitor.setIndeterminate(false);
                monitor.setMaximum(member.length);
                monitor.setProgress(0);
            }

            for (int i = 0; i < member.length; i++) {
                if (monitor != null) {
                    if (monitor.isCancelled()) {
                        throw new UserCancelledException();
                    }

                    monitor.setProgress(i);
                }

                VisualMember m = member[i];

                fitMemberOnCanvas(canvas, m);

                if (loc != null) {
                    Rectangle2D r = m.getBounds(true, true);

                    double cx = r.getCenterX();
                    double cy = r.getCenterY();
                    m.translate(loc.getX() - cx, loc.getY() - cy);
                    center = false;

                    r = m.getBounds(true, true);

                    // Pushes the member back inside the canvas after re-centering: on an 800 pixel
                    // wide canvas, bounds at x 760 with width 100 end at 860, so tx becomes -60; a
                    // negative x is pushed right by its own amount.
                    double tx = 0;
                    double ty = 0;

                    if (r.getX() < 0) {
                        tx -= r.getX();
                    }

                    if (r.getY() < 0) {
                        ty -= r.getY();
                    }

                    if (r.getX() + r.getWidth() > canvas.getWidth()) {
                        tx += canvas.getWidth() - (r.getX() + r.getWidth());
                    }

                    if (r.getY() + r.getHeight() > canvas.getHeight()) {
                        ty += canvas.getHeight() - (r.getY() + r.getHeight());
                    }

                    if ((tx != 0) || (ty != 0)) {
                        m.translate(tx, ty);
                    }
                }
            }
        }

        if ((monitor != null) && monitor.isCancelled()) {
            throw new UserCancelledException();
        }

        try {
            if (monitor != null) {
                monitor.setIndeterminate(true);
            }

            DocumentEditor docEditor = getDocumentEditor();

            if (docEditor == null) {
                throw new NullPointerException(Strings.Get(
                        "ApplicationFrame.NoDocumentError"));
            }

            // New members go in at addIndex, which by default is after every existing child.
            AddAction addAction = new AddAction(docEditor, canvas, member,
                    addIndex(), center, type);

            if (transparent) {
                addAction.setTransparent(true);
            }

            // Hooks attached here return focus to the canvas, update caching and resample previews
            // of images in the resulting selection.
            addAction.addActionHook(shiftFocusToContentPanel);
            addAction.addActionHook(cacheAndUncache);
            addAction.addActionHook(resampleNewImages);
            docEditor.getActionManager().perform(addAction);
        } catch (LockedException e) {
        }
    }

    /**
     * Subclasses may override to insert elsewhere; a current canvas is required.
     */
    protected int addIndex() {
        VisualCanvas canvas = getCanvas();

        return canvas.getChildCount();
    }

    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
        fitMemberOnCanvas(c, m, 20);
    }

    /**
     * Shrinks a member that is larger than the canvas area, never enlarging it. The area is the
     * canvas size less insets on both sides, for a dimension larger than 80 pixels. The scale is
     * the smaller of the two fit ratios, capped at 1: on an 800 by 600 canvas with insets 20 the
     * area is 760 by 560, and a 1520 by 280 member gets ratios 0.5 and 2, so it is scaled by 0.5.
     * The scale is about the origin, so the member's position scales too.
     */
    public void fitMemberOnCanvas(VisualCanvas c, VisualMember m, int insets) {
        //Restrict to the size of the canvas
        Rectangle2D cbounds = c.getBounds();
        Rectangle2D mbounds = m.getBounds(true, true);

        double x = insets;
        double y = insets;

        // Dimensions of 80 pixels or less are used whole, so tiny canvases do not lose most of
        // their space to insets.
        double width = (cbounds.getWidth() > 80)
            ? (cbounds.getWidth() - (insets * 2)) : cbounds.getWidth();

        double height = (cbounds.getHeight() > 80)
            ? (cbounds.getHeight() - (insets * 2)) : cbounds.getHeight();

        double xratio = width / mbounds.getWidth();
        double yratio = height / mbounds.getHeight();
        double ratio = Math.min(xratio, yratio);

        double tx = 0;
        double ty = 0;

        if (mbounds.getX() < x) {
            tx = x - mbounds.getX();
        }

        if (mbounds.getY() < y) {
            ty = y - mbounds.getY();
        }

        if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) {
            tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
        }

        if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) {
            ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
        }

        // A ratio of zero or less, as from a zero-sized canvas, becomes 1 and leaves the member
        // unscaled.
        ratio = Math.min(ratio, 1.0); //don't blow up objects during a fit

        if (ratio <= 0) {
            ratio = 1;
        }

        if ((ratio < 1) || (tx != 0) || (ty != 0)) {
            AffineTransform t = new AffineTransform();
            t.scale(ratio, ratio);
            m.transform(t);
        }
    }

    public void duplicate() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.duplicateSelection()) {
            return;
        }

        duplicateSelection(true);
    }

    /**
     * Null when no document editor is selected.
     */
    public ActionManager getActionManager() {
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor != null) {
            return docEditor.getActionManager();
        }

        return null;
    }

    public DocumentEditor getDocumentEditor()
    {
    	return getDocumentManager().getSelectedDocumentEditor();
    }

    protected boolean duplicateSelection(boolean offset)
    {
    	return duplicateSelection(getDocumentEditor(),offset);
    }
    
    public abstract boolean usesMagnificationSlider();
    public boolean includeZoomToEverything() { return true; }
    
    /**
     * Null whenever the subclass reports no slider; otherwise the slider is built on first request
     * and kept.
     */
    public MagnificationSlider getMagnificationSlider()
    {
    	if (!usesMagnificationSlider()) return null;
    	if (magnificationSlider == null)
			{
    		magnificationSlider = new MagnificationSlider(this);
			}
    	return magnificationSlider;
    }

    /**
     * Clones the selected members canvas by canvas, adds all clones in one CombinedAction, then
     * selects the clones. The selection must be non-empty and start with a VisualMember. Returns
     * false when no selected component belongs to a canvas, and true otherwise, including when a
     * LockedException was caught.
     */
    public static boolean duplicateSelection(final DocumentEditor docEditor, final boolean offset) {
        final SelectionModel m = docEditor.getSelectionModel();

        DocumentNode[] selection = m.getSelection();
        final DocumentNode currentLead = m.getLeadingSelection();

        if (!(selection[0] instanceof VisualMember)) {
            throw new IllegalArgumentException(
                "Cannot duplicate selection of type: " +
                selection[0].getClass().getName());
        }

        // Distinct canvases of the selection, in the order first met.
        Vector canvases = new Vector();

        for (int i = 0; i < selection.length; i++) {
            VisualCanvas canvas = ((VisualComponent) selection[i]).getCanvas();

            if ((canvas != null) && !canvases.contains(canvas)) {
                canvases.add(canvas);
            }
        }

        final ArrayList newSelection = new ArrayList();

        if (canvases.size() == 0) {
            return false;
        }

        // Time-based key that marks the clone of the leading selection, so the hook below can find
        // it after the action runs.
        final String leadingKey = "leading" + System.currentTimeMillis();
        Vector addActions = new Vector();

        for (int canvasIndex = 0; canvasIndex < canvases.size(); canvasIndex++) {
            VisualCanvas canvas = (VisualCanvas) canvases.get(canvasIndex);

            //Sort the selection so that the new objects will be in the same order as the originals
            DocumentNode[] s = canvas.sortChildren(selection);

            List duplicates = new ArrayList();

            //Clear the indicated state of the originals

            for (int k = 0; k < s.length; k++) {
                // Originals lose their indicated state before any clone is made.
                if (s[k] instanceof VisualComponent) {
                    ((VisualComponent) s[k]).setIndicated(false);
                }
            }

            for (int k = 0; k < s.length; k++) {
                // Only selected nodes that are direct children of this canvas are cloned here;
                // clones are unlocked whatever the original's state.
                for (int j = 0; j < canvas.getChildCount(); j++) {
                    if (canvas.getChildAt(j).equals(s[k])) {
                        if (s[k] instanceof VisualMember) {
                            VisualMember newSelectedMember = (VisualMember) ((VisualMember) s[k]).cloneNode();
                            duplicates.add(newSelectedMember);
                            newSelectedMember.setLocked(false);

                            // Offset 20 pixels right and down; on a canvas that constrains
                            // children the offset shrinks or turns negative near the edge: width
                            // 800 and a right edge at 790 give tx 10, a right edge at 805 gives tx
                            // -5.
                            if (offset) {
                                int tx = 20;
                                int ty = 20;

                                if (canvas.isConstrainingChildren()) {
                                    Rectangle2D bounds = newSelectedMember.getBounds();

                                    if ((bounds.getMaxX() + 20.0) >
                                            canvas.getWidth()) {
                                        tx = (int) (canvas.getWidth() -
                                            bounds.getMaxX());
                                    }

                                    if ((bounds.getMaxY() + 20.0) >
                                            canvas.getHeight()) {
                                        ty = (int) (canvas.getHeight() -
                                            bounds.getMaxY());
                                    }
                                }

                                newSelectedMember.translate(tx, ty);
                            }

                            if (s[k] == currentLead) {
                                newSelectedMember.setTransientValue(leadingKey,
                                    Boolean.TRUE);
                            }
                        }
                    }
                }
            }

            // One AddAction per canvas; if making it throws LockedException, that canvas is
            // skipped and its clones stay out of the new selection.
            try {
                AddAction addAction = new AddAction(docEditor, canvas,
                        (VisualMember[]) duplicates.toArray(new VisualMember[duplicates.size()]),
                        false, 2);
                addActions.add(addAction);
                newSelection.addAll(duplicates);
            } catch (LockedException e) {
            }
        }

        try {
            CombinedAction action = new CombinedAction(addActions);

            //once the action is done, the duplicate of the old leading
            //selection becomes the new leading selection
            ActionHook runnable = new ActionHook() {
            	public void run (Action performedAction)
                {
                    if (performedAction.getState() == 1) {
                            DocumentNode[] obj = performedAction.getSelectionAfterAction();

                            for (int i = 0; i < obj.length; i++) {
                                // The marker set during cloning picks out the lead's clone among
                                // the action's resulting objects.
                                if (obj[i].getTransientValue(leadingKey) != null) {
                                    docEditor.getSelectionModel()
                                             .setLeadingSelection(obj[i]);
                                }
                            }
                        }
                    }
                };

            action.addActionHook(runnable);

            docEditor.getActionManager().perform(action);

            // The clones become the selection right after the action and are recorded as its
            // selection after the action.
            DocumentNode[] newSelectionArray = DocumentNodeUtils.toDocumentNodeArray(newSelection);

            docEditor.getSelectionModel().setSelection(newSelectionArray);
            action.setSelectionAfterAction(newSelectionArray);
        } catch (LockedException e) {
        }

        return true;
    }

    public void delete(boolean fromKey) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.deleteSelection()) {
            return;
        }

        deleteSelection(fromKey);
    }

    /**
     * Deletes the selection through one RemoveAction. Nothing happens without an editor or a
     * selection, or when the call comes from a key with only the current canvas selected. A
     * LockedException is caught and ignored.
     */
    protected void deleteSelection(boolean fromKey) {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();

        if (docEditor == null) {
            return;
        }

        Object[] s = docEditor.getSelectionModel().getSelection();

        if ((s.length == 0) ||
                ((s.length == 1) && (s[0] == getCanvas()) && fromKey)) {
            return;
        }

        try {
            RemoveAction r = new RemoveAction(docEditor,
                    docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform(r);
        } catch (LockedException e) {
        }
    }

    /**
     * While false, saveWindowSize stops storing the frame rectangle, though the extended state is
     * still stored.
     */
    private boolean savingWindowSize = true;
    public final static String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";

    /**
     * Turning saving off also erases the stored rectangle, so the next pack uses the default
     * bounds.
     */
    public void setSavingWindowSize(boolean b) {
        savingWindowSize = b;

        if (!b) {
            PreferenceManager.roaming.setRectangle(getClass().getName() +
                ".frame.rect", null);
        }
    }

    /**
     * Stores the bounds under the concrete class name, then the extended state. A minimized frame
     * is stored as normal so the next start is not minimized, and a maximized one erases the
     * stored rectangle, so a later start that is not maximized falls back to the default
     * rectangle.
     */
    public void saveWindowSize() {
        Rectangle r = getBounds();

        if (savingWindowSize) {
            PreferenceManager.roaming.setRectangle(getClass().getName() +
                ".frame.rect", r);
        }

        if (SystemConfiguration.getJavaVersion() > 1.3) {
            try {
                int state = getExtendedState();

                if (state == Frame.ICONIFIED) {
                    state = Frame.NORMAL;
                }

                PreferenceManager.roaming.setInt(getClass().getName() +
                    ".frame.state", state);

                if (state == Frame.MAXIMIZED_BOTH) {
                    PreferenceManager.roaming.setRectangle(getClass().getName() +
                        ".frame.rect", null);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the window state before disposing, on the event dispatch thread; from any other thread
     * the call is queued and returns at once.
     */
    public void dispose() {
        if (SwingUtilities.isEventDispatchThread()) {
            saveWindowSize();
            super.dispose();
        } else {
            Runnable r = new Runnable() {
                    public void run() {
                        ApplicationFrame.this.dispose();
                    }
                };
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     * Card for the main panel, one per mode; updateMode is an empty hook that subclasses override
     * to react to mode switches.
     */
    public static class MainPanelComponent extends JPanel
    {
		public MainPanelComponent()
		{
			super();
		}

		public MainPanelComponent(boolean isDoubleBuffered)
		{
			super(isDoubleBuffered);
		}

		public MainPanelComponent(LayoutManager layout, boolean isDoubleBuffered)
		{
			super(layout, isDoubleBuffered);
		}

		public MainPanelComponent(LayoutManager layout)
		{
			super(layout);
		}
    
    	public void updateMode(String oldMode, String newMode) {};
    }
    	
    /**
     * Card for the options panel, with the same mode hook as MainPanelComponent.
     */
    public static class OptionsPanelComponent extends JPanel
    {
		public OptionsPanelComponent()
		{
			super();
		}

		public OptionsPanelComponent(boolean isDoubleBuffered)
		{
			super(isDoubleBuffered);
		}

		public OptionsPanelComponent(LayoutManager layout, boolean isDoubleBuffered)
		{
			super(layout, isDoubleBuffered);
		}

		public OptionsPanelComponent(LayoutManager layout)
		{
			super(layout);
		}
    
    	public void updateMode(String oldMode, String newMode) {};
    }


    /**
     * Both panels use card layouts whose card names are mode strings, so setMode flips them
     * together.
     */
    CardLayout mainPanelLayout = new CardLayout();
    CardLayout optionsPanelLayout = new CardLayout();
    JPanel  mainPanel = new JPanel(mainPanelLayout);
    JPanel  optionsPanel = new JPanel(optionsPanelLayout);
    String  currentMode = null;
    
    public JPanel getMainPanel() {return mainPanel;}
    public JPanel getOptionsPanel() {return optionsPanel;}

    /**
     * Mode-to-card maps used to notify the cards when the mode changes.
     */
    Map mainPanelComponents = new HashMap();
    Map optionsPanelComponents = new HashMap();
    
    /**
     * Registers the card under mode, adds it to the panel under the same name, then shows the
     * current mode's card again.
     */
    public void addMainPanelComponent(ApplicationFrame.MainPanelComponent c, String mode)
    {
    	mainPanelComponents.put(mode, c);
    	mainPanel.add(c, mode);
    	mainPanelLayout.show(mainPanel, currentMode);
    }
    
    public void removeMainPanelComponent(ApplicationFrame.MainPanelComponent c, String mode)
    {
    	mainPanelComponents.remove(mode);
    	mainPanel.remove(c);
    	mainPanelLayout.show(mainPanel, currentMode);
    }
    
    public void addOptionsPanelComponent(ApplicationFrame.OptionsPanelComponent c, String mode)
    {
    	optionsPanelComponents.put(mode, c);
    	optionsPanel.add(c, mode);
    	optionsPanelLayout.show(optionsPanel, currentMode);
    }
    
    public void removeOptionsPanelComponent(ApplicationFrame.OptionsPanelComponent c, String mode)
    {
    	optionsPanelComponents.remove(mode);
    	optionsPanel.remove(c);
    	optionsPanelLayout.show(optionsPanel, currentMode);
    }
    
    public String getMode() {return currentMode;}
    
    protected void updateMode(String oldMode, String newMode)
    {
    	
    };
    
    /**
     * Switches mode only when it differs from the current one. The new mode is stored first, then
     * each main card and each options card is told of the change, both card layouts show the new
     * mode's cards, and the frame's own updateMode hook runs last.
     */
    public final void setMode(final String newMode)
    {
    	if ((currentMode == null) || (!currentMode.equals(newMode)))
    	{
    		final String oldMode = currentMode;
    		currentMode = newMode;
    		
    		CollectionUtils.forAllDo(mainPanelComponents.values(),
    				new Closure() 
    					{
    						public void execute(Object o) {((ApplicationFrame.MainPanelComponent) o).updateMode(oldMode, newMode);}
    					}
    				);

    		CollectionUtils.forAllDo(optionsPanelComponents.values(),
    				new Closure() 
    					{
    						public void execute(Object o) {((ApplicationFrame.OptionsPanelComponent) o).updateMode(oldMode, newMode);}
    					}
    				);
    		
			mainPanelLayout.show(mainPanel, currentMode);
			optionsPanelLayout.show(optionsPanel, currentMode);
			
			updateMode(oldMode, newMode);
    	}
    }
    
    public abstract EditingPanel getEditingPanel();

    /**
     * Places selected items on the document editor's clipboard.  It returns
     * a list of DocumentNode objects that were placed on the clipboard.
     *
     * @return the copies placed on the clipboard
     */
    protected DocumentNode[] copySelection() {
        // Copies the selection to the clipboard and returns the copies. The selection is sorted
        // and reduced to top-level nodes; each is cloned and detached from its parent. The copies
        // go out as a PaintableVector, or a plain Vector if that fails, except that a single text
        // box, bare or inside a scroll pane, is posted alone. Without an editor nothing is posted
        // and an empty array is returned.
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
	
	if (docEditor==null) return new DocumentNode[0];

        DocumentNode[] selection = DocumentNodeUtils.sort(docEditor.getSelectionModel().getSelection());

        // If the selection contains any descendant nodes, we'd prefer to
        // select higher-level nodes

        DocumentNode[] copyableSelection = DocumentNodeUtils.filterRootObjects(selection);

        DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();

        // copyableLead starts as the first remaining node, switches to the lead if the lead
        // survives filtering, and holds the original node, not its clone.
        DocumentNode copyableLead = (copyableSelection.length > 0)
            ? copyableSelection[0] : null;

        for (int i = 0; i < copyableSelection.length; i++) {
            DocumentNode obj = copyableSelection[i];

            if (obj == lead) {
                copyableLead = obj;
            }

            // Cloning and detaching leave the document untouched by whatever later happens to the
            // clipboard copies.
            obj = obj.cloneNode();
            obj.removeFromParent();
            copyableSelection[i] = obj;
        }

        Vector vector;

        try {
            vector = new PaintableVector(copyableSelection, copyableLead);
        } catch (Exception e) {
            vector = new Vector();

            for (int i = 0; i < copyableSelection.length; i++) {
                vector.add(copyableSelection[i]);
            }
        }

        Object obj = vector;

        // A lone text box is posted as itself rather than inside a vector.
        if (copyableSelection.length == 1) {
            boolean isTextBox = copyableSelection[0] instanceof VisualTextBox;
            isTextBox = isTextBox ||
                ((copyableSelection[0] instanceof VisualScrollPane) &&
                (((VisualScrollPane) copyableSelection[0]).getChildAt(0) instanceof VisualTextBox));

            if (isTextBox) {
                obj = copyableSelection[0];
            }
        }

        ClipboardManager.postClipboardContents(obj, this);

        return copyableSelection;
    }

    public void paste() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.pasteFromClipboard()) {
            return;
        }

        pasteClipboard();
    }

    /**
     * Empty hook for subclasses that handle pasted audio; pasteObjects drops the entry after
     * calling it.
     */
    protected void pasteAudioEntry(AudioEntry e) {
    }

    /**
     * Sorts pasted objects into canvases and members, unlocking each component. Groups of canvases
     * are refused; members lying fully off the canvas are centered; foreign objects are converted
     * to members and laid out, and one that cannot be converted aborts the paste with an error.
     * Pages and members together are refused too. Members are then added in one action with type
     * 1, no centering and no resize, so they keep their positions. With only canvases, nothing is
     * added here.
     */
    public void pasteObjects(Object[] obj) {
        String appName = Application.getApplicationName();

        int canvasCtr = 0;
        int memberCtr = 0;
        VisualCanvas vc = getCanvas();

        if (vc == null) {
            return;
        }

        Rectangle r = new Rectangle(0, 0, (int) vc.getWidth(),
                (int) vc.getHeight());

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                ((VisualComponent) obj[i]).setLocked(false);
            } else if (obj[i] instanceof AudioEntry) {
                pasteAudioEntry((AudioEntry) obj[i]);
                obj[i] = null; //audio entries are handled separately
            }

            if (obj[i] != null) {
                if (obj[i] instanceof VisualCanvasGroup) {
                    MessageDialog.showErrorDialog(this,
                        appName + Strings.Get("ApplicationFrame.PasteError"));

                    return;
                } else if (obj[i] instanceof VisualCanvas) {
                    canvasCtr++;
                } else if (obj[i] instanceof VisualMember) {
                    memberCtr++;

                    VisualMember m = (VisualMember) obj[i];

                    Rectangle2D r2 = m.getBounds();

                    // On an 800 by 600 canvas, a member whose bounds start at x 900 does not
                    // intersect it and is centered; one overlapping the canvas by even a pixel
                    // stays where it is.
                    if (!r.intersects(r2)) {
                        vc.center(m);
                    }
                } else if (obj[i] instanceof VisualMember[]) {
                    memberCtr += ((VisualMember[]) obj[i]).length;
                } else
                 {
                    // Conversion replaces the entry with a member array; a failed conversion
                    // leaves it null, which the check below turns into an error dialog.
                    Object oldObject = obj[i];
                    obj[i] = null;

                    try {
                        VisualMember[] m = VisualMember.createVisualMember(oldObject,
                                null);

                        obj[i] = m;
                        layoutPastedObjects(m);

                        memberCtr += m.length;
                    } catch (Exception e) {
                        ErrorManager.println(e);
                    }

                    if (obj[i] == null) {
                        System.err.println("Unsupported object class: " +
                            oldObject.getClass().getName());

                        MessageDialog.showErrorDialog(this,
                            appName +
                            Strings.Get("ApplicationFrame.ClipboardReadError"));

                        return;
                    }
                }
            }
        }

        // Nothing pasteable, for example only audio, ends quietly.
        if ((memberCtr == 0) && (canvasCtr == 0)) {
            return;
        } else if ((memberCtr != 0) && (canvasCtr != 0)) {
            System.err.println(
                "Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)" +
                "\nmemberCtr = " + memberCtr + " canvasCtr = " + canvasCtr);
            MessageDialog.showErrorDialog(this,
                appName + Strings.Get("ApplicationFrame.ClipboardPasteError"));

            return;
        } else if (memberCtr > 0) {
            // Flattens single members and member arrays into one array in clipboard order.
            VisualMember[] m = new VisualMember[memberCtr];
            memberCtr = 0;

            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof VisualMember) {
                    m[memberCtr++] = (VisualMember) obj[i];
                } else if (obj[i] instanceof VisualMember[]) {
                    VisualMember[] array = (VisualMember[]) obj[i];

                    for (int j = 0; j < array.length; j++) {
                        m[memberCtr++] = array[j];
                    }
                }
            }

            this.add(m, null, 1, false, false, false);

            return;
        }
    }

    /**
     * Each converted member is shrunk to fit, centered on the canvas, and text boxes are
     * spell-checked.
     */
    public void layoutPastedObjects(VisualMember[] m) {
        VisualCanvas c = getCanvas();

        for (int i = 0; i < m.length; i++) {
            fitMemberOnCanvas(c, m[i]);
            c.center(m[i]);

            if (m[i] instanceof VisualTextBox) {
                ((VisualTextBox) m[i]).checkSpelling();
            }
        }
    }

    /**
     * Null leaves the choice of clipboard formats to ClipboardManager; subclasses can name
     * preferred types.
     */
    public String[] getPreferredClipboardTypes() {
        return null;
    }

    /**
     * Objects posted from within the application are used first, then the system clipboard. A List
     * is pasted element by element, and document nodes are cloned so each paste gets fresh objects
     * while the clipboard keeps its own.
     */
    protected void pasteClipboard() {
        Object obj = ClipboardManager.javaObjects;

        if (obj == null) {
            obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
        }

        Object[] array;

        if (obj instanceof List) {
            array = ((List) obj).toArray();
        } else {
            array = new Object[] { obj };
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof DocumentNode) {
                array[i] = ((DocumentNode) array[i]).cloneNode();
            }
        }

        pasteObjects(array);
    }

    public abstract void updateMenus();

    /**
     * Falls back to copy then delete with fromKey false, so the key-press guard that spares a lone
     * selected canvas does not apply to cut.
     */
    public void cut() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if ((vcp != null) && vcp.cutSelection()) {
            return;
        }

        copy();
        delete(false);
    }

    /**
     * Merges the selection models of the document editors shown here; DocumentManagerListener adds
     * each newly selected editor's model and fires its listeners.
     */
    SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);
    RepaintableDelegate repaintableDelegate = new RepaintableDelegate();

    /**
     * Routes repaint requests to the Repaintable that a canvas stores under KEY_REPAINTABLE, or,
     * for objects that are not visual components, to the one the selected document editor holds.
     */
    public class RepaintableDelegate implements Repaintable {
        RepaintableDelegate() {
        }

        /**
         * All visual components among the objects must share one canvas or a RuntimeException is
         * thrown; other objects are ignored. With no canvas found the result is an empty
         * rectangle.
         */
        public Rectangle getBounds(Object[] objects) {
            if ((objects == null) || (objects.length == 0)) {
                return new Rectangle(0, 0, 0, 0);
            }

            VisualCanvas parent = null;

            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent) objects[i];
                    VisualCanvas vc = c.getCanvas();

                    if (parent == null) {
                        parent = vc;
                    } else if (parent != vc) {
                        throw new RuntimeException(Strings.Get(
                                "ApplicationFrame.IllegalPaintError"));
                    }
                }
            }

            if (parent == null) {
                return new Rectangle(0, 0, 0, 0);
            }

            Repaintable r = (Repaintable) parent.getTransientValue(KEY_REPAINTABLE);

            return r.getBounds(objects);
        }

        /**
         * Repaints the current canvas; does nothing without a panel or canvas.
         */
        public void repaintAll() {
            if (getVisualCanvasPanel() == null) {
                return;
            }

            VisualCanvas parent = getVisualCanvasPanel().getCanvas();

            if (parent == null) {
                return;
            }

            ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).repaintAll();
        }

        /**
         * A component is traced up its parents to its canvas, so it must sit inside one; any other
         * object goes to the selected editor's Repaintable, which then must exist.
         */
        public void repaint(Object obj) {
            if (obj == null) {
                return;
            }

            VisualCanvas parent = null;

            if (obj instanceof VisualComponent) {
                VisualComponent c = (VisualComponent) obj;

                while (!(c instanceof VisualCanvas)) {
                    c = (VisualComponent) c.getParent();
                }

                parent = (VisualCanvas) c;

                ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).repaint(obj);

                return;
            } else {
                DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
                ((Repaintable) docEditor.get(KEY_REPAINTABLE, null)).repaint(obj);

                return;
            }
        }

        public void repaint(Rectangle rect) {
            DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
            ((Repaintable) docEditor.get(KEY_REPAINTABLE, null)).repaint(rect);
        }

        /**
         * Same single-canvas rule as getBounds; with no visual component present nothing is
         * repainted.
         */
        public void repaint(Object[] objects) {
            if ((objects == null) || (objects.length == 0)) {
                return;
            }

            VisualCanvas parent = null;

            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent) objects[i];
                    VisualCanvas vc = c.getCanvas();

                    if (parent == null) {
                        parent = vc;
                    } else if (parent != vc) {
                        throw new RuntimeException(Strings.Get(
                                "ApplicationFrame.IllegalPaintError"));
                    }
                }
            }

            if (parent == null) {
                return;
            }

            ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).repaint(objects);
        }
    }

    /**
     * Checks each link in the current visual document, starting from the root of the canvas's
     * document, so links point at the nodes the document actually holds after adds and removes.
     */
    protected void proofLinks() {
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor instanceof VisualDocumentEditor) {
            VisualCanvasPanel vcp = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();

            if (vcp == null) {
                return;
            }

            VisualCanvas vc = vcp.getCanvas();

            if (vc == null) {
                return;
            }

            DocumentNode n = vc.getDocument().getRoot();

            if (n instanceof DocumentNode) {
                DocumentNode root = (DocumentNode) n;
                proofLinks(root, root);
            }
        }
    }

    /**
     * A link to a node is looked up by its ID in the document: a missing ID turns the link into
     * that ID as a Long, and a different node with the same ID takes its place. A numeric link
     * becomes the node with that ID when one exists and stays a number otherwise. Each child is
     * visited recursively.
     */
    private void proofLinks(DocumentNode node, DocumentNode root) {
        if (node instanceof VisualComponent) {
            VisualComponent c = (VisualComponent) node;
            Object l = c.getLink();

            if (l instanceof DocumentNode) {
                DocumentNode l2 = (DocumentNode) l;
                Object child = root.getDocument().getObjectID(l2.getID());

                if (child == null) {
                    c.setLink(new Long(l2.getID()));
                } else if (child != l2) {
                    c.setLink(child);
                }
            } else if (l instanceof Number) {
                long id = ((Number) l).longValue();
                Object child = root.getDocument().getObjectID(id);

                if (child != null) {
                    c.setLink(child);
                }
            }
        }

        int i = node.getChildCount();

        if (node instanceof DocumentNode) {
            i = node.getChildCount();
        }

        for (int k = 0; k < i; k++) {
            proofLinks(node.getChildAt(k), root);
        }
    }

    public abstract String[] getMediaLibraryKeys();

    DocumentManagerListener docManagerListener = new DocumentManagerListener();

    /**
     * One object listening to the document manager's actions, its list of open editors and changes
     * of the selected editor, keeping menus, caches, title and selection in step.
     */
    class DocumentManagerListener
        implements ListDataListener, ChangeListener,
            ActionListener {
        /**
         * Refreshes menus, takes focus away from a text box being edited, and reconciles links
         * after an add or remove action.
         */
        public void actionPerformed(ActionEvent e) {
            updateMenus();
            
            // move the focus away from a text box that is being edited
            if ((e!=null) && isTextBoxInEditingMode())
            {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if (vcp != null) {
                    vcp.getContentPanel().requestFocus();
                }
            }

            Object obj = e.getSource();

            if ((obj instanceof AddAction) || (obj instanceof RemoveAction)) {
                proofLinks();
            }
        }

        /**
         * Runs when the selected editor changes. Its selection model joins the delegate, its
         * canvas is uncached while each other editor's canvas is cached, the title and selected
         * canvas follow, the slider is pointed at the current panel, and selection listeners are
         * fired last. Every open editor must store a canvas under VisualCanvas, since each one's
         * canvas is cached or compared.
         */
        public void stateChanged(ChangeEvent e) {
            DocumentManager documentManager = getDocumentManager();
            String name = "";

            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            VisualCanvas newCanvas = null;

            if (docEditor != null) {
                SelectionModel sm = docEditor.getSelectionModel();
                selectionModelDelegate.addSelectionModel(sm);

                newCanvas = (VisualCanvas) docEditor.get("VisualCanvas", null);

                if (newCanvas != null) {
                    name = newCanvas.getName();
                    name = MiscIO.getFileNameWithoutSuffix(name);

                    newCanvas.uncache();
                }
            }

            for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
                docEditor = documentManager.getDocumentEditor(i);

                VisualCanvas c = (VisualCanvas) docEditor.get("VisualCanvas",
                        null);

                if (c != newCanvas) {
                    c.cache();
                }
            }

            updateFrameTitle();

            VisualCanvas vc = getCanvas();

            if (vc != null) {
                setSelectedCanvas(vc);
                MagnificationSlider ms = getMagnificationSlider();
                if (ms != null)
                {
                	ms.setVisualCanvasPanel(getVisualCanvasPanel());
                }
            }

            updateMenus();
            selectionModelDelegate.fireListeners();
        }

        /**
         * Adding, removing or changing open editors only needs a menu refresh.
         */
        public void contentsChanged(ListDataEvent e) {
            updateMenus();
        }

        public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
        }

        public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
        }
    }

    /**
     * Removes, in one transparent RemoveAction, every unlocked child whose bounds do not touch the
     * canvas. Bounds are rounded to integer rectangles first, and each child must be a
     * VisualMember. Nothing happens without an editor or canvas, or when no child lies outside.
     */
    public void removeOutlyingMembers() {
        VisualCanvas vc = getCanvas();
        DocumentEditor docEditor = getDocumentEditor();

        if ((docEditor == null) || (vc == null)) {
            return;
        }

        java.awt.Rectangle canvasBounds = vc.getBounds().getBounds();
        Vector v = new Vector(vc.getChildCount());

        for (int i = 0; i < vc.getChildCount(); i++) {
            VisualMember m = (VisualMember) vc.getChildAt(i);
            java.awt.Rectangle mb = m.getBounds().getBounds();

            if (!canvasBounds.intersects(mb) && !m.isLocked()) {
                v.add(m);
            }
        }

        if (v.size() > 0) {
            VisualMember[] children = (VisualMember[]) v.toArray(new VisualMember[v.size()]);

            try {
                RemoveAction removeAction = new RemoveAction(docEditor, children);
                removeAction.setTransparent(true);
                docEditor.getActionManager().perform(removeAction);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract boolean getMediaLibraryDefaultState(String key);

    /**
     * Switches strings to the new locale and rebuilds the preference dialog in the background so
     * its labels use the new language.
     */
    public void updateLocale(Locale newLocale) {
        Strings.updateLocale(newLocale);
        prefDialog = null;
        preferencesPrepare();
    }

    /**
     * Finds where a new text box should go. Starting at the canvas center, with a 200 by 200 box
     * whose upper-left is 100 pixels up and left, each step looks for a text box whose upper-left
     * lies within 40 pixels; none found returns that center. An unlocked placeholder box that
     * clears its text on editing is selected instead, and null tells the caller to reuse it.
     * Otherwise the position moves 40 pixels down and right while the box still fits.
     */
    public Point2D getCenterForNewTextBox() {
        if (getCanvas() == null) {
            return null;
        }

        Point2D desiredCenter = getCanvas().getCenter();
        Point2D desiredUpperLeft = new Point2D.Double(desiredCenter.getX() - 100.0,
                desiredCenter.getY() - 100.0);

        while ((getCanvas().getHeight() > desiredUpperLeft.getY() + 200.0) &&
                (getCanvas().getWidth() > desiredUpperLeft.getX() + 200.0)) {
            VisualTextBox textBox = getTextBoxNear(desiredUpperLeft, 40);

            if (textBox == null) {
                return desiredCenter;
            }

            if (textBox.isDeleteTextWhenEditingBegins() && !textBox.isLocked()) {
                getSelectionModel().setLeadingSelection(textBox);
                getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);

                return null;
            } else {
                // On an 800 by 600 canvas the first upper-left is 300, 200; a box at 310, 205 is
                // about 11.2 pixels away, so the next try is centered at 440, 340.
                desiredCenter.setLocation(desiredCenter.getX() +
                    NEW_TEXT_BOX_OFFSET,
                    desiredCenter.getY() + NEW_TEXT_BOX_OFFSET);
                desiredUpperLeft.setLocation(desiredUpperLeft.getX() +
                    NEW_TEXT_BOX_OFFSET,
                    desiredUpperLeft.getY() + NEW_TEXT_BOX_OFFSET);
            }
        }

        // When the box no longer fits, the last position is stepped back by one offset.
        desiredCenter.setLocation(desiredCenter.getX() -
            NEW_TEXT_BOX_OFFSET, desiredCenter.getY() - NEW_TEXT_BOX_OFFSET);

        return desiredCenter;
    }

    /**
     * Returns the first text box, bare or first child of a scroll pane, whose outer element's
     * upper-left corner is strictly closer than fudgeRadius to the given point, or null.
     */
    private VisualTextBox getTextBoxNear(Point2D desiredUpperLeft, int fudgeRadius) {
        DocumentNode[] currentElements = getVisualCanvasPanel()
                                             .getCanvas().getChildArray();

        for (int i = 0; i < currentElements.length; i++) {
            if ((currentElements[i] instanceof VisualTextBox) ||
                    ((currentElements[i] instanceof VisualScrollPane) &&
                    (currentElements[i].getChildAt(0) instanceof VisualTextBox))) {
                VisualMember element = (VisualMember) currentElements[i];
                VisualTextBox textBox = null;

                if (element instanceof VisualTextBox) {
                    textBox = (VisualTextBox) element;
                }

                if (element instanceof VisualScrollPane) {
                    textBox = (VisualTextBox) element.getChildAt(0);
                }

                Rectangle2D bounds = element.getBounds();
                Point2D upperLeft = new Point2D.Double(bounds.getX(),
                        bounds.getY());

                if (desiredUpperLeft.distance(upperLeft) < fudgeRadius) {
                    return textBox;
                }
            }
        }

        return null;
    }

    /**
     * Fresh preference objects in the order added; the frame goes to the three library
     * preferences.
     */
    public static Vector makeGeneralPrefs(ApplicationFrame frame) {
        Vector v = new Vector();

        v.add(new LanguagePreference());
        v.add(new ApplicationLibraryPreference(frame));
        v.add(new OnlineLibraryPreference(frame));
        v.add(new UserLibraryPreference(frame));
        v.add(new ProxyPreference());

        v.add(new TextBoxPreference());

        v.add(new SpellCheckPreference(true));
        v.add(new UndoLimitPreference());
        v.add(new PrintHandlingPreference());
        v.add(new HandleSizePreference());
        v.add(new LargerDialogFontSizePreference());
        v.add(new TooltipsPreference(true));

        return v;
    }

    /**
     * Convert provided visual member to a rasterized image member with the same bounds.
     */
    public static VisualImage rasterizeVisualMember(VisualMember member) {
        // The member alone is painted into a new image through MiscAWT.paint, and the image member
        // takes the original's bounds, so it occupies the same place on the canvas.
        Rectangle2D bounds = member.getBounds();
        BufferedImage rasterizedImage = MiscAWT.paint(new Object[] {
                    member
                }, null, false, true, true);
        VisualImage rasterizedMember = new VisualImage(rasterizedImage);
        rasterizedMember.setBounds(bounds);

        return rasterizedMember;
    }
}
