/*
 * Decides whether a throwable can be silently dropped. handleThrowable returns true for
 * NoChangeException and DebuggerException, and for any throwable whose stack trace text or
 * toString contains a fragment from the shared static list. The trace comes from
 * ErrorManager.getStackTrace, and each match is a plain substring test, so one entry can cover a
 * whole package or a single method. Every ignored throwable except NoChangeException is written to
 * standard error; a DebuggerException is written only while the Debugger is on.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.action.NoChangeException;
import com.t4l.debug.Debugger;

public class IgnorableErrorHandler implements ErrorHandler{
    /** Fragments of stack traces or messages whose errors are ignored. */
    public static String[] list = {
                               "VFramePeer.installMenusNow",
                               "com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow",
                               "BufferedInputStream.ensureOpen",
                               "PNGImageDecoder.produceImage",
                               "nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java",
                               "JPEGImageDecoder.readImage",
                               "javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)",
                               "javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)",
                               "apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo",
                               "javax.swing.MenuSelectionManager.processMouseEvent",
                               "com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)",
                               "com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)",
                               "CarbonMDEF.MenuDef",
                               "javax.swing.plaf.basic.BasicListUI.updateLayoutState",
                               "apple.laf.AquaBasicTabbedPaneUI",
                               "java.awt.Component.updateCursorImmediately",
                               "apple.laf.AquaFileView.resolveAlias",
                               "javax.swing.plaf.basic.BasicTableUI.paintCell",
                               "javax.swing.plaf.basic.BasicListUI.getHeight",
                               "javax.swing.plaf.basic.BasicProgressBarUI.updateSizes",
                               "com.t4l.swing.ScrollablePreview.calculateTransform",
                               "javax.swing.plaf.basic.BasicListUI.convertLocationToRow",
                               "javax.swing.plaf.basic.BasicListUI.paintCell",
                               "Non-Java exception raised",
                               "SubstanceComboBoxUI$ComboBoxPropertyChangeHandler$2.run",
                               "org.jvnet.substance",
                               "org.apache.batik",
                               "sun.swing.FilePane$2.repaintListSelection(",
                               "apple.awt.CWindow.disableFlushing",
                               "UIDefaults.getUIError",
                               "com.apple.eawt.Application.getDockIconImage",
                               "com.sun.speech.freetts",
                               "apple.awt.CRenderer.copyImage",
                               "timeline.BasicTimelineUI.paintTrack"

                       };


    public boolean handleThrowable(Throwable ex) {
        String s = ErrorManager.getStackTrace(ex);
        // NoChangeException returns true before any logging, so it never produces output.
        if( ex instanceof NoChangeException )
            return true;
        // DebuggerException is always ignored, but it is logged only when debugging is on.
        if(ex instanceof DebuggerException){
            if(Debugger.isDebugging()){
                System.err.println("IgnorableErrorHandler: Ignoring the following " + ex.getClass().getName() + " that occurred:\n" + s);
            }
            return true;
        }

        String itemName = ex.toString();
        // The first matching entry wins; for example a trace with a frame in org.apache.batik
        // matches the "org.apache.batik" entry and returns true at once.
        for(int ii = 0;ii < list.length;ii++){
            if(s.indexOf( list[ii] ) != -1 || itemName.indexOf( list[ii] ) != -1){
                System.err.println("IgnorableErrorHandler: Ignoring the following " + ex.getClass().getName() + " that occurred:\n" + s);
                return true;
            }
        }
        // Neither the trace nor the toString text contained any entry.
        return false;
    }
}
