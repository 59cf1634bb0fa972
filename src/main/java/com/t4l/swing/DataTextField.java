/*
 * A text field that tells its own action listeners when its data changes, checking on Enter, on
 * focus loss, or once typing has paused for getKeyTypeWait milliseconds. keyListener records each
 * ordinary key press and queues commitRunnable, which keeps re-queuing itself on the event queue
 * until the pause is long enough and then calls commit. commit compares getData before and after
 * commitData. Subclasses can override getData, commitData and the key and arrow hooks.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DataTextField extends JTextField
{   Vector listeners;
    public void removeActionListener( ActionListener d)
    {   if (listeners==null)
            return;
        listeners.remove( d);
    }
    /**
     * This replaces JTextField's own listener handling, so listeners hear only fireActionEvent; a
     * listener already present is not added again.
     */
    public void addActionListener( ActionListener d)
    {   if (listeners==null)
            listeners = new Vector();
        if (listeners.contains( d))
            return;
        listeners.add( d);
    }
    protected void fireActionEvent()
    {   if (listeners==null)
            return;
        // Each listener gets a new ActionEvent with this field as source and the command "int
        // changed".
        for( int i=0; i<listeners.size(); i++)
            ((ActionListener)listeners.elementAt(i)).actionPerformed( new ActionEvent( this, 
                0, "int changed", 0));

    }
    public DataTextField()
    {   initialize();
    }
    public DataTextField( int columns)
    {   super( columns);
        initialize();
    }
    private void initialize()
    {   addKeyListener( keyListener);
        addFocusListener( new FocusListener()
        {   public void focusGained( FocusEvent e)
            {}
            public void focusLost( FocusEvent e)
            {   commit(false);
            }
        });
    }
    protected void downArrow( KeyEvent e)
    {   
    }
    protected void upArrow( KeyEvent e)
    {   
    }
    protected void keyTyped( KeyEvent e)
    {}
    
    protected long getKeyTypeWait()
    {   return 2500;
    }
    
    long lastKeyPressedAt = -1;
    /**
     * Set while commitRunnable is queued, so a burst of key presses queues it once instead of once
     * per key.
     */
    boolean runnableIsWaiting;
    Runnable commitRunnable = new Runnable()
    {   public void run()
        {   long t = System.currentTimeMillis();
            synchronized( this)
            {   runnableIsWaiting = false;
                // With the 2500 ms default: a key at t=1000 and a run at t=1200 gives 200, so it
                // re-queues; a run at t=3501 or later commits. Each new key press moves
                // lastKeyPressedAt forward and so delays the commit.
                if (t - lastKeyPressedAt > getKeyTypeWait())
                    commit( false);
                else if (!runnableIsWaiting)
                {   runnableIsWaiting = true;
                    SwingUtilities.invokeLater( commitRunnable);
                }
            }
        }
    };
    
    KeyListener keyListener = new KeyAdapter()
    {   public void keyPressed( final KeyEvent e)
        {   keyTyped( e);
            switch( e.getKeyCode())
            {   case( KeyEvent.VK_UP):
                {   if (e.isControlDown())
                        upArrow( e);
                    return;
                }
                case( KeyEvent.VK_DOWN):
                {   if (e.isControlDown())
                    downArrow( e);
                    return;
                }
                case( KeyEvent.VK_ENTER):
                {   commit(false);
                    break;
                }
                default:
                {   lastKeyPressedAt = System.currentTimeMillis();
                    synchronized( this)
                    {   if (!runnableIsWaiting)
                        {   runnableIsWaiting = true;
                            SwingUtilities.invokeLater( commitRunnable);
                        }
                    }
                }
            }
        }
    };
    public final void commit( boolean replaceText)
    {   Object oldData = getData();
        commitData( replaceText);
        Object newData = getData();
        // Data is compared with equals: null to null fires nothing, while null to non-null (or
        // back) fires.
        if (oldData==null && newData == null)
            return;
        if (oldData==null || newData==null)
            fireActionEvent();
        else if (!oldData.equals( newData))
            fireActionEvent();
    }
    public Object getData()
    {   return getText();
    }
    public void setText( String s)
    {   int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        super.setText( s);
        if (s==null)
            return;
        // The old selection is kept only where it still fits: a selection from 2 to 4 with new
        // text "hi" keeps neither index, because neither is below 2.
        if (selectionStart>=0 && selectionStart<s.length())
            setSelectionStart( selectionStart);
        if (selectionEnd>=0 && selectionEnd<s.length())
            setSelectionEnd( selectionEnd);
    }
    protected void commitData( boolean replaceText)
    {   fireActionEvent();
    }
}
