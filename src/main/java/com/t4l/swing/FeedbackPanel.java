/*
 * A panel that shows a note, a JIdler and a progress bar for one operation and keeps its state
 * (progress, note, title, done, cancelled) for a FeedbackMonitor. Setting done, the title or a
 * changed note calls the ChangeListeners stored in listeners. createDialog places the panel in a
 * ProgressDialog with a cancel button and hides the dialog once the panel reports done.
 * launchMonitoredRunnable ties these together: on the event dispatch thread it builds the panel
 * and dialog, starts the work on its own thread and shows the dialog modally. When the work ends,
 * MonitoredRunnable.run calls finish, which hides the dialog.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A FeedbackPanel is a panel that displays a note, an idle indicator and a progress bar
 * for a single operation.  Call clearStatus just before starting the operation and
 * finish when it is done; otherwise listeners are never told that the operation ended.
 */
public class FeedbackPanel extends JPanel implements FeedbackMonitor
{
    
    public JDialog createDialog( final JFrame owner, String name, long minimumDisplayTime)
    {   JDialog d = new ProgressDialog( this, owner, name, minimumDisplayTime);
        // The 300 by 115 size is set only when the content pane is a JComponent; otherwise pack
        // sizes the dialog from its contents alone.
        if (d.getContentPane() instanceof JComponent)
        {   JComponent jc = (JComponent)d.getContentPane();
            jc.setPreferredSize( new Dimension( 300, 115));
            jc.setMinimumSize( new Dimension( 300, 115));
        }
        JLabel iconLabel = new JLabel( MessageDialog.INFORMATION_ICON);
        
        // Row 0 holds the icon (fixed, at the top) and this panel (stretching sideways); row 1
        // holds the cancel button across both columns.
        d.getContentPane().setLayout( new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets( 9,9,9,9);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTH;
        d.getContentPane().add( iconLabel, c);
        c.gridx++;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 1.0;
        d.getContentPane().add( this, c);
        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 0.0;
        c.weighty = 0.0;
        // The button is made once and kept in the public cancel field, so setCancelButtonVisible
        // affects it and later calls to createDialog reuse it.
        if (cancel==null)
            cancel = new JButton(SaveablePanel.cancel);
        final JButton cancelButton = cancel;
        d.getContentPane().add( cancelButton, c);
        cancelButton.addActionListener( new ActionListener()
        {   public void actionPerformed( ActionEvent e)
            {   Component c = (Component) e.getSource();
                // Walks up the parents from the button to its JDialog, marks the panel cancelled,
                // then hides the dialog, which ends a modal show.
                while (!(c instanceof JDialog))
                    c = c.getParent();
                cancel();
                ((JDialog)c).setVisible( false);
            }
        });
        // Closing the window counts as cancelling, so isCancelled is true after the dialog
        // returns.
        d.addWindowListener( new WindowAdapter()
        {   public void windowClosing( WindowEvent e)
            {   cancel();
            }
        });
        // addChangeListener registers this listener with both the bar and listeners. Its event
        // source is therefore the bar or this panel, and either one leads up to the dialog. It
        // acts only once isDone is true, and it hides the dialog on the event dispatch thread.
        this.addChangeListener( new ChangeListener()
        {   public void stateChanged( ChangeEvent e)
            {   if (FeedbackPanel.this.isDone())
                {   Runnable r = new Runnable()
                    {   public void run()
                        {   Component c = (Component) e.getSource();
                            while (c!=null && !(c instanceof JDialog))
                                c = c.getParent();
                            if (c!=null)
                                ((JDialog)c).setVisible( false);
                        }
                    };
                    if (SwingUtilities.isEventDispatchThread())
                        r.run();
                    else
                        SwingUtilities.invokeLater( r);
                }
            }
        });
        d.setLocationRelativeTo( null);
        d.pack();
        return d;
    }
    public JButton cancel = null;

        
    /**
     * The JIdler sits to the right of the note; StableLabelUI subtracts its width when it is
     * visible.
     */
    private JIdler idler;

    private JProgressBar myBar;
    private JLabel noteLabel;
    
    private boolean done = false;

    private int progress;
    private int min;
    private int max;

    /**
     * Last value pushed to the bar and the step needed before the next push; setProgress uses both
     * to thin out updates.
     */
    private int lastDisp;
    private int reportDelta;
    
    private boolean updateLabel = true;

    private String note;

    private Vector listeners = new Vector();
    
    public FeedbackPanel( String note, int min, int max)
    {
        super( new GridBagLayout());
        
        
        this.min = min;
        idler = new JIdler();
        myBar = new JProgressBar( min, max)
        {
            public void paint( Graphics g)
            {
                try
                {
                    super.paint(g);
                }
                catch (Exception e)
                {
                    ErrorManager.println( e);
                }
            }
        };
        setMaximum( max);

        // this.note keeps the value as given. Only the label gets the single space when the note
        // is null or empty.
        this.note = note;
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = c.HORIZONTAL;
        c.insets = new Insets( 5,5,5,5);
        if (note==null || note.equals(""))
            note = " ";
        noteLabel = new JLabel(note);
        add( noteLabel, c);
        c.gridx++;
        c.anchor = c.EAST;
        c.fill = c.NONE;
        c.weightx = 0.0;
        add( idler, c);
        c.weightx = 1.0;
        c.gridx = 0;
        c.anchor = c.CENTER;
        c.fill = c.BOTH;
        c.gridwidth = c.REMAINDER;
        c.gridy++;
        
        add( myBar, c);
        
        // On systems where OSTricks.usingMac is set, the label's UI caps its width so a long note
        // does not widen the panel.
        if (OSTricks.usingMac)
            noteLabel.setUI( new StableLabelUI( this));
    
    }

    // keeps the note label from growing wider than the progress bar
    static class StableLabelUI extends javax.swing.plaf.basic.BasicLabelUI
    {
        final FeedbackPanel panel;
        StableLabelUI( FeedbackPanel panel)
        {   this.panel = panel;
        }

        public Dimension getPreferredSize( JComponent c )
        {
            Dimension d = super.getPreferredSize(c);
            // Before layout the bar has width 0, so its preferred width less 5 is used. Example: a
            // bar 300 wide with a visible idler 20 wide caps the note at 270.
            int k = panel.myBar.getWidth();
            if (k==0)
                k = panel.myBar.getPreferredSize().width-5;
            if (panel.idler.isVisible())
                k -= (panel.idler.getWidth()+10);
            if (d.width>k)
                d.width = k;
            return d;
        }
    }

    public void setMaximum( int maximum)
    {
        this.max = maximum;
        // One report per hundredth of the range, but at least 1: min 0 and max 1000 give 10, while
        // max 50 gives 0, raised to 1.
        reportDelta = (int)((max-min)/100);
        if (reportDelta < 1)
            reportDelta = 1; 
        // Like the mode and the note, the bar is changed on the event dispatch thread.
        final int m = maximum;
        MiscAWT.runInEventDispatchThread( false, new Runnable()
        {   public void run()
            {   myBar.setMaximum( m);
            }
        });
    }
    public void setCancelButtonVisible( boolean visible)
    {   if (cancel!=null)
            cancel.setVisible( visible);
    }
    public int getMaximum()
    {
        return max;
    }

    public void addChangeListener( ChangeListener listener)
    {
        myBar.addChangeListener( listener);
        listeners.add( listener);
    }
    
    public void removeChangeListener( ChangeListener listener)
    {
        myBar.removeChangeListener( listener);
        listeners.remove( listener);
    }
    
    public JProgressBar getProgressBar()
    {   return myBar;
    }
    public int getProgress()
    {
        // This reads the bar rather than the progress field, so it shows only thinned values that
        // have already reached the bar.
        return myBar.getValue();
    }
    
    public void setProgress( int nv)
    {
        // The raw value is stored before clamping. Anything at or above max is shown as max, and
        // nothing reaches the bar while indeterminate.
        progress = nv;
        if (nv >= max)
            nv = max;
        if (isIndeterminate())  // progress bars are useless if in indeterminate mode
            return;
        // With reportDelta 10 and lastDisp 20: 25 is skipped and 30 is pushed. 15 is pushed
        // because it moved backwards, which also lets a restarted count show. max is always
        // pushed.
        if (nv >= lastDisp+reportDelta || nv < lastDisp || nv==max)
        {
            updateLabel = true;
            lastDisp = nv;
            final int v = nv;
            if (myBar!=null)
                MiscAWT.runInEventDispatchThread( false, new Runnable()
                {   public void run()
                    {   myBar.setValue( v);
                    }
                });
        }
    }
    
    
    private boolean cancelled = false;

    /**
     * The bar is filled and the note replaced. setDone then notifies listeners, which hides a
     * dialog made by createDialog.
     */
    public void cancel()
    {
        MiscAWT.runInEventDispatchThread( false, new Runnable()
        {   public void run()
            {   myBar.setValue( myBar.getMaximum());
            }
        });
        updateLabel = true;
        cancelled = true;
        setNote( "Operation Cancelled.");
        setDone( true);
    }
    
    public boolean isCancelled()
    {
        return(cancelled);
    }
    
    /**
     * This leaves lastDisp as it was; the backwards rule in setProgress still lets the next lower
     * value through.
     */
    public void clearStatus()
    {
        myBar.setValue( 0);
        cancelled = false;
        myBar.setEnabled( true);
        updateLabel = true;
        setDone( false);
    }

    private void fireListeners()
    {
        // Each listener runs in its own try, so one that throws is printed and the rest are still
        // called; the event source is this panel.
        for( int i=0; i<listeners.size(); i++)
        try
        {
            ((ChangeListener)listeners.elementAt( i)).stateChanged( new ChangeEvent( this));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    String title = "";
    
    /**
     * A null title is stored as the empty string, and listeners hear only an actual change.
     */
    public void setTitle( String s)
    {   if (s==null)
            s = "";
        if (title.equals( s))
            return;
        title = s;
        fireListeners();
    }
    
    public String getTitle()
    {   return title;
    }
    
    private boolean indeterminate;
    public boolean setIndeterminate( boolean value)
    {
        // The field is set at once and the bar later on the event dispatch thread. The runnable
        // reads the field when it runs, so the latest call wins. It returns true in every case.
        indeterminate = value;
        Runnable r = new Runnable()
        {   public void run()
            {   myBar.setIndeterminate( indeterminate);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater( r);
        return true;
    }
    
    public boolean isIndeterminate()
    {   return indeterminate;
    }
    
    private void setDone( boolean value)
    {   done = value;
        fireListeners();
    }
    
    public boolean isDone()
    {   return done;
    }

    public void finish()
    {   setDone( true);
    }

    public void setNote( final String note)
    {
        // This local shadows the field: it is true for a null note or a different one. An equal
        // note returns before anything is queued.
        final boolean updateLabel = note==null || !note.equals( this.note);
        if (!updateLabel)
            return;
        this.note = note;
        // The label changes on the event dispatch thread, and listeners are then called off it,
        // after the label holds the new note.
        MiscAWT.runInEventDispatchThread( false, new Runnable()
        {   public void run()
            {   if (noteLabel!=null && updateLabel)
                    noteLabel.setText( note);
                MiscAWT.runOffEventDispatchThread( false, new Runnable()
                {   public void run()
                    {   if (updateLabel)
                            fireListeners();
                    }
                });
            }
        });
    }

    public String getNote()
    {
        return(note);
    }

    public void halfSize()
    {
        Dimension d = myBar.getPreferredSize();
        // Halves the width of both the bar's preferred and its minimum size; the height is kept.
        d.width /= 2;
        myBar.setPreferredSize( d);
        d = myBar.getMinimumSize();
        d.width /= 2;
        myBar.setMinimumSize( d);
    }


    /**
     * monitor must be set before run; createFeedbackMonitorRunnable does this before the worker
     * thread starts. Subclasses poll isCancelled or override cancel to stop execute early.
     */
    public static abstract class MonitoredRunnable implements Runnable
    {   
        private boolean cancelled = false;
        FeedbackMonitor monitor;
        public abstract void execute();
        public void cancel()
        {}
        protected final void setProgress( int status)
        {   monitor.setProgress( status);
        }
        /**
         * finish runs in finally, so the panel reports done even when execute throws.
         */
        public final void run()
        {   try
            {   execute();
            }
            finally
            {   monitor.finish();
            }
        }
        protected boolean isCancelled()
        {   return cancelled;
        }
        /**
         * The monitor is cancelled first, then the flag is set, and then the subclass's cancel
         * hook runs.
         */
        protected void setCancelled()
        {   monitor.cancel();
            cancelled = true;
            cancel();
        }
    }

    public static void launchMonitoredRunnable(
            final Runnable r, 
            final JFrame owner,
            final String dialogName,
            final String dialogNote,
            final int minimumDisplayTime,
            final boolean indeterminate,
            final int start,
            final int finish,
            final boolean blockCaller)
    {   final MonitoredRunnable workerRunnable = getMonitoredRunnable( r);
        // blockCaller is passed through to runInEventDispatchThread with the runnable that builds
        // the dialog and runs the work.
        Runnable runFeedbackMonitor = createFeedbackMonitorRunnable(workerRunnable, owner, dialogName
                , dialogNote, minimumDisplayTime, indeterminate, start, finish);
        MiscAWT.runInEventDispatchThread( blockCaller, runFeedbackMonitor);
    }

    private static Runnable createFeedbackMonitorRunnable(final MonitoredRunnable workerRunnable,
            final JFrame owner, final String dialogName, final String dialogNote, final int minimumDisplayTime,
            final boolean indeterminate, final int start, final int finish)
    {
        Runnable runFeedbackMonitor = new Runnable()
        {   public void run()
            {   FeedbackPanel f = new FeedbackPanel( dialogNote, start, finish);
                if (indeterminate)
                    f.setIndeterminate( true);
                // The monitor is linked before the thread is created, and the dialog is built
                // before the worker starts. This ensures setProgress and finish have a panel to
                // report to.
                workerRunnable.monitor = f;
                Thread worker = new Thread( workerRunnable);
                JDialog progressDialog = f.createDialog( owner, dialogName, minimumDisplayTime);
                worker.start();
                progressDialog.setModal( true);
                // A modal show blocks here until the dialog is hidden, whether by finish, the
                // cancel button or closing the window.
                progressDialog.show();
                System.out.println( "checking for cancelled (returned from monitor)");
                // Only a cancel from the dialog sets the panel's flag, and here it is passed on to
                // the worker's setCancelled and cancel hook.
                if (f.isCancelled())
                    workerRunnable.setCancelled();            
            }
        };
        return runFeedbackMonitor;
    }

    private static MonitoredRunnable getMonitoredRunnable(final Runnable r)
    {
        MonitoredRunnable myRunnable;
        if (r instanceof MonitoredRunnable)
            myRunnable = (MonitoredRunnable)r;
        else 
            myRunnable = new MonitoredRunnable()
            {   public void execute()
                {   r.run();
                }
            };
        return myRunnable;
    }

    public static void main( String args[])
    {   
        Strings.Get("hello");
        // Demo work: counts 0 to 99, once every 100 ms, and stops early once the cancel hook sets
        // its own isCancelled field.
        MonitoredRunnable r = new MonitoredRunnable()
        {   boolean isCancelled = false;
            public void cancel()
            {   isCancelled = true;
            }
            public void execute()
            {   for( int i=0; i<100 && !isCancelled; i++)
                {   System.out.println(i);
                    setProgress(i);
                    try
                    {   Thread.sleep(100);
                    }
                    catch (Exception e){}
                }
            }
        };
        final JFrame myFrame = new JFrame();
        myFrame.pack();
        myFrame.setVisible( true);
        myFrame.setDefaultCloseOperation( myFrame.EXIT_ON_CLOSE);
        Runnable go = new Runnable(){  public void run(){
            try 
            {   launchMonitoredRunnable( r, myFrame, "hello", "hello again", 0,false, 0, 100, false);
            }
            catch (Throwable e)
            {   e.printStackTrace();
            }
            System.out.println( "returned to caller");}
        };
        SwingUtilities.invokeLater( go);
    }
}
