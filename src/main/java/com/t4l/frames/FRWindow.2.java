package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.animation.DVCapturePanel;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTabbedPane;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.job.JobManager;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.Toolbar;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main Frames application window.
 */
public class FRWindow extends ApplicationFrame implements PreferenceHandler {

  LocalizedLabel durationLabel = new LocalizedLabel();
  LocalizedLabel sizeLabel = new LocalizedLabel();
  DVCapturePanel capturePanel;

  LocalizedToggleButton cameraButton = new LocalizedToggleButton(new PaddedIcon(
      Tech4Learning.getIcon("frames/resources/buttonCameraMode.png"),
      new Insets(5, 1, 5, 8)));
  LocalizedToggleButton editButton = new LocalizedToggleButton(new PaddedIcon(
      Tech4Learning.getIcon("frames/resources/buttonEditMode.png"),
      new Insets(5, 8, 5, 1)));

  AbstractButton zoomInTimeline = 
    new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomIn.gif"),
      "ZoomInTooltip", 
      Strings.getDefaultStrings(), "ZoomIn");

  AbstractButton zoomOutTimeline = 
    new LocalizedToolbarButton(Tech4Learning.getIcon("resources/zoomOut.gif"),
      Strings.Get("ZoomOutTooltip"), 
      Strings.getDefaultStrings(), "ZoomOut");

  FRActions actions = new FRActions(true, actionListener);

  SimpleDocumentManager docManager;
  FRSelectionModel selectionModel;
  ActionManager actionManager;
  FRDocumentEditor docEditor;
  FRPreview vcp;
  CardLayout cardLayout = new CardLayout();
  EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel(this);

  JPanel cardPanel = new JPanel(cardLayout);

  VisualTreeAnimation animation;

  public VisualCanvasGroup visualRoot;

  FRFrameTree frameTree;
  HorizontalToolbar toolbar = new HorizontalToolbar(this);

  JScrollPane frameScrollPane;

  FREditingPanel editingPanel;
  FRStoryboard storyboard;

  /**
   * Playback is stopped as soon as a close is requested, whether or not the window actually
   * closes.
   */
  WindowListener soundWindowListener = new WindowAdapter() {
    public void windowClosing(WindowEvent e) {

      stopPlayback();

    }
  };

  KeyListener timelineKeyListener = new KeyAdapter() {
  };

  public FRController controller;

  OnionSkinPanel onionSkin = new OnionSkinPanel(this);

  /**
   * Tabbed pane on the left side of the window.
   */
  LocalizedTabbedPane leftTabs = new LocalizedTabbedPane();

  /**
   * The right tabbed pane showing tabs for <tt>Options</tt> and
   * <tt>Library</tt>.
   */
  LocalizedTabbedPane rightTabs = new LocalizedTabbedPane();

  
  JPanel previewControls = new JPanel();

  JPanel previewControls1 = new JPanel(new GridBagLayout());

  JPanel previewControls2 = new JPanel(controlsLayout);

  JPanel editModeControls = new JPanel(new GridBagLayout());

  JPanel cameraModeControls = new JPanel(new GridBagLayout());

  /**
   * Button that is used to snap a picture from the camera.
   */
  LocalizedButton snapshotButton = new LocalizedButton();

  /**
   * Library component.
   */
  FRLibraryPanel library;

  Toolbar addFrameToolbar = new Toolbar();

  public FRTimeline timeline;

  /**
   * Polls until Frames reports that registration has been checked, then cancels its own schedule
   * and unblocks the window. Until that happens the window stays blocked.
   */
  private Runnable blockRegRunnable = new Runnable() {
    public void run() {

      if (Frames.checkedRegistration()) {
        ActionManager.stopRunnable(blockRegRunnable);
        unBlock();
      }
      
    }
  };

  Object lastMainComponentWithFocus;

  long lastMainComponentFocusTime = 0;

  PropertyChangeListener vcpListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      // Any visual canvas property change may affect which menu items are enabled, so the menus
      // are refreshed.
      if (e.getPropertyName().equals("VisualCanvas Property")) {
        updateMenus();
      }
    }
  };

  public FRWindow() {

    super("Frames");

    // The library utilities are initialized before the library panel is constructed.
    LibraryUtils.initialize(this, FRRegistrar.global.getCode());
    library = new FRLibraryPanel(this);

    // Closing does nothing by default, so the window listeners decide what happens when the user
    // closes the window.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setIconImage();

    init();

    // init() has to run first. animation is dereferenced here, and selectionModel, docEditor and
    // actionManager are passed on, and no field initializer assigns any of them.
    timeline = new FRTimeline(this, animation.getListModelView(), 0, 24,
        selectionModel, docEditor, actionManager);
    timeline.setInverted(true);

    try {
      frameTree = new FRFrameTree(this);
    } catch (Throwable e) {
      System.out.println(e);
      e.printStackTrace();
    }

    // The mirror default is written only when the key is missing, so a value the user has already
    // saved is kept.
    if (!PreferenceManager.roaming.containsKey("dvcamera.mirror")) {
      PreferenceManager.roaming.setBoolean("dvcamera.mirror", false);
    }

   
    getDefaultDimension();
    capturePanel =
        new DVCapturePanel(this, new Dimension(324, 240), false, false) {
            
          public void abort(String reason) 
          { }

        };

    capturePanel.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName() != null
            && evt.getPropertyName().equals("mode change")) {
          if (evt.getNewValue() == "capture_panel") {
            cardLayout.show(cardPanel, "vcp");

            snapshotButton.setEnabled(true);
          } else {
            cardLayout.show(cardPanel, "capture");
            snapshotButton.setEnabled(false);
          }
        }

      }
    });

    cardPanel.add(capturePanel, "capture");

    docManager.addDocumentEditor(docEditor);

    selectionModel.addChangeListener(selectionModelListener);

    
    editingPanel = new FREditingPanel(this);

    storyboard = new FRStoryboard(this);

    vcp.addPropertyChangeListener(vcpListener);

    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c;
    c = new GridBagConstraints();

    LocalizedToolbarButton addBlankFrameButton =
        new LocalizedToolbarButton(actions.addFrameBlank, 3,
            false, false, Strings.getDefaultStrings(), "Frames.addFrameBlank");
    LocalizedToolbarButton addFrameFromFileButton =
        new LocalizedToolbarButton(actions.addFrameFile, 3,
            false, false, Strings.getDefaultStrings(), "Frames.addFrameFile");
    LocalizedToolbarButton addFrameFromFolderButton =
        new LocalizedToolbarButton(actions.addFrameFolder,
            3, false, false, Strings.getDefaultStrings(),
            "Frames.addFrameFolder");

    addFrameToolbar.add(addBlankFrameButton);
    addFrameToolbar.add(addFrameFromFileButton);
    addFrameToolbar.add(addFrameFromFolderButton);
    addFrameToolbar.setTextVisible(false);

    snapshotButton.setIcon(new PaddedIcon(Tech4Learning
        .getIcon("frames/resources/buttonSnapPicture.png"), new Insets(0, 1, 0,
        0)));

    snapshotButton.setToolTipText(new LocalizedString.Basic("CAPTURE_TIP"));
    snapshotButton.setOpaque(false);
    snapshotButton.setBorderPainted(false);


    int frameTopPadding = 5;
    int frameBottomPadding = 5;
    int frameLeftPadding = 10;
    int frameRightPadding = 10;

    // Low-resolution mode uses tighter outer padding around the whole window.
    if (Application.LOW_RESOLUTION_MODE) {
      frameTopPadding = 2;
      frameBottomPadding = 2;
      frameLeftPadding = 4;
      frameRightPadding = 4;
    }

    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 10;
    c.weighty = 0;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(frameTopPadding, frameLeftPadding, 5,
        frameRightPadding);
    c.gridwidth = GridBagConstraints.REMAINDER;
    JPanel toolbarPanel = new JPanel(new GridBagLayout());
    getContentPane().add(toolbarPanel, c);

    c.gridy++;
    c.gridwidth = 1;
    c.weightx = 0.0;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, frameLeftPadding, 0, frameRightPadding);

    
    frameScrollPane = new JScrollPane(frameTree);
    frameScrollPane
        .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(leftTabs);
    OptionsTabbedPaneUI ui2 = new OptionsTabbedPaneUI(rightTabs);
    leftTabs.setUI(ui);
    rightTabs.setUI(ui2);

    leftTabs.add(frameScrollPane, "FrameList");
    leftTabs.add(storyboard, "Storyboard");

    // The minimum, preferred and maximum sizes are all the same, and the column has a weightx of
    // 0, so the left tabs keep a fixed 250x200 size while the window resizes.
    int lwidth = 250;
    int lheight = 200;
    frameScrollPane.setMinimumSize(new Dimension(lwidth, lheight));
    storyboard.setMinimumSize(new Dimension(lwidth, lheight));
    leftTabs.setMinimumSize(new Dimension(lwidth, lheight));
    frameScrollPane.setPreferredSize(new Dimension(lwidth, lheight));
    storyboard.setPreferredSize(new Dimension(lwidth, lheight));
    leftTabs.setPreferredSize(new Dimension(lwidth, lheight));
    frameScrollPane.setMaximumSize(new Dimension(lwidth, lheight));
    storyboard.setMaximumSize(new Dimension(lwidth, lheight));
    leftTabs.setMaximumSize(new Dimension(lwidth, lheight));

    JPanel middlePanel = new JPanel(new GridBagLayout());

    // The left panel spans two rows: the preview card row and the middle controls row.
    c.gridheight = 2;
    JPanel leftPanel = new JPanel(new GridBagLayout());
    getContentPane().add(leftPanel, c);
    c.gridx++;
    c.weightx = 1;
    c.gridheight = 1;

    cardPanel.add(vcp, "vcp");
    cardPanel.add(emptyPanel, "empty");
    getContentPane().add(cardPanel, c);

    c.gridy++;
    c.weighty = 0;

    getContentPane().add(middlePanel, c);

    c.gridx++;
    c.weightx = 0.0;
    c.gridy--;
    // The right tabs also span the preview row and the middle row.
    c.gridheight = 2;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, frameLeftPadding, 0, frameRightPadding);

    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BorderLayout(0, 4));
    optionsPanel.add(editingPanel, BorderLayout.CENTER);

    JPanel durationPanel = buildDurationEditorPanel();
    optionsPanel.add(durationPanel, BorderLayout.SOUTH);

    getContentPane().add(rightTabs, c);

    JPanel ppp = new JPanel();
    ppp.add(new JLabel("hello"));
    ppp.setBorder(new RoundedBorder());

    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(new JPanel(), c);

    // The timeline row goes below the rows used by the side panels and spans the full width.
    c.gridy += 2;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx = 0;
    c.weighty = 0.0;
    c.weightx = 0.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, frameLeftPadding, frameBottomPadding,
        frameRightPadding);
    c.gridheight = 1;

    JPanel timelinePanel = new JPanel(new GridBagLayout());
    getContentPane().add(timelinePanel, c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    leftPanel.add(leftTabs, c);

    StubPanel stubPanel = new StubPanel(new GridBagLayout());
    c.gridy++;
    c.weighty = 0.0;
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.HORIZONTAL;
    leftPanel.add(stubPanel, c);
    
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(5, 4, 2, 2);
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    // The add-frame buttons are left out in low-resolution mode.
    if (!Application.LOW_RESOLUTION_MODE) stubPanel.add(addFrameToolbar, c);

    c.gridx = 1;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(5, 0, 2, 8);
    stubPanel.add(onionSkin, c);

    // Shapes are initialized on the event dispatch thread. A failure is logged and the window is
    // still built.
    try {
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          initializeShapes();
        }
      });
    } catch (Exception e) {
      ErrorManager.println(e);
    }

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = 1;
    c.gridheight = 1;
    middlePanel.add(previewControls, c);

    // The two control panels are stacked on top of each other. All three panels are non-opaque, so
    // the lower layer shows through the upper one.
    previewControls.setLayout(new OverlayLayout(previewControls));
    previewControls.add(previewControls1);
    previewControls.add(previewControls2);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 0, 0, 0);
    c.anchor = GridBagConstraints.NORTHWEST;

    JToolBar modeToolbar = new JToolBar();
    modeToolbar.setFloatable(false);
    modeToolbar.add(editButton);
    modeToolbar.add(cameraButton);

    editButton.setToolTipText(new LocalizedString.Basic("EDIT_MODE_TIP"));
    cameraButton.setToolTipText(new LocalizedString.Basic("CAMERA_MODE_TIP"));

    previewControls1.add(modeToolbar, c);

    // In low-resolution mode, a vertical filler pushes the duration label down, and the size label
    // is left out.
    if (Application.LOW_RESOLUTION_MODE) {
      c.gridy++;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.VERTICAL;
      previewControls1.add(new JPanel(), c);
      
      c.gridy++;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      previewControls1.add(durationLabel, c);
    } else {
      c.gridy++;
      previewControls1.add(durationLabel, c);
      c.gridy++;
      previewControls1.add(sizeLabel, c);
    }

    // Both labels share one 11-point font. durationLabel takes sizeLabel's font after sizeLabel's
    // font has been changed.
    sizeLabel.setFont(sizeLabel.getFont().deriveFont(11f));
    durationLabel.setFont(sizeLabel.getFont());

    c.anchor = GridBagConstraints.SOUTHWEST;

    previewControls.setOpaque(false);
    previewControls1.setOpaque(false);
    previewControls2.setOpaque(false);

    previewControls2.add(editModeControls, "edit");
    previewControls2.add(cameraModeControls, "camera");

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(5, 0, 0, 0);
    c.anchor = GridBagConstraints.NORTH;

    c.anchor = GridBagConstraints.NORTH;
    controller = new FRController(this);
    editModeControls.add(controller, c);
    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    editModeControls.add(JobManager.background.createLabeledIdler(), c);
    c.gridy++;
    c.anchor = GridBagConstraints.SOUTHEAST;

    c.gridy++;

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(3, 3, 3, 3);
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;

    c.gridx = 0;
    c.gridy = 0;

    BasicTimelineUI tui = timeline.getUI();

    // Lines the zoom-in button up with the top of the timeline track, just below the thumb. For
    // example, a thumb height of 12 and a top inset of 3 give an offset of 12 + 3 + 5 = 20 pixels.
    int trackOffset = tui.getThumbHeight() + timeline.getInsets().top + 5;

    c.insets = new Insets(trackOffset, 0, 0, 5);
    c.weightx = 0.0;
    c.weighty = 0;
    timelinePanel.add(zoomInTimeline, c);
    c.gridy++;
    c.insets = new Insets(0, 0, 0, 5);
    timelinePanel.add(zoomOutTimeline, c);
    c.gridy++;
    c.weighty = 1.0;
    c.insets = new Insets(0, 0, 0, 0);
    timelinePanel.add(new JPanel(), c);

    c.gridx++;
    c.gridy = 0;
    c.weightx = 1;
    c.gridheight = GridBagConstraints.REMAINDER;
    timelinePanel.add(timeline, c);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTH;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.insets = new Insets(5, 0, 0, 0);

    cameraModeControls.add(snapshotButton, c);

    c.gridy++;
    c.anchor = GridBagConstraints.EAST;
    cameraModeControls.add(JobManager.background.createLabeledIdler(), c);

    zoomInTimeline.addActionListener(addTimelineZoomActionListener);

    zoomOutTimeline.addActionListener(addTimelineZoomActionListener);
    // Zoom-out starts disabled.
    zoomOutTimeline.setEnabled(false);

    timeline.addKeyListener(timelineKeyListener);

    timeline.addPropertyChangeListener(timelineListener);

    rightTabs.add(optionsPanel, "Options");
    rightTabs.add(library, "Library");

    Dimension d2 = new Dimension(250, 300);
    rightTabs.setPreferredSize(d2);
    rightTabs.setMinimumSize(d2);
    d2.height = 900;
    rightTabs.setMaximumSize(d2);

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;

    toolbarPanel.add(toolbar, c);

    c.gridx++;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.NORTHEAST;

    JButton warningButton =
        new JButton(new ImageIcon(Tech4Learning.class
            .getResource("resources/warning.gif")));
    warningButton.setUI(new EmptyButtonUI(true));
    // The warning button is shown only when Frames.screenSizeWrong is set. Clicking it repeats the
    // 1024x768 minimum check for this window.
    warningButton.setVisible(Frames.screenSizeWrong);

    warningButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Frames.checkMinimumRequirements(FRWindow.this, new Dimension(1024, 768),
            "Frames", false, false, false);

      }
    });

    toolbarPanel.add(warningButton, c);

    pack();

    addWindowListener(soundWindowListener);

    cameraButton.addChangeListener(modeListener);
    editButton.addChangeListener(modeListener);

    snapshotButton.setUI(new CircleButtonUI(37f));

    // The group makes the camera and edit buttons mutually exclusive.
    ButtonGroup bg = new ButtonGroup();
    bg.add(cameraButton);
    bg.add(editButton);

    // The mode listeners and the ButtonGroup are already in place, so this initial selection
    // reaches modeListener just like a user click.
    editButton.setSelected(true);

    cameraButton.setUI(new RoundedBorderUI());
    editButton.setUI(new RoundedBorderUI());
    cameraButton.setBorder(new EmptyBorder(3, 4, 3, 4));
    editButton.setBorder(new EmptyBorder(3, 4, 3, 4));
    cameraButton.setOpaque(false);
    editButton.setOpaque(false);
    cameraButton.setBorderPainted(false);
    editButton.setBorderPainted(false);
    cameraButton.setContentAreaFilled(false);
    editButton.setContentAreaFilled(false);

    snapshotButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        Dimension d =
            PreferenceManager.roaming.getDimension("Frames.frameDimension",
                new Dimension(800, 600));
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if (w <= 0) w = d.width; // default
        if (h <= 0) h = d.height; // default
        Dimension result = new Dimension(w, h);
        BufferedImage bi = capturePanel.getCaptureImage(false);

        // The counter is stored as a value on visualRoot rather than in this window, and starts at
        // 1 when absent. The first snapshot is named with 1 and then 2 is stored for the next one.
        Number n = (Number) visualRoot.getValue("snapshotCounter");
        if (n == null)
          n = new Integer(1);
        int ctr = n.intValue();
        String name = Strings.Get("SnapshotFrameName", ctr++);

        visualRoot.setValue("snapshotCounter", new Integer(ctr));
        addFrame(bi, name, true, true);
      }
    });

    // Restores the last chosen left tab. The change listener is attached only after this, so
    // restoring does not write the same index straight back to the preferences.
    int p = PreferenceManager.roaming.getInt("frame.storyboard.tab", 0);
    leftTabs.setSelectedIndex(p);

    leftTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int p = leftTabs.getSelectedIndex();
        PreferenceManager.roaming.setInt("frame.storyboard.tab", p);
        updateMenus();
      }
    });
    
    MouseListener doubleClickListener = new MouseAdapter() {
    };

    vcp.getContentPanel().addMouseListener(doubleClickListener);
    timeline.addMouseListener(doubleClickListener);

    // Index 1 is the Library tab, by the add order below. Switching to it drops the canvas out of
    // any tool mode and clears the selection, so no canvas editing stays active while the library
    // is shown.
    rightTabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent arg0) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp == null) return;
        if (rightTabs.getSelectedIndex() == 1
            && vcp.getMode() != VisualCanvasPanel.NO_MODE) {
          vcp.setMode(VisualCanvasPanel.NO_MODE);
          getSelectionModel().setSelection(new DocumentNode[0]);
          // If clearing the selection moved the tab away from Library, Library is selected again.
          if (rightTabs.getSelectedIndex() != 1) {
            rightTabs.setSelectedIndex(1);
          }
        }

      }
    });

    preferencesPrepare();

    initializeMenuBar();

    // The listener is attached before the first updateMenus call, so the menus start from the
    // current action state.
    getActionManager().addActionListener(actionManagerListener);
    updateMenus();

    block();

    ActionManager.scheduleTimedRunnable(blockRegRunnable, 50L);

    // The window is registered with WindowManager only once it is fully built.
    WindowManager.handleNewFrame(this, false, false, false);

    // When the storyboard or frame tree gains focus, deselectText runs.
    FocusListener textFocusListener = new FocusListener() {
      public void focusGained(FocusEvent e) {
        deselectText.run();
      }

      public void focusLost(FocusEvent e) {
        // empty
      }
    };
    storyboard.addFocusListener(textFocusListener);
    frameTree.addFocusListener(textFocusListener);

    // Tooltips are set by tab index, so they depend on the order in which the tabs were added
    // above.
    leftTabs.setToolTipTextAt(0, Strings.Get("FrameList_tip"));
    leftTabs.setToolTipTextAt(1, Strings.Get("Storyboard_tip"));

    rightTabs.setToolTipTextAt(0, Strings.Get("Options_tip"));
    rightTabs.setToolTipTextAt(1, Strings.Get("Library_tip"));

    // Gaining and losing focus are recorded the same way: which main component was involved last,
    // and when.
    FocusListener focusListener = new FocusListener() {
      public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        lastMainComponentWithFocus = src;
        lastMainComponentFocusTime = System.currentTimeMillis();
      }

      public void focusGained(FocusEvent e) {
        focusLost(e);
      }
    };

    storyboard.list.addFocusListener(focusListener);
    
    frameTree.addFocusListener(focusListener);
    timeline.addFocusListener(focusListener);
    vcp.getContentPanel().addFocusListener(focusListener);

    // Any action managed here stops playback before it runs.
    actionManager.addPreActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent a) {
        Action action = (Action) a.getSource();
        stopPlayback();
      }
    });

    // Both updates are deferred with invokeLater so they run after the playback event has been
    // handled. The timeline repaint loop starts only for the "play" command, but the editing panel
    // is refreshed for every playback command.
    controller.addPlaybackActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if ("play".equals(e.getActionCommand())) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              timeline.startPlayRepaint();
            }
          });
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            editingPanel.updateEverything();
          }
        });

      }
    });

    actionManager.addActionListener(new AddActionListener(this));
  }

  /**
   * After each action, an AddAction of type 0 applies the recorded attributes to every object it
   * changed. The editing panel is refreshed except in freehand mode. An action in state 3 only
   * triggers a repaint of the canvas content, and only when a canvas panel exists.
   */
  class AddActionListener implements ActionListener {

    ApplicationFrame frame;

    public AddActionListener(ApplicationFrame frame) {
      this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src instanceof AddAction) {
        AddAction action = (AddAction) src;
        if (action.getType() == 0) {
          Object[] obj = action.getChangedObjects();
          for (int a = 0; a < obj.length; a++) {
            assignRecordedAttributes(obj[a]);
          }
          if (getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE) {
            getEditingPanel().updateEverything();
          }
        }
        if (action.getState() == 3) {
          VisualCanvasPanel vcp = getVisualCanvasPanel();
          if (vcp != null) {
            vcp.getContentPanel().repaint();
          }
        }
      }
    }
  };

}
