package com.t4l.action;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLogger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps one document's history of done and undone actions. Work is queued as jobs on the pending
 * stack and run one job at a time, either on the event dispatch thread or on a worker thread.
 */
public class ActionManager {
    /**
     * Counts only the non-transparent actions kept in done. It is static, so every manager shares
     * it. The roaming preference listener below overwrites it and falls back to 50 when no value
     * is stored.
     */
    public static long undoLimit = 50;

    public static Preference createUndoLimitPanel() {
        return new UndoLimitPreference();
    }

    /**
     * The type must be one of the DO, UNDO, REDO or EXTRA instances, because processActionJob
     * compares it by identity.
     */
    private static class ActionManagerJob {
        private Action action;

        private Integer type;

        public ActionManagerJob(Action action, Integer type) {
            if (action == null) {
                throw new IllegalArgumentException("ActionManagerJob cannot be instantiated with null Action");
            }
            this.action = action;
            this.type = type;
        }

        public Action getAction() {
            return action;
        }

        public Integer getType() {
            return type;
        }
    }

    public static File actionLogFile = null;
    public static FileLogger logger = null;

    static {
        if (PreferenceManager.roaming != null) {
            PropertyChangeListener limitListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String name = (evt == null ? null : evt.getPropertyName());
                    // A null event or a null property name means reload unconditionally.
                    if (name == null || name.equals(UndoLimitPreference.prefKey)) {
                        undoLimit = PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50L);
                    }
                }
            };
            // Called once with null so undoLimit holds the stored value before any preference
            // change arrives.
            limitListener.propertyChange(null);
            PreferenceManager.roaming.addPropertyChangeListener(limitListener);
        }
    }

    static {
        // The logger is reopened or dropped whenever the debugger mask changes. On IOException the
        // previous logger and file are kept.
        Debugger.addStaticChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                try {
                    if (Debugger.getMask(Debugger.ACTION_LOG_MASK)) {
                        actionLogFile = getActionLogFile();
                        logger = new FileLogger(actionLogFile, true, 1);
                    } else {
                        actionLogFile = null;
                        logger = null;
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        });

        // The same check, for the mask as it stands when the class loads.
        try {
            if (Debugger.getMask(Debugger.ACTION_LOG_MASK)) {
                actionLogFile = getActionLogFile();
                logger = new FileLogger(actionLogFile, true, 1);
            } else {
                actionLogFile = null;
                logger = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The log file sits beside the session file. Any failure to locate it yields null.
     */
    private static File getActionLogFile() {
        try {
            return new File(SessionManager.getFile().getParentFile(), "Action Log.txt");
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Makes isDirty return true whatever the histories hold. It is set when trimming drops
     * undoable actions and cleared by save and revert.
     */
    private boolean forcedDirty = false;

    public void setForcedDirty(boolean newState) {
        forcedDirty = newState;
    }

    /**
     * Clear out the saved state and the done/undone actions.
     */
    public void revertPerformed() {
        if (actionState != null) {
            actionState.clear();
        }
        if (undone != null) {
            undone.clear();
        }
        if (done != null) {
            done.clear();
        }
        forcedDirty = false;
    }

    // the actions that have been performed and can be undone,
    // in the order they were performed
    Vector done = new Vector();
    /**
     * The most recently undone action is last, and redo takes from the end. This list is cleared
     * whenever a non-transparent action is performed.
     */
    Vector undone = new Vector();

    Vector actionListeners = new Vector();
    Vector preActionListeners = new Vector();
    /**
     * A stack, so the job added last runs first. Jobs pushed in history order therefore run newest
     * first.
     */
    Stack pending = new Stack();

    private Thread queueHandler;

    private static Timer timer;

    private static Hashtable timerTasks;

    public static void scheduleTimedRunnable(Runnable r, long wait) {
        scheduleTimedRunnable(r, wait, true);
    }

    public static void scheduleTimedRunnable(Runnable runnable, long wait, boolean repeating) {
        if (timer == null) {
            // A daemon thread, created once and shared by all managers, so it never keeps the JVM
            // alive.
            timer = new Timer(true);
        }

        // A repeating runnable that is already registered is not scheduled twice. Non-repeating
        // ones are never registered, so they can be scheduled any number of times and cannot be
        // stopped with stopRunnable.
        if (timerTasks != null && timerTasks.get(runnable) != null) {
            return;
        }

        TimerTask task;
        // A TimerTask is scheduled as it is and skips the 25 ms throttle of RunnableTimerTask.
        if (runnable instanceof TimerTask) {
            task = (TimerTask) runnable;
        } else {
            task = new RunnableTimerTask(runnable);
        }

        if (repeating) {
            if (timerTasks == null) {
                timerTasks = new Hashtable();
            }
            // remembered so the task can be stopped later
            timerTasks.put(runnable, task);
        }

        if (repeating) {
            // Starts at once; wait is the period in milliseconds.
            timer.scheduleAtFixedRate(task, 0, wait);
        } else {
            timer.schedule(task, 0);
        }
    }

    // runs the garbage collector once in the timer thread
    public static void cleanMemory() {
        TimerTask cleanMemory = new TimerTask() {
            public void run() {
                System.out.println("ActionManager running gc");
                long start = System.currentTimeMillis();
                System.gc();
                System.runFinalization();
                System.out.println("cleanMemory: " + (System.currentTimeMillis() - start) + "ms");
            }
        };
        if (!WindowManager.isTryingToQuit()) {
            // run exactly once, not repeatedly
            scheduleTimedRunnable(cleanMemory, 1, false);
        }
    }

    public static void stopRunnable(Runnable runnable) {
        if (timerTasks == null) {
            return;
        }

        if (runnable == null) {
            return;
        }

        TimerTask task = (TimerTask) timerTasks.get(runnable);
        if (task == null) {
            return;
        }

        task.cancel();
        timerTasks.remove(runnable);
    }

    public static boolean isRunning(Runnable r) {
        if (timerTasks == null) {
            return false;
        }
        TimerTask task = (TimerTask) timerTasks.get(r);
        if (task != null) {
            return true;
        }
        return false;
    }

    /**
     * Stops every task on the shared timer, including repeating ones still listed in timerTasks.
     */
    public static void cancelTimedEvents() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTasks != null) {
            timerTasks.clear();
        }
    }

        /**
     * Standard ctor. Registers the thumbnail action listener if it is available.
     */
    public ActionManager() {
        try {
			// Loaded by name, so the manager still works when that class is missing. Any failure
			// is only printed.
			Class listenerClass = Class.forName( "com.t4l.visual.action.ThumbnailActionListener" );
			addActionListener( (ActionListener)listenerClass.newInstance() );
        } catch( Throwable e ) {  
            e.printStackTrace();
        }

    }

    /**
     * Associate a DocumentEditor with this ActionManager.
     */
    public void setDocumentEditor(DocumentEditor doc) {
        document = doc;
    }

    public DocumentEditor getDocumentEditor() {
        return document;
    }

    /**
     * Add another listener to receive action events. Won't add if the listener is already in the vector.
     */
    public void addActionListener(ActionListener listener) {
        if (actionListeners.contains(listener)) {
            return;
        }

        actionListeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    public static class ActionManagerEvent extends ActionEvent {
        Integer eventType;

        public ActionManagerEvent(Action action, Integer eventType, int id, String description) {
            super(action, id, description);
            this.eventType = eventType;
        }

        public Action getSourceAction() {
            return (Action) getSource();
        }

        public Integer getEventType() {
            return eventType;
        }
    }

    /**
     * Each listener is called separately, so one that throws is printed and the rest are still
     * called. The event text is the action's "ShortDescription" value, which must be a String or
     * null.
     */
    private void fireActionListeners(Action action, Integer actionType) {
        for (int i = 0; i < actionListeners.size(); i++) {
            try {
                ActionListener al = (ActionListener) actionListeners.elementAt(i);
                al.actionPerformed(new ActionManagerEvent(action, actionType, 0, (String) (action.getValue("ShortDescription"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add another listener to receive pre-action events. Won't add if the listener is already in the vector. These will be fired before an Action's doAction method is called.
     */
    public void addPreActionListener(ActionListener listener) {
        if (preActionListeners.contains(listener)) {
            return;
        }

        preActionListeners.add(listener);
    }

    private void firePreActionListeners(Action action) {
        for (int i = 0; i < preActionListeners.size(); i++) {
            try {
                ((ActionListener) preActionListeners.elementAt(i)).actionPerformed(new ActionEvent(action, 0, (String) (action.getValue("ShortDescription"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Return the total number of actions pending.
     */
    public int getPendingActionCount() {
        return pending.size();
    }

    /**
     * Return the total number of actions performed currently in the vector.
     */
    public int getPerformedActionCount() {
        return done.size();
    }

    /**
     * Return the number of undone actions that a redo could perform.
     */
    public int getUndoneActionCount() {
        return undone.size();
    }

    /**
     * Is undo an option?
     */
    public boolean canUndo() {
        if (done.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Is redo an option?
     */
    public boolean canRedo() {
        if (undone.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Peek at the most recent operation in the Vector.
     */
    public Action peek() {
        if (done.size() == 0) {
            return null;
        }

        return (Action) done.elementAt(done.size() - 1);
    }

    /**
     * Pop the most recent operation out of the vector.
     */
    public Action pop() {
        if (done.size() == 0) {
            return null;
        }

        return (Action) done.remove(done.size() - 1);
    }

    /**
     * Pop the most recent undone operation out of the vector.
     */
    public Action popUndo() {
        if (undone.size() == 0) {
            return null;
        }

        return (Action) undone.remove(undone.size() - 1);
    }

    /**
     * Remove this action from the done or undone vector
     * 
     * @return true if the action was found.
     */
    public boolean removeAction(Action action) {
        boolean removed = done.remove(action);
        if (!removed) {
            removed = undone.remove(action);
        }
        return removed;
    }

    /**
     * Returns true if there are any actions in the done vector.
     */
    public boolean isBusy() {
        if (done.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Redo the last action.
     */
    public boolean redo() {
        if (logger != null) {
            System.out.println("redo");
            logger.println("redo");
        }

        if (undone.size() > 0) {
            // find the index from which to redo: a run of transparent
            // actions before the last one is redone along with it.
            // make sure that we're within the bounds of the array
            int i = undone.size() - 2;
            // Example: undone [T1, T2, A] with T1 and T2 transparent gives i = 0, so all three are
            // queued. A is popped from pending and redone first, then T2, then T1.
            if (i >= 0) {
                if (((Action) undone.get(i)).isTransparent()) {
                    while (((i - 1) >= 0) && ((Action) undone.get(i - 1)).isTransparent()) {
                        i--;
                    }
                } else {
                    // The entry before the last is not transparent, so only the last action is
                    // redone.
                    i = undone.size() - 1;
                }
            } else {
                // Only one undone action exists, so it is redone alone.
                i = 0;
            }

            while (undone.size() > i) {
                Action action = (Action) undone.remove(i);
                pending.add(new ActionManagerJob(action, REDO));
                if (logger != null) {
                    System.out.println(action);
                    logger.println(action);
                }
            }

            handlePending();

            return true;
        }

        return false;
    }

    public boolean undo() {
        if (logger != null) {
            System.out.println("undo");
            logger.println("undo");
        }

        if (done.size() > 0) {
            // if there are trailing transparent actions,
            // we have to undo them all so that the last
            // non-transparent action can be undone
            int i = done.size() - 1;
            // Stops at index 0 even if that action is transparent, so an all-transparent history
            // is undone completely. Example: done [X, A, T] with only T transparent gives i = 1,
            // which queues A and T.
            while (i > 0 && ((Action) done.get(i)).isTransparent()) {
                i--;
            }

            // Removing at i repeatedly pushes the entries in their done order, so popping undoes
            // the newest first.
            while (done.size() > i) {
                Action action = (Action) done.remove(i);
                pending.add(new ActionManagerJob(action, UNDO));
                if (logger != null) {
                    System.out.println(action);
                    logger.println(action);
                }
            }

            handlePending();
            return true;
        }

        return false;
    }

    private Object handlingLock = new Object();
    private boolean isAlreadyHandlingPending;

    private Object threadLock = new Object();
    private boolean isThreadRunning = false;
    private Thread thread;

    /**
     * Only one caller works through pending at a time; the others return at once. While
     * waitForActionsToFinish holds the event dispatch thread, the flag is neither checked nor set,
     * so its repeated calls always proceed.
     */
    protected void handlePending() {
        synchronized (handlingLock) {
            if (!waitingInsideAWT) {
                if (isAlreadyHandlingPending) {
                    return;
                }
                isAlreadyHandlingPending = true;
            }
        }

        if (SwingUtilities.isEventDispatchThread()) {
            boolean doTopmostActionsWantAWT = true;
            synchronized (pending) {
                // Jobs on top that want AWT run here directly. The first one that doesn't stops
                // the loop, which keeps stack order, and the rest go to the worker thread.
                while (pending.size() > 0 && doTopmostActionsWantAWT) {
                    ActionManagerJob job = ((ActionManagerJob) pending.peek());
                    Action a = job.getAction();
                    if (a.shouldRunInsideAWT()) {
                        pending.pop();
                        // A disabled action is dropped on this path and reaches neither done nor
                        // undone.
                        if (a.isEnabled()) {
                            processActionJob(job);
                        }
                    } else {
                        doTopmostActionsWantAWT = false;
                    }
                }
            }
        }

        boolean shouldThreadRun = false;
        if (pending.size() > 0) {
            shouldThreadRun = true;
        }

        if (shouldThreadRun) {
            synchronized (threadLock) {
                // The worker clears this flag once it finds the stack empty.
                if (!isThreadRunning || thread == null) {
                    startThread();
                    isThreadRunning = true;
                }
            }
        }

        // now clean up the "I am handling pending" flag
        synchronized (handlingLock) {
            if (!waitingInsideAWT) {
                isAlreadyHandlingPending = false;
            }
        }
    }

    /**
     * Pops one job under the pending lock and runs it outside the lock. Jobs wanting AWT are
     * posted to the event dispatch thread, or to waitingList while waitForActionsToFinish holds
     * that thread. The worker then polls every 20 ms until the job is done, so jobs still run one
     * at a time.
     */
    private Runnable handleActionsRunnable = new Runnable() {
        public void run() {
            boolean run = true;
            while (run) {
                ActionManagerJob actionJob = null;
                synchronized (pending) {
                    int i = pending.size();
                    if (i == 0) {
                        run = false;
                        synchronized (threadLock) {
                            isThreadRunning = false;
                        }
                    } else {
                        actionJob = (ActionManagerJob) pending.pop();
                    }
                }

                if (actionJob != null) {
                    Action a = actionJob.getAction();
                    if (a.shouldRunInsideAWT()) {
                        final ActionRunnable runnable = new ActionRunnable(actionJob);
                        boolean added = false;
                        synchronized (waitingLock) {
                            if (waitingInsideAWT) {
                                waitingList.add(runnable);
                                added = true;
                            }
                        }
                        if (!added) {
                            SwingUtilities.invokeLater(runnable);
                        }
                        while (!runnable.isFinished()) {
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                Thread.yield();
                            }
                        }
                    } else {
                        processActionJob(actionJob);
                    }
                }
            }
        }
    };

    /**
     * The stack trace is taken when the job is queued, so a failure on the event dispatch thread
     * can be reported with where it came from. finished is set only on a normal return.
     */
    class ActionRunnable implements Runnable {
        ActionManagerJob job;
        volatile boolean finished = false;

        String stackTrace;

        public ActionRunnable(ActionManagerJob job) {
            this.job = job;
            this.stackTrace = ErrorManager.getStackTrace();
        }

        public boolean isFinished() {
            return finished;
        }

        public void run() {
            try {
                processActionJob(job);
                finished = true;
            } catch (RuntimeException e) {
                System.err.println("An exception occurred while processing a " + job.getAction().getClass().getName() + ".\n" + "This exception occurred in the event dispatch thread, but the following" + " is the stack trace from when this action was invoked:\n" + stackTrace);
                throw e;
            }
        }
    }

    private void startThread() {
        thread = new Thread(handleActionsRunnable);
        thread.start();
    }

    /**
     * DO, REDO and EXTRA run doAction and append to done; UNDO runs undoAction and appends to
     * undone. A failed job is reversed and added to neither list.
     */
    private void processActionJob(ActionManagerJob actionJob) {
        Integer type = actionJob.getType();
        Action action = actionJob.getAction();
        if (type == DO || type == REDO || type == EXTRA) {
            try {
                firePreActionListeners(action);

                boolean concatenate = false;
                if (type == DO || type == REDO) {
                    // try to merge with the most recent done action
                    Action a = peek();
                    // When the new action absorbs the most recent done action, that entry is
                    // popped so the merged action replaces it.
                    if (a != null && action.concatenate(a)) {
                        concatenate = true;
                        pop();
                    }
                }

                // set the visual canvas panel mode before performing the action
                DocumentEditor docEditor = getDocumentEditor();
                int actionMode = action.getActionMode();
                // A mode of -1 leaves the canvas alone. A failure to change the mode is logged and
                // the action still runs.
                if (docEditor != null && docEditor.getRootFrame() instanceof ApplicationFrame && actionMode != -1) {
                    try {
                        if (((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode() != actionMode) {
                            ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().setMode(actionMode);
                        }
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                    }
                }

                // do the action
                action.doAction();

                // if we didn't concat before and it's a DO or REDO action,
                // try merging again now that the action has been performed
                if (!concatenate) {
                    // A second merge attempt after doAction. EXTRA jobs never merge.
                    if (type == DO || type == REDO) {
                        Action a = peek();
                        if (a != null && action.concatenate(a)) {
                            pop();
                        }
                    }
                }

                // add the action to the done vector, so that we can keep track of
                // the number of done actions
                done.add(action);

                // remove actions from done if necessary
                trimDoneVector();

                // fire all of the action listeners now that it's been performed
                fireActionListeners(action, type);
            } catch (Exception e) {
                ErrorManager.println(e);

                // reverse the action
                try {
                    // Rollback errors are ignored so that the original exception is the one
                    // reported.
                    action.undoAction();
                } catch (Exception e1) {
                    // nothing we can do at this point
                }

                String msg = e.getLocalizedMessage();
                // The localized message is shown only when it is non-empty and not from a
                // TechnicalException. Otherwise the generic text is used.
                if (msg == null || msg.length() <= 0 || e instanceof TechnicalException) {
                    msg = Strings.Get("ActionManager.ActionError");
                }

                // only display this for unhandled exceptions
                if (!(e instanceof ConstraintsException || e instanceof UserCancelledException)) {
                    // ConstraintsException and UserCancelledException are only logged, with no
                    // dialog.
                    ErrorManager.showErrorDialog(e, Strings.Get("ActionManager.ActionErrorLabel") + " " + msg, false);
                }

            }
        } else if (type == UNDO) {
            try {
                firePreActionListeners(action);

                action.undoAction();
                // set the visual canvas panel mode after undoing the action
                DocumentEditor docEditor = getDocumentEditor();
                int actionMode = action.getActionMode();
                if (docEditor != null && docEditor.getRootFrame() instanceof ApplicationFrame && actionMode != -1) {
                    try {
                        if (((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode() != actionMode) {
                            ((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().setMode(actionMode);
                        }
                    } catch (Throwable t) {
                        ErrorManager.println(t);
                    }
                }

                undone.add(action);

                // fire all of the action listeners now that it's been undone
                fireActionListeners(action, type);
            } catch (Exception e) {
                ErrorManager.println(e);
                try {
                    // The action was already taken off done, so after a failed undo it is redone
                    // but kept in neither done nor undone.
                    action.doAction();
                } catch (Exception e1) {
                    // nothing we can do at this point
                }
                ErrorManager.showErrorDialog(e, Strings.Get("ActionManager.UndoActionError") + " " + e.getMessage(), false);
            }
        } else {
            throw new IllegalArgumentException(Strings.Get("ActionManager.UnrecognizedActionError") + type);
        }

        // The job has normally been popped already. This drops any entry still equal to it.
        pending.remove(actionJob);
    }

        /**
     * Remove old actions from the done Vector so that no more than undoLimit non-transparent actions are kept.
     */
    private void trimDoneVector() {
        // nothing to trim if the done vector isn't long enough
        if (done.size() < undoLimit) {
            // Fewer entries than undoLimit cannot hold more than undoLimit non-transparent
            // actions.
            return;
        }

        // so how many non-transparent actions do we really have?
        int v = 0;
        for (int i = 0; i < done.size(); i++) {
            Action a = (Action) done.get(i);
            if (!a.isTransparent()) {
                v++;
            }
        }

        // trim older ones if the total non-transparent actions
        // are greater than the undoLimit
        if (v > undoLimit) {
            // need to trim this many actions
            long needToTrim = v - undoLimit;
            int c = 0;
            // Example: undoLimit 3 and done [T, A, B, C, D] with T transparent gives v = 4 and one
            // action to trim. T and A are removed, leaving [B, C, D].
            while (needToTrim > 0 && done.size() > 0) {
                Action a = (Action) done.get(0);
                if (!a.isTransparent()) {
                    // the document would now look as if you undid
                    // too many operations, so force dirty
                    needToTrim--;
                    // The saved state may no longer be reachable by undo.
                    setForcedDirty(true);
                }

                done.remove(0);
            }
        }
    }

    // a done action and its last completed time
    //
    // when the save happens, one record per done
    // action is put into actionState
    //
    // isDirty() compares these records against
    // the current done vector
    private static class ActionRecord {
        private Action action;

        private long lastCompleted;

        public ActionRecord(Action action, long lastCompleted) {
            this.action = action;
            this.lastCompleted = lastCompleted;
        }

        public Action getAction() {
            return action;
        }

        public long getLastCompleted() {
            return lastCompleted;
        }
    }

    /**
     * The done actions and their completed times as of the last save. Used to decide whether the document is dirty.
     */
    private Vector actionState;

    /**
     * Snapshots each done action by identity, together with its completed time, for isDirty to
     * compare against.
     */
    public void savePerformed() {
        // clear out the old actionState
        forcedDirty = false;
        actionState = new Vector();
        for (int i = 0; i < done.size(); i++) {
            Action action = (Action) done.get(i);
            ActionRecord record = new ActionRecord(action, action.getLastCompleted());
            actionState.add(record);
        }
    }

    /**
     * Example: saved [A, B], then one transparent action T done, gives done [A, B, T]. The
     * trailing T is ignored and both sizes are 2, so the document is clean unless A or B has a new
     * completed time.
     */
    public boolean isDirty() {
        boolean debugThis = false;

        // if anyone has been messing with the forcedDirty flag,
        // we have to always return true.  ex: 
        // the undo limit purged unobtainable actions
        if (forcedDirty) {
            if (debugThis) {
                System.out.println(" isDirty() = true (1)");
            }
            return true;
        }

        // take sizes
        int actionStateSize = 0;

        // if nothing has been saved yet, the saved
        // state counts as having zero actions
        if (actionState != null) {
            actionStateSize = actionState.size();
        }

        // so....if the state vector is a size different
        // from our current done vector, we're dirty,
        // because it means that we have done more
        // or less actions

        // since transparent actions don't matter in this
        // equation, remove all trailing transparent actions
        // from both lists before counting their size
        int doneSize = done.size();
        while (doneSize > 0 && ((Action) done.get(doneSize - 1)).isTransparent()) {
            doneSize--;
        }

        while (actionStateSize > 0 && ((ActionRecord) actionState.get(actionStateSize - 1)).getAction().isTransparent()) {
            actionStateSize--;
        }

        if (actionStateSize != doneSize) {
            // if the sizes are different, we aint' the same!
            if (debugThis) {
                System.out.println(" isDirty() = true (2)");
            }
            return true;
        }

        // none of the saved, non-transparent actions
        // should have had their completed time change
        if (actionState != null) {
            for (int i = 0; i < actionStateSize; i++) {
                ActionRecord record = (ActionRecord) actionState.get(i);
                Action action = (Action) done.get(i);

                // if another action stands here, or the same action has
                // had its completed time change, return true
                if ((record.getAction() != action || action.getLastCompleted() != record.getLastCompleted()) && !action.isTransparent()) {
                    if (debugThis) {
                        System.out.println(" isDirty() = true (3)");
                    }
                    return true;
                }
            }
        }
        if (debugThis) {
            System.out.println(" isDirty() = false (4)");
        }
        return false;
    }

    /**
     * Unlike revertPerformed, this also empties pending and leaves forcedDirty as it is.
     */
    public void reset() {
        done.clear();
        pending.clear();
        undone.clear();
        if (actionState != null) {
            actionState.clear();
        }
    }

    /**
     * These constants are compared with ==, so a job typed with another Integer of the same value
     * is rejected as unrecognized.
     */
    public static final Integer DO = new Integer(1);

    public static final Integer UNDO = new Integer(2);

    public static final Integer REDO = new Integer(3);

    // this is an action that should be run, but isn't undoable
    private static final Integer EXTRA = new Integer(4);

    private DocumentEditor document;

    /**
     * waitingInsideAWT is true only while waitForActionsToFinish runs on the event dispatch
     * thread. The worker then hands AWT jobs to waitingList, which that loop runs.
     */
    Object waitingLock = new Object();

    boolean waitingInsideAWT = false;

    Vector waitingList = new Vector();

    /**
     * Consecutive actions with the same simple class name are logged only once. editorTable
     * numbers editors from 1 in the order of their first logged action. startingTime is the class
     * load time used for elapsed stamps.
     */
    static String lastName = "";
    static Hashtable editorTable = new Hashtable();
    static int editorCtr = 1;
    static long startingTime = System.currentTimeMillis();

    /**
     * Returns once pending is empty. On the event dispatch thread it runs the handed-over AWT jobs
     * itself and calls handlePending, because the worker's posts could not run while this thread
     * is blocked. On any other thread it only polls every 20 ms.
     */
    public void waitForActionsToFinish() {
        boolean activated = false;
        synchronized (waitingLock) {
            if (SwingUtilities.isEventDispatchThread()) {
                waitingInsideAWT = true;
                activated = true;
            }
        }

        while (pending.size() > 0 || (activated && waitingList.size() > 0)) {
            while (activated && waitingList.size() > 0) {
                Runnable r = (Runnable) waitingList.remove(0);
                r.run();
            }
            if (activated) {
                handlePending();
            }
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                Thread.yield();
            }
        }

        synchronized (waitingLock) {
            if (activated) {
                waitingInsideAWT = false;
            }
        }
        while (activated && waitingList.size() > 0) {
            Runnable r = (Runnable) waitingList.remove(0);
            r.run();
        }
    }

    public void perform(Action action) {
        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor != null && docEditor.getRootFrame() instanceof ApplicationFrame) {
            try {
                // The current canvas mode is stored on the action so that doing and undoing it
                // later restore that mode.
                action.setActionMode(((ApplicationFrame) docEditor.getRootFrame()).getVisualCanvasPanel().getMode());
            } catch (Throwable t) {
                ErrorManager.println(t);
            }
        }
        if (logger != null) {
            Integer editorId = (Integer) editorTable.get(docEditor);
            if (editorId == null) {
                editorId = new Integer(editorCtr++);
                editorTable.put(docEditor, editorId);
            }

            String name = action.getClass().getName();
            if (name.indexOf(".") != -1) {
                name = name.substring(name.lastIndexOf(".") + 1);
            }

            if (!name.equals(lastName)) {
                lastName = name;
                // Used memory in hundredths of a percent: 25 MB free of 100 MB gives 7500, printed
                // as 75.0%.
                long fraction = 10000 - ((10000 * Runtime.getRuntime().freeMemory()) / Runtime.getRuntime().totalMemory());
                long ms = System.currentTimeMillis() - startingTime;
                long s = ms / 1000;
                long min = s / 60;
                s -= min * 60;
                long hr = min / 60;
                min -= hr * 60;
                // Elapsed time without padding: 3,725,000 ms gives s = 3725, min = 62 and hr = 1,
                // then min = 2 and s = 5, so the stamp is "1:2:5".
                String time = hr + ":" + min + ":" + s;

                logger.println("doc: " + editorId + " action: " + name + " at " + (fraction / 100f) + "% of " + Runtime.getRuntime().totalMemory() + " at " + time);
                System.out.println("doc: " + editorId + " action: " + name + " at " + (fraction / 100f) + "% of " + Runtime.getRuntime().totalMemory() + " at " + time + " // " + action);

                if (action instanceof CombinedAction) {
                    Action[] actions = ((CombinedAction) action).getActions();
                    for (int index = 0; index < actions.length; index++) {
                        logger.println("\t" + (index + 1) + ".  " + actions[index].getClass().getName());
                        System.out.println("\t" + (index + 1) + ".  " + actions[index].getClass().getName());
                    }
                }
            }
        }

        // if there are actions pending, let's make the last
        // "done" action queued concat with the incoming action
        synchronized (pending) {
            if (pending.size() > 0) {
                Action lastDoneAction = null;
                ActionManagerJob lastDoneJob = null;
                // Scans from the top of the stack down for the newest queued DO job. UNDO, REDO
                // and EXTRA jobs are passed over.
                for (int i = pending.size() - 1; lastDoneAction == null && i >= 0; i--) {
                    ActionManagerJob actionJob = (ActionManagerJob) pending.get(i);
                    if (actionJob.getType() == DO) {
                        lastDoneAction = actionJob.getAction();
                        lastDoneJob = actionJob;
                    }
                }
                // this should only occur once
                if (action.concatenate(lastDoneAction)) {
                    action.setLastCompleted(0);
                    // The incoming action absorbed the queued one, which is removed and never
                    // runs.
                    pending.remove(lastDoneJob);
                }
            }
        }

        // Transparent actions go in as EXTRA: they run and are appended to done, but they leave
        // the redo history intact.
        if (!action.isTransparent()) {
            pending.add(new ActionManagerJob(action, DO));

            // a new undoable action invalidates the redo history
            if (undone.size() > 0) {
                undone.clear();
            }
        } else {
            // transparent actions are run, but aren't undoable
            pending.add(new ActionManagerJob(action, EXTRA));
        }

        // work through the pending actions now
        handlePending();
    }
}
