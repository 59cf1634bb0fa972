/*
 * Decides whether a throwable should be reported. It returns true unless the throwable is a
 * DebuggerException or NonReportableException, or its text matches an entry in ignoredList; true
 * here is the opposite sense of IgnorableErrorHandler, where true means ignore. Static callers go
 * through reportThrowable, which delegates to the shared runtime instance.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.NonReportableException;
import com.t4l.debug.Debugger;

public class ReportableErrorHandler implements ErrorHandler{
    static ReportableErrorHandler runtime = new ReportableErrorHandler();

    protected ReportableErrorHandler() {
        // do nothing
    }
    public static boolean reportThrowable(Throwable ex) {
        // A null throwable is never reported.
        if(ex == null)
            return false;
        return runtime.handleThrowable(ex);
    }
    public static String[] ignoredList = {
            "com.t4l.error.NonReportedException",
            "com.t4l.io.FileLockedException",
            "com.t4l.OSTricks.openFile",
            "com.t4l.io.remote.RemoteConnectionException",
            "com.t4l.io.remote.RemoteException",
            "com.t4l.io.UnsupportedFileException",
            "The process cannot access the file because another process has locked a portion of the file",
            "at java.io.WinNTFileSystem.createFileExclusively",
            "Attempt to insert a node into itself",
            "com.t4l.action.LockedException",
            "java.io.UnsupportedEncodingException",
            "FTPException",
            "java.net.SocketTimeoutException",
            "There is not enough space on the disk",
            "Server returned HTTP response code:"
    };
    public boolean handleThrowable(Throwable ex) {
        String s = ErrorManager.getStackTrace(ex);

        // The direct cause's trace is appended, so a fragment that appears in it also suppresses
        // the report.
        Throwable tex = ex.getCause();
        if(tex != null)
            s += "\n" + ErrorManager.getStackTrace(tex);

        if(ex instanceof DebuggerException || ex instanceof NonReportableException){
            if(Debugger.isDebugging()){
                System.err.println("ReportableErrorHandler: Ignoring the following " + ex.getClass().getName() + " that occurred:\n" + s);
            }
            return false;
        }

        String itemName = ex.toString();
        // Substring test as in IgnorableErrorHandler; for example a message containing "Server
        // returned HTTP response code:" returns false and is logged to standard error whether or
        // not debugging is on.
        for(int ii = 0;ii < ignoredList.length;ii++){
            if(s.indexOf( ignoredList[ii] ) != -1 || itemName.indexOf( ignoredList[ii] ) != -1){
                System.err.println("ReportableErrorHandler: Ignoring the following " + ex.getClass().getName() + " that occurred:\n" + s);
                return false;
            }
        }

        return true;
    }
}
