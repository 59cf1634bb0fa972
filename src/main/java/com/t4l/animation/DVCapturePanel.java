/*
 * An abstract Swing panel that shows live camera video cut to a chosen shape, with init, capture
 * and error cards held in a CardLayout. Starting and stopping the camera run on background
 * threads, coordinated by the cameraStarting and cameraStopping flags and a lock on the class
 * object, while showPanel moves every card switch onto the event dispatch thread and tells this
 * panel's own listeners, which enable the size controls only on the capture card. All panels draw
 * from one static SharedVideoCapture. PlaybackPanel pulls a frame on each repaint, may mirror it,
 * and masks it with the current shape at the slider's zoom. Snapshots come out as a zoomed image
 * or as a zipped snippet file whose shape is filled with the frame as a JPEG texture, and
 * subclasses supply doSnapshot.
 */
package com.t4l.animation;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for displaying DV camera capture.
 */
public abstract class DVCapturePanel extends JPanel {
    
    /**
     * Derived once, when the class loads, from the look and feel's label font at 11 points, so
     * later look and feel changes do not reach it; the retry button uses it.
     */
    public static Font preferedFont = 
        UIManager.getFont("Label.font").deriveFont(11f);

    /**
     * Passed to getCapture when a capture is built and to the capture's changeSettings.
     */
    ApplicationFrame frame;
    
    /**
     * Fixed size of the playback panel, of the reused playbackImage, and the rectangle that
     * updateShape fits the mask into.
     */
    Dimension captureDimension;

    /**
     * Capture card: playback view, shape and size toolbars, settings button and the optional
     * snapshot and freeze buttons.
     */
    JPanel cameraCapturePanel;
    /**
     * Init card, shown while the camera is starting or stopping and at construction.
     */
    JPanel cameraInitPanel;
    /**
     * Error card, shown when setup fails, with a retry button that calls startPreviewing again.
     */
    JPanel cameraErrorPanel;
    
    PlaybackPanel playbackPanel;
    /**
     * Null whenever no preview is running: set in _startPreviewing and cleared by stop, by a setup
     * error or by the probe in isMissing. Most public methods return null or do nothing while it
     * is null.
     */
    AbstractVideoCapture capture;
    
    LocalizedButton snapshotButton;
    LocalizedButton freezeButton;
    /**
     * The freeze button shows pauseIcon while frames are live and playIcon while frozen, so the
     * icon names what the next click does.
     */
    Icon pauseIcon;
    Icon playIcon;

    /**
     * Held in one ButtonGroup, so only one shape button is selected at a time.
     */
    LocalizedToggleButton squareShapeButton;
    LocalizedToggleButton circleShapeButton;
    LocalizedToggleButton ovalShapeButton;
    LocalizedToggleButton starShapeButton;
    LocalizedToggleButton heartShapeButton;

    public JToolBar sizeToolbar;
    public LocalizedButton changeSettingsButton;
    FloatSlider sizeSlider;
    LocalizedToolbarButton emsmallenButton;
    LocalizedToolbarButton embiggenButton;
    /**
     * Zoom factor taken from sizeSlider, from 1 to 6; 1 draws the frame at the panel's size.
     */
    float shapeSize = 1.0f;
    
    VisualShape squareShape;
    VisualShape circleShape;
    VisualShape ovalShape;
    VisualShape starShape;
    VisualShape heartShape;
    /**
     * The mask in use; one of the five shapes, and null if its snippet failed to load, in which
     * case updateShape does nothing.
     */
    VisualShape curShape;
    
    JPopupMenu cameraMenu;
    LocalizedMenuItem mirrorItem;
    LocalizedMenuItem copyItem;

    LocalizedTextArea initLabel;
    LocalizedTextArea errorTextArea;
    LocalizedTextArea suggestionTextArea;
    LocalizedButton retryButton;

    /**
     * Latest frame, already mirrored if mirroring is on. PlaybackPanel writes it and the snapshot
     * methods read it; while frozen it keeps the last live frame.
     */
    BufferedImage captureImage; 
    
    /**
     * Draws the live video in the view.
     */
    static class PlaybackPanel extends JPanel {
        
        AbstractVideoCapture capture; // the source capture
        /**
         * Checked out once at captureDimension and reused for every paint, cleared and redrawn
         * each time.
         */
        BufferedImage playbackImage; // the playback image to draw
        Color background = MiscAWT.getColor("Panel.background", Color.gray);
        
        /**
         * Registered on the capture so each change from the camera triggers a repaint, and each
         * repaint pulls the next frame.
         */
        ChangeListener repaintListener;
        
        /**
         * Mirroring applies only while this is true, so a frozen frame that was flipped once is
         * not flipped again on each repaint.
         */
        boolean captureIsLive; // true during capture, false during freeze frame
        
        /**
         * Holds the state drawn here: captureImage, curShape, shapeSize, the preview flag and the
         * mirror setting.
         */
        final DVCapturePanel owner;
        
        /**
         * Create a straight playback panel.
         */
        public PlaybackPanel(DVCapturePanel panel, AbstractVideoCapture capture) {
            owner = panel;
            // Must exist before setCapture runs, since setCapture registers it on the capture.
            repaintListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) { 
                    repaint();
                }
            };
            captureIsLive = false;
            setCapture(capture);
            
            // Builds the owner's popup menu and fills its fields. The owner's actionListener is a
            // field initializer, so it is already set when the owner's constructor creates this
            // panel.
            panel.cameraMenu = new JPopupMenu();
            panel.mirrorItem = new LocalizedMenuItem(
                    Strings.getDefaultStrings(),"DVCameraLibraryObject.MirrorCapture");
            panel.mirrorItem.addActionListener(panel.actionListener);
            panel.copyItem = new LocalizedMenuItem(
                    Strings.getDefaultStrings(),"DVCameraLibraryObject.CopyCapture");
            panel.copyItem.addActionListener(panel.actionListener);
            panel.cameraMenu.add(panel.copyItem);
            panel.cameraMenu.add(panel.mirrorItem);
            
            // Shows the copy and mirror menu at the click point when a mouse release is a popup
            // trigger.
            addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        panel.cameraMenu.show((Component)e.getSource(),
                                                e.getX(),e.getY());
                    }
                }
            });
        }
        
        /**
         * Moves the repaint listener from the old capture to the new one; passing null detaches
         * the panel, so paintComponent then draws nothing.
         */
        public void setCapture(AbstractVideoCapture capture) {
            if (this.capture != null && this.capture != capture) {
                this.capture.removeChangeListener(repaintListener);
            }
            this.capture = capture;
            if (this.capture != null) {
                this.capture.addChangeListener(repaintListener);
            }
        }
        
        /**
         * Update playback image as needed.
         */
        private void updatePlaybackImage() {
            // No capture means no frame source, so the previous image stays as it is.
            if (capture == null) return;
            // The first frame is always taken, whether or not previewing is on, so a frozen panel
            // still has something to show.
            if (owner.captureImage == null) {
                owner.captureImage = capture.getPlaythroughImage();
                captureIsLive = true;
            } else {
                // On the first repaint after freezing, the panel only marks itself not live and
                // keeps the current frame; later repaints leave it untouched.
                if (!owner.cameraPreviewing && captureIsLive) {
                    captureIsLive = false;
                } else if (owner.cameraPreviewing) {
                    owner.captureImage = capture.getPlaythroughImage();
                    captureIsLive = true;
                }
            }
            // Flips the frame horizontally: scale x by -1, then shift by the width, so x maps to
            // width minus x. With a width of 640, x=0 lands at 640 and x=640 at 0, keeping the
            // image in the same bounds. filter with a null destination returns a new image.
            if (captureIsLive && owner.captureImage != null && owner.isMirroring()) {
                AffineTransform transform = AffineTransform.getScaleInstance(-1.0, 1.0);
                transform.translate(-owner.captureImage.getWidth(), 0);
                AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                owner.captureImage = atop.filter(owner.captureImage, null);
            }
            
            if (capture == null) return;
            
            int w = owner.captureDimension.width;
            int h = owner.captureDimension.height;
            if (playbackImage == null) {
                playbackImage = ImageUtilities.checkoutImage(w, h);
            }
            Graphics2D g2 = playbackImage.createGraphics();
            // Clears to full transparency, so only what the shape paints next has any alpha.
            g2.setComposite(AlphaComposite.Clear);
            g2.fillRect(0,0,w,h);
            if (owner.curShape != null) {
                // The shape is painted opaque black over the clear image and serves only as an
                // alpha mask.
                g2.setComposite(AlphaComposite.SrcOver);
                owner.curShape.paint(g2, false);
            }
            // SrcIn keeps frame pixels only where the mask has alpha, so the video shows inside
            // the shape. With no shape the image stays clear and nothing shows over the white
            // fill.
            g2.setComposite(AlphaComposite.SrcIn);
            // Zooms about the centre: with width 320 and shapeSize 2, nw is 640 and nx is 160, so
            // the frame is drawn from -160 and its middle 320 pixels fill the panel.
            int nw = (int)(getWidth() * owner.shapeSize);
            int nh = (int)(getHeight() * owner.shapeSize);
            int nx = (int)((nw - getWidth()) * 0.5);
            int ny = (int)((nh - getHeight()) * 0.5);
            g2.drawImage(owner.captureImage,
                    -nx,-ny,nw,nh,null);
            g2.dispose();
        }
        
        /**
         * Paints the component.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (capture == null) return;
            updatePlaybackImage();
            Graphics2D g2 = (Graphics2D)g;
            // White under the masked image, so the area outside the shape appears white.
            g2.setColor(Color.white);
            g2.fillRect(0,0,getWidth(),getHeight());
            g2.drawImage(
                    playbackImage,
                    0,0,getWidth(),getHeight(),
                    null);
            g2.dispose();
        }
        
    }

    /**
     * Wraps an icon with empty margins: the reported size includes the insets, and painting shifts
     * by the top and left insets.
     */
    class PaddedIcon implements Icon {

        Icon orig;
        Insets insets;

        public PaddedIcon(Icon orig, Insets insets) {
            this.orig = orig;
            this.insets = insets;
        }

        public int getIconHeight() {
            return orig.getIconHeight() + insets.top + insets.bottom;
        }

        public int getIconWidth() {
            return orig.getIconWidth() + insets.left + insets.right;
        }

        /**
         * Shifts the graphics by the insets and undoes the shift after painting, leaving the
         * caller's graphics where it was.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.translate(insets.left, insets.top);
            orig.paintIcon(c, g, x, y);
            g.translate(-insets.left, -insets.top);
        }
    }

    /**
     * One listener for every button and menu item of the panel, chosen by source identity. As a
     * field initializer it exists before any constructor body runs.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src == snapshotButton) {
                doSnapshot();
            } else if (src == freezeButton) {
                // Only acts when a capture exists. Flipping cameraPreviewing makes
                // updatePlaybackImage stop or resume pulling frames on the next repaint.
                if (capture != null) {
                    if (cameraPreviewing) {
                        cameraPreviewing = false;
                        freezeButton.setIcon(playIcon);
                    } else {
                        cameraPreviewing = true;
                        freezeButton.setIcon(pauseIcon);
                    }
                }
            } else if (src == squareShapeButton) {
                // Only a change of shape refits the mask and repaints; clicking the selected shape
                // again does nothing.
                if (curShape != squareShape) {
                    curShape = squareShape;
                    updateShape();
                }
            } else if (src == circleShapeButton) {
                if (curShape != circleShape) {
                    curShape = circleShape;
                    updateShape();
                }
            } else if (src == ovalShapeButton) {
                if (curShape != ovalShape) {
                    curShape = ovalShape;
                    updateShape();
                }
            } else if (src == starShapeButton) {
                if (curShape != starShape) {
                    curShape = starShape;
                    updateShape();
                }
            } else if (src == heartShapeButton) {
                if (curShape != heartShape) {
                    curShape = heartShape;
                    updateShape();
                }
            } else if (src == emsmallenButton) {
                // Steps the zoom down by 1 and clamps to the slider's minimum; the new value
                // reaches shapeSize through the slider's change listener set up in the
                // constructor.
                float c = sizeSlider.getFloatValue() - 1f;
                if (c < sizeSlider.getFloatMinimum()) {
                    c = sizeSlider.getFloatMinimum();
                }
                sizeSlider.setFloatValue(c);
            } else if (src == embiggenButton) {
                // Steps up by 1, clamped: a value of 5.5 becomes 6.5 and is clamped to 6.
                float c = sizeSlider.getFloatValue() + 1f;
                if (c > sizeSlider.getFloatMaximum()) {
                    c = sizeSlider.getFloatMaximum();
                }
                sizeSlider.setFloatValue(c);
            } else if (src == mirrorItem) {
                // Toggles the stored roaming preference; isMirroring reads it on each live
                // repaint, so the next frame shows the change.
                boolean b = isMirroring();
                PreferenceManager.roaming.setBoolean(DV_CAMERA_MIRROR_KEY, !b);
            } else if (src == copyItem) {
                doCopyCamera();
            } else if (src == retryButton) {
                // Retry goes through the full start path, showing the init card first.
                startPreviewing();
            }
        }
    };
    
    /**
     * True while frames are live and false while frozen; read by PlaybackPanel and set both on the
     * event thread and by the background start and stop helpers.
     */
    private boolean cameraPreviewing = true;
    /**
     * Pending start and stop requests, guarded by this panel's lock. A stop clears a pending start
     * and a start clears a pending stop, so a helper whose request was cancelled returns at once.
     */
    private boolean cameraStarting = false;
    private boolean cameraStopping = false;
    
    /**
     * One capture for every panel, created lazily in getCapture and dropped by reset.
     */
    private static SharedVideoCapture sharedCapture;
    
    /**
     * Roaming preference key holding the mirror setting; isMirroring treats it as true when unset.
     */
    public static final String DV_CAMERA_MIRROR_KEY = "dvcamera.mirror";
    
    /**
     * Card names, also sent as the new value of the mode change event; the listener in the
     * constructor compares by identity, so only these constants match.
     */
    public static final String INIT_PANEL = "init_panel";
    public static final String CAPTURE_PANEL = "capture_panel";
    public static final String ERROR_PANEL = "error_panel";

    public DVCapturePanel(ApplicationFrame frame, Dimension d) {
        // Shows both the snapshot and freeze buttons.
        this(frame, d, true, true);
    }

    public DVCapturePanel(ApplicationFrame frame,
                          Dimension d, boolean showSnapshot, boolean showFreeze) {
        // The panel's children are the three cards, switched by name in showPanel.
        super(new CardLayout());
        this.frame = frame;
        captureDimension = d;
        // Starts with no capture; _startPreviewing attaches one once setup succeeds.
        playbackPanel = new PlaybackPanel(this, null);
        // Preferred, minimum and maximum are all set, so the layout keeps the view at
        // captureDimension.
        playbackPanel.setPreferredSize(captureDimension);
        playbackPanel.setMinimumSize(captureDimension);
        playbackPanel.setMaximumSize(captureDimension);

        snapshotButton = new LocalizedButton(
                new PaddedIcon(Tech4Learning.getIcon("animation/resources/buttonSnapPicture.png"), new Insets(0,1,0,0)));
        snapshotButton.setToolTipText(Strings.getDefaultStrings(),
                            "DVCameraLibraryObject.CaptureTooltip");
        snapshotButton.setUI(new CircleButtonUI(37f));
        snapshotButton.addActionListener(actionListener);
        pauseIcon = new PaddedIcon(Tech4Learning.getIcon("animation/resources/pause.png"), new Insets(0,1,0,0));
        playIcon = new PaddedIcon(Tech4Learning.getIcon("animation/resources/play.png"), new Insets(0,1,0,0));
        // Starts with the pause icon because cameraPreviewing starts true.
        freezeButton = new LocalizedButton(pauseIcon);
        freezeButton.setToolTipText(Strings.getDefaultStrings(),
                            "DVCameraLibraryObject.FreezeTooltip");
        freezeButton.setUI(new CircleButtonUI(37f));
        freezeButton.addActionListener(actionListener);
        
        // Left, middle and right paddings, so only the ends of the shape row get outer margins.
        Insets shapeInsetsL = new Insets(3,6,3,0);
        Insets shapeInsetsM = new Insets(3,0,3,0);
        Insets shapeInsetsR = new Insets(3,0,3,6);
        squareShapeButton = new LocalizedToggleButton(
                new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureRect.png"), shapeInsetsL));
        circleShapeButton = new LocalizedToggleButton(
                new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureCircle.png"), shapeInsetsM));
        ovalShapeButton = new LocalizedToggleButton(
                new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureOval.png"), shapeInsetsM));
        starShapeButton = new LocalizedToggleButton(
                new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureStar.png"), shapeInsetsM));
        heartShapeButton = new LocalizedToggleButton(
                new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureHeart.png"), shapeInsetsR));

        squareShapeButton.setToolTipText(new LocalizedString.Basic(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.RectTooltip"));
        circleShapeButton.setToolTipText(new LocalizedString.Basic(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.CircleTooltip"));
        ovalShapeButton.setToolTipText(new LocalizedString.Basic(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.OvalTooltip"));
        starShapeButton.setToolTipText(new LocalizedString.Basic(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.StarTooltip"));
        heartShapeButton.setToolTipText(new LocalizedString.Basic(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.HeartTooltip"));

        JToolBar modeToolbar = new JToolBar();
        modeToolbar.setFloatable(false);
        modeToolbar.add(squareShapeButton);
        modeToolbar.add(circleShapeButton);
        modeToolbar.add(ovalShapeButton);
        modeToolbar.add(starShapeButton);
        modeToolbar.add(heartShapeButton);
        ButtonGroup bg = new ButtonGroup();
        bg.add(squareShapeButton);
        bg.add(circleShapeButton);
        bg.add(ovalShapeButton);
        bg.add(starShapeButton);
        bg.add(heartShapeButton);
        // Square is selected to match curShape, which is set to squareShape further down.
        squareShapeButton.setSelected(true);
        // setButtonUI also attaches actionListener, so it must run exactly once per button.
        setButtonUI(squareShapeButton);
        setButtonUI(circleShapeButton);
        setButtonUI(ovalShapeButton);
        setButtonUI(starShapeButton);
        setButtonUI(heartShapeButton);

        // Zoom range 1 to 6, starting at 1, which shows the whole frame.
        sizeSlider = new FloatSlider(1f, 6f);
        sizeSlider.setFloatValue(1f);
        sizeSlider.setOpaque(false);

        int inset = 1;
        // Wider button inset on Mac.
        if (OSTricks.usingMac) {
            inset = 4;
        }
        ImageIcon icon =
                Tech4Learning.getIcon("animation/resources/panelCaptureZoomS.png");
        emsmallenButton = new LocalizedToolbarButton(icon, null, null, inset,
                false, false, Strings.getDefaultStrings(), "");
        icon = Tech4Learning.getIcon("animation/resources/panelCaptureZoomB.png");
        embiggenButton = new LocalizedToolbarButton(icon, null, null, inset,
                false, false, Strings.getDefaultStrings(), "");
        emsmallenButton.addActionListener(actionListener);
        embiggenButton.addActionListener(actionListener);

        JToolBar emsmallenToolbar = new JToolBar();
        emsmallenToolbar.setFloatable(false);
        emsmallenToolbar.add(emsmallenButton);
        JToolBar embiggenToolbar = new JToolBar();
        embiggenToolbar.setFloatable(false);
        embiggenToolbar.add(embiggenButton);

        // Each slider change stores the zoom and refits and repaints the view.
        sizeSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                setShapeSize(sizeSlider.getFloatValue());
            }
        });

        changeSettingsButton =
                new LocalizedButton("CAMERA_MODE_CHANGE_SETTINGS");
        changeSettingsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                changeSettings();
            }
        });

        // The zoom buttons and slider go in one toolbar; this listener set enables and disables
        // all of them together.
        sizeToolbar = new JToolBar();
        sizeToolbar.setFloatable(false);
        sizeToolbar.add(emsmallenButton);
        sizeToolbar.add(sizeSlider);
        sizeToolbar.add(embiggenButton);

        // Goes to this class's own listener list, which replaces JComponent's support, so it
        // receives only the mode change events fired by showPanel, whose new value is a card name.
        // Everything here is enabled only on the capture card.
        addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                sizeToolbar.setEnabled(evt.getNewValue() == CAPTURE_PANEL);
                emsmallenButton.setEnabled(evt.getNewValue() == CAPTURE_PANEL);
                sizeSlider.setEnabled(evt.getNewValue() == CAPTURE_PANEL);
                embiggenButton.setEnabled(evt.getNewValue() == CAPTURE_PANEL);
                changeSettingsButton.setEnabled(evt.getNewValue() == CAPTURE_PANEL);
            }
        });
        
        // Keeps the slider's preferred height but fixes its width at 160.
        Dimension dim = sizeSlider.getPreferredSize();
        dim.setSize(160, dim.height);
        sizeSlider.setPreferredSize(dim);
        sizeSlider.setMinimumSize(dim);

        // compose layout
        cameraCapturePanel = new JPanel(new GridBagLayout());
        // Every row spans two columns, so the last button row can split into two cells.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4,4,4,4);
        c.gridheight = 1;
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        
        // Wraps the playback view in a rounded border.
        JPanel p = new JPanel();
        p.setBorder(new RoundedBorder());
        p.add(playbackPanel);
        cameraCapturePanel.add(p, c);
        c.gridy++;
        c.weighty = 0;
        cameraCapturePanel.add(modeToolbar, c);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        cameraCapturePanel.add(sizeToolbar, c);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        cameraCapturePanel.add(changeSettingsButton, c);
        // Both buttons share a row: snapshot in column 0 anchored east and freeze in column 1
        // anchored west, each with weight 0.5, so they meet at the centre.
        if (showSnapshot && showFreeze) {
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            c.weightx = 0.5;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            cameraCapturePanel.add(snapshotButton, c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            cameraCapturePanel.add(freezeButton, c);
        } else if (showSnapshot) {
            c.gridy++;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTH;
            cameraCapturePanel.add(snapshotButton, c);
        } else if (showFreeze) {
            c.gridy++;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTH;
            cameraCapturePanel.add(freezeButton, c);
        }
        // An empty filler with weighty 1 takes all spare height and holds the controls at the top.
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        cameraCapturePanel.add(new JPanel(), c);
        cameraCapturePanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        cameraCapturePanel.setBackground(Color.white);
        MiscAWT.tintPanel(cameraCapturePanel, Color.white);

        // Any of these may be null if its snippet fails to load; its button stays but sets a null
        // mask.
        squareShape = createShape("square.snippet");
        circleShape = createShape("circle.snippet");
        ovalShape = createShape("oval.snippet");
        starShape = createShape("star.snippet");
        heartShape = createShape("heart.snippet");
        // Fits the starting mask to captureDimension before the first paint.
        curShape = squareShape;
        updateShape();
        
        initLabel = new LocalizedTextArea(Strings.getDefaultStrings(),
                "DVCameraLibraryObject.Init");
        initLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        cameraInitPanel = new JPanel(new GridBagLayout());
        // The constraints object is reused, so every field is reset before laying out this card.
        c.insets = new Insets(5,5,5,5);
        c.gridheight = 1;
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        // Row 0 is left empty; the label goes in row 1.
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        cameraInitPanel.add(initLabel, c);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        cameraInitPanel.add(new JPanel(), c);
        cameraInitPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        cameraInitPanel.setBackground(Color.white);
        MiscAWT.tintPanel(cameraInitPanel, Color.white);
        
        // The error text is filled with the application name.
        errorTextArea = new LocalizedTextArea(new LocalizedString.Basic(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.Error",
                new String[] { Application.getApplicationName() }));
        errorTextArea.setEditable(false);
        errorTextArea.setOpaque(false);
        errorTextArea.setLineWrap(true);
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
        
        suggestionTextArea = new LocalizedTextArea(
                Strings.getDefaultStrings(), "DVCameraLibraryObject.Suggestion");
        suggestionTextArea.setEditable(false);
        suggestionTextArea.setOpaque(false);
        suggestionTextArea.setLineWrap(true);
        suggestionTextArea.setWrapStyleWord(true);
        suggestionTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // A fixed 200 by 50 size gives the wrapping text areas a width to wrap within the grid bag
        // layout.
        Dimension d1 = new Dimension(200,50);
        errorTextArea.setMinimumSize(d1);
        errorTextArea.setPreferredSize(d1);
        suggestionTextArea.setMinimumSize(d1);
        suggestionTextArea.setPreferredSize(d1);

        retryButton = new LocalizedButton(Strings.getDefaultStrings(),
                "DVCameraLibraryObject.Retry");
        retryButton.setFont(preferedFont);
        // Mac styling for the retry button, with no border.
        if (OSTricks.usingMac) {
            retryButton.setUI(new PadButtonUI());
            retryButton.setBorder(null);
        }
        retryButton.addActionListener(actionListener);
        
        cameraErrorPanel = new JPanel(new GridBagLayout());
        c.insets = new Insets(5,5,5,5);
        c.gridheight = 1;
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.gridy++;
        // The error and suggestion text fill the row's width.
        c.fill = GridBagConstraints.HORIZONTAL;
        cameraErrorPanel.add(errorTextArea, c);
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        cameraErrorPanel.add(suggestionTextArea, c);
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        cameraErrorPanel.add(retryButton, c);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        cameraErrorPanel.add(new JPanel(), c);
        cameraErrorPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        cameraErrorPanel.setBackground(Color.white);
        MiscAWT.tintPanel(cameraErrorPanel, Color.white);

        setBorder(BorderFactory.createLineBorder(Color.lightGray));
        setBackground(Color.white);
        MiscAWT.tintPanel(this, Color.white);
        
        // Card names must match the constants passed to showPanel.
        add(cameraInitPanel, INIT_PANEL);
        add(cameraCapturePanel, CAPTURE_PANEL);
        add(cameraErrorPanel, ERROR_PANEL);
        // Stays on the init card until startPreviewing succeeds.
        showPanel(INIT_PANEL);
    }

    public void setShapeSize(float floatValue) {
        // shapeSize is taken from the slider's current value. updateShape ends in a repaint, which
        // makes the new zoom show, since the zoom itself is applied in updatePlaybackImage.
        shapeSize = sizeSlider.getFloatValue();
        updateShape();
    }

    private void showPanel(final String p) {
        // The camera starts and stops on other threads; the card is switched (and the listeners,
        // which change buttons, are told) on the event dispatch thread, as the look and feel
        // requires. Queued in order, so the last card asked for is the one shown.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showPanel(p);
                }
            });
            return;
        }
        // Shows the named card and refreshes the look and feel of the component tree.
        CardLayout cl = (CardLayout) getLayout();
        cl.show(this, p);
        updateUI();
        // Old value null, new value the card name constant passed in.
        PropertyChangeEvent evt =
                new PropertyChangeEvent(this, "mode change", null, p);
        firePropertyChangeListeners(evt);
    }

    private void setButtonUI(JToggleButton button) {
        // Transparent toggle with a rounded look and no painted border; also attaches
        // actionListener.
        button.setUI(new RoundedBorderUI());
        button.setBorder(new EmptyBorder(3, 4, 3, 4));
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.addActionListener(actionListener);
    }

    /**
     * Lazily cached Class of this panel, also the lock shared by every instance around starting,
     * stopping and probing the shared capture; each use assigns it inline if still null.
     */
    static Class panelClass;
    
    /**
     * Resolves resources/ plus the name relative to this class. Returns the shape only when the
     * snippet holds exactly one VisualShape, with its stroke turned off so only the fill forms the
     * mask; otherwise, or on any exception, which is printed, returns null.
     */
    private VisualShape createShape(String res) {
        URL url = (panelClass != null ? panelClass :
            (panelClass = com.t4l.animation.DVCapturePanel.class)
            ).getResource(new StringBuffer("resources/").append(res).toString());
        try {
            VisualMember[] m = VisualMember.createVisualMember(url, null);
            if (m != null && m.length == 1 && m[0] instanceof VisualShape) {
                VisualShape shape = (VisualShape) m[0];
                shape.setStrokeActive(false);
                return shape;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void updateShape() {
        if (curShape == null)
            return;
        // Black, active fill gives the mask full alpha inside the shape.
        curShape.setFill(Color.black);
        curShape.setFillActive(true);
        // The square is stretched to all of captureDimension; other shapes are scaled by height to
        // keep their aspect, then centred. For 320 by 240 and bounds of 100 by 50, the ratio is
        // 4.8, giving 480 by 240 at x=-80, so the sides run past the panel.
        Rectangle2D srcRect = curShape.getBounds();
        double nw = captureDimension.width;
        double nh = captureDimension.height;
        if (curShape != squareShape) {
            double ow = srcRect.getWidth();
            double oh = srcRect.getHeight();
            double hratio = nh / oh;
            nw = (int)(ow * hratio);
            nh = (int)(oh * hratio);
        }
        double nx = (captureDimension.width - nw) * 0.5;
        double ny = (captureDimension.height - nh) * 0.5;
        Rectangle2D dstRect = new Rectangle2D.Double(nx, ny, nw, nh);
        // Transforms the shape itself; srcRect is read from its current bounds on each call, so
        // every call maps from wherever the previous fit left it.
        curShape.transform(AffineTransformUtils.createTransform(srcRect, dstRect));
        playbackPanel.repaint();
    }

    /**
     * Get the capture object.
     * @param frame the frame holding the component
     * @return the capture object
     */
    public AbstractVideoCapture getCapture(ApplicationFrame frame) {
        // Built on first request; share() is called on every request, including the first.
        if (sharedCapture == null) {
            sharedCapture = new SharedVideoCapture(frame);
        }
        sharedCapture.share();
        return sharedCapture;
    }
    
    /**
     * Reset the capture.
     */
    public void reset() {
        // Drops the shared capture for all panels without touching it, so the next getCapture
        // builds a new one.
        sharedCapture = null;
    }
    
    /**
     * Add a change listener to the capture.
     * @param l the listener to add
     */
    public void addCaptureChangeListener(ChangeListener l) {
        // Does nothing until a shared capture exists, so a listener added before the first
        // getCapture is not kept.
        if (sharedCapture != null) {
            sharedCapture.addChangeListener(l);
        }
    }
    
    /**
     * Start previewing.
     */
    public void startPreviewing() {
        // Shows the init card at once, then proceeds only when isTested is true and isMissing is
        // false.
        showPanel(INIT_PANEL);
        if (isTested() && !isMissing()) {
            // Cancels any pending stop and marks a start, under the same lock stopPreviewing
            // holds.
            synchronized (this) {
                cameraStopping = false;
                cameraStarting = true;
            }
            // Hands the slow camera start to MiscAWT.runOffEventDispatchThread.
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    _startPreviewing();
                }
            });
        }
    }
    
    /**
     * Private helper to start previewing.
     */
    private void _startPreviewing() {
        // The class lock keeps starts, stops and probes from different panels on the shared
        // capture one at a time.
        synchronized ((panelClass != null ? panelClass :
                        (panelClass = com.t4l.animation.DVCapturePanel.class))) {
            synchronized (this) {
                // Consumes the start request; if stopPreviewing ran since, the flag is already
                // false and nothing starts.
                if (!cameraStarting) return;
                cameraStarting = false;
            }
            try {
                // Reuses a capture this panel already holds, else asks for the shared one.
                if (capture == null) {
                    capture = getCapture(frame);
                }
                // A non-null string means the camera could not be set up for 640 by 480.
                String setupError =
                    capture.getSetupError(new Dimension(640, 480));
                if (setupError != null) {
                    // On setup failure the capture is disposed and the shared one cleared, so a
                    // retry builds a fresh capture; the error card offers that retry.
                    capture.dispose();
                    capture = null;
                    reset();
                    showPanel(ERROR_PANEL);
                } else {
                    // Attaches the view and resets the freeze state to live before showing the
                    // capture card.
                    playbackPanel.setCapture(capture);
                    freezeButton.setIcon(pauseIcon);
                    cameraPreviewing = true;
                    showPanel(CAPTURE_PANEL);
                }
            } catch (Exception e) {
                // Any other failure shows the error card and leaves the capture field as it was.
                e.printStackTrace();
                showPanel(ERROR_PANEL);
            }
        }
    }

    /**
     * Dispose of capture resources.
     */
    public synchronized void stopPreviewing() {
        // Synchronized, so the flag updates cannot interleave with startPreviewing's.
        showPanel(INIT_PANEL);
        // With no capture there is nothing to stop; clearing cameraStarting cancels a start that
        // has not yet run.
        if (capture == null) {
            cameraStarting = false;
            return;
        }
        if (isTested() && !isMissing()) {
            cameraStopping = true;
            cameraStarting = false;
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    _stopPreviewing();
                }
            });
        }
    }

    /**
     * Private helper to stop previewing.
     */
    private void _stopPreviewing() {
        // Same class lock as _startPreviewing and isMissing.
        synchronized ((panelClass != null ? panelClass :
                        (panelClass = com.t4l.animation.DVCapturePanel.class))) {
            synchronized (this) {
                // Consumes the stop request; a later startPreviewing clears it and makes this
                // return.
                if (!cameraStopping) return;
                cameraStopping = false;
            }
            try {
                // Detaches the view first, so repaints stop pulling frames from the capture being
                // disposed.
                playbackPanel.setCapture(null);
                if (capture != null) {
                    capture.stopPreviewing();
                    capture.dispose();
                }
                capture = null;
                // Leaves the freeze control showing play and previewing off.
                freezeButton.setIcon(playIcon);
                cameraPreviewing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Gets the mirroring state of the camera.
     * @return true if the camera is mirroring
     */
    public boolean isMirroring() {
        // Defaults to true when the preference has not been set.
        return PreferenceManager.roaming.getBoolean(DV_CAMERA_MIRROR_KEY, true);
    }

    /**
     * As initialized, tested is true, so isMissing skips its probe and reports missing as false.
     */
    static boolean tested = true;
    static boolean missing = false;

    /**
     * Whether the component is missing.
     */
    public boolean isMissing() {
        // The probe runs at most once: tested is set true before probing, even if the probe then
        // throws.
        if (!tested) {
            synchronized ((panelClass != null ? panelClass :
                            (panelClass = com.t4l.animation.DVCapturePanel.class))) {
                long s = System.currentTimeMillis();
                tested = true;
                try {
                    if (capture == null) {
                        capture = getCapture(frame);
                    }
                    String setupError =
                        capture.getSetupError(new Dimension(640, 480));
                    // Missing means the shared capture reported a setup error at 640 by 480; the
                    // probe then stops and disposes the capture and clears the field.
                    missing = setupError != null;
                    capture.stopPreviewing();
                    capture.dispose();
                    capture = null;
                } catch (Exception e) {
                    // An exception is logged and leaves missing as it was.
                    ErrorManager.println(e);
                }

                // In debug mode, prints whether the camera was found and how long the probe took.
                if (Debugger.isDebugging()) {
                    System.out.println(new StringBuffer(
                            "DV Camera Capture Test: ").append(!missing).append(
                            " ").append(System.currentTimeMillis() - s).append(
                            "ms").toString());
                }
            }
        }
        return missing;
    }

    /**
     * Whether the component is tested.
     */
    public boolean isTested() {
        return tested;
    }


    /**
     * Return a snapshot of what is on the screen.
     * @return a BufferedImage
     */
    public BufferedImage getCaptureImage() {
        // Uses the frame as last painted, without pulling a new one.
        return getCaptureImage(false);
    }
    
    /**
     * Return a snapshot of what is on the screen.
     * @param forceUpdate whether to force an update check
     * @return a BufferedImage
     */
    public BufferedImage getCaptureImage(boolean forceUpdate) {
        // Returns null without a capture, even if an older frame is still held.
        if (capture == null) return null;
        if (forceUpdate) {
            // Pulls a frame on the calling thread, outside a paint.
            playbackPanel.updatePlaybackImage();
        }
        
        if (captureImage != null) {
            int w = captureImage.getWidth();
            int h = captureImage.getHeight();
            // A new image the size of the frame, zoomed with the same math as playback but without
            // the shape mask: width 640 at shapeSize 1.5 gives nw 960, drawn from -160.
            BufferedImage playbackImage = ImageUtilities.checkoutImage(w,h);
            Graphics2D g2 = playbackImage.createGraphics();
            int nw = (int)(w * shapeSize);
            int nh = (int)(h * shapeSize);
            int nx = (int)((nw - w) * 0.5);
            int ny = (int)((nh - h) * 0.5);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.drawImage(captureImage, -nx, -ny,nw,nh,null);
            g2.dispose();
            return playbackImage;
        } else {
            return null;
        }
    }
    
    /**
     * Numbers snippet names per panel, "Capture 1", "Capture 2" and so on; it only advances when a
     * file is about to be written.
     */
    private int captureCount = 0;
    
    /**
     * Return a snapshot of what is on the screen.
     * @return a File
     */
    public File getCaptureFile() {
        // Uses the frame as last painted, without pulling a new one.
        return getCaptureFile(false);
    }
    
    /**
     * Return a snapshot of what is on the screen.
     * @param forceUpdate whether to force an update check
     * @return a File
     */
    public File getCaptureFile(boolean forceUpdate) {
        // Same rules as getCaptureImage: null without a capture, and forceUpdate pulls a frame on
        // the calling thread.
        if (capture == null) return null;
        if (forceUpdate) {
            playbackPanel.updatePlaybackImage();
        }
        
        try {
            if (captureImage != null) {
                // The unzoomed frame is copied and written as a JPEG temp file that becomes the
                // shape's texture.
                BufferedImage bi = ImageUtilities.copy(captureImage);
                File temp = FileManager.createTempFile(-1L, null, "capture", "jpg", true);
                JpegImageToolkit.exportJPEG(bi, temp, false);
                // Works on a clone, so the live mask is not changed; a null curShape throws here
                // and ends in the catch, returning null.
                VisualShape newShape = (VisualShape) curShape.cloneNode();
                Rectangle2D srcRect = newShape.getBounds();
                double ow = bi.getWidth();
                double oh = bi.getHeight();
                double nw = ow;
                double nh = oh;
                // Same fitting rule as updateShape but against the frame size: for 640 by 480 and
                // a 240 by 240 shape, the ratio is 2, giving 480 by 480 at x=80.
                if (curShape != squareShape) {
                    double sow = srcRect.getWidth();
                    double soh = srcRect.getHeight();
                    double hratio = nh / soh;
                    nw = (int)(sow * hratio);
                    nh = (int)(soh * hratio);
                }
                double nx = (ow - nw) * 0.5;
                double ny = (oh - nh) * 0.5;
                Rectangle2D dstRect = new Rectangle2D.Double(nx, ny, nw, nh);
                newShape.transform(AffineTransformUtils.createTransform(srcRect, dstRect));
                // The rectangle the whole JPEG is stretched over, which is the zoom: 640 by 480 at
                // shapeSize 2 gives 1280 by 960 at -320, -240.
                int pnw = (int)(ow * shapeSize);
                int pnh = (int)(oh * shapeSize);
                int pnx = (int)((pnw - ow) * 0.5);
                int pny = (int)((pnh - oh) * 0.5);
                Rectangle2D paintRect = new Rectangle2D.Double(-pnx, -pny, pnw, pnh);
                // The texture reads the JPEG file, so the snippet is the frame clipped to the
                // shape as a filled vector.
                CachingTexturePaint texturePaint = new CachingTexturePaint(temp, paintRect);
                newShape.setFill(texturePaint);
                VisualGroup vg = VisualGroup.createGroup(new Object[] { newShape });
                vg.setSupportsPreview(true);
                // A second temp file receives the zipped snippet.
                File temp2 = FileManager.createTempFile(-1L, null, "capture", "snippet", true);
                ++captureCount;
                String captureName = new StringBuffer("Capture ").append(captureCount).toString();
                XMLZipWriter w = new XMLZipWriter(temp2, new XMLDocumentWrapper(vg, captureName, temp2.getPath()));
                // Writes the document on the calling thread before the file is returned.
                w.run();
                ReadOnlyFile rof = new ReadOnlyFile(temp2);
                // The returned file carries this component's name.
                rof.setName(getName());
                return rof;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure is logged and gives null.
            ErrorManager.println(e);
            return null;
        }
    }
    
    /**
     * Copy camera image to clipboard.
     */
    public void doCopyCamera() {
        // Builds the snippet from the last painted frame and posts it, even when it is null.
        ClipboardManager.postClipboardContents(getCaptureFile());
    }
    
    /**
     * Perform the snapshot.
     */
    public abstract void doSnapshot();
    
    public void updateControls() {
        // Does nothing while no capture is attached.
        if (capture != null) {
            capture.updateControls();
        }
    }
    
    public JPanel getControls() {
        // Null while no capture is attached.
        if (capture != null) {
            return capture.getControls();
        } else {
            return null;
        }
    }

    /**
     * This panel's own listener list, used in place of JComponent's property support and filled by
     * the overriding addPropertyChangeListener below.
     */
    Vector propertyChangeListeners = new Vector();

    public void addPropertyChangeListener(PropertyChangeListener l) {
        // A listener already present is not added twice; super is never called, so Swing's own
        // bound-property events do not reach these listeners.
        if (!propertyChangeListeners.contains(l)) {
            propertyChangeListeners.add(l);
        }
    }

    public void firePropertyChangeListeners(PropertyChangeEvent evt) {
        // Notifies listeners in the order they were added; showPanel calls this on the event
        // dispatch thread.
        for (int i = 0; i < propertyChangeListeners.size(); i++) {
            ((PropertyChangeListener) propertyChangeListeners.get(
                    i)).propertyChange(evt);
        }
    }

    public void changeSettings() {
        // Does nothing without a capture; the settings button is enabled only on the capture card.
        if (capture == null)
            return;
        capture.changeSettings(frame);
    }

}
