/*
 * An abstract Swing panel for browsing a media library. Its home view lists the special folders;
 * from there the user can open containers, run searches, switch to a camera preview card, and add
 * the chosen item to the page by double-click, Enter, the add button or a drag. Every navigation
 * goes through populateList, which cancels the running UpdateListThread and starts a new one. That
 * thread lists children or search results off the event thread and passes labels through
 * needToAddVector, which the event thread drains into the sorted model. The loader threads and the
 * event thread share loadObject, currentDirectory, lastDirectory, specialFolders and
 * continuePopulation, and updateControls derives every button's enabled state from them. Special
 * folders are rebuilt by _buildFolders from fixed keys, roaming preferences and optional online
 * sources, and specialFoldersTable caches the created objects from one rebuild to the next.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SimpleSpellCheck;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.Transition;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Subclasses must implement isFileSuffixSupported, getRegCode and getSupportedFilenameFilter. They
 * can also override the allow* hooks, getSpecialKeys, getSpecialFolderWeight, makeLibraryQuery and
 * createTransferable to change which roots appear and how items are searched and dragged.
 */
public abstract class LibraryPanel extends JPanel implements Localizable {

  /**
   * Roaming preference key under which the view mode is stored; getViewMode reads it with icon
   * mode as the default, and setViewMode writes it.
   */
  public static String MODE_KEY = "librarypanel.iconmode";

  Strings labelstrings;
  /**
   * These labels are read once from the default Strings when the panel is built and read again by
   * updateLocale; each error message joins its two strings with a blank line between them.
   */
  String OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
  String ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");
  String PICS_CONNECTION_ERROR = Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage1")+"\n\n"+ Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage2");
  String MEDIASERVER_CONNECTION_ERROR = Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage1")+"\n\n"+ Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage2");

  protected ApplicationFrame frame;
  DocumentManager doc;
  SelectionModel selectionModel;

  /**
   * Switches the shared default Strings to the new locale, then reloads every cached label and
   * tooltip, because those were copied into fields and widgets as plain text rather than looked up
   * on each use.
   */
  public void updateLocale(Locale l) {
    Strings.getDefaultStrings().setLocale(l);

    OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
    ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");
    PICS_CONNECTION_ERROR = Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage1")+"\n\n"+ Strings.Get("LibraryPanel.Pics4LearningConnectionErrorMessage2");
    MEDIASERVER_CONNECTION_ERROR = Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage1")+"\n\n"+ Strings.Get("LibraryPanel.MediaServerConnectionErrorMessage2");

    searchLabel.setText(Strings.Get("LibraryPanel.SearchLabel")+":");
    searchButton.setToolTipText(Strings.Get("LibraryPanel.SearchButtonTooltip"));
    homeButton.setToolTipText(Strings.Get("LibraryPanel.HomeButtonTooltip"));
    backButton.setToolTipText(Strings.Get("LibraryPanel.BackButtonTooltip"));
    browseButton.setToolTipText(Strings.Get("LibraryPanel.BrowseButtonTooltip"));

    // The view menu exists only after addViewControls has been called, so a panel with no view
    // menu skips these labels.
    if (viewMenu != null) {
      viewMenu.setText(Strings.Get("LibraryPanel.ViewMenu"));
      viewListItem.setText(Strings.Get("LibraryPanel.ViewMenuItemListView"));
      viewIconsItem.setText(Strings.Get("LibraryPanel.ViewMenuItemIconView"));
    }

    // Emptying the cache makes the next folder build create new root objects, so their names are
    // taken in the new locale; the home view is then loaded again.
    specialFoldersTable.clear();
    populateList(null);
  }

  /**
   * Sentinel that populateList treats as home, like null. It is compared by reference, so only
   * this exact object counts, not another string with the same text.
   */
  static String HOME_KEY = "home";
  ToolbarButton homeButton;
  ToolbarButton backButton;
  ToolbarButton browseButton;
  ToolbarButton cameraButton;

  protected JPanel cardPanel;
  protected JScrollPane scrollingList;
  public DragListSticker list;
  ConnectionPanel conPanel;
  /**
   * Sorted model behind the list. run_update replaces its comparator for each directory or query
   * it loads.
   */
  ImageySortedListModel model;
  Comparator defaultComparator;

  protected ResourceLabelListCellRenderer listCellRenderer;

  String[] groups;

  /**
   * Calls checkIn on each FileLabel as it leaves the model, both on single removal and on
   * clearing, so every label is checked in before it is dropped.
   */
  static class ImageySortedListModel extends SortedListModel {
    final LibraryPanel libraryPanel;
    ImageySortedListModel(LibraryPanel panel) {
      libraryPanel = panel;
    }
    private void checkIn(Object o) {
      if (o instanceof FileLabel) {
        ((FileLabel)o).checkIn();
      }
    }
    public void removeAllElements() {
      // Reads the panel's model field, which the constructor sets to this same instance, so the
      // loop walks this model's own elements before they are cleared.
      int s = libraryPanel.model.getSize();
      for (int i=0; i<s; i++) {
        checkIn(libraryPanel.model.getElementAt(i));
      }
      super.removeAllElements();
    }
    public boolean removeElement(Object element) {
      checkIn(element);
      return super.removeElement(element);
    }
  }

  // pointers to directories
  public Object currentDirectory = null;
  Object lastDirectory = null;
  Object homeDirectory = null;

  // search stuff
  JLabel searchLabel = new JLabel(Strings.Get("LibraryPanel.SearchLabel") + ":");
  protected JTextField searchField;
  protected JButton searchButton;
  protected ImageIcon searchIcon;
  protected ImageIcon cancelIcon;
  JLabel scrollHeader;


  /**
   * Root objects shown at home and searched by searchSpecialFolders; both _buildFolders and
   * addSpecialFolder fill it.
   */
  protected Vector specialFolders = new Vector();
  /**
   * Parents of the roots, as ResourceObjects from buildSpecialFolders and as Files from
   * addSpecialFolder; getParentObject checks both forms so Back never climbs above a root.
   */
  protected Vector specialFoldersParents = new Vector();
  /**
   * Roots whose key exists but is switched off. buildSpecialFolders uses them to hide media server
   * categories that share a name with a hidden folder.
   */
  protected Vector ignoredFolders = new Vector();
  /**
   * Cache of created root objects, keyed by special-folder key, by absolute path for preference
   * directories, or by fixed id strings for the online sources.
   */
  protected Hashtable specialFoldersTable = new Hashtable();

  /**
   * Accepts graphic files, as defined by Tech4Learning's filter, plus files ending in txt or rtf.
   */
  FilenameFilter combinedFilter = new CombinedFilenameFilter(
    new FilenameFilter[] {
      Tech4Learning.getGraphicFileFilter(),
      new SuffixFileFilter(new String[] {"txt", "rtf"})
  }, Strings.Get("LibraryPanel.SupportedTypesFilter"));


  /**
   * True while an update thread is populating the list. cancelAction sets it false, and the search
   * button reads it to decide whether a press cancels the load or starts a new search.
   */
  boolean continuePopulation = true;

  // buttons
  JButton addSticker;

  int DEFAULT_ICON_SIZE = 32;

  /**
   * Lock taken by run_update, so only one UpdateListThread clears and fills the model at a time,
   * even when a new thread starts before the cancelled one has finished.
   */
  private final Object synchronizationLock = new Object();

  protected DVCameraLibraryObject cameraLibraryObject;
  private JPanel cameraPanel;

  /**
   * Counter that stays above zero while code sets the view menu checkboxes; actionListener then
   * ignores the events those changes fire, so the mode is not set a second time.
   */
  int adjustingControls = 0;
  /**
   * One listener for the add button, the list, item labels, toolbar buttons and view menu items;
   * it branches on the event source.
   */
  protected ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (adjustingControls > 0) return;

      if (e.getSource() == addSticker) {
        itemSelected(null);
      }
      // enter
      else if (e.getSource() == list) {
        itemSelected(null);
      }
      else if (e.getSource() instanceof LibraryResourceLabel) {
        String command = e.getActionCommand();
        LibraryResourceLabel lfl = (LibraryResourceLabel)e.getSource();
        // A label's play command is handled elsewhere and is ignored here; any other command from
        // a label opens or adds the selected item, as Enter does.
        if (command.equals("play "+lfl.getText())) {
        }
        else {
          itemSelected(null);
        }
      }
      else {
        if (e.getSource() == backButton) {
          // Back loads the parent that getParentObject allows; a null result loads the home view.
          populateList(getBackButtonObject());
        }
        else if (e.getSource() == homeButton) {
          populateList(null);
        }
        else if (e.getSource() == searchButton) {
          // While a load is running the search button acts as a stop button. Otherwise a non-empty
          // field starts a search whose parent is the current directory.
          if (continuePopulation) {
            cancelAction(currentUpdateThread, true);
          }
          else {
            String t = searchField.getText();
            if (t != null && t.length() > 0) {
              scrollHeader.setText(" ");
              populateList(makeLibraryQuery(t, currentDirectory), true);
            }
          }
        }
        else if (e.getSource() == browseButton) {
          // A cancelled file dialog throws UserCancelledException, which leaves f null, so nothing
          // is added.
          File f = null;
          try {
            f = browseForFile();
          }
          catch (UserCancelledException ex) {}
          if (f != null) {
            fileSelected(f.getName(), f, null);
          }
        }
        else if (e.getSource() == cameraButton) {
          // The toggle's selected state after the click decides the card: selected loads the
          // camera object, unselected loads home.
          if (!cameraButton.isSelected()) {
            populateList(null);
          }
          else {
            populateList(cameraLibraryObject);
          }
        }
        else if (e.getSource() == viewListItem) {
          // The two view items are kept mutually exclusive by hand before the mode is applied.
          viewListItem.setSelected(true);
          viewIconsItem.setSelected(false);
          setViewMode(ResourceLabelListCellRenderer.LIST_MODE);
        }
        else if (e.getSource() == viewIconsItem) {
          viewListItem.setSelected(false);
          viewIconsItem.setSelected(true);
          setViewMode(ResourceLabelListCellRenderer.ICON_MODE);
        }
      }
    }
  };

  /** Opens a file dialog filtered to the supported file types and returns
  * the chosen File; throws a UserCancelledException if none was chosen.
  **/
  protected File browseForFile() {
    File file = MiscFileDialog.openFileDialog(null, frame,
        getSupportedFilenameFilter(), Strings.Get("LibraryPanel.FileChooser"));
    if (file == null) throw new UserCancelledException();
    return file;
  }

  /**
   * Target of the Back button: the allowed parent of what is shown now, or null for home.
   */
  private Object getBackButtonObject() {
    return getParentObject(currentDirectory);
  }

  /**
   * Returns the parent only when it is itself a special folder, or when it wraps a non-null object
   * and is not the parent of any root; otherwise it returns null, meaning home. For example,
   * opening a root folder and asking for its parent finds that parent in specialFoldersParents and
   * returns null, so Back goes home. A non-ResourceObject argument, or an exception from
   * getParentObject, also gives null.
   */
  public Object getParentObject(Object obj) {
    if (obj != null) {
      ResourceObject parent = null;
      if (obj instanceof ResourceObject) {
        try {
          parent = ((ResourceObject)obj).getParentObject();
        }
        catch (Exception e) {
          e.printStackTrace();
          parent = null;
        }
      }
      // The parent may be listed either as the ResourceObject itself or by the object it wraps,
      // because the vectors hold both kinds of entry.
      boolean parentIsSpecialFolder = (parent != null && (specialFolders.contains(parent) || specialFolders.contains(parent.getObject())));
      if (parentIsSpecialFolder) {
        return parent;
      }
      else if (parent != null && parent.getObject() != null && ! specialFoldersParents.contains(parent) && ! specialFoldersParents.contains(parent.getObject())) {
        return parent;
      }
      else {
        return null;
      }
    }
    return null;
  }

  /**
   * Recomputes the enabled and visible state of every toolbar control from controlsEnabled,
   * currentDirectory, specialFolders, loadObject and camera mode, and sets the header text.
   * Because the method is synchronized, it shares its monitor with _buildFolders.
   */
  private synchronized void updateControls() {
    // The controls are changed on the event dispatch thread (the look and feel refuses other
    // threads); calls from the loading threads are queued there.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() { updateControls(); }
        }
      );
      return;
    }
    try {
    // Home and Back are enabled only when a directory other than home is shown.
    boolean directoryButtonsEnabled = (controlsEnabled && currentDirectory != null && ! currentDirectory.equals(homeDirectory) );
    // With exactly one root, the home view already lists that root's children (see run_update), so
    // when Back would lead home it would only reload the same listing; both buttons are disabled
    // in that case. Searches are exempt.
    if (directoryButtonsEnabled && specialFolders.size() == 1 && ! (currentDirectory instanceof LibraryQuery)) {
      if (getBackButtonObject() == null) {
        directoryButtonsEnabled = false;
      }
    }

    boolean searchFieldEnable = (controlsEnabled && (specialFolders != null && ! specialFolders.isEmpty()) );
    boolean searchButtonEnable = (controlsEnabled && (specialFolders != null && ! specialFolders.isEmpty()) );

    boolean browseButtonEnable = (controlsEnabled);
    boolean cameraButtonEnable = (controlsEnabled);
    // In camera mode Home and Back stay enabled so the user can leave the camera card.
    boolean homeButtonEnable = (directoryButtonsEnabled || isCameraMode());
    boolean backButtonEnable = (directoryButtonsEnabled || isCameraMode());

    // navigation is disabled while a search is being loaded
    if (loadObject instanceof LibraryQuery) {
      cameraButtonEnable = false;
      homeButtonEnable = false;
      backButtonEnable = false;
      browseButtonEnable = false;
    }

    // If the focus owner is a control about to be disabled, focus is moved off it first, and the
    // whole method is posted again so the new states are applied after the focus change has taken
    // effect.
    KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component f = km.getFocusOwner();

    // search for an illegal focus item and move
    // the focus out of it.
    boolean badness = true;
    if (f == searchField && ! searchFieldEnable) {
      km.focusPreviousComponent(f);
    }
    else if (f == searchField && ! searchFieldEnable) {
      km.focusPreviousComponent(f);
    }
    else if (f == browseButton && ! browseButtonEnable) {
      km.focusPreviousComponent(f);
    }
    else if (f == cameraButton && ! cameraButtonEnable) {
      km.focusPreviousComponent(f);
    }
    else if (f == homeButton && ! homeButtonEnable) {
      km.focusPreviousComponent(f);
    }
    else if (f == backButton && ! backButtonEnable) {
      km.focusPreviousComponent(f);
    }
    else {
      badness = false;
    }

    if (badness) {
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() { updateControls(); }
        }
      );
      return;
    }

    searchField.setEnabled(searchFieldEnable);
    searchButton.setEnabled(searchButtonEnable);
    // Puts back the search icon in case run_update had swapped in the cancel icon.
    searchButton.setIcon(searchIcon);

    browseButton.setEnabled(browseButtonEnable);

    // The camera button's visibility is updated only once the camera probe has finished; before
    // that the constructor's background job controls it.
    if  (cameraLibraryObject != null && cameraLibraryObject.isTested()) {
      cameraButton.setVisible(allowDVCamera() && ! cameraLibraryObject.isMissing());
    }
    cameraButton.setEnabled(cameraButtonEnable);
    cameraButton.setSelected(isCameraMode());
    homeButton.setEnabled(homeButtonEnable);
    backButton.setEnabled(backButtonEnable);

    if (directoryButtonsEnabled) {
      String cdir = "";
      if (currentDirectory instanceof ResourceObject) {
        cdir = ((ResourceObject)currentDirectory).getName();
      }
      else if (currentDirectory instanceof LibraryQuery) {
        cdir = Strings.Get("LibraryPanel.SearchResultLabel")+" "+((LibraryQuery)currentDirectory).getQuery();
      }
      // A header longer than 40 characters is blanked rather than truncated; for example, the
      // search label plus a 45-character query shows an empty header.
      if (cdir != null && cdir.length() > 40) {
        cdir = " ";
      }
      scrollHeader.setText(cdir);
    }
    else {
      scrollHeader.setText(" ");
    }
    }
    catch (Exception e) {
    }
  }

  /**
   * The first layout pass that sees a non-zero viewport width runs update(), because createLabel
   * sizes icon-mode cells from the viewport width. Exceptions from the layout itself are
   * swallowed.
   */
  boolean layedout = false;
  public void doLayout() {
    if (!layedout && scrollingList.getViewport().getVisibleRect().getWidth() > 0) {
      update();
      layedout = true;
    }
    try {
      super.doLayout();
    }
    catch (Exception e) {
      // layout failures are ignored
    }
  }

  public void update() {
    update(false);
  }

  /**
   * Resets viewMode to -1 so the stored preference is read again, then rebuilds the folders
   * through foldersRunnable, applies the view mode, reloads the current directory and refreshes
   * the controls. It fires lists.updated with the start and end times as the old and new values.
   */
  public void update(boolean force) {
    long start = System.currentTimeMillis();
    viewMode = -1;
    MiscAWT.runOffEventDispatchThread(true, foldersRunnable);
    updateListMode();
    populateList(currentDirectory, force);
    updateControls();
    firePropertyChange("lists.updated", start, System.currentTimeMillis());
  }

  /**
   * Hook that subclasses use to change the renderer; it runs before the renderer's mode is set.
   */
  protected void updateListCellRenderer() {}

  /**
   * Icon mode wraps cells across the width, list mode stacks them. A fixed cell height of -1 lets
   * each cell report its own height, and updateUI forces the list to measure again. The menu
   * checkboxes are then synced under adjustingControls.
   */
  final void updateListMode() {
    int mode = getViewMode();
    if (mode == ResourceLabelListCellRenderer.ICON_MODE) {
      list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    }
    else {
      list.setLayoutOrientation(JList.VERTICAL);
    }
    updateListCellRenderer();
    listCellRenderer.setMode(mode);
    list.setFixedCellHeight(-1);
    list.updateUI();
    if (viewListItem != null && viewIconsItem != null) {
      adjustingControls++;
      viewListItem.setSelected(mode == ResourceLabelListCellRenderer.LIST_MODE);
      viewIconsItem.setSelected(mode == ResourceLabelListCellRenderer.ICON_MODE);
      adjustingControls--;
    }
  }

  /**
   * Starts the folder build on a background thread unless one is already marked running; the flag
   * is set inside foldersRunnable itself.
   */
  private void buildFolders() {
    if (buildingFolders) return;
    Thread t = new Thread(foldersRunnable, "Building Library");
    t.start();
  }

  boolean buildingFolders = false;
  Runnable foldersRunnable =  new Runnable() {
    public void run() {
      buildingFolders = true;
      _buildFolders();
      buildingFolders = false;
    }
  };

  /**
   * Empties all three root vectors and fills them again through buildSpecialFolders, then adds
   * back the folders registered as permanent. If the build throws, the error is logged and the
   * roots collected so far are kept. The search controls are then updated on the event thread,
   * because their state depends on whether any root exists.
   */
  private synchronized void _buildFolders() {
    specialFolders.clear();
    specialFoldersParents.clear();
    ignoredFolders.clear();
    try {
      buildSpecialFolders();
      for (int i=0; i<addedSpecialFolders.size(); i++) {
        addSpecialFolder((ResourceObject)addedSpecialFolders.get(i), true);
      }
    }
    catch (Exception e) {
      ErrorManager.println(e);
    }

    if (SwingUtilities.isEventDispatchThread()) {
      updateSearchOptions();
    }
    else {
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            updateSearchOptions();
          }
        }
      );
    }
  }

  /**
   * Each widget is checked for null because the search widgets exist only when makeSearchPanel has
   * run, that is, when allowSearching returned true.
   */
  private void updateSearchOptions() {
    if (searchLabel != null) {
      searchLabel.setEnabled(controlsEnabled && ! specialFolders.isEmpty());
    }
    if (searchField != null) {
      searchField.setEnabled(controlsEnabled && ! specialFolders.isEmpty());
    }
    if (searchButton != null) {
      searchButton.setEnabled(controlsEnabled && ! specialFolders.isEmpty());
    }
  }
  boolean allowSearching = true;
  boolean shouldShowPics = true;
  boolean launchedPicsConnectionUpdateThread = false;
  boolean shouldShowMediaServer = true;
  boolean launchedMediaServerConnectionUpdateThread = false;

  private File activitiesRoot;

  // checks to see if a special folder or the camera is available.
  public boolean isAvailable() {
    // update() rebuilds the folders and reloads the list as a side effect, so this check is
    // expensive and changes what the panel shows.
    update();
    if (specialFolders.size() > 0 || allowDVCamera()) {
      return true;
    }
    return false;
  }

  private final boolean isShouldShowPics() {
    // Until the service has been probed this returns false and starts a probe thread. If the probe
    // finds the service available, a forced update is posted to the event thread and runs while
    // the controls are enabled, so the folders are built again with it.
    if (!Pics4Learning.isTested()) {
      if (!launchedPicsConnectionUpdateThread) {
        launchedPicsConnectionUpdateThread = true;
        Thread test = new Thread("Pics4Learning") {
          public void run() {
            shouldShowPics = Pics4Learning.isAvailable();
            launchedPicsConnectionUpdateThread = false;
            if (shouldShowPics) {
              // let the library panel revalidate itself
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (controlsEnabled) {
                    update(true);
                  }
                }
              });
            }
          }
        };
        test.start();
        launchedPicsConnectionUpdateThread = false;
      }
      return false;
    }
    else {
      return Pics4Learning.isAvailable();
    }
  }

  /**
   * Follows the same probe-then-refresh pattern as isShouldShowPics, except that the forced update
   * is posted whatever the probe finds; it returns false until MediaServer has been tested.
   */
  private final boolean isShouldShowMediaServer() {
    if (!MediaServer.isTested()) {
      if (!launchedMediaServerConnectionUpdateThread) {
        launchedMediaServerConnectionUpdateThread = true;
        Thread test = new Thread("Examplesoft Media Server") {
          public void run() {
            shouldShowMediaServer = MediaServer.isAvailable();
            // allow the library panel to revalidate itself
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (controlsEnabled) {
                  update(true);
                }
              }
            });
          }
        };
        test.start();
        launchedMediaServerConnectionUpdateThread = false;
      }
      return false;
    }
    else {
      return MediaServer.isAvailable();
    }
  }

  protected boolean allowSearching() {
    return true;
  }

  protected boolean allowBrowsing() {
    return true;
  }

  /**
   * Requires the key to be enabled and allowed by shouldAddKey before it asks whether the service
   * is reachable.
   */
  protected boolean allowPics4Learning() {
    if (shouldAddKey(KEY_PICS4LEARNING)) {
      return isShouldShowPics();
    }
    return false;
  }

  protected boolean allowMediaServer() {
    if (shouldAddKey(KEY_MEDIASERVER)) {
      return isShouldShowMediaServer();
    }
    return false;
  }

  /**
   * Hook: when true, the media server's top-level categories become home roots of their own
   * instead of being reached through a single server entry.
   */
  protected boolean addMediaServerToRoot() {
    return true;
  }

  /**
   * Walks up the ancestors through mediaRootTest. It returns "activities" when an ancestor's File
   * equals activitiesRoot, "tutorials" when an ancestor is a directory named tutorials in any
   * case, and "library" otherwise. For example, a file inside a Tutorials folder gives
   * "tutorials".
   */
  protected String getMediaServerRoot(ResourceObject resourceObject) {
    String specialObject = mediaRootTest(resourceObject);
    if (specialObject != null) return specialObject;
    return "library";
  }

  /**
   * Recursion ends when getParentObject returns null; each level checks the object it wraps before
   * moving to the next parent.
   */
  private String mediaRootTest(ResourceObject resourceObject) {
    if (resourceObject == null) return null;
    Object object = resourceObject.getObject();
    if (object instanceof File && activitiesRoot != null && activitiesRoot.equals(object)) {
      return "activities";
    }
    else if (object instanceof File) {
      File f = (File)object;
      if (f.isDirectory() && f.getName().equalsIgnoreCase("tutorials")) {
        return "tutorials";
      }
    }
    return mediaRootTest(resourceObject.getParentObject());
  }

  protected boolean allowIPhoto() {
    if (shouldAddKey(KEY_IPHOTO)) {
      return IPhotoUtilities.isIPhotoAvailable();
    }
    return false;
  }

  protected boolean allowITunes() {
    if (shouldAddKey(KEY_ITUNES)) {
      return ITunesUtilities.isITunesAvailable();
    }
    return false;
  }

  /**
   * Depends only on the key; the camera's actual presence is checked separately through
   * cameraLibraryObject.isMissing.
   */
  protected boolean allowDVCamera() {
    return shouldAddKey(KEY_DVCAMERA);
  }


  /**
   * Created on first use with a 160 by 120 preview size and then reused, so the constructor and
   * the camera button share one instance.
   */
  protected DVCameraLibraryObject getCameraLibraryObject() {
    if (cameraLibraryObject == null) {
      cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(160, 120), true, false);
    }
    return cameraLibraryObject;
  }


  /**
   * Any URL containing a question mark counts as a query; for example, one ending in ?cat=3 is
   * browsed as a container instead of being added or dragged as a single item.
   */
  public boolean urlIsQuery(URL url) {
    String s = url.toString();
    if (s.indexOf("?") != -1) {
      return true;
    }
    return false;
  }




  // key values
  // default folders
  public static String KEY_MYDOCUMENTS = "library.mydocuments";
  public static String KEY_DESKTOP = "library.mydesktop";
  public static String KEY_MYPICTURES = "library.mypictures";
  public static String KEY_MYVIDEOS = "library.myvideos";
  public static String KEY_MYMUSIC = "library.mymusic";
  public static String KEY_ANIMATIONS = "library.animations";
  public static String KEY_BUTTONS = "library.buttons";
  public static String KEY_CLIPART = "library.clipart";
  public static String KEY_PHOTOS = "library.photo";
  public static String KEY_SOUNDS = "library.sounds";
  public static String KEY_MUSIC = "library.music";

  // online resources
  public static String KEY_IPHOTO = "library.iphoto";
  public static String KEY_ITUNES = "library.itunes";
  public static String KEY_PICS4LEARNING = "library.pics4learning";
  public static String KEY_MEDIASERVER = "library.mediaserver";

  // other
  public static String KEY_DIRECTORIES = "library.directories";

  // recent stuff
  public static String KEY_TUTORIALS = "library.tutorials";
  public static String KEY_RECENT = "library.recent";
  public static String KEY_ACTIVITIES = "library.activities";

  // templates
  public static String KEY_TEMPLATES = "library.templates";

  // miscellaneous keys
  public static String KEY_DVCAMERA = "library.dvcamera";
  public static String KEY_CAMERA = "library.camera";
  public static String KEY_BACKGROUNDS = "library.backgrounds";
  public static String KEY_TRANSITIONS = "library.transitions";

  /**
   * Created once, when the media server has been tested and is available; searchSpecialFolders
   * also searches it directly after the roots.
   */
  protected ResourceObject mediaServerRoot;
  Strings tutorialStrings;

  /**
   * Default home roots, in the order they are added. Desktop, music and the other keys are not
   * included by default; subclasses can return a different list.
   */
  protected String[] getSpecialKeys() {
    return new String[] {
      KEY_MYDOCUMENTS,
      KEY_MYPICTURES,
      KEY_MYMUSIC,
      KEY_MYVIDEOS,
      KEY_ANIMATIONS,
      KEY_BUTTONS,
      KEY_CLIPART,
      KEY_PHOTOS,
      KEY_SOUNDS
    };
  }

  /**
   * Builds the roots in this order: the keyed folders, the directories stored in preferences, the
   * media server categories, the Pics4Learning, iPhoto and iTunes entries, and finally the parent
   * of each root. Cached objects from specialFoldersTable are reused so identity survives a
   * rebuild.
   */
  public void buildSpecialFolders() throws Exception {
    String[] keys = getSpecialKeys();
    for (int i=0; i<keys.length; i++) {
      addKey(specialFolders, keys[i]);
    }

    // get special folders from properties
    String libKey = KEY_DIRECTORIES;
    // Every value in the directories preference family is treated as a path. Duplicates by
    // absolute path are skipped, and missing or unreadable paths are dropped silently.
    Properties props = PreferenceManager.roaming.getFamily(libKey);
    Enumeration e = props.keys();
    Vector addedPaths = new Vector();
    while (e.hasMoreElements()) {
      String s = props.getProperty((String)e.nextElement());
      File f2 = new BetterFile(s);
      String path = f2.getAbsolutePath();
      // dont add twice
      if (!addedPaths.contains(path)) {
        addedPaths.add(path);
        if (f2.exists() && f2.canRead()) {
          ResourceObject lo = null;
          if (specialFoldersTable.get(path) != null) {
            lo = (ResourceObject)specialFoldersTable.get(path);
          }
          else {
            lo = createLibraryObject(path, f2);
            specialFoldersTable.put(path, lo);
          }
          specialFolders.add(lo);
        }
      }
    }

    // Server categories are added only when the server has already been tested and found
    // available; the short-circuit means this line never starts the probe itself.
    if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer()) {
      if (mediaServerRoot == null) {
        mediaServerRoot = new MediaServerLibraryObject(this);
      }
      if (addMediaServerToRoot()) {
        // Each child is cast to MediaServerLibraryObject. A category is skipped when an active or
        // ignored file root has the same name, ignoring case; for example, a "Clip Art" category
        // is hidden when the Clip Art media folder is a root. Categories without a category_name
        // are always added.
        ResourceObject[] children = mediaServerRoot.listChildren(null, null);
        for (int i=0; i<children.length; i++) {
          MediaServerLibraryObject c = (MediaServerLibraryObject)children[i];
          ExtendedURL eu = c.getURL();
          boolean add = true;
          if (eu.get("category_name") != null) {
            String cname = (String)eu.get("category_name");
            Iterator iter = specialFolders.iterator();
            while (iter.hasNext()) {
              Object o = iter.next();
              if (o instanceof ResourceObject) {
                ResourceObject lo = (ResourceObject)o;
                if (lo instanceof FileLibraryObject) {
                  FileLibraryObject flo = (FileLibraryObject)lo;
                  if (flo.getFile().getName().equalsIgnoreCase(cname)) {
                    add = false;
                    break;
                  }
                }
              }
            }
            if (add) {
              Iterator iter2 = ignoredFolders.iterator();
              while (iter2.hasNext()) {
                Object o = iter2.next();
                if (o instanceof ResourceObject) {
                  ResourceObject lo = (ResourceObject)o;
                  if (lo instanceof FileLibraryObject) {
                    FileLibraryObject flo = (FileLibraryObject)lo;
                    if (flo.getFile().getName().equalsIgnoreCase(cname)) {
                      add = false;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (add) {
            specialFolders.add(c);
          }
        }
      }
    }
    // The fixed cache key keeps the same Pics4Learning object across rebuilds, so a home view that
    // was already shown keeps matching it.
    if (allowPics4Learning()) {
      ResourceObject lo = null;
      if (specialFoldersTable.get("pics.library.object") != null) {
        lo = (ResourceObject)specialFoldersTable.get("pics.library.object");
      }
      else {
        lo = new Pics4LearningLibraryObject(this);
        specialFoldersTable.put("pics.library.object", lo);
      }
      specialFolders.add(lo);
    }

    // Called only for its side effect: if the server has not been probed, this starts the probe
    // thread, whose result later forces an update that builds the folders again with the server
    // included.
    allowMediaServer();

    if (allowIPhoto()) {
      ResourceObject lo = null;
      if (specialFoldersTable.get("iphoto.library.object") != null) {
        lo = (ResourceObject)specialFoldersTable.get("iphoto.library.object");
      }
      else {
        lo = new IPhotoLibraryObject(this, "iPhoto");
        specialFoldersTable.put("iphoto.library.object", lo);
      }
      specialFolders.add(lo);
    }

    if (allowITunes()) {
      ResourceObject lo = null;
      if (specialFoldersTable.get("itunes.library.object") != null) {
        lo = (ResourceObject)specialFoldersTable.get("itunes.library.object");
      }
      else {
        lo = new ITunesLibraryObject(this, "iTunes");
        specialFoldersTable.put("itunes.library.object", lo);
      }
      specialFolders.add(lo);
    }

    // Records each root's parent object once, which may include null; getParentObject uses these
    // entries to stop Back at the roots.
    for (int i=0; i<specialFolders.size(); i++) {
      Object p = ((ResourceObject)specialFolders.get(i)).getParentObject();
      if (!specialFoldersParents.contains(p)) {
        specialFoldersParents.add(p);
      }
    }
  }

  /**
   * Reuses the cached object for the key, or creates one from getMediaFile and gives it the key's
   * weight. The object goes into v when the key is enabled and into ignoredFolders otherwise. A
   * key with no directory adds nothing, and exceptions are logged.
   */
  protected void addKey(Vector v, String key) {
    try {
      ResourceObject lo = null;
      if (specialFoldersTable.get(key) != null) {
        lo = (ResourceObject)specialFoldersTable.get(key);
      }
      else {
        File f = getMediaFile(key);
        if (f != null) {
          lo = createLibraryObject(key, f);
        }
        if (lo != null) {
          lo.setWeight(getSpecialFolderWeight(key));
          specialFoldersTable.put(key, lo);
        }
      }
      if (lo != null && shouldAddKey(key)) {
        v.add(lo);
      }
      else if (lo != null) {
        ignoredFolders.add(lo);
      }
    }
    catch (Exception e) {
      ErrorManager.println(e);
    }
  }

  /**
   * Maps a key to its directory and returns it only if MiscIO.isDirectory accepts it; unmatched
   * keys and missing folders give null. The user folders come from SystemConfiguration paths, and
   * the rest from named subfolders of the media directory.
   */
  public File getMediaFile(String key) {
    // MY DOCUMENTS
    if (key.equals(KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null) {
      File f = new File(SystemConfiguration.mydocuments);
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // DESKTOP
    if (key.equals(KEY_DESKTOP) && SystemConfiguration.desktop != null) {
      File f = new File(SystemConfiguration.desktop);
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // MY PICTURES
    if (key.equals(KEY_MYPICTURES) && SystemConfiguration.mypictures != null) {
      File f = new File(SystemConfiguration.mypictures);
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // MY MUSIC
    if (key.equals(KEY_MYMUSIC) && SystemConfiguration.mymusic != null) {
      File f = new File(SystemConfiguration.mymusic);
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // MY VIDEOS
    if (key.equals(KEY_MYVIDEOS) && SystemConfiguration.myvideos != null) {
      File f = new File(SystemConfiguration.myvideos);
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // ANIMATIONS
    if (key.equals(KEY_ANIMATIONS)) {
      File f = MiscIO.getMediaDirectory("Animations");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // BUTTONS
    if (key.equals(KEY_BUTTONS)) {
      File f = MiscIO.getMediaDirectory("Buttons");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // CLIPART
    if (key.equals(KEY_CLIPART)) {
      File f = MiscIO.getMediaDirectory("Clip Art");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // PHOTOS
    if (key.equals(KEY_PHOTOS)) {
      File f = MiscIO.getMediaDirectory("Photos");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // SOUNDS
    if (key.equals(KEY_SOUNDS)) {
      File f = MiscIO.getMediaDirectory("Sounds");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // MUSIC
    if (key.equals(KEY_MUSIC)) {
      File f = MiscIO.getMediaDirectory("Sounds"+File.separator+"Music");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    // As a side effect this sets activitiesRoot, which mediaRootTest relies on. When the shared
    // Activities folder is missing, the field is cleared and the user's own activities folder is
    // tried instead, so that folder is not reported as "activities".
    if (key.equals(KEY_ACTIVITIES)) {
      activitiesRoot = MiscIO.getMediaDirectory("Activities");
      if (MiscIO.isDirectory(activitiesRoot, true)) return activitiesRoot;
      activitiesRoot = null;
      File f = LibraryUtils.getMyActivities();
      if (MiscIO.isDirectory(f, true)) {
        return f;
      }
    }

    if (key.equals(KEY_BACKGROUNDS)) {
      File f = MiscIO.getMediaDirectory("Backgrounds");
      if (MiscIO.isDirectory(f, true)) return f;
    }

    if (key.equals(KEY_TUTORIALS)) {
      File f = null;
      // Tries the versioned folder before the plain one; for an application named Foo with major
      // version 3, it tries Tutorials/Foo 3 and then Tutorials/Foo.
      f = MiscIO.getMediaDirectory("Tutorials"+File.separator+Application.getApplicationName()+" "+(int)Application.getApplicationMajorVersion());
      if (MiscIO.isDirectory(f, true)) return f;
      f = MiscIO.getMediaDirectory("Tutorials"+File.separator+Application.getApplicationName());
      if (MiscIO.isDirectory(f, true)) return f;
    }


    if (key.equals(KEY_TEMPLATES)) {
      File f = MiscIO.getMediaDirectory("Templates");
      if (MiscIO.isDirectory(f, true)) return f;
    }
    return null;
  }

  /**
   * Hook for the sort weight given to newly created keyed roots; -1 by default.
   */
  public int getSpecialFolderWeight(String key) {
    return -1;
  }

  boolean tutorialStringsLoaded = false;

  // support for additional special folders
  private Vector addedSpecialFolders = new Vector();

  /**
   * Permanent folders are also stored in addedSpecialFolders, and every _buildFolders adds them
   * again; non-permanent ones disappear at the next rebuild. For file roots the parent File is
   * recorded so Back stops at the root.
   */
  public void addSpecialFolder(ResourceObject o, boolean permanent) {
    if (permanent) {
      if (! addedSpecialFolders.contains(o)) {
        addedSpecialFolders.add(o);
      }
    }
    if (specialFolders.contains(o)) return;
    specialFolders.add(o);
    if (o instanceof FileLibraryObject) {
      File f = ((FileLibraryObject)o).getFile();
      File p = f.getParentFile();
      if (!specialFoldersParents.contains(p)) {
        specialFoldersParents.add(p);
      }
    }
  }

  /**
   * Always removes the folder from the permanent list, even when it is not currently shown, and
   * removes the parent File entry along with a file root.
   */
  public void removeSpecialFolder(ResourceObject o) {
    addedSpecialFolders.remove(o);
    if (!specialFolders.contains(o)) return;
    specialFolders.remove(o);
    if (o instanceof FileLibraryObject) {
      File f = ((FileLibraryObject)o).getFile();
      File p = f.getParentFile();
      if (specialFoldersParents.contains(p)) {
        specialFoldersParents.remove(p);
      }
    }
  }

  public Object getCurrentDirectory() {
    return currentDirectory;
  }

  /**
   * The key must first be switched on in roaming preferences, whose default comes from the frame.
   * If the frame returns a restricted key list, the key must also appear in it; a null list means
   * no restriction.
   */
  protected boolean shouldAddKey(String key) {
    if (!PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key))) return false;
    // first test restricted status
    String[] a = frame.getMediaLibraryKeys();
    if (a != null) {
      for (int i=0; i<a.length; i++) {
        if (a[i].equals(key)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  protected boolean allowDragging() {
    return true;
  }
  protected boolean allowDraggingFolders() {
    return allowDragging();
  }

  protected Color getBackgroundColor() {
    return UIManager.getColor("Panel.background");
  }

  protected Color getBorderColor() {
    return MiscAWT.getDarkenedBackgroundColor();
  }

  protected Color bkgnd;

  Border roundedBorder;
  /**
   * Built lazily from bkgnd, so bkgnd must be set first, as the constructor does, or the border
   * gets a null color.
   */
  protected Border createBorder() {
    if (roundedBorder == null) {
      roundedBorder = new RoundedBorder(bkgnd);
    }
    return roundedBorder;
  }

  public LibraryPanel(ApplicationFrame frame) {
    // Delegates to the next constructor.
    this(frame, true, true);
  }

  public LibraryPanel(ApplicationFrame frame, boolean initializeMediaServer, boolean initializePics) {
    this(frame, true, true, true);
  }

  /**
   * Registers with the media monitor, then builds the buttons, model, list and listeners, the
   * scroll pane and card panel, the toolbars and the grid layout. It starts the folder build only
   * at the end, so every widget that updateSearchOptions touches already exists.
   */
  public LibraryPanel(ApplicationFrame frame, boolean initializeMediaServer, boolean initializePics, boolean addCamera) {
    super();

    LibraryUtils.mediaMonitor.setLibraryPanel(this);

    this.frame = frame;

    this.doc = frame.getDocumentManager();
    selectionModel = frame.getSelectionModel();
    conPanel = new ConnectionPanel(this);

    bkgnd = getBorderColor();
    setBorder(createBorder());
    MiscAWT.tintPanel(this, bkgnd);
    setBackground(getBackgroundColor());
    // Keeps the preferred height but fixes the preferred width at 200 pixels.
    Dimension d = getPreferredSize();
    d.width = 200;
    setPreferredSize(d);

    // create buttons
    ImageIcon homeIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryHome.png"));
    ImageIcon backIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryBack.png"));
    ImageIcon browseIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryFile.png"));
    ImageIcon cameraIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryCamera.png"));

    backButton = new ToolbarButton(backIcon, null, null);
    homeButton = new ToolbarButton(homeIcon, null, null);
    browseButton = new ToolbarButton(browseIcon, null, null);
    cameraButton = new ToolbarButton(cameraIcon, null, null, 5, false, true);

    backButton.addActionListener(actionListener);
    homeButton.addActionListener(actionListener);
    browseButton.addActionListener(actionListener);
    cameraButton.addActionListener(actionListener);

    homeButton.setToolTipText(Strings.Get("LibraryPanel.HomeButtonTooltip"));
    backButton.setToolTipText(Strings.Get("LibraryPanel.BackButtonTooltip"));
    browseButton.setToolTipText(Strings.Get("LibraryPanel.BrowseButtonTooltip"));
    cameraButton.setToolTipText(Strings.getDefaultStrings(), "LibraryPanel.CameraButtonTooltip");


    model = new ImageySortedListModel(this);
    model.addListDataListener(
      new ListDataListener() {
        private void update(int index0, int index1) {
        }
        public void contentsChanged(ListDataEvent e) {
          update(e.getIndex0(), e.getIndex1());
        }
        public void intervalAdded(ListDataEvent e) {
        }
        public void intervalRemoved(ListDataEvent e) {
        }
      }
    );

    defaultComparator = new LibraryFileLabelComparator();
    model.setComparator(defaultComparator);

    list = new DragListSticker(this, model);
    listCellRenderer = getListCellRenderer();
    list.setCellRenderer(listCellRenderer);
    list.setVisibleRowCount(-1);
    list.setValueIsAdjusting(true);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setDragEnabled(allowDragging());

    // Keeps the add button in step with the selection: it reads Open for containers and Add to
    // page for items. Containers can be dragged only when their label is draggable and folder
    // dragging is allowed; other items follow allowDragging.
    list.addListSelectionListener(
      new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          int ind = list.getSelectedIndex();
          if (ind < 0) {
            addSticker.setEnabled(false);
            addSticker.setToolTipText(null);
          }
          else {
            addSticker.setEnabled(true);
            Object sel = list.getSelectedValue();
            if (sel instanceof LibraryResourceLabel) {
              ResourceObject o = ((LibraryResourceLabel)sel).getLibraryObject();
              ((ResourceLabel)sel).setSelected(true);
              if (o.isResourceContainer()) {
                addSticker.setText(OPEN_DIRECTORY);
                addSticker.setToolTipText(Strings.Get("LibraryPanel.OpenDirectoryButtonTooltip"));
                list.setDragEnabled(((LibraryResourceLabel)sel).isDraggable() && allowDraggingFolders());
              }
              else {
                addSticker.setText(ADD_TO_PAGE);
                addSticker.setToolTipText(Strings.Get("LibraryPanel.AddButtonTooltip"));
                list.setDragEnabled(allowDragging());
              }
            }
          }
        }
      }
    );


    // A double-click passes the click point, converted to Point2D, so the added item can be
    // placed; Enter and the add button pass null.
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && list.isEnabled()) {
          itemSelected(MiscAWT.getPoint2D(e.getPoint()));
        }
      }
    });

    list.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        if (!list.isEnabled()) return;
        // The renderer's setPoint returns true when the hover change needs a repaint, so the list
        // repaints only then.
        if (listCellRenderer.setPoint(getCellAt(e.getPoint()), MiscAWT.getPoint2D(e.getPoint()))) {
          list.repaint();
        }
      }
    });

    list.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent event) {}
      public void keyPressed(final KeyEvent event) {}
      public void keyReleased(final KeyEvent e) {
        // Enter opens or adds the selection. Space toggles playback on a SoundLabel; if the sound
        // is not ready, other playback is stopped and a wait cursor is shown, and a background job
        // checks once a second until the sound is ready, then restores the cursor and triggers
        // playback.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          itemSelected(null);
        }
        else if (e.getKeyCode() == KeyEvent.VK_SPACE) {
          Object o = list.getSelectedValue();
          if (o instanceof SoundLabel) {
            final SoundLabel s = (SoundLabel)o;
            if (!s.isPlaying()) {
              if (!s.isReady()) {
                try {
                  MiscAWT.runInEventDispatchThread(true,
                    new Runnable() {
                      public void run() {
                        ResourceLabel.stopAllPlayback();
                        MiscAWT.setCursor(list, Cursor.WAIT_CURSOR);
                      }
                    }
                  );
                }
                catch (Exception ex) {}
                JobManager.background.addJob(
                  new Runnable() {
                    public void run() {
                      while (!s.isReady()) {
                        try {Thread.sleep(1000);}
                        catch (Exception ex) {}
                      }
                      MiscAWT.setCursor(list, Cursor.DEFAULT_CURSOR);
                      s.spacePressed();
                    }
                  }
                );
              }
              else {
                s.spacePressed();
              }
            }
            else {
              s.spacePressed();
            }
          }
        }
      }
    });


    scrollingList = new JScrollPane();
    scrollingList.setViewportView(list);
    // Horizontal scrolling is turned off because icon-mode cells wrap to the viewport width.
    scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    list.setBackground(Color.white);
    list.setOpaque(true);

    scrollHeader = new JLabel();
    scrollHeader.setOpaque(true);
    Border b = (Border)UIManager.get("TableHeader.cellBorder");
    scrollHeader.setBorder(b);
    scrollHeader.setHorizontalAlignment(JLabel.CENTER);
    scrollHeader.setFont(scrollHeader.getFont().deriveFont(11.0f));

    // setup the card panel
    cardPanel = new JPanel(new CardLayout());
    cardPanel.add(scrollingList, "list");
    if (addCamera) {
      cameraLibraryObject = getCameraLibraryObject();
      cameraPanel = cameraLibraryObject.getPanel();
      cardPanel.add(cameraPanel, "camera");
    }

    // Disabled until the selection listener sees a selected item.
    addSticker = new JButton(OPEN_DIRECTORY);
    addSticker.setEnabled(false);
    addSticker.addActionListener(actionListener);
    addSticker.setToolTipText(null);

    JToolBar weeToolbar = new JToolBar();
    weeToolbar.setFloatable(false);
    weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
    weeToolbar.setBackground(getBackgroundColor());
    homeButton.setOpaque(false);
    backButton.setOpaque(false);
    weeToolbar.add(homeButton);
    weeToolbar.add(backButton);
    weeToolbar.setOpaque(false);

    JToolBar sweeToolbar = new JToolBar();
    sweeToolbar.setFloatable(false);
    sweeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
    sweeToolbar.setBackground(getBackgroundColor());
    browseButton.setOpaque(false);
    browseButton.setOpaque(false);

    // If the camera has not been probed yet, the button stays hidden while a background job probes
    // it, then shows the button on the event thread when a camera is present.
    if (addCamera) {
      if (cameraLibraryObject.isTested()) {
        cameraButton.setVisible(!cameraLibraryObject.isMissing());
      }
      else {
        cameraButton.setVisible(false);
        JobManager.background.addJob(
          new Runnable() {
            public void run() {
              final boolean dvCamMissing = cameraLibraryObject.isMissing();
              SwingUtilities.invokeLater(
                new Runnable() {
                  public void run() {
                    cameraButton.setVisible(!dvCamMissing);
                  }
                }
              );
            }
          }
        );
      }
      sweeToolbar.add(cameraButton);
    }
    if (allowBrowsing()) sweeToolbar.add(browseButton);
    sweeToolbar.setOpaque(false);

    // On platforms other than Mac the toolbar buttons use the rounded XP-style UI.
    if (!OSTricks.usingMac) {
      backButton.setUI(new RoundedXPButtonUI());
      homeButton.setUI(new RoundedXPButtonUI());
      browseButton.setUI(new RoundedXPButtonUI());
      cameraButton.setUI(new RoundedXPButtonUI());
    }

    // Grid rows: navigation toolbar, connection indicator and browse/camera toolbar; then the
    // header spanning three columns; then the card panel, which takes the extra height; then the
    // optional search row.
    GridBagLayout gbl = new GridBagLayout();
    JPanel innerPanel = new JPanel();
    innerPanel.setBackground(bkgnd);
    innerPanel.setLayout(gbl);
    GridBagConstraints gbc = new GridBagConstraints();
    Insets ins = new Insets(5, 5, 3, 5);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = ins;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    innerPanel.add(weeToolbar, gbc);

    // connection panel.
    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(5, 5, 3, 0);
    innerPanel.add(conPanel, gbc);

    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.insets = ins;
    innerPanel.add(sweeToolbar, gbc);

    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.gridx = 0;
    gbc.gridy++;
    innerPanel.add(scrollHeader, gbc);

    gbc.gridy++;
    gbc.insets = new Insets(0, 5, 3, 5);
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;

    MiscAWT.tintPanel(innerPanel, bkgnd);
    MiscAWT.tintPanel(this, bkgnd);

    innerPanel.add(cardPanel, gbc);

    if (allowSearching()) {
      JPanel searchPanel = makeSearchPanel();
      gbc.insets = ins;
      gbc.gridy++;
      gbc.weighty = 0.0;
      gbc.weightx = 0.0;
      // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the search panel takes the rest of
      // its row.
      gbc.gridwidth = 0;
      gbc.weightx = 1.0;
      innerPanel.add(searchPanel, gbc);
    }

    // The panel itself holds only innerPanel, which stretches over the whole area.
    setLayout(new GridBagLayout());
    gbc.weighty = 1.0;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    add(innerPanel, gbc);

    buildFolders();
  }


  /**
   * Returns the label whose cell bounds contain the point, checking cells in order; a point
   * outside every cell falls back to the selected value, which may be null.
   */
  final ResourceLabel getCellAt(Point loc) {
    int s = list.getModel().getSize();
    for (int i=0; i<s; i++) {
      Rectangle r = list.getCellBounds(i, i);
      if (r.contains(loc)) {
        return (ResourceLabel)list.getModel().getElementAt(i);
      }
    }
    return (ResourceLabel)list.getSelectedValue();
  }

  protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
  }

  /**
   * Created lazily as a two-column renderer and attached to the current list on every call. The
   * constructor calls this after creating the list, so the renderer receives a non-null list.
   */
  protected ResourceLabelListCellRenderer getListCellRenderer() {
    if (listCellRenderer == null) {
      listCellRenderer = new ResourceLabelListCellRenderer.Columns(2);
    }
    listCellRenderer.setList(list);
    return listCellRenderer;
  }

  public void setPlaybackVolume(float volume) {
    getListCellRenderer().setPlaybackVolume(volume);
  }

  public float getPlaybackVolume() {
    return getListCellRenderer().getPlaybackVolume();
  }

  /**
   * Implements the MiscAWT.Untintable marker; the search toolbar is tinted white explicitly in
   * makeSearchPanel.
   */
  private static class UntintableToolBar extends JToolBar implements MiscAWT.Untintable {
  }

  /**
   * The search label is 11 points, or 14 points when the inherited font is larger than 14; for
   * example, a 12-point font gives 11 and a 16-point font gives 14. Enter in the field starts the
   * same search as the button, with the current directory as parent.
   */
  protected JPanel makeSearchPanel() {
    JPanel panel = new JPanel(new GridBagLayout());

    Font f = searchLabel.getFont();
    float prefSize = 11.0f;
    if (f.getSize2D() > 14) {
      prefSize = 14.0f;
    }

    searchLabel.setFont(f.deriveFont(prefSize));
    searchField = new JTextField();

    searchField.setOpaque(true);
    searchField.addKeyListener(
      new KeyListener() {
        public void keyTyped(KeyEvent event) {}
        public void keyPressed(KeyEvent event) {}
        public void keyReleased(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            String t = searchField.getText();
            if (t != null && t.length() > 0) {
              populateList(makeLibraryQuery(t, currentDirectory), true);
            }
          }
        }
      }
    );
    searchField.setBorder(new EmptyBorder(0, 5, 0, 0));

    searchIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearch.png"));
    cancelIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearchStop.png"));
    searchButton = new ToolbarButton(searchIcon, null, Strings.Get("LibraryPanel.SearchButtonTooltip"), 2, false, false);
    searchButton.setToolTipText(Strings.Get("LibraryPanel.SearchButtonTooltip"));
    searchButton.addActionListener(actionListener);

    searchButton.setOpaque(false);

    JToolBar searchPanel = new UntintableToolBar();
    searchPanel.setFloatable(false);
    searchPanel.setLayout(new GridBagLayout());
    GridBagConstraints c2 = new GridBagConstraints();

    c2.gridheight = 1;
    c2.gridwidth = 1;
    c2.gridx = 0;
    c2.gridy = 0;
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.weightx = 1;
    searchPanel.add(searchField, c2);
    c2.fill = GridBagConstraints.NONE;
    c2.weightx = 0;
    c2.gridx++;
    searchPanel.add(searchButton, c2);

    searchPanel.setBackground(Color.white);
    searchPanel.setOpaque(true);


    Insets ins = new Insets(5, 5, 3, 5);
    c2.anchor = GridBagConstraints.EAST;
    c2.fill = GridBagConstraints.NONE;
    c2.gridheight = 1;
    c2.gridwidth = 1;
    c2.gridx = 0;
    c2.gridy = 0;
    c2.insets = ins;
    c2.ipadx = 0;
    c2.ipady = 0;
    c2.weightx = 0;
    c2.weighty = 0;
    panel.add(searchLabel, c2);
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.weightx = 1;
    c2.gridx++;
    panel.add(searchPanel, c2);

    MiscAWT.tintPanel(panel, bkgnd);
    MiscAWT.tintPanel(searchPanel, Color.white);

    searchPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

    if (OSTricks.usingWindows) {
      searchButton.setUI(new RoundedXPButtonUI());
    }
    searchField.setOpaque(true);
    searchField.setBackground(Color.white);

    return panel;
  }


  JMenu viewMenu;
  JCheckBoxMenuItem viewListItem;
  JCheckBoxMenuItem viewIconsItem;

  /**
   * The view submenu is created once and can then be added to any menu; its items start out
   * matching the stored view mode.
   */
  public void addViewControls(JMenu menu, boolean seperate) {
    if (viewMenu == null) {
      viewMenu = new LocalizedMenu(Strings.getDefaultStrings(), "LibraryPanel.ViewMenu");
      viewListItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "LibraryPanel.ViewMenuItemListView");
      viewIconsItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "LibraryPanel.ViewMenuItemIconView");
      viewMenu.add(viewListItem);
      viewMenu.add(viewIconsItem);

      int mode = getViewMode();
      viewListItem.setSelected(mode == ResourceLabelListCellRenderer.LIST_MODE);
      viewIconsItem.setSelected(mode == ResourceLabelListCellRenderer.ICON_MODE);
      viewListItem.addActionListener(actionListener);
      viewIconsItem.addActionListener(actionListener);
    }
    if (seperate) {
      menu.addSeparator();
    }
    menu.add(viewMenu);
  }

  public abstract boolean isFileSuffixSupported(String suffix);

  protected abstract String getRegCode();
  protected abstract FilenameFilter getSupportedFilenameFilter();

  /**
   * Forces a reload of whatever is shown, even though it equals currentDirectory.
   */
  public void refresh() {
    populateList(currentDirectory, true);
  }

  public String populateList(Object d) {
    return populateList(d, false);
  }

  /**
   * Leaving camera mode always forces a reload. Otherwise a request equal to the current directory
   * (except the home key) or to the object already loading is ignored. Any running thread is
   * cancelled and a new one started; the return value is always null.
   */
  public String populateList(Object d, boolean force) {
    if (!force && loadObject instanceof DVCameraLibraryObject && !(d instanceof DVCameraLibraryObject) ) {
      force = true;
    }
    if (!force && d != null && d != HOME_KEY && d == currentDirectory) {
      return null;
    }
    if (!force && (d != null || loadObject != null) && d == loadObject) {
      return null;
    }

    cancelAction(currentUpdateThread, true);

    loadObject = d;
    // A search updates the controls at once, so navigation is disabled before the search thread
    // starts.
    if (loadObject instanceof LibraryQuery) {
      updateControls();
    }
    currentUpdateThread = new UpdateListThread(this);

    currentUpdateThread.start();

    return null;
  }

  boolean cameraMode = false;
  public boolean isCameraMode() {
    return cameraMode;
  }

  /**
   * Latest thread started by populateList; run_update compares itself with this field before it
   * tidies up.
   */
  UpdateListThread currentUpdateThread = null;
  Object loadObject = null;
  /**
   * Loads one directory, home view or query into the list. A cancel before or during the run stops
   * it through the cancelled flag or the current cancellable.
   */
  static class UpdateListThread extends Thread {

    boolean cancelled;
    Cancellable cancellable;
    JPanel noResultsPanel;
    final LibraryPanel libraryPanel;
    public UpdateListThread(LibraryPanel panel) {
      super("Update Library");
      libraryPanel = panel;
      cancelled = false;
      cancelled = false;
    }

    public void cancel() {
      if (cancellable != null) {
        cancellable.cancel();
      }
      cancelled = true;
    }


    public void run() {
      run(true);
    }

    /**
     * First restores the list as the scroll view, since an earlier search may have replaced it
     * with a no-results label. After loading a query that produced five items or fewer, it strips
     * a plural ending and, when SimpleSpellCheck returns null for the stem, searches the stem and
     * appends the results. For example, "foxes" with two hits leads to a search for "fox".
     */
    public void run(boolean clearList) {
      if (
        (cancellable != null && cancellable.isCancelled()) || cancelled) {
        return;
      }

      try {
        SwingUtilities.invokeAndWait(
          new Runnable() {
            public void run() {
              libraryPanel.scrollingList.setViewportView(libraryPanel.list);
              libraryPanel.scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
              libraryPanel.scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            }
          }
        );
      }
      catch (Exception e) {
      }


      final Object queried = libraryPanel.loadObject;
      run_update(clearList);

      if (!cancelled && queried instanceof LibraryQuery) {
        int loaded = libraryPanel.list.getModel().getSize();

        if (loaded <= 5) {
          LibraryQuery lq = (LibraryQuery)queried;
          String q = lq.getQuery();
          if (q.endsWith("es") && q.length() > 3) {
            // The "es" ending is tried only for queries longer than three characters and the "s"
            // ending only for those longer than two, so one-letter stems are never searched. The
            // retry query's parent is lastDirectory.
            String []s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length()-2), null);
            if (s == null) {
              libraryPanel.loadObject = libraryPanel.makeLibraryQuery(q.substring(0, q.length()-2), libraryPanel.lastDirectory);
              run(false);
              return;
            }
          }
          if (q.endsWith("s") && q.length() > 2) {
            String []s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length()-1), null);
            if (s == null) {
              libraryPanel.loadObject = libraryPanel.makeLibraryQuery(q.substring(0, q.length()-1), libraryPanel.lastDirectory);
              run(false);
              return;
            }
          }

          // With no results at all, a message label naming the query replaces the list in the
          // scroll pane and the vertical scroll bar is turned off.
          if (loaded == 0) {
            // made and shown on the event dispatch thread (the look and feel refuses others)
            final String query = q;
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
              public void run() {
            JLabel l = new JLabel(Strings.Get("LibraryPanel.NoResults", query));
            l.setFont(Editor.preferedFont);
            l.setVerticalAlignment(JLabel.TOP);
            libraryPanel.scrollingList.setViewportView(l);
            libraryPanel.scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            libraryPanel.scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
              }
            });
          }
        }
      }
    }

    /**
     * Starts the connection indicator, then under the shared lock clears the model (unless
     * appending) and selects index 0. It switches the card and disables searching on the event
     * thread, fires "directory change" from the old directory to the new object, lists the
     * children on this thread and queues a label for each.
     */
    public void run_update(final boolean clearList) {
      libraryPanel.conPanel.start();

      synchronized (libraryPanel.synchronizationLock) {
        libraryPanel.continuePopulation = true;


        try {
          SwingUtilities.invokeAndWait(
            new Runnable() {
              public void run() {
                if (clearList) {
                  libraryPanel.model.removeAllElements();
                }
                libraryPanel.list.ensureIndexIsVisible(0);
                libraryPanel.list.setSelectedIndex(0);
              }
            }
          );
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        // Each run gets a fresh cancellable; cancel() on the thread cancels it, and searches and
        // listChildren poll it.
        cancellable = libraryPanel.new MyCancellable();

            // lastDirectory keeps the previous directory only when a different object is being
            // loaded.
            if (libraryPanel.loadObject != libraryPanel.currentDirectory) {
              libraryPanel.lastDirectory = libraryPanel.currentDirectory;
            }

            // The controls and the card are changed on the event dispatch thread (the look and
            // feel refuses other threads); the list itself is loaded on this thread.
            final Object shown = libraryPanel.loadObject;
            try {
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
            if (libraryPanel.searchField != null) libraryPanel.searchField.setEnabled(false);
            if (libraryPanel.searchField != null) libraryPanel.searchButton.setIcon(libraryPanel.cancelIcon);

            libraryPanel.browseButton.setEnabled(false);

            libraryPanel.scrollHeader.setText(" ");
            CardLayout cl = (CardLayout)libraryPanel.cardPanel.getLayout();

            if (shown instanceof DVCameraLibraryObject) {
              libraryPanel.cameraMode = true;
              cl.show(libraryPanel.cardPanel, "camera");
              if (libraryPanel.cameraLibraryObject != null) {
                libraryPanel.cameraLibraryObject.startPreviewing();
              }
            }
            else {
              libraryPanel.cameraMode = false;
              cl.show(libraryPanel.cardPanel, "list");
              if (libraryPanel.cameraLibraryObject != null) {
                libraryPanel.cameraLibraryObject.stopPreviewing();
              }
            }
                }
              });
            }
            catch (Exception e) {
              e.printStackTrace();
            }

            libraryPanel.firePropertyChange("directory change", libraryPanel.currentDirectory, libraryPanel.loadObject);

            Object dlist[] = (Object[])null;
            Strings directoryStrings = null;


            // Home lists the roots. When there is exactly one root and it is a container, its
            // children are listed directly and loadObject becomes that root, while
            // currentDirectory stays null.
            if (libraryPanel.loadObject == null || libraryPanel.loadObject == HOME_KEY) {
              libraryPanel.model.setComparator(libraryPanel.defaultComparator);
              dlist = libraryPanel.specialFolders.toArray();
              libraryPanel.currentDirectory = null;
              libraryPanel.homeDirectory = null;

              // home shotcuts
              if (dlist.length == 1) {
                if (! (dlist[0] instanceof ResourceObject) ) {
                  dlist[0] = libraryPanel.createLibraryObject(null, dlist[0]);
                }
                if (dlist[0] instanceof ResourceObject && ((ResourceObject)dlist[0]).isResourceContainer()) {
                  libraryPanel.loadObject = dlist[0];
                  libraryPanel.model.setComparator(((ResourceObject)libraryPanel.loadObject).getSortOrderForChildren());
                  dlist = ((ResourceObject)libraryPanel.loadObject).listChildren(libraryPanel.model, cancellable);
                }
              }
            }
            else if (libraryPanel.loadObject instanceof LibraryQuery) {
              try {
                libraryPanel.currentDirectory = libraryPanel.loadObject;
                libraryPanel.model.setComparator(((LibraryQuery)libraryPanel.loadObject).getPreferredComparator());
                String query = ((LibraryQuery)libraryPanel.loadObject).getQuery().toLowerCase();
                boolean exactMatchesOnly = ((LibraryQuery)libraryPanel.loadObject).getExactMatchesOnly();

                Vector v = new Vector();
                ResourceObject res[] = libraryPanel.searchSpecialFolders(query, libraryPanel.model, true, exactMatchesOnly, cancellable);
                if (res != null && res.length > 0) v.addAll(Arrays.asList(res));
                // load them
                if (v.size() > 0) dlist = v.toArray();
              }
              catch (Exception e) {
                e.printStackTrace();
              }
            }
            else if (libraryPanel.loadObject instanceof ResourceObject) {
              // A non-container leaves the listing as it is and returns after updating the
              // controls.
              if (!((ResourceObject)libraryPanel.loadObject).isResourceContainer()) {
                libraryPanel.updateControls();
                return;
              }
              libraryPanel.currentDirectory = libraryPanel.loadObject;
              libraryPanel.model.setComparator(((ResourceObject)libraryPanel.loadObject).getSortOrderForChildren());
              dlist = ((ResourceObject)libraryPanel.loadObject).listChildren(libraryPanel.model, cancellable);
            }
            else {
              if (libraryPanel.loadObject instanceof ExtendedURL) {
                ExtendedURL eu = (ExtendedURL)libraryPanel.loadObject;
                System.err.println(eu.getName()+" "+eu.getURL().toString());
              }
              System.err.println("Unable to build library from object type "+libraryPanel.loadObject.getClass());
            }

            if (cancellable.isCancelled()) {
              libraryPanel.updateControls();
              return;
            }

            boolean update = true;
            // Each entry goes through createLibraryObject, which wraps Files and URLs and passes
            // ResourceObjects through; the loop stops as soon as the cancellable reports a cancel.
            if (dlist == null && libraryPanel.model.getSize() <= 0) {
              update = false;
            }
            if (update && dlist != null && dlist.length > 0) {
              for (int i=0; i<dlist.length; i++) {
                libraryPanel.addToList(libraryPanel.model, libraryPanel.createLibraryObject(null, dlist[i]), directoryStrings, cancellable);
                if (cancellable.isCancelled()) break;
              }
            }

            // make sure we are still the one still running
                  if (libraryPanel.currentUpdateThread == UpdateListThread.this) {
                    libraryPanel.cancelAction(null, false);
                  }
      }
      libraryPanel.updateControls();
    }
  }

  /**
   * Searches each root in turn and then mediaServerRoot, stopping at the first cancel, and prints
   * one timing line per source to standard output. When a source returns no array, its count is
   * the growth of the list model, because searchChildren may add to the model directly; for
   * example, 10 items before and 14 after logs Results:4.
   */
  protected ResourceObject[] searchSpecialFolders(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
    Vector v = new Vector();
    int size = list.getModel().getSize();

    Vector searchMessages = new Vector();
    searchMessages.add("Searching:\""+query+"\" Exact Matches:"+exactMatchesOnly);

    for (int i=0; i<specialFolders.size(); i++) {
      long s = System.currentTimeMillis();
      ResourceObject lo = (ResourceObject)specialFolders.get(i);
      ResourceObject[] result = lo.searchChildren(query, lm, recursive, exactMatchesOnly, cancellable);
      if (result != null && result.length > 0 && !cancellable.isCancelled()) {
        v.addAll(Arrays.asList(result));
      }
      s = System.currentTimeMillis() - s;
      if (cancellable.isCancelled()) {
        searchMessages.add("\t "+lo.getName()+" CANCELLED Time:"+s+"ms");
        break;
      }
      else {
        int newSize = list.getModel().getSize();
        if (result != null && result.length > 0) {
          searchMessages.add("\t "+lo.getName()+" Results:"+result.length+" Time:"+s+"ms");
        }
        else {
          searchMessages.add("\t "+lo.getName()+" Results:"+(newSize - size)+" Time:"+s+"ms");
        }
        size = newSize;
      }
    }

    if (!cancellable.isCancelled() && mediaServerRoot != null) {
      long s = System.currentTimeMillis();
      ResourceObject[] result = mediaServerRoot.searchChildren(query, model, true, exactMatchesOnly, cancellable);
      if (result != null && result.length > 0) {
        v.addAll(Arrays.asList(result));
      }
      s = System.currentTimeMillis() - s;
      if (cancellable.isCancelled()) {
        searchMessages.add("\t "+mediaServerRoot.getName()+" CANCELLED Time:"+s+"ms");
      }
      else {
        int newSize = list.getModel().getSize();
        if (result != null && result.length > 0) {
          searchMessages.add("\t "+mediaServerRoot.getName()+" Results:"+result.length+" Time:"+s+"ms");
        }
        else {
          searchMessages.add("\t "+mediaServerRoot.getName()+" Results:"+(newSize - size)+" Time:"+s+"ms");
        }
        size = newSize;
      }
    }

    for(int i=0; i<searchMessages.size(); i++) {
      System.out.println((String)searchMessages.get(i));
    }

    return (ResourceObject[])v.toArray(new ResourceObject[v.size()]);
  }

  /**
   * Insertion-ordered set of labels waiting for the event thread. Loader threads add to it and
   * needToAddRunnable drains it; both lock on the set itself.
   */
  LinkedHashSet needToAddVector = new LinkedHashSet();

  /**
   * Takes a snapshot of the set and clears it under the lock, then adds to the model outside it.
   * Several posted runs may find the set already empty and do nothing.
   */
  Runnable needToAddRunnable = new Runnable() {
    public void run() {
      Object[] add = (Object[])null;
      synchronized (needToAddVector) {
        if (needToAddVector.size() > 0) {
          add = needToAddVector.toArray();
          needToAddVector.clear();
        }
      }
      if (add != null) {
        model.addAll(add);
      }
    }
  };

  /**
   * Accepts only this panel's model, and throws UserCancelledException once the load is cancelled.
   * The label is built on the calling thread, queued in needToAddVector, and a drain is posted to
   * the event thread; other exceptions are logged.
   */
  public void addToList(SortedListModel lm, ResourceObject lo, Strings strings, Cancellable cancellable) {
    if (lm != model) {
      throw new IllegalArgumentException("Cannot add item to this list.");
    }
    if (cancellable != null && cancellable.isCancelled()) {
      throw new UserCancelledException();
    }
    try {
      ResourceLabel label = createLabel(lo, strings);
      synchronized (needToAddVector) {
        if (!needToAddVector.contains(label) && needToAddContains(lo)) {
          needToAddVector.add(label);
        }
        if (! needToAddVector.contains(label) && !needToAddContains(lo)) {
          needToAddVector.add(label);
            SwingUtilities.invokeLater(needToAddRunnable);
        }
        else {
          System.err.println(label+" "+needToAddVector.contains(label)+" "+needToAddContains(lo));
          Thread.dumpStack();
        }
      }
    }
    catch (Exception e) {
      ErrorManager.println(e);
    }
  }

  /**
   * Linear scan comparing each queued label's resource with lo by equals; every queued element is
   * cast to LibraryResourceLabel.
   */
  private boolean needToAddContains(ResourceObject lo) {
    if (needToAddVector.size() == 0) return false;
    Iterator i = needToAddVector.iterator();
    while (i.hasNext()) {
      LibraryResourceLabel l = (LibraryResourceLabel)i.next();
      if (l.getLibraryObject().equals(lo)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Cancels the given thread, stops the indicator, clears loadObject and restores the controls.
   * The search field and button are enabled exactly when some root exists, and the search icon
   * replaces the cancel icon.
   */
  private void cancelAction(UpdateListThread thread, boolean current) {
    if (thread != null) {
      thread.cancel();
      thread = null;
    }
    continuePopulation = false;
    conPanel.stop();

    loadObject = null;

    updateControls();
    if (searchField != null) {
      searchField.setEnabled(!specialFolders.isEmpty());
      searchButton.setEnabled(!specialFolders.isEmpty());
    }
    if (searchField != null) searchButton.setIcon(searchIcon);
    updateControls();
  }

  /**
   * Chooses a wrapper by type, with later checks overriding earlier ones. A URL or ExtendedURL
   * whose host contains pics4learning, in any case, becomes a Pics4Learning object, and any other
   * URL a media server object. Any other type gives null. Creation errors are logged and leave the
   * result unset.
   */
  public ResourceObject createLibraryObject(String key, Object o) {
    if (o == null) return null;
    ResourceObject ro = null;
    try {
      if (o instanceof ResourceObject) {
        ro = (ResourceObject)o;
      }
      if (o instanceof File) {
        ro = new FileLibraryObject(this, (File)o);
      }
      if (o instanceof java.net.URL) {
        URL url = (URL)o;
        if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
          ro = new Pics4LearningLibraryObject(this, (URL)o);
        }
        else {
          ro = new MediaServerLibraryObject(this, (URL)o);
        }
      }
      if (o instanceof ExtendedURL) {
        URL url = ((ExtendedURL)o).getURL();
        if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
          ro = new Pics4LearningLibraryObject(this, (ExtendedURL)o);
        }
        else {
          ro = new MediaServerLibraryObject(this, (ExtendedURL)o);
        }
      }
    }
    catch (Exception e) {
      ErrorManager.println(e);
    }

    // For the activities key, the user's own activities folder is added as a child with weight 0,
    // unless it is the same directory as the root.
    if (key != null && key.equals(KEY_ACTIVITIES) && ro instanceof FileLibraryObject) {
      File f = LibraryUtils.getMyActivities();
      if (f != null && ! f.equals(((FileLibraryObject)ro).getFile())) {
        ResourceObject lo = new FileLibraryObject(this, f, null, ro);
        lo.setWeight(0);
        ((FileLibraryObject)ro).addChildResource(lo);
      }
    }

    return ro;
  }

  /**
   * -1 means not yet read; getViewMode then reads the preference, defaulting to icon mode.
   */
  protected int viewMode = -1;
  public int getViewMode() {
    if (viewMode == -1) {
      viewMode = PreferenceManager.roaming.getInt(MODE_KEY, ResourceLabelListCellRenderer.ICON_MODE);
    }
    return viewMode;
  }

  /**
   * Only icon or list mode is accepted. The choice is stored and the menu synced; the list is
   * rebuilt only when the mode actually changed, because createLabel sets label size and fill for
   * the mode in use.
   */
  public void setViewMode(int i) {
    if (i != ResourceLabelListCellRenderer.ICON_MODE && i != ResourceLabelListCellRenderer.LIST_MODE) {
      throw new IllegalArgumentException(Strings.Get("LibraryPanel.IllegalViewModeError")+i);
    }
    boolean rebuild = false;
    if (viewMode != i) {
      rebuild = true;
    }
    viewMode = i;
    PreferenceManager.roaming.setInt(MODE_KEY, viewMode);
    if (viewListItem != null && viewIconsItem != null) {
      adjustingControls++;
      viewListItem.setSelected(viewMode == ResourceLabelListCellRenderer.LIST_MODE);
      viewIconsItem.setSelected(viewMode == ResourceLabelListCellRenderer.ICON_MODE);
      adjustingControls--;
    }
    if (rebuild) {
      updateListMode();
      populateList(currentDirectory, true);
    }
  }

		public ResourceLabel createLabel(ResourceObject obj, Strings strings) {
      int mode = getViewMode();
			if (mode == ResourceLabelListCellRenderer.ICON_MODE) {

        // In icon mode the shared LibraryFileLabel dimension is resized to half the viewport width
        // minus 16 once the viewport is wider than 50 pixels; a 300-pixel viewport gives 134. The
        // static fill color also changes for every label.
        Dimension o = LibraryFileLabel.iconModeDimension;
        Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
        if (vbounds.getWidth() > 50) {
          o.setSize(vbounds.getWidth()/2.0-16, o.getHeight());
        }

        LibraryFileLabel.fillColor = Color.white;
			}
			else {
				LibraryFileLabel.fillColor = null;
			}


      ResourceLabel fl = obj.getResourceLabel();

      // The label's actions come back to actionListener, which adds or opens the item.
      fl.addActionListener(actionListener);
      return fl;
		}

  public void setListFontSize(float s) {
    list.setFont(list.getFont().deriveFont(s));
  }

  boolean controlsEnabled = true;

  /**
   * Disabling clears the selection and turns off every control; enabling recomputes the states
   * through updateControls. If the panel is disabled in camera mode, home is loaded so the preview
   * stops.
   */
  public void setEnabled(boolean b) {
    controlsEnabled = b;

    scrollingList.setEnabled(controlsEnabled);
    list.setEnabled(controlsEnabled);
    browseButton.setEnabled(controlsEnabled);
    searchField.setEnabled(controlsEnabled);
    searchButton.setEnabled(controlsEnabled);
    if (!controlsEnabled) {
      list.clearSelection();
      addSticker.setEnabled(controlsEnabled);
    }

    if (controlsEnabled) {
      updateControls();
    }
    else {
      homeButton.setEnabled(controlsEnabled);
      backButton.setEnabled(controlsEnabled);
      cameraButton.setEnabled(controlsEnabled);
    }
    if (!b && isCameraMode()) {
      populateList(HOME_KEY, true);
    }
  }


  /**
   * Runs later on the event thread. It stops playback, ignores disabled labels and reports missing
   * resources. Containers, directories and query URLs are browsed; anything else goes to
   * fileSelected with the click point.
   */
  protected void itemSelected(final Point2D p2) {
    Runnable r = new Runnable() {
      public void run() {
        ResourceLabel.stopAllPlayback();
        if (list.getSelectedIndex() < 0) {
          return;
        }

        Object sel = list.getSelectedValue();
        if (!((JLabel)sel).isEnabled()) return;


        if (sel instanceof LibraryResourceLabel) {
          ResourceObject lo = ((LibraryResourceLabel)sel).getLibraryObject();

          if (lo.isMissing()) {
            MessageDialog.showErrorDialog(frame, Strings.Get("MissingResource", lo.getName()));
          }
          else if (lo.isResourceContainer()) {
            populateList(lo);
          }
          else {
            fileSelected(((LibraryResourceLabel)sel).getText(), lo.getObject(), p2);
          }
        }
        else if (sel instanceof FileLabel) {
          FileLabel label = (FileLabel)sel;
          File file = label.getFile();
          ExtendedURL url = label.getExtendedURL();
          if (file != null) {
            if (file.isDirectory()) {
              populateList(file);
            }
            else {
              fileSelected(label.getText(), file, p2);
            }
          }
          else if (url != null) {
            if (urlIsQuery(url.getURL())) {
              populateList(url);
            }
            else {
              fileSelected(label.getText(), url, p2);
            }
          }
        }
      }
    };

    SwingUtilities.invokeLater(r);
  }

  LibraryResourceLabel previewLabel = null;
  private void setPreviewLabel(LibraryResourceLabel preview) {
    if (previewLabel != null) previewLabel.setPreviewing(false);
    previewLabel = preview;
  }

  private LibraryResourceLabel getPreviewLabel() {
    return previewLabel;
  }

  private void setPreviewing(boolean b) {
    previewLabel.setPreviewing(b);
    list.repaint();
  }

  /**
   * Runs on its own thread so that adding to the page does not block the event thread. Cursor
   * changes go through invokeAndWait. Nothing is added while the panel is disabled.
   */
  public void fileSelected(String name, final Object obj, final Point2D p2) {
  Thread t = new Thread() {
  public void run() {
    try {
      SwingUtilities.invokeAndWait(
        new Runnable() {
          public void run() {
            ResourceLabel.stopAllPlayback();
            MiscAWT.setCursor(frame.getRootPanel(), Cursor.WAIT_CURSOR);
          }
        }
      );
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    Object file = null;
    if (obj instanceof ResourceObject) file = obj;
    // Any other type of obj leaves file null, and that null is what addObjectToPage receives.
    if (obj instanceof File) file = (File)obj;
    if (obj instanceof ExtendedURL) file = (ExtendedURL)obj;
    if (controlsEnabled) {
      LibraryUtils.addObjectToPage(frame, p2, file, LibraryUtils.defaultFocusFound, false);
    }

    try {
      SwingUtilities.invokeAndWait(
        new Runnable() {
          public void run() {
            MiscAWT.setCursor(frame.getRootPanel(), Cursor.DEFAULT_CURSOR);
          }
        }
      );
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  };
  t.start();
  }

  /**
   * Drag source for the library list. It makes a translucent 128-pixel preview, tags the shared
   * drag table for the canvas, and turns on dropping on the canvas for the drag, restoring the
   * earlier setting afterwards.
   */
  public static class DragListSticker extends DragList {

    BufferedImage dragImage;
    Cursor cursor;
    Point clickLoc;
    boolean vcpDropEnabled;
    final LibraryPanel libraryPanel;
    public DragListSticker(LibraryPanel panel, ListModel model) {
      super(model);
      libraryPanel = panel;
      dragImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
      vcpDropEnabled = true;
    }

    /**
     * Only enabled library labels produce a transferable; anything else gives null, so no transfer
     * happens.
     */
    protected Transferable getTransferable() {
      Object selected = getSelectedValue();
      if (selected == null) {
        return null;
      }

      if (selected instanceof LibraryResourceLabel) {
        LibraryResourceLabel label = (LibraryResourceLabel)selected;
        if (!label.isEnabled()) return null;
        ResourceObject lo = label.getLibraryObject();
        return libraryPanel.createTransferable(lo);
      }
      return null;
    }

    public void dragGestureRecognized(DragGestureEvent e) {
      if (!getDragEnabled()) return;

      try {
        Object selected = getSelectedValue();
        if (selected == null) {
          return;
        }
        else if (!(selected instanceof LibraryResourceLabel)) {
          return;
        }
        LibraryResourceLabel label = ((LibraryResourceLabel)selected);
        if (!label.isEnabled()) return;


        ResourceObject lo = label.getLibraryObject();
        Transferable transferable = libraryPanel.createTransferable(lo);

          if (transferable != null) {
            ResourceLabel.stopAllPlayback();


            String name = lo.getName();

            // The receiving canvas reads the name and the library-member flag from this shared
            // table.
            VisualMember.DRAG_HASHTABLE.put("name", name);
            VisualMember.DRAG_HASHTABLE.put("library member", "true");

            if (isDragImageSupported()) {
              BufferedImage buff = label.getPreview();

              Graphics2D g = dragImage.createGraphics();
              g.setComposite(AlphaComposite.Clear);
              g.fillRect(0, 0, 128, 128);
              // The buffer is cleared to transparent, then the preview is drawn at half opacity.
              g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
              int w = buff.getWidth();
              int h = buff.getHeight();
              // Large previews are scaled to fit 128 pixels and centered; a 256 by 64 preview
              // scales by 0.5 to 128 by 32 and is drawn at x 0, y 48. The -64 offset centers the
              // image on the cursor.
              if (w > 128 || h > 128) {
                double wratio = 128/(w*1.0);
                double hratio = 128/(h*1.0);
                double ratio = Math.min(wratio, hratio);

                w *= ratio;
                h *= ratio;
              }
              int x = (int)((128-w)*0.5);
              int y = (int)((128-h)*0.5);

              g.drawImage(buff, x, y, w, h, null);
              g.dispose();
              dragSource.startDrag (e, null, dragImage, new Point (-64, -64), transferable, new WeaklyReferencedListener(this));
            }
            else {
              dragSource.startDrag (e, null, transferable, new WeaklyReferencedListener(this));
            }
            // The canvas's drop state is saved and dropping is enabled for this drag; dragDropEnd
            // puts the saved state back. A canvas that is not droppable stores false.
            VisualCanvasPanel vcp = ((LibraryPanel)libraryPanel).frame.getVisualCanvasPanel();
            if (vcp instanceof DroppableVisualCanvasPanel) {
              vcpDropEnabled = ((DroppableVisualCanvasPanel)((LibraryPanel)libraryPanel).frame.getVisualCanvasPanel()).isDropEnabled();
              ((DroppableVisualCanvasPanel)((LibraryPanel)libraryPanel).frame.getVisualCanvasPanel()).setDropEnabled(true);
            }
            else vcpDropEnabled = false;
          }
      }
      catch (InvalidDnDOperationException ex) {
        System.err.println(ex.getLocalizedMessage());
      }
    }

    public void dragDropEnd(DragSourceDropEvent e) {
      if (!getDragEnabled()) return;

      VisualCanvasPanel vcp = ((LibraryPanel)libraryPanel).frame.getVisualCanvasPanel();
      if (vcp instanceof DroppableVisualCanvasPanel) {
        ((DroppableVisualCanvasPanel)((LibraryPanel)libraryPanel).frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
      }
    }

    /**
     * Reads the platform desktop property; if it is missing or not a Boolean, the drag starts
     * without an image.
     */
    private boolean isDragImageSupported() {
      Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");

      if (null != supported && supported instanceof Boolean) {
          return ((Boolean)supported).booleanValue();
      }
      return false; // if in doubt, say false
    }
  }

  protected LibraryQuery makeLibraryQuery(String query, Object parent) {
    return new LibraryQuery(query, parent);
  }

  /**
   * Inner class, so every query belongs to a panel.
   */
  public class LibraryQuery {
    String query;
    Object parent;
    boolean exactMatchesOnly = false;

    public LibraryQuery(String query, Object parent) {
      this.query = query;
      // A query made while a search is shown takes that search's parent, so queries never chain;
      // for example, searching "cat" while showing "dog" results from Photos gives a parent of
      // Photos.
      if (parent instanceof LibraryQuery) {
        parent = ((LibraryQuery)parent).getParent();
      }
      this.parent = parent;
    }

    public String getQuery() {
      return query;
    }
    public Object getParent() {
      return parent;
    }

    public void setExactMatchesOnly(boolean exactMatchesOnly) {
      this.exactMatchesOnly = exactMatchesOnly;
    }

    public boolean getExactMatchesOnly() {
      return exactMatchesOnly;
    }

    Comparator defaultComparator;
    /**
     * Each query creates its own comparator on first use, which run_update installs on the model.
     */
    public Comparator getPreferredComparator() {
      if (defaultComparator == null) {
        defaultComparator = new LibraryFileLabelComparator();
      }
      return defaultComparator;
    }

    public String toString() {
      return "Query:\""+query+"\" Exact Matches:"+exactMatchesOnly;
    }

  }


  /**
   * Two cards: "con", a label that shows an icon and a tooltip when a message is set, and "idler",
   * a busy indicator. start and stop switch between them on the event thread and fire a property
   * change with the current time as both values.
   */
  static class ConnectionPanel extends JPanel {
    String msg;
    JLabel con;
    ImageIcon conIcon;
    JIdler idler;
    final LibraryPanel libraryPanel;
    public ConnectionPanel(LibraryPanel panel) {
      super(new CardLayout());
      libraryPanel = panel;

      msg = null;
      con = new JLabel();
      idler = new JIdler();
      conIcon = new EmptyIcon(15, 15);

      add(con, "con");
      add(idler, "idler");
      con.setVisible(false);
    }

    public String getMsg() {
      return msg;
    }

    /**
     * The message is shown as an HTML tooltip with each newline turned into a line break; a null
     * or empty message hides the label.
     */
    public void setMsg(String msg) {
      this.msg = msg;

      if (msg != null && msg.length() > 0) {
        String html = "<html>"+msg+"</html>";
        html = MiscIO.replaceText(html, "\n", "<br>", true);
        con.setToolTipText(html);
        con.setIcon(conIcon);
        con.setVisible(true);
      }
      else {
        con.setToolTipText(null);
        con.setIcon(null);
        con.setVisible(false);
      }
    }

    public void start() {
      SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            ((CardLayout)getLayout()).show(ConnectionPanel.this, "idler");
            idler.start();
            long lt = System.currentTimeMillis();
            libraryPanel.firePropertyChange("libraryPanel.start", lt, lt);
          }
        }
      );
    }
    public void stop() {
        MiscAWT.runInEventDispatchThread(true,
          new Runnable() {
            public void run() {
              ((CardLayout)getLayout()).show(ConnectionPanel.this, "con");
              idler.stop();
              long lt = System.currentTimeMillis();
              libraryPanel.firePropertyChange("libraryPanel.stop", lt, lt);
            }
          }
        );
    }
  }


  /**
   * Plain flag; the id is the creation time and appears only in toString.
   */
  class MyCancellable implements Cancellable {
    boolean cancelled = false;
    long id = System.currentTimeMillis();
    public MyCancellable() {}
    public void reset() {
      cancelled = false;
    }
    public boolean isCancelled() {
      return cancelled;
    }
    public void cancel() {
      cancelled = true;
    }
    public String toString() {
      return "Cancellable: "+id;
    }
  }

  public ApplicationFrame getApplicationFrame() {
    return frame;
  }

  public JList getList() {
    return list;
  }

  /**
   * URLs that are not queries, or that are marked draggable, become URL transfers; a draggable
   * query to the media server host is first expanded by MediaServer.parseURL into a sorted array.
   * Files become file transfers, folders only when folder dragging is allowed. Transitions are
   * wrapped in a TransitionCanvas sized to the page canvas. Anything else gives null.
   */
  protected Transferable createTransferable(ResourceObject resource) {
    if (resource == null) return null;
    Object obj = resource.getObject();
    String name = resource.getName();

    if (obj instanceof ExtendedURL) {
      ExtendedURL url = (ExtendedURL)obj;

      boolean draggable = false;
      if (url.get("draggable") != null) {
        draggable = url.get("draggable").equals("true");
      }

      if (!urlIsQuery(url.getURL()) || draggable) {
        ExtendedURL array[] = (ExtendedURL[])null;
        // Sorting with defaultComparator keeps the dragged items in the same order as the list.
        if (urlIsQuery(url.getURL()) && url.toString().indexOf("media.examplesoft.example") != -1) {
          Vector c = MediaServer.parseURL(url.getURL(), null, null);
          array = (ExtendedURL[])c.toArray(new ExtendedURL[c.size()]);
          Arrays.sort(array, defaultComparator);
        }
        else {
          array = new ExtendedURL[] {url};
        }
        if (array != null && array.length > 0 && array[0] != null) {
          return new URLTransferable(array, null);
        }
      }
    }
    if (obj instanceof File) {
      File file = (File)obj;
      if (allowDraggingFolders() || file.isFile()) {
        // The file travels as a LibraryFile carrying the resource's display name, together with
        // its MIME type.
        return new FileTransferable(new LibraryFile(file, name), MimeTypes.getMimeType(file), false);
      }
    }
    if (obj instanceof Transition && frame.getCanvas() != null) {
      obj = new TransitionCanvas((Transition)obj, ((Transition)obj).getDefaultOption(), frame.getCanvas().getWidth() , frame.getCanvas().getHeight());
      return new JavaObjectTransferable(obj);
    }

    return null;
  }
}
