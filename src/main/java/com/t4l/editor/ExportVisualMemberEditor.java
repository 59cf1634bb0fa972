/*
 * Exports visual members to files and, through a standalone entry point, batch-rewrites existing
 * snippet and button files. The menu item's listener turns the current selection into one member,
 * grouping clones of several selected members, and passes it through the instance export methods
 * to the static export, which asks for a destination and writes a clone on a background thread.
 * The main method walks a chosen directory through fixFiles, which loads each snippet or button
 * file, normalizes it with fixFile and writes it back in place. fixFile is shared by both paths,
 * so button conversion behaves the same for a single export and for a batch.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Editor that exports the selected visual members to a file.
 */
public class ExportVisualMemberEditor extends Editor {
    SelectionModel model;
    protected LocalizedMenuItem exportItem;
    protected DocumentManager docManager;
    
    public ExportVisualMemberEditor (SelectionModel model, DocumentManager manager, String nameKey) {
	super(model);
	exportItem = new LocalizedMenuItem (nameKey);
	selectionModel = model;
	docManager = manager;
	exportItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Only root objects are kept, so a child is not exported twice alongside its selected
		// ancestor.
		DocumentNode[] selection = selectionModel.getSelection();
		selection = DocumentNodeUtils.filterRootObjects(selection);
		if (selection.length != 1 || !(selection [0] instanceof VisualMember)) {
		    // A single selected root that is not a visual member is an error; zero or several
		    // roots fall through to grouping.
		    if (selection.length == 1) {
			throw new RuntimeException (Strings.Get("ExportVisualMemberEditor.ExportTypeError") + selection [0].getClass().getName() + Strings.Get("ExportVisualMemberEditor.1"));
		    } 
		    // Non-members are nulled and members replaced by clones, so the group is built from
		    // copies and the live document is not regrouped. For example, sorted roots [shape,
		    // text node, image] become [clone, null, clone], count is 2, and memb holds the two
		    // clones in sorted order.
		    selection = DocumentNodeUtils.sort (selection);
		    int count = 0;
		    for (int i = 0; i < selection.length; i++) {
			if (selection [i] instanceof VisualMember) {
			    count++;
			    selection [i] = ((VisualMember) selection [i]).cloneNode();
			} else {
			    selection [i] = null;
			}
		    }
		    VisualMember memb [] = new VisualMember[count];
		    count = 0;
		    for (int i = 0; i < selection.length; i++) {
			if (selection [i] instanceof VisualMember) {
			    memb [count++] = (VisualMember) selection [i]; 
			}
		    }
		    VisualGroup g = VisualGroup.group (memb);
		    export (g);
		} else {
		    export ((VisualMember) selection [0]);
		}
	    } 
	});

    }

    public File getDefaultSaveDirectory() {
	return CoolShapes.findDefaultDirectory();
    }

    protected String exportType (VisualMember m) {
	return Strings.Get("ExportVisualMemberEditor.3");
    }

    protected void export (VisualMember v, File dest, JFrame host) {
	String type = exportType(v);
	// An export type ending in "button", in any case, converts the member into a button group
	// before writing.
	if (type.toLowerCase().endsWith("button")) {
	    v = fixFile (v, true);
	}
	export (v, dest, host, getDefaultSaveDirectory(), type);
    }

    /**
     * Depth-first: a directory's children are handled before its own name is checked, and the
     * return value is the number of files rewritten in the whole tree.
     */
    protected static int fixFiles (File f, final JFrame frame, boolean changeSuffixToButton) throws Exception {
	int sum = 0;
	if (f.isDirectory()) {
	    File [] children = f.listFiles();
	    for (int i = 0; i < children.length; i++) {
		sum += fixFiles (children[i], frame, changeSuffixToButton);
	    }
	}
	String s = f.getName().toLowerCase();
	if (changeSuffixToButton && s.endsWith(".snippet")) {
	    // The new name is built from the lowercased name, so "Logo.SNIPPET" becomes "logo.button",
	    // not "Logo.button".
	    int dot = s.lastIndexOf('.');
	    s = s.substring(0, dot) + ".button"; 
	    File renamed = new File (f.getParentFile(), s);
	    f.renameTo(renamed);
	    f = renamed;
	}
	s = f.getName().toLowerCase();
	    
	if (s.endsWith(".button") || s.endsWith(".snippet")) {
	    System.out.println(">> " + f.getAbsolutePath());
	    VisualMember [] members = VisualMember.createVisualMember (f, null);
	    // Each file must hold exactly one member; more than one aborts the whole walk through the
	    // exception.
	    if (members.length > 1) {
		throw new RuntimeException ("Unexpected format in \"" + f.getName() + "\"");
	    }
	    members[0] = fixFile (members[0], s.endsWith("button"));
	    // This writes back over the same file and finishes before the file is counted.
	    members[0].setSupportsPreview (true);
	    XMLZipWriter writer = new XMLZipWriter(f, new XMLDocumentWrapper ((VisualMember) members[0].cloneNode(), f.getName(), f.getPath()));
	    writer.setFeedbackMonitor (null);
	    writer.run();
	    sum++;

	}
	return sum;
    }
	
    public static void main (String args[]) {
	final JFrame frame = new JFrame();
	JFileChooser fc = new JFileChooser();
	fc.setDialogType(JFileChooser.OPEN_DIALOG);
	// Only a directory can be chosen, and it is handed to fixFiles as the root of the walk.
	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	fc.showOpenDialog(frame);
	File f = fc.getSelectedFile();
	int choice = JOptionPane.showConfirmDialog(frame, Strings.Get("ExportVisualMemberEditor.ConvertSnippetsToButtons"));
	boolean convert = false;
	// Cancel, closing the dialog or choosing no directory ends without touching files; No still
	// rewrites files but keeps their suffixes.
	if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION || f == null) {
	    System.out.println ("Cancelled");
	} else {
	    if (choice == JOptionPane.YES_OPTION) {
		convert = true;
	    } else {
		convert = false;
	    }
	    System.out.println ("Convert: " + convert);
	    try {
		int count = fixFiles (f, frame, convert);
		JOptionPane.showMessageDialog (frame, Strings.Get("ExportVisualMemberEditor.SuccessfullyUpdated") + count + Strings.Get("ExportVisualMemberEditor.Files"));
	    } catch (Throwable t) {
		t.printStackTrace();
		JOptionPane.showMessageDialog (frame, Strings.Get("ExportVisualMemberEditor.Error") + t.getMessage());
	    } finally {
		System.out.println("Finished.");
		// Exits in every outcome once a walk has run, after the success or error message is
		// dismissed.
		System.exit (0);
	    }
	}
    }
    
    
    /**
     * Always returns a group: a non-group member is wrapped as the only child of a new group,
     * built from a clone of it.
     */
    protected static VisualGroup fixFile (VisualMember member, boolean shouldConvertToButton) {
	if (!(member instanceof VisualGroup)) {
	    member = VisualGroup.createGroup(new VisualMember[] {(VisualMember) member.cloneNode()});
	}
	VisualGroup g = (VisualGroup) member;
	System.out.println("Created " + g.getClass().getName());
	if (shouldConvertToButton) {
	    // The button outline is the union of the outlines of direct group, shape and image
	    // children; text and scroll pane children are not part of it.
	    Area outline = null;
	    VisualMember m;
	    for (int i = 0; i < g.getChildCount(); i++) {
		m = (VisualMember) g.getChildAt(i);
		if (m instanceof VisualGroup || m instanceof VisualShape || m instanceof VisualImage) {
		    if (outline == null) {
			outline = new Area (m.getOutline (true));
		    } else {
			outline.add (new Area (m.getOutline (true)));
		    }
		}
	    }
	    if (outline != null) {
		for (int i = g.getChildCount() - 1; i >= 0; i--) {
		    m = (VisualMember) g.getChildAt(i);
		    if (m instanceof VisualScrollPane || m instanceof VisualTextBox) {
			// Text boxes and scroll panes whose bounding box is not fully inside the outline are
			// clipped to it. For example, with a square shape from 0 to 100 and a text box
			// reaching 120, the text box gets clipped.
			if (!outline.contains(MiscAWT.getBounds(m.getOutline(true), null, null))) {
			    m.setClipping (outline);
			}
		    }
		}
	    }
	    g.setValue ("button", Boolean.TRUE);
	}
	// Cached data is cleared and the outline recomputed so the group reflects the new children,
	// clipping and button flag.
	g.clearCachedInfo(true, true);
	g.getOutline(true);
	return g;
    }
	
    /**
     * Export a visual member
     */
    public static void export (final VisualMember v, final File dest, final JFrame host, final File saveDirectory, final String exportType) {
	// Preview support is forced on while exporting. The previous value is restored on the member
	// afterwards and applied to the written clone after a successful write.
	final boolean prev = v.supportsPreview();
	v.setSupportsPreview (true);
	try {
	    File destination = dest;
	    String name = v.getName();
	    String exportAs = Strings.Get("ExportVisualMemberEditor.ExportDialogTitle");
	    if (destination == null) {
		// A saved directory for this dialog title wins; the given directory only seeds it when
		// none is stored yet.
		if (MiscFileDialog.getDefaultDirectory(exportAs) == null && saveDirectory != null) {
		    MiscFileDialog.setDefaultDirectory(exportAs, saveDirectory);
		}
		destination = MiscFileDialog.saveFileDialog (destination, host, exportAs, name, exportType);
	    }
		
	    if (destination == null) {
		throw new UserCancelledException();
	    }
	    final File save = destination;
		
	    // The clone is taken when the thread runs, not when export is called, so the member's
	    // state at that moment is what gets written.
	    Thread t = new Thread () {
		    public void run() {
			try {Thread.sleep (20);} catch (Exception ex) {Thread.yield();} //Ensure dialog has cleared
			FeedbackMonitor fm = null;
			try {
			    VisualMember copy = (VisualMember) v.cloneNode();
			    XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper (copy, save.getName(), save.getPath()));
			    // A progress monitor is shown only when the host is an application frame;
			    // otherwise the writer runs with a null monitor.
			    if (host instanceof ApplicationFrame) {
				String message = Strings.Get("ExportVisualMemberEditor.ExportMessage");
				fm = ((ApplicationFrame) host).showFeedbackMonitor (message, message);
				fm.setProgress(0);
				try {Thread.sleep (50);} catch (Exception ex) {Thread.yield();} //Ensure dialog has appeared
			    } 
			    writer.setFeedbackMonitor (fm);
			    writer.run();
					
			    copy.setSupportsPreview(prev);
			    // Runs only after a successful write, so a failed write does not trigger the file
			    // refresh.
			    CoolShapes.global.updateFiles();
			} catch (UserCancelledException e) {
			} catch (Exception ex) {
			    ErrorManager.showErrorDialog(Strings.Get("ExportVisualMemberEditor.ExportSaveError") + ex.getLocalizedMessage());
			    ErrorManager.println(ex);
			} finally {
			    v.setSupportsPreview (prev);
			    if (fm != null) {
				fm.finish();
			    }
			}
		    }
		};
	    t.start();
		
	} catch (UserCancelledException e) {
	    v.setSupportsPreview (prev);
	} catch (Exception e) {
	    v.setSupportsPreview (prev);
	    ErrorManager.showErrorDialog(Strings.Get("ExportVisualMemberEditor.ExportSaveError") + e.getLocalizedMessage());
	    ErrorManager.println(e);
	}
    }
	
    protected void export (VisualMember v) {
	// With no selected document editor there is no frame to anchor the dialog, so nothing is
	// exported.
	DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
	if (docEditor == null) return;
	export (v, null, docEditor.getRootFrame());
    }
	
    public boolean shouldShow() {
	return acceptsAllInSelection(true);
    }
	
    public boolean acceptsObject (DocumentNode obj) {
	if (obj instanceof VisualMember) {
	    return true;
	} else {
	    return false;
	}
    }

    public JPanel getPanel() {
	return null;
    }

    /**
     * The raw selection is counted, not the filtered roots, so the item is enabled as soon as any
     * selected node is a visual member.
     */
    public void updatePanel() {
	Object [] obj = selectionModel.getSelection();
	int visualMemberCount = 0;
	for (int i = 0; i < obj.length; i++) {
	    if (obj [i] instanceof VisualMember) {
		visualMemberCount++;
	    }
	}
	exportItem.setEnabled (visualMemberCount > 0);
    }

    public void updateObjectMenu(JMenu menu) {
	// A separator is added only when the menu already holds items, so the export item never
	// follows a leading separator.
	if (menu.getItemCount() > 0) {
	    menu.addSeparator();
	}
	menu.add(exportItem);
    }

    public void updateEditorLocale (Locale l) {
	exportItem.updateLocale(l);
    }
}
