package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Guides;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.MimicMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPanAndZoomControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.listeners.AbstractModeListener;
import com.t4l.visual.swing.listeners.FreehandListener;
import com.t4l.visual.swing.listeners.PolygonListener;
import com.t4l.visual.swing.listeners.ShapeListener;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shows one VisualCanvas (a frame) at a magnification and lets the user edit it.
 * <P>
 * The canvas is drawn in the content panel, which can have rulers above and to its left and
 * scroll bars. Two coordinate systems are used: the "screen" coordinates of the content panel and
 * the "abstract" coordinates of the canvas; calculateTransform() maps the second onto the first.
 * <P>
 * The mouse and keyboard input of the content panel goes to the listener of the current mode:
 * NO_MODE (select, move, marquee, typing into text boxes), SHAPE_MODE, FREEHAND_MODE and
 * POLYGON_MODE (the drawing tools), CROPPING_MODE, PAN_AND_ZOOM_MODE and EYEDROPPER_MODE. In the
 * normal modes the controls (transform handles, shape nodes, gradient handles) see each event
 * first. In PLAYBACK_MODE input is ignored. Changing the mode fires the "mode" property.
 * <P>
 * The panel registers itself on the canvas it shows and its Repaintable under "Repaintable", and
 * stores its normal listener and its transform controls in the document editor.
 */
public abstract class VisualCanvasPanel extends JPanel implements ScrollablePreview {
	public static final int NO_MODE = 0;
	public static final int MARQUEE_MODE = 1;
	public static final int SHAPE_MODE = 2;
	public static final int FREEHAND_MODE = 3;
	public static final int POLYGON_MODE = 4;
	public static final int CROPPING_MODE = 5;
	public static final int EYEDROPPER_MODE = 6;
	public static final int PAN_AND_ZOOM_MODE = 7;
	public static final int PLAYBACK_MODE = 8;

	/**
	 * Whether a drag that starts on the background of the canvas (in the normal mode) draws a
	 * marquee that selects what it touches. MARQUEE_MODE always does.
	 */
	public static boolean ADD_MARQUEE_LISTENER = true;

	/** The key under which a canvas holds the Repaintable of the panel showing it. */
	public static final String KEY_REPAINTABLE = "Repaintable";

	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";
	public static final String ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";
	public static final String ZOOM_TO_100 = "ZOOM TO 100";

	static final double MIN_MAGNIFICATION = 0.1;
	static final double MAX_MAGNIFICATION = 10;
	/** Pixels left around the canvas when it is fitted into the panel. */
	static final int FIT_MARGIN = 10;
	static final int RULER_SIZE = 18;

	protected DocumentEditor docEditor;

	/**
	 * The controls that edit the pan and zoom target of a frame (PAN_AND_ZOOM_MODE).
	 */
	public VisualPanAndZoomControls panAndZoomListener;

	VisualCanvas canvas;
	int mode = NO_MODE;
	double magnification = 1;
	/** ZOOM_TO_FIT or ZOOM_TO_EVERYTHING while the zoom follows the size of the panel and canvas, else null. */
	String zoomKeyword = null;
	double centerX = Double.NaN, centerY = Double.NaN;

	boolean rulersVisible = false;
	boolean scrollbarVisible = false;
	boolean clippingCanvas = false;
	boolean includeLineBorders = false;
	boolean includeRulerLineBorders = false;
	int rulerUnits = 0;

	VisualMember shape;
	AbstractAction action;

	ContentPanel contentPanel = new ContentPanel();
	Ruler horizontalRuler = new Ruler(true);
	Ruler verticalRuler = new Ruler(false);
	JPanel rulerCorner = new JPanel();
	JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
	JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL);
	int adjustingScrollBars = 0;

	NormalVCPListener normalListener;
	ShapeListener shapeListener;
	FreehandListener freehandListener;
	PolygonListener polygonListener;
	EyedropperListener eyedropperListener = new EyedropperListener();
	VisualCropControls cropControls;
	VisualTransformControls transformControls;
	VisualShapeControls shapeControls;
	VisualPaintControls paintControls;
	VisualComponentControls[] controls;

	/** The control that took the last mouse press, so it also gets the drag and release. */
	VisualComponentControls capturingControl;

	AffineTransform lastScreenTransform = new AffineTransform();
	AffineTransform lastRendererTransform = null;

	Repaintable repaintable = new PanelRepaintable();

	/** The text box being typed into, and the field typing goes to. */
	VisualTextBox editingTextBox;
	JTextArea textEditor;
	String textEditorInitialText;

	ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (editingTextBox != null && !getSelectionModel().contains(editingTextBox) && !isTextBoxOfSelection()) {
				stopEditingText(true);
			}
			contentPanel.repaint();
		}
	};

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			contentPanel.repaint();
			horizontalRuler.repaint();
			verticalRuler.repaint();
		}
	};

	/** Refits the canvas shown when its size changes (a resize, or the undo of one). */
	PropertyChangeListener canvasSizeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String key = e.getPropertyName();
			if (zoomKeyword != null && (VisualCanvas.WIDTH_KEY.equals(key) || VisualCanvas.HEIGHT_KEY.equals(key)))
				applyZoomKeyword(zoomKeyword);
		}
	};

	public VisualCanvasPanel(DocumentEditor docEditor) {
		this(docEditor, null);
	}

	public VisualCanvasPanel(DocumentEditor docEditor, VisualCanvas vc) {
		super(new BorderLayout());
		this.docEditor = docEditor;

		JPanel inner = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		inner.add(rulerCorner, c);
		c.gridx = 1;
		c.weightx = 1;
		inner.add(horizontalRuler, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 1;
		inner.add(verticalRuler, c);
		c.gridx = 1;
		c.weightx = 1;
		inner.add(contentPanel, c);
		c.gridx = 2;
		c.weightx = 0;
		inner.add(verticalBar, c);
		c.gridx = 1;
		c.gridy = 2;
		c.weighty = 0;
		inner.add(horizontalBar, c);
		add(inner, BorderLayout.CENTER);
		rulerCorner.setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
		rulerCorner.setBackground(Color.white);
		updateRulersAndBars();

		Dispatcher d = new Dispatcher();
		contentPanel.addMouseListener(d);
		contentPanel.addMouseMotionListener(d);
		contentPanel.addKeyListener(d);
		contentPanel.addMouseWheelListener(new PreviewMouseWheelListener(this));
		contentPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (zoomKeyword != null) {
					applyZoomKeyword(zoomKeyword);
				}
				updateScrollBars();
			}
		});
		AdjustmentListener scrollListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjustingScrollBars > 0)
					return;
				scrollBarsMoved();
			}
		};
		horizontalBar.addAdjustmentListener(scrollListener);
		verticalBar.addAdjustmentListener(scrollListener);

		normalListener = new NormalVCPListener(this);
		docEditor.set(NormalVCPListener.KEY, normalListener);
		shapeListener = new ShapeListener(docEditor, this, SHAPE_MODE);
		freehandListener = new FreehandListener(docEditor, this, FREEHAND_MODE);
		polygonListener = new PolygonListener(docEditor, this, POLYGON_MODE);
		transformControls = new VisualTransformControls(this);
		docEditor.set(VisualTransformControls.KEY, transformControls);
		shapeControls = new VisualShapeControls(this);
		paintControls = new VisualPaintControls(this);
		cropControls = new VisualCropControls(this);
		panAndZoomListener = new VisualPanAndZoomControls(this);
		controls = new VisualComponentControls[] { cropControls, panAndZoomListener, transformControls, shapeControls, paintControls };

		getSelectionModel().addChangeListener(selectionListener);
		getActionManager().addActionListener(actionListener);

		if (vc != null) {
			showCanvas(vc);
		}
	}

	// ------------------------------------------------------------------ the document

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	public SelectionModel getSelectionModel() {
		return docEditor.getSelectionModel();
	}

	public ActionManager getActionManager() {
		return docEditor.getActionManager();
	}

	/**
	 * The application window this panel is in, or else the window of its document editor.
	 */
	public ApplicationFrame getApplicationFrame() {
		java.awt.Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof ApplicationFrame)
			return (ApplicationFrame) w;
		JFrame f = docEditor.getRootFrame();
		if (f instanceof ApplicationFrame)
			return (ApplicationFrame) f;
		return null;
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public VisualComponentControls[] getVisualComponentControls() {
		return controls;
	}

	// ------------------------------------------------------------------ the canvas

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Shows another canvas. While caching is automatic, the canvas that was shown is cached and
	 * the new one uncached.
	 */
	public void setCanvas(VisualCanvas vc) {
		showCanvas(vc);
	}

	private void showCanvas(VisualCanvas vc) {
		if (vc == canvas)
			return;
		stopEditingText(true);
		VisualCanvas old = canvas;
		if (old != null)
			old.removePropertyChangeListener(canvasSizeListener);
		if (old != null && isAutomaticCaching()) {
			try {
				old.cache();
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		canvas = vc;
		if (vc != null) {
			if (isAutomaticCaching() && vc.isCached()) {
				vc.uncache();
			}
			vc.setVisualCanvasPanel(this);
			vc.addPropertyChangeListener(canvasSizeListener);
			vc.setTransientValue(KEY_REPAINTABLE, repaintable, true);
			docEditor.set("VisualCanvas", vc);
		}
		if (zoomKeyword != null) {
			applyZoomKeyword(zoomKeyword);
		} else if (old == null || vc == null || old.getWidth() != vc.getWidth() || old.getHeight() != vc.getHeight()) {
			centerX = Double.NaN;
			centerY = Double.NaN;
		}
		// The window refreshes its menus (step next/previous, guides) on this property.
		firePropertyChange("VisualCanvas Property", old, vc);
		updateScrollBars();
		repaint();
	}

	/**
	 * Whether the panel caches canvases it stops showing and uncaches the one it shows.
	 */
	public boolean isAutomaticCaching() {
		return true;
	}

	/**
	 * The width of the canvas, or -1 without a canvas.
	 */
	public int getContentsWidth() {
		return canvas == null ? -1 : canvas.getWidth();
	}

	/**
	 * The height of the canvas, or -1 without a canvas.
	 */
	public int getContentsHeight() {
		return canvas == null ? -1 : canvas.getHeight();
	}

	/**
	 * Whether "select all" and similar commands include the canvas itself with its members.
	 */
	public boolean isTreatingCanvasAsObject() {
		return false;
	}

	/**
	 * The topmost component of the canvas at the point (canvas coordinates).
	 *
	 * @param onlyEditable true to pass over locked members.
	 * @param includeCanvas true to return the canvas itself when no member is there.
	 */
	public VisualComponent getComponentAtPoint(Point2D p, boolean onlyEditable, boolean includeCanvas) {
		VisualCanvas vc = canvas;
		if (vc == null || p == null)
			return null;
		for (int a = vc.getChildCount() - 1; a >= 0; a--) {
			DocumentNode n = vc.getChildAt(a);
			if (!(n instanceof VisualMember))
				continue;
			VisualMember m = (VisualMember) n;
			if (!m.isVisible())
				continue;
			if (onlyEditable && m.isLocked())
				continue;
			try {
				if (m.contains(p))
					return m;
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		if (includeCanvas && vc.getBounds().contains(p))
			return vc;
		return null;
	}

	// ------------------------------------------------------------------ modes

	public int getMode() {
		return mode;
	}

	public void setMode(int newMode) {
		setMode(newMode, true);
	}

	/**
	 * @param notify true to fire the "mode" property change; a quiet change (used while picking a
	 *          color with the eyedropper) leaves the listeners of the panel out.
	 */
	public void setMode(int newMode, boolean notify) {
		if (newMode == mode) {
			refreshCursor();
			return;
		}
		stopEditingText(true);
		int old = mode;
		mode = newMode;
		capturingControl = null;
		refreshCursor();
		if (notify) {
			firePropertyChange("mode", old, newMode);
		}
		contentPanel.repaint();
	}

	/**
	 * Remembers the tool (menu or toolbar action) that chose the current mode.
	 */
	public void setAction(AbstractAction a) {
		action = a;
	}

	public AbstractAction getAction() {
		return action;
	}

	/**
	 * The clip-art shape drawn by the shape tool.
	 */
	public VisualMember getShape() {
		return shape;
	}

	/**
	 * Fires "shape change".
	 */
	public void setShape(VisualMember m) {
		VisualMember old = shape;
		shape = m;
		firePropertyChange("shape change", old, m);
	}

	/**
	 * Chooses the shape and switches to the shape tool.
	 */
	public void setShapeMode(VisualMember m) {
		setShape(m);
		setMode(SHAPE_MODE);
	}

	/**
	 * The shape the current drawing tool is making, or null.
	 */
	public VisualMember getModeShape() {
		Object l = getModeListener(getMode());
		if (l instanceof AbstractModeListener.ShapeAddingMode)
			return ((AbstractModeListener.ShapeAddingMode) l).getCurrentShape();
		return null;
	}

	/**
	 * Prepares a copy of a clip-art shape for drawing: it is marked as a clip-art shape, shown and
	 * unlocked.
	 */
	public void filterCoolShape(VisualMember m) {
		if (m == null)
			return;
		m.setTransientValue(CoolShapes.IS_COOL_SHAPE, Boolean.TRUE, true);
		m.setLocked(false);
		m.setVisible(true);
	}

	/**
	 * Ends the drawing of a member: a drawn shape turns its points into its outline (an
	 * EmptyShapeException is passed on when it has too few points).
	 *
	 * @param repaint true to repaint the member.
	 */
	public void finishMember(VisualMember m, boolean repaint) {
		if (m instanceof VisualShape) {
			try {
				((VisualShape) m).finish();
			} catch (Exception e) {
				if (e instanceof RuntimeException)
					throw (RuntimeException) e;
				throw new RuntimeException(e);
			}
		}
		m.setVisible(true);
		if (repaint)
			getRepaintable().repaint(m);
	}

	/**
	 * Keeps the fill of a drawn member sensible: a line has no inside, so its fill is turned off;
	 * any other shape (a Pen path past its second point) has the fill remembered for the tool.
	 */
	public void finishMemberFill(VisualMember m) {
		if (m instanceof VisualShape && m instanceof HasOptionalFill) {
			VisualShape s = (VisualShape) m;
			if (s.getPathCount() > 0 && s.isLine()) {
				((HasOptionalFill) m).setFillActive(false);
			} else if (s.getPathCount() > 0) {
				((HasOptionalFill) m).setFillActive(com.t4l.editor.FillableEditor.getRecordedFill(docEditor, getMode()).isFillActive());
			}
		}
	}

	Object getModeListener(int m) {
		switch (m) {
		case NO_MODE:
		case MARQUEE_MODE:
			return normalListener;
		case SHAPE_MODE:
			return shapeListener;
		case FREEHAND_MODE:
			return freehandListener;
		case POLYGON_MODE:
			return polygonListener;
		case CROPPING_MODE:
			return cropControls;
		case PAN_AND_ZOOM_MODE:
			return panAndZoomListener;
		case EYEDROPPER_MODE:
			return eyedropperListener;
		default:
			return null;
		}
	}

	/**
	 * Whether the transform handles are drawn around the selection now.
	 */
	public boolean areTransformHandlesShown() {
		return transformControls != null && transformControls.isShowing();
	}

	// ------------------------------------------------------------------ cursor

	public void setContentCursor(Cursor c) {
		contentPanel.setCursor(c);
	}

	/**
	 * Sets the cursor of the current mode.
	 */
	public void refreshCursor() {
		Cursor c;
		switch (getMode()) {
		case SHAPE_MODE:
		case FREEHAND_MODE:
		case POLYGON_MODE:
			c = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			break;
		case EYEDROPPER_MODE:
			c = AbstractModeListener.eyedropperCursor;
			break;
		case PAN_AND_ZOOM_MODE:
			c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			break;
		default:
			c = Cursor.getDefaultCursor();
		}
		if (c == null)
			c = Cursor.getDefaultCursor();
		contentPanel.setCursor(c);
	}

	// ------------------------------------------------------------------ zoom and scrolling

	public double getMagnification() {
		return magnification;
	}

	public void setMagnification(float m) {
		setMagnification((double) m);
	}

	/**
	 * Zooms to the given factor (1 is 100%), between 0.1 and 10. The zoom then stays at that
	 * factor when the panel is resized.
	 */
	public void setMagnification(double m) {
		zoomKeyword = null;
		applyMagnification(m);
	}

	/**
	 * "ZOOM TO FIT" fits the canvas in the panel, "ZOOM TO EVERYTHING" fits the canvas and every
	 * member (also those outside it), and both follow later resizes; "ZOOM TO 100" shows the
	 * canvas at its size. Any other text is read as a factor, or a percentage if it ends with %.
	 */
	public void setMagnification(String level) {
		if (level == null)
			return;
		if (ZOOM_TO_FIT.equals(level) || ZOOM_TO_EVERYTHING.equals(level)) {
			zoomKeyword = level;
			applyZoomKeyword(level);
		} else if (ZOOM_TO_100.equals(level)) {
			zoomKeyword = null;
			centerX = Double.NaN;
			centerY = Double.NaN;
			applyMagnification(1);
		} else {
			String s = level.trim();
			double factor = 1;
			try {
				if (s.endsWith("%")) {
					factor = Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 100.0;
				} else {
					factor = Double.parseDouble(s);
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Unrecognized magnification \"" + level + "\"");
			}
			zoomKeyword = null;
			applyMagnification(factor);
		}
	}

	void applyZoomKeyword(String keyword) {
		Rectangle2D r = null;
		if (canvas != null) {
			r = canvas.getBounds();
			if (ZOOM_TO_EVERYTHING.equals(keyword)) {
				for (int a = 0; a < canvas.getChildCount(); a++) {
					DocumentNode n = canvas.getChildAt(a);
					if (n instanceof VisualMember) {
						Rectangle2D b = ((VisualMember) n).getBounds();
						if (b != null)
							r.add(b);
					}
				}
			}
		}
		int w = contentPanel.getWidth();
		int h = contentPanel.getHeight();
		if (r == null || r.getWidth() <= 0 || r.getHeight() <= 0 || w <= 2 * FIT_MARGIN || h <= 2 * FIT_MARGIN) {
			// Not laid out yet: the fit is made when the panel gets its size.
			centerX = Double.NaN;
			centerY = Double.NaN;
			contentPanel.repaint();
			return;
		}
		double m = Math.min((w - 2.0 * FIT_MARGIN) / r.getWidth(), (h - 2.0 * FIT_MARGIN) / r.getHeight());
		centerX = r.getCenterX();
		centerY = r.getCenterY();
		applyMagnification(m);
	}

	void applyMagnification(double m) {
		if (Double.isNaN(m) || Double.isInfinite(m))
			return;
		if (m < MIN_MAGNIFICATION)
			m = MIN_MAGNIFICATION;
		if (m > MAX_MAGNIFICATION)
			m = MAX_MAGNIFICATION;
		double old = magnification;
		magnification = m;
		stopEditingText(true);
		updateScrollBars();
		contentPanel.repaint();
		horizontalRuler.repaint();
		verticalRuler.repaint();
		if (old != m)
			firePropertyChange("magnification", new Double(old), new Double(m));
	}

	public double getCenterX() {
		if (!Double.isNaN(centerX))
			return centerX;
		return canvas == null ? 0 : canvas.getWidth() / 2.0;
	}

	public double getCenterY() {
		if (!Double.isNaN(centerY))
			return centerY;
		return canvas == null ? 0 : canvas.getHeight() / 2.0;
	}

	/**
	 * Scrolls so that the canvas point x is in the middle of the panel (kept within the canvas).
	 */
	public void setCenterX(double x) {
		if (canvas != null) {
			x = Math.max(0, Math.min(canvas.getWidth(), x));
		}
		centerX = x;
		if (Double.isNaN(centerY))
			centerY = getCenterY();
		scrolled();
	}

	public void setCenterY(double y) {
		if (canvas != null) {
			y = Math.max(0, Math.min(canvas.getHeight(), y));
		}
		centerY = y;
		if (Double.isNaN(centerX))
			centerX = getCenterX();
		scrolled();
	}

	void scrolled() {
		stopEditingText(true);
		updateScrollBars();
		contentPanel.repaint();
		horizontalRuler.repaint();
		verticalRuler.repaint();
	}

	/**
	 * The mouse wheel zooms by default.
	 */
	public int getMouseWheelDefaultBehavior() {
		return PreviewMouseWheelListener.DEFAULT_ZOOM;
	}

	/**
	 * With the menu-shortcut key held the wheel always zooms, whatever the default behavior.
	 *
	 * @return true if the event was used here.
	 */
	public boolean mouseWheelEvent(MouseWheelEvent e) {
		boolean zoomKey = OSTricks.usingMac ? e.isMetaDown() : e.isControlDown();
		if (zoomKey && getMouseWheelDefaultBehavior() != PreviewMouseWheelListener.DEFAULT_ZOOM) {
			setMagnification(getMagnification() - e.getWheelRotation() * 0.05);
			return true;
		}
		return false;
	}

	/**
	 * The transform from canvas coordinates to the coordinates of the content panel.
	 */
	public AffineTransform calculateTransform() {
		double w = contentPanel.getWidth();
		double h = contentPanel.getHeight();
		double m = magnification;
		double tx = Math.round(w / 2.0 - getCenterX() * m);
		double ty = Math.round(h / 2.0 - getCenterY() * m);
		return new AffineTransform(m, 0, 0, m, tx, ty);
	}

	/**
	 * The transform of the content panel's graphics at the last paint.
	 */
	public AffineTransform getScreenTransform() {
		return new AffineTransform(lastScreenTransform);
	}

	/**
	 * The transform from canvas coordinates to the device at the last paint (the screen transform
	 * followed by calculateTransform()).
	 */
	public AffineTransform getRendererTransform() {
		if (lastRendererTransform == null) {
			AffineTransform t = new AffineTransform(lastScreenTransform);
			t.concatenate(calculateTransform());
			return t;
		}
		return new AffineTransform(lastRendererTransform);
	}

	/**
	 * From the content panel to the canvas.
	 */
	public Point2D transformToAbstract(Point2D p) {
		try {
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * From the canvas to the content panel.
	 */
	public Point2D transformToScreen(Point2D p) {
		return calculateTransform().transform(p, null);
	}

	/**
	 * The bounds on the content panel of a canvas rectangle.
	 */
	public Rectangle2D transformToScreen(Rectangle2D r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	void updateScrollBars() {
		// on the event thread: a document opened on a thread of its own shows its first canvas
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.runInEventDispatchThread(false, () -> updateScrollBars());
			return;
		}
		adjustingScrollBars++;
		try {
			horizontalBar.setVisible(scrollbarVisible);
			verticalBar.setVisible(scrollbarVisible);
			if (!scrollbarVisible)
				return;
			int vw = Math.max(1, contentPanel.getWidth());
			int vh = Math.max(1, contentPanel.getHeight());
			if (canvas == null) {
				horizontalBar.setEnabled(false);
				verticalBar.setEnabled(false);
				return;
			}
			int cw = (int) Math.ceil(canvas.getWidth() * magnification) + 2 * FIT_MARGIN;
			int ch = (int) Math.ceil(canvas.getHeight() * magnification) + 2 * FIT_MARGIN;
			int hv = (int) Math.round(getCenterX() * magnification - vw / 2.0 + FIT_MARGIN);
			int vv = (int) Math.round(getCenterY() * magnification - vh / 2.0 + FIT_MARGIN);
			horizontalBar.setEnabled(cw > vw);
			verticalBar.setEnabled(ch > vh);
			horizontalBar.setValues(Math.max(0, Math.min(hv, Math.max(0, cw - vw))), Math.min(vw, cw), 0, Math.max(cw, vw));
			verticalBar.setValues(Math.max(0, Math.min(vv, Math.max(0, ch - vh))), Math.min(vh, ch), 0, Math.max(ch, vh));
			horizontalBar.setUnitIncrement(10);
			verticalBar.setUnitIncrement(10);
			horizontalBar.setBlockIncrement(Math.max(10, vw - 20));
			verticalBar.setBlockIncrement(Math.max(10, vh - 20));
		} finally {
			adjustingScrollBars--;
		}
	}

	void scrollBarsMoved() {
		if (canvas == null)
			return;
		int vw = Math.max(1, contentPanel.getWidth());
		int vh = Math.max(1, contentPanel.getHeight());
		zoomKeyword = null;
		if (horizontalBar.isEnabled())
			centerX = (horizontalBar.getValue() + vw / 2.0 - FIT_MARGIN) / magnification;
		else
			centerX = canvas.getWidth() / 2.0;
		if (verticalBar.isEnabled())
			centerY = (verticalBar.getValue() + vh / 2.0 - FIT_MARGIN) / magnification;
		else
			centerY = canvas.getHeight() / 2.0;
		stopEditingText(true);
		contentPanel.repaint();
		horizontalRuler.repaint();
		verticalRuler.repaint();
	}

	// ------------------------------------------------------------------ rulers, borders, guides

	public boolean areRulersVisible() {
		return rulersVisible;
	}

	public void setRulersVisible(boolean b) {
		if (rulersVisible == b)
			return;
		rulersVisible = b;
		updateRulersAndBars();
		firePropertyChange("rulers visible", !b, b);
	}

	/**
	 * 0 pixels, 1 inches, 2 centimeters, 3 points; any other code follows the units of the canvas
	 * shown.
	 */
	public void setRulerUnits(int units) {
		rulerUnits = units;
		horizontalRuler.repaint();
		verticalRuler.repaint();
	}

	public void setScrollbarVisible(boolean b) {
		scrollbarVisible = b;
		updateScrollBars();
		revalidate();
	}

	/**
	 * Whether members are cut off at the edges of the canvas.
	 */
	public void setClippingCanvas(boolean b) {
		clippingCanvas = b;
		contentPanel.repaint();
	}

	public boolean isClippingCanvas() {
		return clippingCanvas;
	}

	/**
	 * Whether a line is drawn around the canvas.
	 */
	public void setIncludeLineBorders(boolean b) {
		includeLineBorders = b;
		contentPanel.repaint();
	}

	/**
	 * Whether a line separates the rulers from the canvas area.
	 */
	public void setIncludeRulerLineBorders(boolean b) {
		includeRulerLineBorders = b;
		horizontalRuler.repaint();
		verticalRuler.repaint();
	}

	void updateRulersAndBars() {
		horizontalRuler.setVisible(rulersVisible);
		verticalRuler.setVisible(rulersVisible);
		rulerCorner.setVisible(rulersVisible);
		updateScrollBars();
		revalidate();
		repaint();
	}

	/**
	 * Whether the border of the canvas is drawn above its contents rather than below them.
	 */
	public boolean isDrawingBorderOnTop() {
		return false;
	}

	/**
	 * The guides of the canvas shown (an empty set when there is none).
	 */
	public Guides getGuides() {
		if (canvas == null)
			return new Guides();
		return canvas.getGuides();
	}

	/**
	 * Removes the guides of the canvas shown, unless they are locked.
	 */
	public void clearGuides() {
		if (canvas == null)
			return;
		Guides g = canvas.getGuides();
		if (g == null || g.areLocked())
			return;
		g.clear();
		contentPanel.repaint();
	}

	// ------------------------------------------------------------------ painting

	/**
	 * Paints the canvas and its members, then the controls on top.
	 *
	 * @param screenTransform the transform of the content panel's graphics.
	 * @param abstractTransform from canvas coordinates to the device.
	 * @param bounds the area to paint, in canvas coordinates.
	 */
	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		VisualShapeControls.updatePointWidth();
		paintCanvas(canvas, g, screenTransform, abstractTransform, bounds);
		if (getMode() != PLAYBACK_MODE && canvas != null) {
			paintControls(g, screenTransform, abstractTransform);
		}
	}

	/**
	 * Paints a canvas as it is edited.
	 */
	protected void paintCanvas(VisualCanvas vc, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		paintCanvas(vc, VisualCanvas.DEFAULT_TICK, g, screenTransform, abstractTransform, bounds);
	}

	/**
	 * Paints a canvas with its border and guides. A tick of 0 or less paints the canvas as it is
	 * edited; a positive tick paints that moment of its animations.
	 */
	protected void paintCanvas(VisualCanvas vc, float tick, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		if (vc == null)
			return;
		if (!isDrawingBorderOnTop())
			paintCanvasBorder(g, vc, screenTransform, abstractTransform);
		float t = tick <= 0 ? VisualCanvas.DEFAULT_TICK : tick;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(abstractTransform);
		g2.setRenderingHints(VisualComponent.previewHints);
		g2.setRenderingHint(VisualComponent.KEY_RESOLUTION, shouldUseCachingInPaintCanvas() ? VisualComponent.VALUE_RESOLUTION_PREVIEW : VisualComponent.VALUE_RESOLUTION_QUALITY);
		if (clippingCanvas)
			g2.clip(vc.getBounds());
		if (bounds != null)
			g2.clip(bounds);
		if (t >= 0 && vc.isCanvasAnimationActive()) {
			vc.paint(t, g2, true, true);
		} else {
			vc.paint(t, g2, true, false);
			boolean restoreCache = shouldUseCachingInPaintCanvas();
			for (int a = 0; a < vc.getChildCount(); a++) {
				DocumentNode n = vc.getChildAt(a);
				if (!(n instanceof VisualComponent))
					continue;
				VisualComponent c = (VisualComponent) n;
				boolean wasCached = c.isCached();
				if (wasCached)
					c.uncache();
				Graphics2D g3 = (Graphics2D) g2.create();
				try {
					paintVisualComponent(g3, c, t, screenTransform, abstractTransform);
				} catch (RuntimeException e) {
					ErrorManager.println(e);
				} finally {
					g3.dispose();
				}
				if (wasCached && restoreCache)
					c.cache();
			}
		}
		g2.dispose();
		if (isDrawingBorderOnTop())
			paintCanvasBorder(g, vc, screenTransform, abstractTransform);
		paintGuides(g, screenTransform, abstractTransform);
	}

	/**
	 * Whether members are painted from their cached previews (and cached members are cached again
	 * after painting), rather than at full quality.
	 */
	protected boolean shouldUseCachingInPaintCanvas() {
		return isAutomaticCaching();
	}

	/**
	 * Lets the controls paint a component their way; otherwise the normal listener paints it.
	 */
	void paintVisualComponent(Graphics2D g, VisualComponent c, float tick, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(c instanceof VisualMember) || ((VisualMember) c).isVisible()) {
			for (int a = controls.length - 1; a >= 0; a--) {
				g.setTransform(abstractTransform);
				if (controls[a].paint(g, c, screenTransform, abstractTransform))
					return;
			}
			normalListener.paint(g, c, tick, this, screenTransform, abstractTransform);
		}
	}

	void paintControls(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		Graphics2D g2 = (Graphics2D) g.create();
		normalListener.paint(g2, null, VisualCanvas.DEFAULT_TICK, this, screenTransform, abstractTransform);
		g2.dispose();
		for (int a = 0; a < controls.length; a++) {
			g2 = (Graphics2D) g.create();
			try {
				controls[a].paint(g2, null, screenTransform, abstractTransform);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Paints the shadow (below the canvas) and the line border around it.
	 */
	protected void paintCanvasBorder(Graphics2D g, VisualCanvas vc, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (vc == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		Rectangle2D r = transformToScreen(vc.getBounds());
		if (!isDrawingBorderOnTop()) {
			g2.setColor(new Color(0, 0, 0, 40));
			g2.fill(new Rectangle2D.Double(r.getX() + 3, r.getY() + 3, r.getWidth(), r.getHeight()));
		}
		if (includeLineBorders) {
			g2.setColor(Color.darkGray);
			g2.setStroke(new BasicStroke(1));
			g2.draw(new Rectangle2D.Double(r.getX() - 1, r.getY() - 1, r.getWidth() + 1, r.getHeight() + 1));
		}
		g2.dispose();
	}

	/**
	 * Paints the guides of the canvas shown, if they are visible.
	 */
	protected void paintGuides(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (canvas == null)
			return;
		Guides guides = canvas.getGuides();
		if (guides == null || !guides.areVisible())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		g2.setStroke(new BasicStroke(1));
		g2.setColor(guides.areLocked() ? new Color(0, 128, 128) : new Color(0, 200, 255));
		int w = contentPanel.getWidth();
		int h = contentPanel.getHeight();
		for (int a = 0; a < guides.getHorizontalGuideCount(); a++) {
			double y = transformToScreen(new Point2D.Double(0, guides.getHorizontalGuide(a))).getY();
			g2.draw(new Line2D.Double(0, y, w, y));
		}
		for (int a = 0; a < guides.getVerticalGuideCount(); a++) {
			double x = transformToScreen(new Point2D.Double(guides.getVerticalGuide(a), 0)).getX();
			g2.draw(new Line2D.Double(x, 0, x, h));
		}
		g2.dispose();
	}

	class ContentPanel extends JPanel {
		ContentPanel() {
			super(null);
			setFocusable(true);
			setOpaque(true);
			setBackground(new Color(160, 160, 160));
			setPreferredSize(new Dimension(400, 300));
			setRequestFocusEnabled(true);
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			AffineTransform screen = g.getTransform();
			AffineTransform abs = new AffineTransform(screen);
			abs.concatenate(calculateTransform());
			lastScreenTransform = screen;
			lastRendererTransform = abs;
			Rectangle clip = g.getClipBounds();
			Rectangle2D bounds = null;
			if (clip != null) {
				try {
					bounds = calculateTransform().createInverse().createTransformedShape(clip).getBounds2D();
				} catch (NoninvertibleTransformException e) {
					bounds = null;
				}
			}
			try {
				paintContents(g, screen, abs, bounds);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
			g.dispose();
		}
	}

	/**
	 * A ruler along the top or the left of the canvas, in the units chosen. Dragging from a ruler
	 * onto the canvas makes a guide.
	 */
	class Ruler extends JComponent implements MouseListener, MouseMotionListener {
		final boolean horizontal;
		int draggedGuide = -1;

		Ruler(boolean horizontal) {
			this.horizontal = horizontal;
			setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
			setOpaque(true);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/** Canvas units in one ruler unit. */
		double getUnitSize() {
			int units = rulerUnits;
			if (units < 0 || units > 3)
				units = canvas == null ? 0 : canvas.getUnits();
			double res = canvas == null ? 72 : canvas.getResolution();
			if (res <= 0)
				res = 72;
			switch (units) {
			case 1:
				return res;
			case 2:
				return res / 2.54;
			case 3:
				return res / 72.0;
			default:
				return 1;
			}
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.darkGray);
			g.setFont(g.getFont().deriveFont(9f));
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			double unit = getUnitSize();
			double pixelsPerUnit = unit * magnification;
			double[] steps = new double[] { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };
			double step = steps[steps.length - 1];
			for (int a = 0; a < steps.length; a++) {
				if (steps[a] * pixelsPerUnit >= 50) {
					step = steps[a];
					break;
				}
			}
			AffineTransform t = calculateTransform();
			int length = horizontal ? getWidth() : getHeight();
			double origin = horizontal ? t.getTranslateX() : t.getTranslateY();
			// The first major tick at or before the start of the ruler.
			double firstValue = Math.floor((-origin / pixelsPerUnit) / step) * step;
			for (double v = firstValue;; v += step) {
				double pos = origin + v * pixelsPerUnit;
				if (pos > length)
					break;
				for (int minor = 1; minor < 5; minor++) {
					double mp = pos + minor * step * pixelsPerUnit / 5;
					drawTick(g, mp, 4);
				}
				drawTick(g, pos, RULER_SIZE);
				String label = Long.toString(Math.round(v));
				if (pos < 0) {
					// A label cut off at the start of the ruler would read wrong.
				} else if (horizontal) {
					g.drawString(label, (int) pos + 2, 10);
				} else {
					g.drawString(label, 2, (int) pos + 10);
				}
			}
			if (includeRulerLineBorders) {
				g.setColor(Color.black);
				if (horizontal)
					g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
				else
					g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
			}
			g.dispose();
		}

		void drawTick(Graphics2D g, double pos, int size) {
			int p = (int) Math.round(pos);
			if (horizontal) {
				g.drawLine(p, RULER_SIZE - size, p, RULER_SIZE);
			} else {
				g.drawLine(RULER_SIZE - size, p, RULER_SIZE, p);
			}
		}

		double getCanvasValue(MouseEvent e) {
			Point p = SwingUtilities.convertPoint(this, e.getPoint(), contentPanel);
			Point2D a = transformToAbstract(p);
			return horizontal ? a.getY() : a.getX();
		}

		public void mousePressed(MouseEvent e) {
			draggedGuide = -1;
			if (isPopupTrigger(e)) {
				showMenu(e);
				return;
			}
			if (canvas == null)
				return;
			Guides guides = canvas.getGuides();
			if (guides == null || guides.areLocked())
				return;
			guides.setVisible(true);
			double v = getCanvasValue(e);
			draggedGuide = horizontal ? guides.addHorizontalGuide(v) : guides.addVerticalGuide(v);
			contentPanel.repaint();
		}

		public void mouseDragged(MouseEvent e) {
			if (draggedGuide == -1 || canvas == null)
				return;
			Guides guides = canvas.getGuides();
			double v = getCanvasValue(e);
			if (horizontal)
				guides.setHorizontalGuide(draggedGuide, v);
			else
				guides.setVerticalGuide(draggedGuide, v);
			contentPanel.repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if (draggedGuide == -1 && isPopupTrigger(e)) {
				showMenu(e);
				return;
			}
			if (draggedGuide == -1 || canvas == null)
				return;
			Guides guides = canvas.getGuides();
			double v = getCanvasValue(e);
			double max = horizontal ? canvas.getHeight() : canvas.getWidth();
			// A guide let go outside the canvas (back on the ruler) is dropped.
			if (v < 0 || v > max) {
				if (horizontal)
					guides.removeHorizontalGuide(draggedGuide);
				else
					guides.removeVerticalGuide(draggedGuide);
			}
			draggedGuide = -1;
			contentPanel.repaint();
			// The window's guide menu items follow the guides.
			VisualCanvasPanel.this.firePropertyChange("VisualCanvas Property", null, canvas);
		}

		/**
		 * The ruler's context menu: the window's ruler and guide items
		 * (ApplicationFrame.getRulerContextualMenuItems), a group a section; choosing one clicks the
		 * window's own item.
		 */
		void showMenu(MouseEvent e) {
			ApplicationFrame f = getApplicationFrame();
			JMenuItem[][] groups = f == null ? null : f.getRulerContextualMenuItems();
			if (groups == null)
				return;
			JPopupMenu menu = new JPopupMenu();
			for (int a = 0; a < groups.length; a++) {
				if (groups[a] == null || groups[a].length == 0)
					continue;
				if (menu.getComponentCount() > 0)
					menu.addSeparator();
				for (int b = 0; b < groups[a].length; b++) {
					final JMenuItem original = groups[a][b];
					if (original == null)
						continue;
					if (original instanceof JCheckBoxMenuItem) {
						JCheckBoxMenuItem item = new JCheckBoxMenuItem(original.getText(), original.isSelected());
						item.setEnabled(original.isEnabled());
						item.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ev) {
								original.doClick(0);
							}
						});
						menu.add(item);
					} else {
						menu.add(new MimicMenuItem(original, false));
					}
				}
			}
			if (menu.getComponentCount() > 0)
				menu.show(this, e.getX(), e.getY());
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}

	// ------------------------------------------------------------------ input

	public static boolean isPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger())
			return true;
		return OSTricks.usingMac && e.getID() == MouseEvent.MOUSE_PRESSED && e.isControlDown();
	}

	/**
	 * Shows a menu for the component (or the canvas) at a point of the content panel. There is no
	 * menu by default.
	 *
	 * @return true if a menu was shown.
	 */
	public boolean showContextualMenu(int mode, VisualComponent c, Point mouseLoc) {
		return false;
	}

	/** The index of the guide grabbed on the canvas, and whether it is horizontal. */
	int draggedGuide = -1;
	boolean draggedGuideHorizontal;

	/**
	 * Finds the guide line near a point of the content panel: {index, 1 for horizontal or 0}.
	 */
	int[] getGuideAt(Point p) {
		if (canvas == null)
			return null;
		Guides guides = canvas.getGuides();
		if (guides == null || !guides.areVisible() || guides.areLocked())
			return null;
		for (int a = 0; a < guides.getHorizontalGuideCount(); a++) {
			double y = transformToScreen(new Point2D.Double(0, guides.getHorizontalGuide(a))).getY();
			if (Math.abs(y - p.y) <= 2)
				return new int[] { a, 1 };
		}
		for (int a = 0; a < guides.getVerticalGuideCount(); a++) {
			double x = transformToScreen(new Point2D.Double(guides.getVerticalGuide(a), 0)).getX();
			if (Math.abs(x - p.x) <= 2)
				return new int[] { a, 0 };
		}
		return null;
	}

	/**
	 * Moves a guide grabbed on the canvas. Returns true if the event was used for that.
	 */
	boolean handleGuideDrag(MouseEvent e) {
		int id = e.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			int[] g = getGuideAt(e.getPoint());
			if (g == null)
				return false;
			draggedGuide = g[0];
			draggedGuideHorizontal = g[1] == 1;
			return true;
		}
		if (draggedGuide == -1)
			return false;
		Guides guides = canvas == null ? null : canvas.getGuides();
		if (guides == null) {
			draggedGuide = -1;
			return false;
		}
		Point2D p = transformToAbstract(e.getPoint());
		if (id == MouseEvent.MOUSE_DRAGGED) {
			if (draggedGuideHorizontal)
				guides.setHorizontalGuide(draggedGuide, p.getY());
			else
				guides.setVerticalGuide(draggedGuide, p.getX());
			contentPanel.repaint();
			return true;
		}
		if (id == MouseEvent.MOUSE_RELEASED) {
			if (draggedGuideHorizontal) {
				if (p.getY() < 0 || p.getY() > canvas.getHeight())
					guides.removeHorizontalGuide(draggedGuide);
			} else {
				if (p.getX() < 0 || p.getX() > canvas.getWidth())
					guides.removeVerticalGuide(draggedGuide);
			}
			draggedGuide = -1;
			contentPanel.repaint();
			firePropertyChange("VisualCanvas Property", null, canvas);
			return true;
		}
		return false;
	}

	/**
	 * Sends the input of the content panel to the controls and the listener of the mode.
	 */
	class Dispatcher implements MouseListener, MouseMotionListener, KeyListener {
		void dispatch(MouseEvent e) {
			int m = getMode();
			int id = e.getID();
			boolean popup = (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED) && isPopupTrigger(e);
			// While playing only the contextual menu is offered (a camera mode plays the camera, and
			// its menu holds the camera's items).
			if (m == PLAYBACK_MODE && !popup)
				return;
			if (popup) {
				stopEditingText(true);
				contentPanel.requestFocus();
				VisualComponent c = getComponentAtPoint(transformToAbstract(e.getPoint()), false, false);
				if (showContextualMenu(m, c, e.getPoint()))
					e.consume();
				return;
			}
			if (id == MouseEvent.MOUSE_PRESSED) {
				stopEditingText(true);
			}
			if (m == NO_MODE || m == MARQUEE_MODE) {
				if (handleGuideDrag(e))
					return;
				Point2D p = transformToAbstract(e.getPoint());
				AffineTransform screen = getScreenTransform();
				AffineTransform renderer = getRendererTransform();
				if (capturingControl != null && id != MouseEvent.MOUSE_MOVED) {
					VisualComponentControls captured = capturingControl;
					if (id == MouseEvent.MOUSE_RELEASED)
						capturingControl = null;
					if (captured.processEvent(e, null, p, screen, renderer))
						return;
				} else if (id != MouseEvent.MOUSE_ENTERED && id != MouseEvent.MOUSE_EXITED) {
					VisualComponent c = getComponentAtPoint(p, false, false);
					VisualMember member = c instanceof VisualMember ? (VisualMember) c : null;
					for (int a = controls.length - 1; a >= 0; a--) {
						if (controls[a].processEvent(e, member, p, screen, renderer)) {
							if (id == MouseEvent.MOUSE_PRESSED)
								capturingControl = controls[a];
							for (int b = 0; b < controls.length; b++) {
								if (b != a)
									controls[b].eventWasConsumed(e);
							}
							return;
						}
					}
				}
			}
			Object l = getModeListener(m);
			if (l instanceof MouseListener) {
				MouseListener ml = (MouseListener) l;
				if (id == MouseEvent.MOUSE_PRESSED)
					ml.mousePressed(e);
				else if (id == MouseEvent.MOUSE_RELEASED)
					ml.mouseReleased(e);
				else if (id == MouseEvent.MOUSE_CLICKED)
					ml.mouseClicked(e);
				else if (id == MouseEvent.MOUSE_ENTERED)
					ml.mouseEntered(e);
				else if (id == MouseEvent.MOUSE_EXITED)
					ml.mouseExited(e);
			}
			if (l instanceof MouseMotionListener) {
				MouseMotionListener ml = (MouseMotionListener) l;
				if (id == MouseEvent.MOUSE_DRAGGED)
					ml.mouseDragged(e);
				else if (id == MouseEvent.MOUSE_MOVED)
					ml.mouseMoved(e);
			}
		}

		public void mousePressed(MouseEvent e) {
			if (!isPopupTrigger(e))
				contentPanel.requestFocus();
			dispatch(e);
		}

		public void mouseReleased(MouseEvent e) {
			dispatch(e);
		}

		public void mouseClicked(MouseEvent e) {
			dispatch(e);
		}

		public void mouseEntered(MouseEvent e) {
			dispatch(e);
		}

		public void mouseExited(MouseEvent e) {
			dispatch(e);
		}

		public void mouseDragged(MouseEvent e) {
			dispatch(e);
		}

		public void mouseMoved(MouseEvent e) {
			dispatch(e);
		}

		KeyListener getKeyTarget() {
			int m = getMode();
			if (m == PLAYBACK_MODE)
				return null;
			Object l = getModeListener(m);
			return l instanceof KeyListener ? (KeyListener) l : null;
		}

		public void keyPressed(KeyEvent e) {
			int m = getMode();
			// Escape leaves a drawing tool or cropping.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE && m != NO_MODE && m != PLAYBACK_MODE) {
				setMode(NO_MODE);
				e.consume();
				return;
			}
			KeyListener l = getKeyTarget();
			if (l != null)
				l.keyPressed(e);
			// The delete keys remove the selected objects (never the frame shown alone).
			if (!e.isConsumed() && (m == NO_MODE || m == MARQUEE_MODE)
					&& (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
				ApplicationFrame f = getApplicationFrame();
				if (f != null) {
					f.delete(true);
					e.consume();
				}
			}
		}

		public void keyReleased(KeyEvent e) {
			KeyListener l = getKeyTarget();
			if (l != null)
				l.keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			KeyListener l = getKeyTarget();
			if (l != null)
				l.keyTyped(e);
		}
	}

	/**
	 * EYEDROPPER_MODE: a click picks the color of the canvas at the point and hands it on through
	 * ColorObservable.immediate.
	 */
	class EyedropperListener extends java.awt.event.MouseAdapter implements MouseMotionListener {
		public void mousePressed(MouseEvent e) {
			pickColor(e);
		}

		public void mouseDragged(MouseEvent e) {
			pickColor(e);
		}

		public void mouseMoved(MouseEvent e) {
			refreshCursor();
		}

		void pickColor(MouseEvent e) {
			Color c = getColorAt(e.getPoint());
			if (c != null)
				ColorObservable.immediate.setColor(c);
		}
	}

	/**
	 * The color shown at a point of the content panel: on the canvas it is read from the canvas
	 * itself (with its members, without their image filters), elsewhere from the screen.
	 */
	public Color getColorAt(Point screenPoint) {
		Point2D p = transformToAbstract(screenPoint);
		if (canvas != null && canvas.getBounds().contains(p)) {
			BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHints(VisualComponent.qualityHints);
			g.translate(-Math.floor(p.getX()), -Math.floor(p.getY()));
			// the members' own colors: their image filters are off while the canvas is painted
			ImageFilter[][] filters = new ImageFilter[canvas.getChildCount()][];
			for (int a = 0; a < filters.length; a++) {
				if (!(canvas.getChildAt(a) instanceof VisualMember))
					continue;
				filters[a] = ((VisualMember) canvas.getChildAt(a)).getRealImageFilter();
				((VisualMember) canvas.getChildAt(a)).setImageFilter(null);
			}
			try {
				canvas.paint(VisualCanvas.DEFAULT_TICK, g, true, true);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
			for (int a = 0; a < filters.length; a++)
				if (canvas.getChildAt(a) instanceof VisualMember)
					((VisualMember) canvas.getChildAt(a)).setImageFilter(filters[a]);
			g.dispose();
			return new Color(bi.getRGB(0, 0), true);
		}
		Point sp = new Point(screenPoint);
		SwingUtilities.convertPointToScreen(sp, contentPanel);
		try {
			return MiscAWT.getScreenPixelColor(sp.x, sp.y);
		} catch (RuntimeException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	// ------------------------------------------------------------------ typing into text boxes

	boolean isTextBoxOfSelection() {
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		if (lead instanceof VisualScrollPane && ((VisualScrollPane) lead).getChildCount() > 0)
			return ((VisualScrollPane) lead).getChildAt(0) == editingTextBox;
		return false;
	}

	/**
	 * Whether a text box of the canvas is being typed into.
	 *
	 * @param includeScrollPanes true to also look at text boxes inside scroll panes.
	 */
	public static boolean isEditingTextBox(VisualCanvas vc, boolean includeScrollPanes) {
		if (vc == null)
			return false;
		VisualCanvasPanel vcp = vc.getVisualCanvasPanel();
		if (vcp != null && vcp.editingTextBox != null && vcp.editingTextBox.getCanvas() == vc)
			return true;
		for (int a = 0; a < vc.getChildCount(); a++) {
			Object n = vc.getChildAt(a);
			if (includeScrollPanes && n instanceof VisualScrollPane && ((VisualScrollPane) n).getChildCount() > 0)
				n = ((VisualScrollPane) n).getChildAt(0);
			if (n instanceof VisualTextBox && ((VisualTextBox) n).isEditing())
				return true;
		}
		return false;
	}

	/**
	 * The text box being typed into, or null.
	 */
	public VisualTextBox getEditingTextBox() {
		return editingTextBox;
	}

	/**
	 * Opens a field over the text box to type its text. Escape cancels; clicking elsewhere,
	 * changing the view or the selection commits the text as one undoable change.
	 *
	 * @return false if the text box cannot be edited (it is locked or not on the canvas shown).
	 */
	public boolean startEditingText(VisualTextBox t) {
		if (t == null || t.isLocked() || canvas == null || t.getCanvas() != canvas)
			return false;
		stopEditingText(true);
		editingTextBox = t;
		textEditor = new JTextArea();
		textEditor.setLineWrap(true);
		textEditor.setWrapStyleWord(true);
		textEditorInitialText = t.isDeleteTextWhenEditingBegins() ? "" : t.getText();
		if (textEditorInitialText == null)
			textEditorInitialText = "";
		textEditor.setText(textEditorInitialText);
		Font f = null;
		if (t instanceof HasFont)
			f = ((HasFont) t).getFont();
		if (f == null)
			f = textEditor.getFont();
		textEditor.setFont(f.deriveFont((float) Math.max(6, f.getSize2D() * magnification)));
		Rectangle r = transformToScreen(t.getBounds()).getBounds();
		r.width = Math.max(r.width, 60);
		r.height = Math.max(r.height, textEditor.getPreferredSize().height + 4);
		textEditor.setBounds(r);
		textEditor.setBorder(javax.swing.BorderFactory.createLineBorder(Color.darkGray));
		// The field grows with its text (once the text's layout has followed the change).
		final JTextArea field = textEditor;
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			public void changedUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						field.setSize(field.getWidth(), Math.max(r.height, field.getPreferredSize().height + 4));
					}
				});
			}
		});
		textEditor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					e.consume();
					stopEditingText(false);
				}
			}
		});
		textEditor.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (e.isTemporary())
					return;
				final JTextArea editor = (JTextArea) e.getSource();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (editor == textEditor)
							stopEditingText(true);
					}
				});
			}
		});
		contentPanel.add(textEditor);
		contentPanel.revalidate();
		contentPanel.repaint();
		textEditor.requestFocus();
		textEditor.setCaretPosition(textEditor.getText().length());
		firePropertyChange("text editing", null, t);
		return true;
	}

	/**
	 * Closes the field opened by startEditingText.
	 *
	 * @param commit true to give the text box the typed text, false to drop it.
	 */
	public void stopEditingText(boolean commit) {
		if (editingTextBox == null || textEditor == null)
			return;
		VisualTextBox t = editingTextBox;
		JTextArea editor = textEditor;
		String text = editor.getText();
		boolean hadFocus = editor.hasFocus();
		editingTextBox = null;
		textEditor = null;
		contentPanel.remove(editor);
		contentPanel.repaint();
		if (hadFocus)
			contentPanel.requestFocus();
		if (commit && !text.equals(textEditorInitialText) && !text.equals(t.getText())) {
			try {
				ChangeObjectsAction a = new ChangeObjectsAction(docEditor, new VisualMember[] { t });
				// Editing first drops a prompt text (and its flag), as typing into the box does.
				t.setEditing(true);
				setText(t, text);
				t.setEditing(false);
				getActionManager().perform(a);
			} catch (Exception e) {
				if (!(e instanceof LockedException))
					ErrorManager.println(e);
			}
		}
		firePropertyChange("text editing", t, null);
	}

	/**
	 * Replaces the whole text of a text box.
	 */
	static void setText(VisualTextBox t, String text) {
		int length = t.getTextLength();
		if (length > 0) {
			t.setSelection(0, length);
			t.delete();
		}
		for (int a = 0; a < text.length(); a++) {
			t.insert(text.charAt(a));
		}
	}

	// ------------------------------------------------------------------ edit commands

	/**
	 * Copies the text selected in a text box being typed into.
	 *
	 * @return true if the panel handled the command, so the window does not copy the selection.
	 */
	public boolean copySelection() {
		if (textEditor == null)
			return false;
		textEditor.copy();
		return true;
	}

	public boolean cutSelection() {
		if (textEditor == null)
			return false;
		textEditor.cut();
		return true;
	}

	public boolean pasteFromClipboard() {
		if (textEditor == null)
			return false;
		textEditor.paste();
		return true;
	}

	public boolean deleteSelection() {
		if (textEditor == null)
			return false;
		textEditor.replaceSelection("");
		return true;
	}

	public boolean duplicateSelection() {
		return textEditor != null;
	}

	public boolean selectAll() {
		if (textEditor == null)
			return false;
		textEditor.selectAll();
		return true;
	}

	/**
	 * Ends typing into a text box; the window then clears the selection.
	 */
	public boolean unselect() {
		stopEditingText(true);
		return false;
	}

	// ------------------------------------------------------------------ repainting

	/**
	 * Repaints the content panel for changes of the canvas shown; changes elsewhere are not
	 * visible here.
	 */
	class PanelRepaintable implements Repaintable {
		boolean isShown(Object obj) {
			if (obj instanceof VisualComponent) {
				VisualCanvas vc = ((VisualComponent) obj).getCanvas();
				return vc == null || vc == canvas;
			}
			return true;
		}

		public Rectangle getBounds(Object[] objects) {
			Rectangle2D r = null;
			if (objects != null) {
				for (int a = 0; a < objects.length; a++) {
					if (objects[a] instanceof VisualComponent && isShown(objects[a])) {
						Rectangle2D b;
						if (objects[a] instanceof VisualMember)
							b = ((VisualMember) objects[a]).getBoundsWithShadow();
						else
							b = ((VisualComponent) objects[a]).getBounds();
						if (b == null)
							continue;
						b = transformToScreen(b);
						if (r == null)
							r = b;
						else
							r.add(b);
					}
				}
			}
			if (r == null)
				return new Rectangle(0, 0, 0, 0);
			Rectangle rect = r.getBounds();
			int pad = VisualShapeControls.pointWidth + 2;
			rect.grow(pad, pad);
			return rect;
		}

		public void repaint(Object object) {
			if (isShown(object))
				repaintAll();
		}

		public void repaint(Object[] objects) {
			if (objects == null)
				return;
			for (int a = 0; a < objects.length; a++) {
				if (isShown(objects[a])) {
					repaintAll();
					return;
				}
			}
		}

		public void repaint(Rectangle rect) {
			if (rect == null)
				return;
			contentPanel.repaint(rect);
		}

		public void repaintAll() {
			contentPanel.repaint();
		}
	}
}
