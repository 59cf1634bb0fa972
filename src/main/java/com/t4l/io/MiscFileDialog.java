package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.win.MaskedFileSystemView;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class MiscFileDialog {

    static boolean ignoreSpecialFolders = false;
    static {
        // Special folders on network paths cannot be used with full functionality.
        if (OSTricks.usingWindows) {
            // The Java literal is two backslashes, the prefix of a UNC network path, and it is
            // matched anywhere in the path. One such folder turns off special-folder handling for
            // all of them.
            if (SystemConfiguration.mydocuments.indexOf("\\\\") != -1 ||
                SystemConfiguration.desktop.indexOf("\\\\") != -1 ||
                SystemConfiguration.mypictures.indexOf("\\\\") != -1 ||
                SystemConfiguration.myvideos.indexOf("\\\\") != -1 ||
                SystemConfiguration.mymusic.indexOf("\\\\") != -1 ||
                SystemConfiguration.myrecentdocuments.indexOf("\\\\") != -1) {

                ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
                ErrorManager.printOnce("  My Documents: "+SystemConfiguration.mydocuments);
                ErrorManager.printOnce("  Desktop: "+SystemConfiguration.desktop);
                ErrorManager.printOnce("  My Pictures: "+SystemConfiguration.mypictures);
                ErrorManager.printOnce("  My Videos: "+SystemConfiguration.myvideos);
                ErrorManager.printOnce("  My Music: "+SystemConfiguration.mymusic);
                ErrorManager.printOnce("  My Recent Documents: "+SystemConfiguration.myrecentdocuments);
                // When this is set, the open and save file dialogs neither switch special folders
                // to read-only nor move the Swing chooser to the remembered or My Documents
                // folder.
                ignoreSpecialFolders = true;
            }
        }
    }

    /** Hashes titles to the last directories used so far */
    static Hashtable directories = new Hashtable();
    static {
        // Static initializers run in textual order, so this block runs after directories exists.
        // Moving it above that field would make setDefaultDirectory throw NullPointerException.
        setDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle"), new File(SystemConfiguration.mydocuments));
        setDefaultDirectory(Strings.Get("SaveMovieAs"), new File(SystemConfiguration.myvideos));
    }

    /**
     Set the default directory for a dialog.  The \a key can be any object,
     but in nearly every circumstance it should be the string title of the
     dialog as shown to the user.  Null keys or values are ignored.
    */
    public static void setDefaultDirectory(Object key, File value) {
        // Hashtable accepts neither null keys nor null values, so both are screened here.
        if (key != null && value != null) {
            directories.put(key, value);
        }
    }

    /** @see setDefaultDirectory */
    public static File getDefaultDirectory(Object key) {
        // A null key makes Hashtable.get throw NullPointerException, so callers must pass a title.
        Object obj = directories.get(key);

        if (obj instanceof File) {
            return (File)obj;
        } else {
            return null;
        }
    }

    /**
     Displays a warning dialog if any of the required folders is missing
     or has no visible contents.  The \a appName is put in front of the
     error message.
    */
    public static void showMissingFilesDialog(final Frame frame, final String appName,
                                              final String[] requiredFolders) {
        StartupDialogManager.runDialog(new Runnable() { public void run() {
            java.io.File[] file = new java.io.File[requiredFolders.length];                

            int missingCtr = 0, emptyFolders = 0;
            for (int i = 0; i < file.length; i++) {
                // A path that resolves to a plain file is dropped below and counted as missing.
                file[i] = MiscIO.findFile(requiredFolders[i], null);
                if (file[i] != null) {
                    if (file[i].isDirectory()) {
                        // This is a directory, check to see if it has any contents
                        int ctr = 0;
                        // Hidden entries don't count, so a folder holding only hidden files is
                        // reported as empty.
                        File[] children = file[i].listFiles();
                        for (int j = 0; children != null && j < children.length; j++) {
                            if (! children[j].isHidden()) {
                                ++ctr;
                            }
                        }

                        if (ctr == 0) {
                            ++emptyFolders;
                        }
                    } else {
                        // This is a file, which we've just decided we don't want
                        file[i] = null;
                    }
                }

                if (file[i] == null) {
                    ++missingCtr;
                }
            }
            
            // Missing folders take priority; the empty warning shows only when every folder was
            // found. An empty array shows nothing.
            if (missingCtr > 0) {
                MessageDialog.showWarningDialog(frame, appName + Strings.Get("IO.MissingResourcesError"), "missingResources");
            } else if (emptyFolders > 0) {
                MessageDialog.showWarningDialog(frame, appName + Strings.Get("IO.EmptyResourcesError"), "emptyResources");
            }
        }});
    }

    /** 
     FileDialogs created for each owner frame that requests one.
    */
    private static Hashtable fileDialogTable = null;
    /** Dialog used when no owner is given */
    static FileDialog defaultDialog = null;

    /**
     Return a FileDialog configured for file loading or saving.
     If owner is null, a default FileDialog with a Frame owner
     is returned.  Otherwise, a FileDialog with \a owner as an owner
     is obtained.

     Parameter should be either FileDialog.LOAD or FileDialog.SAVE.
     The parameter is set after being gotten from the owner frame.
    */
    public static FileDialog getFileDialog(Frame owner, int parameter, String title) {
        if (fileDialogTable == null) {
            fileDialogTable = new Hashtable();
        }

        FileDialog dialog = null;
        if (owner != null) {
            // One dialog is kept per owner frame and reused, so mode, title and locale are reset
            // on every call below.
            dialog = (FileDialog)fileDialogTable.get(owner);
        }

        if (dialog == null) {
            if (owner == null) {
                if (defaultDialog == null) {
                    // Calls without an owner share one dialog parented to a new Frame.
                    defaultDialog = new FileDialog(new Frame());
                }
                dialog = defaultDialog;
            } else {
                dialog = new FileDialog(owner);
                fileDialogTable.put(owner, dialog);
            }
        }

        dialog.setMode(parameter);
        dialog.setTitle(title);
        dialog.setLocale(Strings.GetLocale());

        return dialog;
    }

    /**
     Returns null if the user hits cancel.  Otherwise, makes sure
     that the file exists and is of the right type.
     If the user has chosen an unacceptable file, asks whether to
     choose again.
     <P>
     \a previousFile -- If set, this will be the "preselected" filename.
     <P>
     The default title is used as the key for the default directory.
    */
    public static File openFileDialog(File previousFile, Frame ownerFrame,
                                      FilenameFilter filter,
                                      String description) {

        return openFileDialog(previousFile,ownerFrame,
                              filter, 
                              Strings.Get("IO.DefaultOpenFileDialogTitle"),
                              description);
    }


    /**
     Returns null if the user hits cancel.  Otherwise, makes sure
     that the file exists and is of the right type.
     If the user has chosen an unacceptable file, asks whether to
     choose again.
     <P>
     \a title is the title bar for the dialog.  It is also the key for
     obtaining the default directory for the dialog.
     <P>
     \a previousFile -- If set, this will be the "preselected" filename.
    */
    public static File openFileDialog(File previousFile, Frame ownerFrame,
                                      FilenameFilter filter,
                                      String title, String description) {
        if (title == null) {
            title = Strings.Get("IO.DefaultOpenFileDialogTitle");
        }

        File defaultDirectory = getDefaultDirectory(title);

        if (defaultDirectory == null) {
            // Default to My Documents
            defaultDirectory = new File(SystemConfiguration.mydocuments);
        }

        if (OSTricks.usingWindows || OSTricks.usingLinux) {
            IFileChooser openDialog = getStaticFileChooser();
            // The chooser is shared by all dialogs, so every setting below is applied again on
            // each call.
            openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);

            if (! ignoreSpecialFolders) {
                // Special folders are read-only while the dialog is open and switched back after
                // it closes.
                MiscIO.setSpecialFoldersReadOnly(true);
            }

            // updateUI runs after the client property is set, so the rebuilt UI is created with it
            // in place.
            openDialog.updateUI();

            openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            
            openDialog.setDialogTitle(title);

            if (! ignoreSpecialFolders) {
                openDialog.setCurrentDirectory(defaultDirectory);
            }            
            
            Dimension d = null;

            // d is set only for JavaFileChooser and read back under the same test, so it is never
            // read while null. The width shrinks by half the preview width: a 600-wide chooser
            // with a 200-wide preview becomes 500.
            if (openDialog instanceof JavaFileChooser) {
                // Add an image preview accessory
                JFileChooserImagePreview preview =
                    new JFileChooserImagePreview(openDialog);
                ((JavaFileChooser)openDialog).setAccessory(preview);

                // Resize the filechooser so it accomodates the preview
                
                d = (Dimension)((JavaFileChooser)openDialog).getSize().clone();
                ((JavaFileChooser)openDialog).setSize(new Dimension(d.width - JFileChooserImagePreview.width / 2, d.height));
            }
                
            openDialog.setDialogTitle(title);

            // Rescan after updateUI to ensure that we have all files
            openDialog.rescanCurrentDirectory();

            openDialog.resetChoosableFileFilters();

            if (filter == null) {
                openDialog.setFileFilter(openDialog.getAcceptAllFileFilter());
            } else {
                // The converted filter replaces the parameter, so the acceptance check after
                // selection and any retry use it too.
                if (! (filter instanceof javax.swing.filechooser.FileFilter)) {
                    // Convert the filter to a swing file filter
                    filter = new SimpleFileFilter(filter, description);
                }
                
                javax.swing.filechooser.FileFilter filefilter = 
                    (javax.swing.filechooser.FileFilter)filter;

                openDialog.setFileFilter(filefilter);
            }

            // This is set after the default directory, so the previous file's folder wins.
            if (previousFile != null && previousFile.getParent() != null) {
                openDialog.setCurrentDirectory(previousFile.getParentFile());
            }

            // The chooser is shared, so a selection left by an earlier dialog is cleared.
            if (previousFile == null) {
                openDialog.setSelectedFile(nullfile);
                openDialog.setSelectedFiles(nullfiles);
            } else {
                openDialog.setSelectedFile(previousFile);
            }

            // This blocks until the user closes the dialog.
            int response = openDialog.showOpenDialog(ownerFrame);

            if (! ignoreSpecialFolders) {
                MiscIO.setSpecialFoldersReadOnly(false);
            }

            if (openDialog instanceof JavaFileChooser) {
                // Remove the preview and restore the original size
                ((JavaFileChooser)openDialog).setAccessory(null);
                ((JavaFileChooser)openDialog).setSize(new Dimension(d.width, d.height));
            }

            //Canceled
            if (openDialog.getSelectedFile() == null || response == JFileChooser.CANCEL_OPTION) {
                return null;
            } else {
                File result = openDialog.getSelectedFile();

                // Answer 1 reopens the dialog by recursion with the same arguments; any other
                // answer returns null.
                if (! result.exists()) {
                    int i = MessageDialog.showQuestionDialog(ownerFrame, Strings.Get("IO.MissingFileError", result.getName()),
                                                    2);
                    
                    if (i == 1) {
                        return openFileDialog(previousFile, ownerFrame, filter,
                                              title, description);
                    } else {
                        return null;
                    }
                } else if (filter != null && ! filter.accept(result.getParentFile(), result.getName())) {
                    int i = MessageDialog.showQuestionDialog(ownerFrame, 
                                              Strings.Get("IO.UnsupportedFileError1") + result.getName() +
                                              Strings.Get("IO.UnsupportedFileError2"),
                                     2);
                    
                    if (i == 1) {
                        return openFileDialog(previousFile, ownerFrame, filter,
                                              title, description);
                    }

                    return null;
                } else {
                    // Only an accepted file updates the folder remembered for this title.
                    setDefaultDirectory(title, result.getParentFile());
                    return result;
                }
            }
        } else { 
            // Neither Windows nor Linux
            FileDialog openDialog = getFileDialog(ownerFrame, FileDialog.LOAD, title);

            openDialog.setFilenameFilter(filter);

            // Start in the default directory
            openDialog.setDirectory(defaultDirectory.getAbsolutePath());

            // Prefer the folder of the previous file
            if (previousFile != null && previousFile.getParent() != null) {
                openDialog.setDirectory(previousFile.getParent());
            }

            if (previousFile != null) {
                openDialog.setFile(previousFile.getName());
            }

            openDialog.setMode(FileDialog.LOAD);

            openDialog.pack();

            // Center after packing
            WindowManager.centerWindow(openDialog);

            // This blocks until the user closes the modal dialog.
            openDialog.show();

            if (OSTricks.usingOSX102) {
                // Pause briefly after the dialog closes on OS X 10.2
                long time = System.currentTimeMillis();
                // It waits 500 ms by the clock in 50 ms sleeps. An interrupted sleep yields, and
                // the loop keeps waiting until the full time has passed.
                while((System.currentTimeMillis() - time) < 500) {
                    try { Thread.sleep(50); } catch (Exception e) { Thread.yield(); }
                }
            }

            // Canceled
            if (openDialog.getFile() == null) {
                return null;
            } else {
                File result = new File(openDialog.getDirectory() + 
                                       openDialog.getFile());

                // FileDialog is not limited to files here, so a chosen directory gets the
                // unsupported-file question.
                if (result.isDirectory()) {
                    int i = MessageDialog.showQuestionDialog(ownerFrame, 
                                              Strings.Get("IO.UnsupportedFileError1") + result.getName() +
                                              Strings.Get("IO.UnsupportedFileError2"),
                                                             2);
                    
                    if (i == 1) {
                        return openFileDialog(previousFile, ownerFrame, filter,
                                              title, description);
                    }

                    return null;
                } else {
                    setDefaultDirectory(title, result.getParentFile());
                    return result;
                }
            }
        }
    }


    /**
     * These fields are initialized in textual order, after the static blocks above, so those
     * blocks must not reach code that reads them. They are used to clear a selection left on the
     * shared chooser by an earlier dialog.
     */
    private static File nullfile = new File("");
    private static File[] nullfiles = new File[] {nullfile};


    /**
     Displays a standard file chooser dialog that allows a folder to be
     selected.  Returns null if the user cancels.
    */
    public static File openFolderDialog(File previousFile, Frame ownerFrame,  String title) {

        if (title == null) {
            title = Strings.Get("IO.DefaultFolderChooserDialogTitle");
        }

        IFileChooser openDialog = getStaticFileChooser();

        openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);

        if (! ignoreSpecialFolders) {
            MiscIO.setSpecialFoldersReadOnly(true);
        }

        if (! OSTricks.usingMac) {
            openDialog.updateUI();
        }

        openDialog.setDialogTitle(title);

        if (getDefaultDirectory(title) != null) {
            // Start in the last directory used with this title
            System.out.println("Setting current directory to " + getDefaultDirectory(title));
            openDialog.setCurrentDirectory(getDefaultDirectory(title));
        }
        
        // Rescan after updateUI to ensure that we have all files
        openDialog.rescanCurrentDirectory();

        openDialog.resetChoosableFileFilters();
        openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // This is set after the remembered folder, so the previous file's folder wins.
        if (previousFile != null && previousFile.getParent() != null) {
            System.out.println("Setting current directory to " + previousFile.getParent());
            openDialog.setCurrentDirectory(new File(previousFile.getParent()));
        }

        // In both cases only the selection is cleared; previousFile only picks the starting
        // folder.
        if (previousFile == null) {
            openDialog.setSelectedFile(nullfile);
            openDialog.setSelectedFiles(nullfiles);
        } else {
            openDialog.setSelectedFile(nullfile);
        }

        int response = JFileChooser.CANCEL_OPTION;
        // Any exception while showing leaves response at CANCEL_OPTION, so it ends as a cancel.
        try {
            response = openDialog.showOpenDialog(ownerFrame);
        }
        catch (Exception ex) {
            // Treated as a cancel
        }

        if (! ignoreSpecialFolders) {
            MiscIO.setSpecialFoldersReadOnly(false);
        }

        if (openDialog.getSelectedFile() == null || response == JFileChooser.CANCEL_OPTION) {
            return null;
        } else {
            File result = openDialog.getSelectedFile();

            if (result == null) {
                openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
                return null;
            } else {
                // The parent of the chosen folder is remembered, so the next dialog with this
                // title opens one level up. A root has no parent and is stored itself.
                File dir = result.getParentFile();

                if (dir == null) {
                    dir = result;
                }

                // The chooser is shared, so files-only mode is restored for later file dialogs.
                openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
                setDefaultDirectory(title, dir);

                return result;
            }
        }
    }


    /**
     The file chooser, lazilly created. Do not use directly.
     */
    private static IFileChooser _fileChooser = null;

    /** 
        Paths already seen by the file chooser's directory listener.
    */
    static Vector reportedPaths = new Vector();

    /**
     Constructs a new file chooser.
     */
    public static IFileChooser getFileChooser() {
        // Holds the chooser created by the Runnable
        final IFileChooser[] c = new IFileChooser[1];
        
        // Create on the AWT thread
        Runnable r = new Runnable() { public void run() {
                c[0] = new JavaFileChooser(new MaskedFileSystemView());
                
                // The listener runs on every property change, not only directory changes, and
                // reads the current directory each time.
                if (OSTricks.usingWindows) {
                    c[0].addPropertyChangeListener(new PropertyChangeListener() {
                            public void propertyChange(PropertyChangeEvent e) {
                                e.getPropertyName();

                                String cd = c[0].getCurrentDirectory().getPath();

                                File file = new File(cd);
                                boolean canWrite=file.canWrite();
                                                                
                                // Each distinct path is added once and the list is never cleared
                                // here. The console message below therefore prints only on the
                                // first visit to an unwritable special folder.
                                if (canWrite) {
                                    // Remember this path
                                    if (! reportedPaths.contains(cd)) {
                                        reportedPaths.add(cd);
                                   }
                                } else {

                                    // Treat the special folders as writable
                                    canWrite = 
                                        (cd.equals(SystemConfiguration.desktop) ||
                                         cd.equals(SystemConfiguration.mydocuments) ||
                                         cd.equals(SystemConfiguration.myrecentdocuments) ||
                                         cd.equals(SystemConfiguration.mypictures) ||
                                         cd.equals(SystemConfiguration.mymusic));
                                                                                                             
                                    if (canWrite) {
                                        // Remember this path
                                        if (! reportedPaths.contains(cd)) {
                                            reportedPaths.add(cd);
                                            System.out.println("MiscIO: The path \"" + cd + "\" can't be written to, but it was either My Documents or Desktop, so I set canWrite to true.");
                                        }      
                                    } else {
                                        // Remember this path
                                        if (! reportedPaths.contains(cd)) {
                                            reportedPaths.add(cd);
                                        }
                                    }
                                }
                                
                                // Enable the new-folder action only where writing is possible
                                FileChooserUI fcUI = c[0].getUI();
                                // Other UI classes keep their new-folder action as it was.
                                if (fcUI instanceof BasicFileChooserUI) {
                                    BasicFileChooserUI fileChooserUI = (BasicFileChooserUI)fcUI;
                                    fileChooserUI.getNewFolderAction().setEnabled(canWrite);
                                }
                            }
                        });
                }
            }
        };

        try {
            // c[0] is read right after this call, so r must have run by the time it returns;
            // otherwise null is returned.
            MiscAWT.runInEventDispatchThread(true, r);
        } catch (Throwable t) {
            // Rethrow as a RuntimeException
            ErrorManager.println(t);
            // Any Throwable, Errors included, is logged and rethrown as a RuntimeException that
            // carries only its message.
            throw new RuntimeException(t.getMessage());
        }
        
        return c[0];
    }



    /**
     Returns the file chooser.
     */
    protected static IFileChooser getStaticFileChooser() {
        // Every path that uses the shared chooser therefore throws IllegalStateException when
        // called off the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("getStaticFileChooser: Cannot interact with file chooser off the event dispatch thread.");
        }
               
        // A chooser that reports an error is dropped and rebuilt on this call.
        if ((_fileChooser != null) && (_fileChooser.hasHadError())) {
            System.out.println("MiscIO: Error in filechooser; regenerating.");
            _fileChooser = null;
        }

        if (_fileChooser == null) {
            // Try the Vista filechooser
            if ((OSTricks.getOS() == 11) &&
                ! PreferenceManager.roaming.getBoolean("ignoreVistaFileChooser", false)) {
                // The class is loaded by name, so this class compiles and runs without it. Any
                // failure, a missing class included, is logged and the Java chooser is used
                // instead. Setting the roaming preference ignoreVistaFileChooser to true skips
                // this.
                try {
                    Class vistaClass = Class.forName("com.t4l.io.VistaFileChooser");
                    _fileChooser = (IFileChooser)vistaClass.newInstance();
                } catch (Throwable t) {
                    ErrorManager.println(t);
                }
            }

            if (_fileChooser == null) {
                // getFileChooser builds a new chooser on every call; only the one cached here is
                // reused.
                _fileChooser = getFileChooser();
            }
        }

        return _fileChooser;
    }
        

    /**
     Prompts for a file to save to, using the default save dialog title.
     \a previousFile and \a owner are optional and may be null.

     If \a previousFile is not null, the dialog starts in its folder with
     its name preselected.  If \a name is not empty it is set as the
     selected filename.

     \a suffix is null if any file is acceptible for saving, or a 
     single file suffix.  The file suffix will be added onto the
     resulting filename if it does not already have that suffix.
    */
    public static File saveFileDialog(File previousFile, Frame owner, String name, String suffix) {
        return saveFileDialog(previousFile, owner, Strings.Get("IO.DefaultSaveFileDialogTitle"), name, suffix);
    }

    /**
     Prompts for a file to save to.
     \a previousFile and \a owner are optional and may be null.

     If \a previousFile is not null, the dialog starts in its folder with
     its name preselected.  If \a name is not empty it is set as the
     selected filename.

     \a suffix is null if any file is acceptible for saving, or a 
     single file suffix.  The file suffix will be added onto the
     resulting filename if it does not already have that suffix.

     \a title is the title to display on the dialog.  It is also the key
     for obtaining the default directory for the dialog.
    */
    public static File saveFileDialog(File previousFile, Frame owner, String title, String name, String suffix) {
        return saveFileDialog(previousFile, owner, title, name, suffix, false);
    }

    /**
     Works just like saveFileDialog, but it expects the file to be a directory.
     */
    public static File saveFolderDialog(File previousFile, Frame owner, String title, String name) {
       return saveFileDialog(previousFile, owner, title, name, "", true);
    }

    /**
     Allows caller to pass in a folderDialog variable to create a FileChooser for a folder
     instead of a file.
     
     @param folderDialog allow a FileChooser for a folder to be made instead of a FileChooser for a file
    */
    public static File saveFileDialog(File previousFile, Frame owner, String title,
                                      String name, String suffix, boolean folderDialog) {
        boolean needsToAsk;
        
        // Obtain the parts of the chosen filename
        String directory;
        File dir;
        String x;

        if (OSTricks.usingWindows || OSTricks.usingLinux) {
            IFileChooser saveAs = getStaticFileChooser();
            saveAs.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);

            if (! ignoreSpecialFolders) {
                MiscIO.setSpecialFoldersReadOnly(true);
            }

            saveAs.updateUI();
            
            if (folderDialog) {
                saveAs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else {
                saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }

            saveAs.setDialogTitle(title);

            if (! ignoreSpecialFolders) {
                if (getDefaultDirectory(title) != null) {
                    saveAs.setCurrentDirectory(getDefaultDirectory(title));
                } else {
                    saveAs.setCurrentDirectory(new File(SystemConfiguration.mydocuments));
                }
            }
            
            saveAs.resetChoosableFileFilters();

            if (! ignoreSpecialFolders) {
                if (previousFile != null && previousFile.getParent() != null) {
                    try {
                        // Set the current directory first so that it is obeyed
                        saveAs.setCurrentDirectory(new File(previousFile.getParent()));
                    } catch (Exception e) {
                        ErrorManager.println(e);
                    }
                } 
            }

            if (previousFile == null) {
                saveAs.setSelectedFile(nullfile);
                saveAs.setSelectedFiles(nullfiles);
            } else {
                saveAs.setSelectedFile(previousFile);
            }
            
            if (name != null && name.trim().length() > 0) {
                // A non-blank name replaces the previousFile selection and is placed in the
                // chooser's current folder as set before showing.
                saveAs.setSelectedFile(new File(saveAs.getCurrentDirectory() + File.separator + name));
            }

            // Rescan after updateUI to ensure that we have all files
            saveAs.rescanCurrentDirectory();

            int response = saveAs.showSaveDialog(owner);

            if (! ignoreSpecialFolders) {
                MiscIO.setSpecialFoldersReadOnly(false);
            }

            if (saveAs.getSelectedFile() == null || response == JFileChooser.CANCEL_OPTION) {
                return null;
            }

            // directory is the chosen file's parent and feeds the special-folder test and the
            // messages. dir is the chooser's current folder and anchors the separator check.
            directory = saveAs.getSelectedFile().getParent();
            dir = saveAs.getCurrentDirectory();
            x = saveAs.getSelectedFile().getAbsolutePath();

            // The Swing branch always asks before replacing an existing file.
            needsToAsk = true;

            // The chooser is shared, so files-only mode is restored for later file dialogs.
            if (folderDialog) {
                saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }
        } else {             
            /////////////////////////////// NOT WINDOWS ///////////////////////////

            FileDialog saveAs = getFileDialog(owner, FileDialog.SAVE, title);

            if (getDefaultDirectory(title) != null) {
                saveAs.setDirectory(getDefaultDirectory(title).getAbsolutePath());
            } else {
                saveAs.setDirectory(SystemConfiguration.mydocuments);
            }

            if (previousFile != null && previousFile.getParent() != null) {
                saveAs.setDirectory(previousFile.getParent());
            }
            
            if (previousFile != null) {
                saveAs.setFile(previousFile.getName());
            }

            if (name != null && name.trim().length() > 0) {
                saveAs.setFile(name);
            }

            WindowManager.centerWindow(saveAs);
            saveAs.show();

            if (saveAs.getFile() == null) {
                return null;
            }

            directory = saveAs.getDirectory();
            dir = new File(directory);
           
            if (directory == null) {
                directory = "";
            }

            // We always need a separator after the directory name
            directory = directory + File.separatorChar;

            // Example: directory "/Users/me" becomes "/Users/me/" above, so choosing "notes.txt"
            // gives "/Users/me/notes.txt".
            x = directory + saveAs.getFile();

            if (saveAs.getFile() == null) {
                // The user didn't input a filename but accepted.
                // Save the file as "Untitled".
                x = directory + "Untitled";   
            }

            // Reset the selected file for the next use of the dialog
            saveAs.setFile("Untitled");
            
            // This branch starts without the replace question. An existing file is still confirmed
            // when a suffix was appended or when the file can't be written.
            needsToAsk = false;
        }
        
        // obtain the possibly new filename
        String originalX = x;

        if (suffix == null || suffix.length() == 0) {
            // Some file types don't have suffixes
        } else {
            // endsWith is case sensitive. With suffix "png", "report" becomes "report.png" and
            // "report.PNG" becomes "report.PNG.png". An empty suffix, as saveFolderDialog passes,
            // leaves the name alone.
            if (! x.endsWith("." + suffix)) {
                // The name was changed to add the suffix, so always ask
                x = x + "." + suffix;
                needsToAsk = true;
            }
        }
        
        File newFile = new File(x);
        
        boolean dirCanWrite = MiscIO.canWrite(newFile);

        // On Windows, treat the special folders as writable
        if (OSTricks.usingWindows && ! dirCanWrite) {
            // This is an exact string match, so a subfolder of a special folder does not qualify.
            dirCanWrite = ((directory != null) && 
                           (directory.equals(SystemConfiguration.desktop) || 
                            directory.equals(SystemConfiguration.mydocuments) ||
                            directory.equals(SystemConfiguration.myrecentdocuments) ||
                            directory.equals(SystemConfiguration.mypictures) ||
                            directory.equals(SystemConfiguration.mymusic)));
        }

        // Reject names that contain file separators below the dialog's directory
        boolean containsFileSeparators = false;
        String t = dir.getAbsolutePath();
        String t2 = newFile.getAbsolutePath();
        // Worked example: dir "C:\Docs" and a typed name "a\b.txt" leave t2 as "a\b.txt" once the
        // prefix and leading separator are stripped. The remaining separator marks the name as
        // containing a folder path. A path that doesn't start with the dialog folder skips this
        // check, and t2 then keeps the full path.
        if (t2.indexOf(t) == 0) {
            t2 = t2.substring(t.length());
            if (t2.length() > 0 && t2.charAt(0) == File.separatorChar) {
                t2 = t2.substring(1);
            }
            if (t2.indexOf(File.separator) >= 0) {
                containsFileSeparators = true;
            }
        }
        
        // Check for directory and valid filename
        if (! dirCanWrite || ! MiscIO.isValidFileName(newFile) || containsFileSeparators) {
            String choiceString;

            // Messages are tried in order: separators, no directory, unwritable directory, then
            // invalid name.
            if (containsFileSeparators) {
                choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", t2);
            } else if (directory == null) {
                choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", originalX);
            } else if (! dirCanWrite) {
                choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
            } else {
                choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
            }

            int choice = 
                MessageDialog.showWarningDialog(owner, choiceString, 3);

            // On Mac, when getOS() returns 3, a 100 ms pause follows the warning. An interrupted
            // sleep only yields.
            if (OSTricks.usingMac && (OSTricks.getOS() == 3)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Thread.yield();
                }
            }

            // Retry reopens with the original arguments, not the rejected name.
            if (choice == 1) {
                // Try again
                return saveFileDialog(previousFile, owner, title, name, suffix, folderDialog);
            } else {
                return null;
            }
        }

        // An existing file is confirmed only when needsToAsk is set or the file can't be written.
        // In the replace question, a choice of 0 or less cancels and 1 retries with this file
        // preselected. Any other choice falls through and returns the existing file to be
        // overwritten.
        if (exists(newFile)) {
            boolean canWrite = 
                (exists(newFile) && newFile.canWrite()) && ! MiscIO.isFileLocked(newFile, true);

            if (needsToAsk || ! canWrite) {
                if (! canWrite) {
                    
                    int choice = 
                        MessageDialog.showWarningDialog(owner, 
                                                Strings.Get("IO.ReplaceFileErrorMessage1") + 
                                                newFile.getName() + 
                                                Strings.Get("IO.ReplaceFileErrorMessage2"),
                                        3);

                    // Retry preselects the rejected file and its name so the user can change it.
                    if (choice == 1) {
                        // Try again
                        return saveFileDialog(newFile, owner, title, newFile.getName(), suffix, folderDialog);
                    } else {
                        return null;
                    }
                } else {
                    String choiceString = Strings.Get("IO.ReplaceFileMessage1") + newFile.getName() + 
                        Strings.Get("IO.ReplaceFileMessage2");

                    if (folderDialog) {
                        choiceString = Strings.Get("IO.ReplaceFolderMessage1") + newFile.getName() + 
                        Strings.Get("IO.ReplaceFolderMessage2");
                    }

                    int choice = 
                        MessageDialog.showQuestionDialog(owner, choiceString,
                                                         1,
                                                         Strings.Get("IO.FilenameErrorTitle"));

                    if (choice <= 0) {
                        return null;
                    } else if (choice == 1) {
                        return saveFileDialog(newFile, owner, title, newFile.getName(), suffix, folderDialog);
                    }
                }
            }
        }

        try {
            File p = newFile.getParentFile();
            if ((p == null) && newFile.isDirectory()) {
                // Catch the case when someone selects an entire directory
                p = newFile;
            }
            // A newFile with no parent is stored itself only when it is a directory.
            if (p != null) {
                setDefaultDirectory(title, p);
            }
        } catch (Throwable ex) {
            // Ignored; the default directory is only a convenience
        }

        return newFile;
    }


    /** 
        Returns whether the file exists.
    */
    public static boolean exists(File file) {
        if (file.exists()) {
            return true;
        }

        return false;
    }


    /**
     Performs the checks of saving a file without showing a file dialog,
     asking the user only when there is a problem or the file already exists.
     Returns 0 to write the file, 1 to try again and 2 to cancel.
    */
    public static int shouldWriteNewFile(Frame owner, File parentDirectory, String name, boolean FolderDialog) {
        // The two-argument File constructor joins the parts, so a name with separators yields a
        // nested path that the check below rejects. Unlike saveFileDialog, this always asks before
        // replacing an existing file and never appends a suffix.
        File newFile = new File(parentDirectory, name);
        boolean dirCanWrite = MiscIO.canWrite(newFile);
        String directory = parentDirectory.getAbsolutePath();

        // On Windows, treat the special folders as writable
        if (OSTricks.usingWindows && ! dirCanWrite) {
            dirCanWrite = ((directory != null) && 
                           (directory.equals(SystemConfiguration.desktop) || 
                            directory.equals(SystemConfiguration.mydocuments) ||
                            directory.equals(SystemConfiguration.myrecentdocuments) ||
                            directory.equals(SystemConfiguration.mypictures) ||
                            directory.equals(SystemConfiguration.mymusic)));
        }

        // Reject names that contain file separators below the parent directory
        boolean containsFileSeparators = false;
        String t = parentDirectory.getAbsolutePath();
        String t2 = newFile.getAbsolutePath();
        if (t2.indexOf(t) == 0) {
            t2 = t2.substring(t.length());
            if (t2.length() > 0 && t2.charAt(0) == File.separatorChar) {
                t2 = t2.substring(1);
            }
            if (t2.indexOf(File.separator) >= 0) {
                containsFileSeparators = true;
            }
        }
        
        // Check for directory and valid filename
        if (! dirCanWrite || ! MiscIO.isValidFileName(newFile) || containsFileSeparators) {
            String choiceString;

            if (containsFileSeparators) {
                choiceString = Strings.Get("IO.InvalidFilenameSeparatorMessage", t2);
            } else if (! dirCanWrite) {
                choiceString = Strings.Get("IO.InvalidDirectoryErrorMessage", directory);
            } else {
                choiceString = Strings.Get("IO.InvalidFilenameErrorMessage", newFile.getName());
            }

            int choice = 
                MessageDialog.showWarningDialog(owner, choiceString,
                                        3);

            if (OSTricks.usingMac && (OSTricks.getOS() == 3)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Thread.yield();
                }
            }

            if (choice == 1) {
                // Try again
                return 1;
            } else {
                return 2;
            }
        }

        if (exists(newFile)) {
            boolean canWrite = (exists(newFile) && newFile.canWrite()) && ! MiscIO.isFileLocked(newFile, true); 

            if (! canWrite) {
                int choice = 
                    MessageDialog.showWarningDialog(owner, 
                                            Strings.Get("IO.ReplaceFileErrorMessage1") + 
                                            newFile.getName() + 
                                            Strings.Get("IO.ReplaceFileErrorMessage2"),
                                    3);

                if (choice == 1) {
                    // Try again
                    return 1;
                } else {
                    return 2;
                }
            } else {
                String choiceString = Strings.Get("IO.ReplaceFileMessage1") + newFile.getName() + 
                    Strings.Get("IO.ReplaceFileMessage2");

                if (FolderDialog) {
                    choiceString = Strings.Get("IO.ReplaceFolderMessage1") + newFile.getName() + 
                        Strings.Get("IO.ReplaceFolderMessage2");
                }

                // Yes writes and No tries again. Cancel, or closing the dialog, returns 2.
                int choice = 
                    JOptionPane.showConfirmDialog(owner, choiceString,
                                                  Strings.Get("IO.FilenameErrorTitle"),
                                                  JOptionPane.YES_NO_CANCEL_OPTION);

                if (choice == JOptionPane.YES_OPTION) {
                    return 0;
                } else if (choice == JOptionPane.NO_OPTION) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        return 0;
    }


    /**
     Tells the user that they should locate a file and then provides
     a file dialog for the user to do so.  Returns the file, or null if
     it is not located.
    */

    public static File letUserLocateFile(Frame dialogHost, String fileName) {
        // This calls the five-argument overload with a null filter, so every existing file is
        // accepted; the prompt is the dialog title and keys the remembered folder.
        File file = MiscFileDialog.openFileDialog(null, dialogHost, null, 
                                  Strings.Get("IO.UseLocateFileMessage") + fileName + "\"", null);
        return file;
    }

    /**
     * Static methods only; no instances.
     */
    private MiscFileDialog() {}

    /**
     Applies the locale to the strings, the file chooser and the default dialog.
    */
    public static void updateLocale(Locale l) {
        Strings.getDefaultStrings().setLocale(l);
        // getStaticFileChooser creates the chooser when needed and throws off the event dispatch
        // thread, so call this on it.
        if (getStaticFileChooser() != null) {
            getStaticFileChooser().setLocale(l);
        }
        if (defaultDialog != null) {
            defaultDialog.setLocale(l);
        }
    }

}
