/*
 * Library browser panel for the frames editor: it extends LibraryPanel to limit the file types
 * listed, add a transitions folder, and turn a chosen library item into content on the window's
 * current canvas. fileSelected works on its own thread: transitions and audio go straight to the
 * window, while other files and URLs are loaded as visual members under a feedback monitor and
 * added at the drop point. A right-click builds a contextual menu from the label's own items plus
 * a set-fill item. Choosing that item uses the label saved in clickedObject: it downloads the
 * image if needed, builds a texture paint and applies it as one SetFillAction to the chosen
 * canvases.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Fillable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.transition.Transition;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class FRLibraryPanel extends LibraryPanel {

  /**
   * Window that receives added content and supplies the canvas, feedback monitors, selection model
   * and document editor.
   */
  FRWindow frame;
  
  /**
   * Joins the image, Twist, snippet, Pixie, IB, text/rtf/m4p and audio filters under one localized
   * description; getSupportedFilenameFilter returns it.
   */
  FilenameFilter combinedFilter = new CombinedFilenameFilter(
      new FilenameFilter[] { 
          ImageUtilities.getFilenameFilter(),
          Tech4Learning.getTwistFileFilter(),
          new SuffixFileFilter(new String[] {"snippet"} ),
          Tech4Learning.getPixieFileFilter(),
          Tech4Learning.getIBFileFilter(),
          new SuffixFileFilter(new String[] {"txt", "rtf", "m4p"} ),
          AudioUtilities.getFilenameFilter()
      },
      Strings.Get("LibraryPanel.SupportedTypesFilter")
  );
  
  public FRLibraryPanel(FRWindow frame) {
    super(frame);
    this.frame = frame;
  }
  
  /**
   * Every query built by this panel is limited to exact matches; everything else is set up by the
   * superclass.
   */
  public LibraryQuery makeLibraryQuery(String query, Object parent) {
    LibraryQuery lq = super.makeLibraryQuery(query,parent);
    lq.setExactMatchesOnly(true);
    return lq;
  }
  
  /**
   * Matching ignores case, so "M4B" and "m4p" give false, and any other suffix, such as "png",
   * gives true.
   */
  public boolean isFileSuffixSupported(String suffix) {
    if(suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b")) return false;
    return true;
  }
  
  public void buildSpecialFolders() throws Exception {
    super.buildSpecialFolders();
    // Reads the roaming preference and treats a missing key as true, so the transitions folder is
    // shown unless turned off.
    if(PreferenceManager.roaming.getBoolean(KEY_TRANSITIONS, true)) {
      addSpecialFolder(new FramesTransitionLibraryObject.Folder(),false);
    }
  }
  
  /**
   * Special folders offered by this panel, in this order.
   */
  protected String[] getSpecialKeys() {
    return new String[] {
        KEY_MYDOCUMENTS,
        KEY_MYPICTURES,
        KEY_MYVIDEOS,
        KEY_MYMUSIC,
        KEY_ANIMATIONS,
        KEY_BUTTONS,
        KEY_CLIPART,
        KEY_PHOTOS,
        KEY_SOUNDS,
        KEY_TUTORIALS
    };
  }

  /**
   * Clip art gets weight 1; every other key keeps the weight the superclass gives it.
   */
  public int getSpecialFolderWeight(String key) {
    if(KEY_CLIPART.equals(key)) return 1;
    return super.getSpecialFolderWeight(key);
  }

  protected boolean addMediaServerToRoot() { return false; };
  /**
   * Loading runs on a new thread so the caller is not blocked; a non-null name replaces the loaded
   * members' names, and p2 is passed to the window as the place to add them.
   */
  public void fileSelected(final String name, final Object obj, final Point2D p2) {
    Thread t = new Thread() {
      public void run() {
        FeedbackPanel pm = null;
        try {
          boolean isTransitionCanvas = false;
          // On a transition canvas, files and URLs that are not audio load nothing, because m
          // stays null.
          if(frame.getCanvas() instanceof TransitionCanvas) {
            isTransitionCanvas = true;
          }
          
          VisualMember[] m = null;
          // A transition is added with its default option and the method returns; pm is still null
          // here, so finally does nothing.
          if(obj instanceof Transition) {
            Transition transition = (Transition) obj;
            frame.addTransition(transition,transition.getDefaultOption());
            return;
          }
          else if(obj instanceof File) {
            File f = (File) obj;
            // Audio is picked out by the audio filename filter and handed to the window instead of
            // being loaded as visual members.
            if(AudioUtilities.getFilenameFilter().accept(f)) {
              frame.addAudioFile(f, name);
              return;
            }
            
            if(!isTransitionCanvas) {
              pm = frame.showFeedbackMonitor(
                  Strings.Get("importingFilesMessage2",MiscIO.getFileNameWithoutSuffix(f)),
                  Strings.Get("LoadingFileDialogTitle"));
              // One file can produce several visual members, and all of them are renamed and added
              // below.
              m = VisualMember.createVisualMember(f,pm);
              pm.setProgress(0);
            }
          }
          else if(obj instanceof ExtendedURL) {
            ExtendedURL url = (ExtendedURL) obj;
            // For URLs the audio test uses the suffix of the URL's file name, because there is no
            // local file to check.
            if(AudioUtilities.getFilenameFilter().acceptsExtension(MiscIO.getSuffix(url.getFileName(),true))) {
              frame.addAudioFile(url,name);
            }
            else if(!isTransitionCanvas) {
              pm = frame.showFeedbackMonitor(
                  name,
                  Strings.Get("LibraryDownloadingFileDialogTitle")
              );
              pm.setProgress(0);
              m = VisualMember.createVisualMember(url,pm);
              pm.setProgress(0);
            }
          }
          if(m != null && m.length > 0) {
            if(name != null) {
              // Each member is unlocked only while its name and "library member" value are set,
              // then locked again if it was locked before, so its lock state is kept.
              for(int i=0;i<m.length;i++) {
                boolean l = m[i].isLocked();
                m[i].setLocked(false);
                m[i].setName(name);
                m[i].setValue("library member","true",true);
                if(l) m[i].setLocked(true);
              }
            }
            // A cancel is only checked after loading finishes; the exception is caught below, and
            // finally still closes the monitor.
            if(pm != null && pm.isCancelled()) throw new UserCancelledException();
            if(pm  != null)
              pm.setIndeterminate(true);
            frame.add(m,p2,0,false,true,false,pm);
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        finally {
          // Closes the monitor on every exit path, including a cancel and a failed load.
          if(pm != null) pm.finish();
        }
      }
    };
    t.start();
  }
  
  protected String getRegCode() {
    return FRRegistrar.global.getCode(false);
  }
  
  protected FilenameFilter getSupportedFilenameFilter() {
    return combinedFilter;
  }

  protected void updateListCellRenderer() {
    // Only list mode sets a 32x32 rendering size; other view modes keep the size they already
    // have.
    if(viewMode == ResourceLabelListCellRenderer.LIST_MODE)
      listCellRenderer.setRenderingSize(new Dimension(32,32));
  }
  
  /**
   * A single popup is reused: showContextualMenu clears it and fills it again on each right-click.
   */
  JPopupMenu contextualMenu = new JPopupMenu();
  LocalizedMenuItem setFillMenu;
  
  /**
   * Only the set-fill item is handled here; items supplied by labels carry their own listeners.
   */
  ActionListener menuActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if(src == setFillMenu) {
        doSetFill();
      }
    }
  };

  // Shows the contextual menu at the given location; posted to the event queue.
  class ShowContextualMenuRunnable implements Runnable {
    Point mouseLoc;
    public ShowContextualMenuRunnable(Point p) {
      this.mouseLoc = p;
    }
    public void run() {
      // Coordinates are relative to the list component.
      contextualMenu.show(list,mouseLoc.x,mouseLoc.y);
    }
  }
  
  /**
   * Set by showContextualMenu and read later by _doSetFill, often on a worker thread.
   */
  private Object clickedObject = null;

  protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
    // Remember the clicked label for the menu actions.
    clickedObject = selectedLabel;
    
    // The set-fill item is created once, on first use, and is reused after that.
    if(setFillMenu == null) {
      setFillMenu = new LocalizedMenuItem(Strings.getDefaultStrings(),"LibraryPanel.SetPageFill");
      setFillMenu.addActionListener(menuActionListener);
    }
    contextualMenu.removeAll();
    if(selectedLabel instanceof LibraryResourceLabel &&
        ((LibraryResourceLabel) selectedLabel).getContextualMenuItems() != null) {
      JMenuItem[] items = ((LibraryResourceLabel) selectedLabel).getContextualMenuItems();
      for(int i=0;i<items.length;i++) contextualMenu.add(items[i]);
    }    

    // Now add our own standard items.
    if(canSetFill(selectedLabel)) {
      // A separator is added only when label items came before it.
      if(contextualMenu.getComponentCount() > 0) contextualMenu.addSeparator();
      contextualMenu.add(setFillMenu);
    }

    // An empty menu is never shown; showing is posted to the event queue once the size is set.
    if(contextualMenu.getComponentCount() > 0) {
      contextualMenu.setSize(contextualMenu.getPreferredSize());
      Runnable runnable = new ShowContextualMenuRunnable(loc);
      SwingUtilities.invokeLater(runnable);
    }
  }

  // Only non-container labels pointing at a supported image can be used as a fill.
  private boolean canSetFill(ResourceLabel selectedLabel) {
    if(selectedLabel == null) return false;
    if(selectedLabel.isContainer()) return false;
    Object selObject = selectedLabel.getObject();
    if(selObject instanceof File) {
      return ImageUtilities.accepts((File) selObject);
    }
    else if(selObject instanceof ExtendedURL) {
      return ImageUtilities.accepts(((ExtendedURL) selObject).getURL());
    } else if(selObject instanceof URL) {
      return ImageUtilities.accepts((URL) selObject);
    }
    else {
      // Object types that are not handled are logged, and set-fill is left out of the menu.
      System.err.println("Can't set fill with label: "+selectedLabel.getName());
      System.err.println("    "+selObject);
      return false;
    }
  }
  
  // When called on the event dispatch thread, the work is moved to a new
  // thread so the GUI isn't tied up.
  private void doSetFill() {    
    Runnable r = new Runnable() {
      public void run() {
        _doSetFill();
      }
    };
    
    if(SwingUtilities.isEventDispatchThread()) {
      Thread t = new Thread(r,"Setting Fill");
      t.start();
    }
    else r.run();
  }
  
  private void _doSetFill() {
    File fillFile = null;
    // Uses the label saved when the menu was opened, not the current selection.
    ResourceLabel selectedLabel = (ResourceLabel) clickedObject;    
    if(selectedLabel == null) return;
    if(selectedLabel.isContainer()) return;
    
    FeedbackMonitor fm = null;
    Object selObject = selectedLabel.getObject();
    if(selObject instanceof File) {
      fillFile = (File) selObject;
    }
    // An ExtendedURL is unwrapped so the URL branch below downloads it; a plain File needs no
    // download and no monitor.
    if(selObject instanceof ExtendedURL) {
      selObject = ((ExtendedURL) selObject).getURL();
    }
    if(selObject instanceof URL) {
      // Download the image, showing progress.
      URL url = (URL) selObject;

      fm = frame.showFeedbackMonitor(
              Strings.Get("IO.DownloadingFileMessageColon")+selectedLabel.getText(),
              Strings.Get("IO.DownloadingFileMessage")
      );
      try {
        // If the download fails, the error is printed and fillFile stays null; the method then
        // carries on.
        fillFile = MiscIO.downloadURL(url,null,fm);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    // After a cancelled download, the monitor is closed and no fill is applied.
    if(fm != null && fm.isCancelled()) {
      fm.finish();
      return;
    }
    if(fm  != null) fm.setIndeterminate(true);
    
    VisualCanvas leadingSelection = frame.getCanvas();
    Paint oldPaint = null;
    Rectangle2D rectangle = leadingSelection.getBounds();
    // The old paint is read only when the canvas is Fillable; otherwise null is passed on.
    if(leadingSelection instanceof Fillable) {
      oldPaint = leadingSelection.getFill();
    }
    Paint newPaint = SetFillAction.getTexturePaint(fillFile, oldPaint, rectangle, frame, true, leadingSelection.getWidth(), leadingSelection.getHeight());

    
    if(fm != null) fm.finish();

    // OK, get all of the selected DocumentNodes, and include only VisualCanvas objects.
    // Use the current canvas alone if it is not part of the selection.
    try {
      DocumentNode[] sel = frame.getSelectionModel().getSelection();
      // The VisualCanvas class is looked up once and kept in the static field; if it cannot be
      // found, a NoClassDefFoundError is thrown.
      Class c = visualCanvasClass;
      if (c == null) {
        try {
          c = Class.forName("com.t4l.visual.VisualCanvas");
        } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
        }
        visualCanvasClass = c;
      }
      DocumentNode[] filteredSel = DocumentNodeUtils.isolateInstancesOf(sel, c);
      final DocumentNode curCanvas = frame.getCanvas();
      boolean curCanvasInSelection = false;
      for (int ctr = 0; ctr < filteredSel.length; ctr++) {
        if (filteredSel[ctr] == curCanvas) {
          curCanvasInSelection = true;
          break;
        }
      }
      // Example: if canvases A and B are selected and B is current, both get the fill; if C is
      // current but not selected, only C gets it.
      DocumentNode[] framesToUse = curCanvasInSelection ? filteredSel : new DocumentNode[] {curCanvas};
      // Forward that filtered selection onto the Set Fill action.
      DocumentEditor docEditor = frame.getDocumentEditor();
      // The action is run through the editor's action manager and stamped with the current time.
      SetFillAction action = new SetFillAction(docEditor, framesToUse, newPaint, new Long(System.currentTimeMillis()));
      docEditor.getActionManager().perform(action);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Filled in on first use by _doSetFill.
   */
  static Class visualCanvasClass;
}
