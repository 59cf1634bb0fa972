package com.t4l.frames;

import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ReorderAction;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.IdentityHashMap;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The "Storyboard" tab: the frames and frame groups of the animation (the children of the
 * window's visual root) as thumbnails with their names, in playing order. Its selection is the
 * window's selection; frames are reordered by dragging them, renamed in place (double click, F2
 * or the Rename command), and it is what "Print Storyboard" prints.
 */
public class FRStoryboard extends JComponent {
	private static final long serialVersionUID = 1L;

	/** Width of a thumbnail, in pixels. */
	static final int THUMB_WIDTH = 96;
	/** Space around a thumbnail and its name. */
	static final int PAD = 6;
	/** Height of the name under a thumbnail. */
	static final int LABEL_HEIGHT = 16;

	final FRWindow window;
	final StoryboardModel model = new StoryboardModel();

	/** The list of frames and groups. */
	public final StoryboardList list;
	final JScrollPane scrollPane;

	/** Non-zero while the list selection is set from the window's selection. */
	int adjusting = 0;

	/**
	 * Scaled thumbnails, by frame or group (by identity: copies of a frame are equal to it);
	 * dropped when a node changes or leaves the storyboard.
	 */
	final IdentityHashMap thumbnails = new IdentityHashMap();

	public FRStoryboard(FRWindow window) {
		this.window = window;
		list = new StoryboardList();
		setLayout(new BorderLayout());
		scrollPane = new JScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(scrollPane, BorderLayout.CENTER);

		updateCellSize();
		model.update();

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (adjusting > 0 || e.getValueIsAdjusting())
					return;
				selectionToWindow();
			}
		});
		window.selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (SwingUtilities.isEventDispatchThread())
					selectionFromWindow();
				else
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							selectionFromWindow();
						}
					});
			}
		});
		selectionFromWindow();
	}

	/**
	 * The frames and groups shown, in order.
	 */
	public DocumentNode[] getDocumentNodeList() {
		model.update();
		DocumentNode[] n = new DocumentNode[model.nodes.length];
		System.arraycopy(model.nodes, 0, n, 0, n.length);
		return n;
	}

	/**
	 * The frames and groups being dragged in the storyboard now; empty when nothing is dragged.
	 */
	public Object[] getDraggingObjects() {
		if (list.dragging && list.draggedNodes != null)
			return list.draggedNodes;
		return new Object[0];
	}

	public boolean hasFocus() {
		return super.hasFocus() || (list != null && list.hasFocus());
	}

	/**
	 * Selects every frame and group, and so makes them the window's selection.
	 */
	public void selectAll() {
		int n = model.getSize();
		if (n > 0)
			list.setSelectionInterval(0, n - 1);
	}

	/**
	 * Shows the current frames again after an edit: the frames and groups are read again and all
	 * the thumbnails are made anew.
	 */
	public void repaint() {
		if (list != null) {
			thumbnails.clear();
			refresh();
		}
		super.repaint();
	}

	/**
	 * Shows the current frames again after an edit of the given objects: only their frames' (or
	 * groups') thumbnails are made anew.
	 */
	public void repaint(Object[] changed) {
		if (!SwingUtilities.isEventDispatchThread()) {
			final Object[] c = changed;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					repaint(c);
				}
			});
			return;
		}
		if (changed != null) {
			for (int a = 0; a < changed.length; a++) {
				DocumentNode top = getTopNode(changed[a]);
				if (top != null)
					thumbnails.remove(top);
				// a change of a group's child changes the group's look too
				if (changed[a] instanceof DocumentNode)
					thumbnails.remove(changed[a]);
			}
		}
		refresh();
		list.repaint();
	}

	private void refresh() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refresh();
				}
			});
			return;
		}
		updateCellSize();
		if (model.update())
			selectionFromWindow();
		list.repaint();
	}

	/**
	 * All cells have the size the animation's proportions give; a new size lays the list out
	 * again.
	 */
	void updateCellSize() {
		Dimension area = getThumbnailArea();
		int w = area.width + 2 * PAD;
		int h = area.height + 2 * PAD + LABEL_HEIGHT;
		if (list.getFixedCellWidth() != w)
			list.setFixedCellWidth(w);
		if (list.getFixedCellHeight() != h)
			list.setFixedCellHeight(h);
	}

	/**
	 * The frame or group of the storyboard that holds the object (or is it), or null.
	 */
	DocumentNode getTopNode(Object obj) {
		if (!(obj instanceof DocumentNode) || window.visualRoot == null)
			return null;
		DocumentNode n = (DocumentNode) obj;
		while (n != null && n.getParent() != window.visualRoot)
			n = n.getParent();
		return n;
	}

	/**
	 * Selects in the list the frames and groups that are selected in the window, or that hold a
	 * selected object.
	 */
	void selectionFromWindow() {
		model.update();
		Object[] sel = window.selectionModel.getSelection();
		Vector indices = new Vector();
		if (sel != null) {
			for (int a = 0; a < sel.length; a++) {
				DocumentNode top = getTopNode(sel[a]);
				if (top == null)
					continue;
				int i = model.indexOf(top);
				if (i != -1 && !indices.contains(new Integer(i)))
					indices.add(new Integer(i));
			}
		}
		int[] array = new int[indices.size()];
		for (int a = 0; a < array.length; a++)
			array[a] = ((Integer) indices.get(a)).intValue();

		adjusting++;
		try {
			list.setSelectedIndices(array);
			if (array.length > 0)
				list.ensureIndexIsVisible(array[0]);
		} finally {
			adjusting--;
		}
	}

	/**
	 * Makes the frames and groups selected in the list the window's selection.
	 */
	void selectionToWindow() {
		int[] indices = list.getSelectedIndices();
		if (indices.length == 0)
			return;
		DocumentNode[] nodes = new DocumentNode[indices.length];
		for (int a = 0; a < indices.length; a++)
			nodes[a] = (DocumentNode) model.getElementAt(indices[a]);
		// A list selection of the nodes already selected changes nothing.
		Object[] current = window.selectionModel.getSelection();
		if (current != null && current.length == nodes.length) {
			boolean same = true;
			for (int a = 0; a < nodes.length && same; a++)
				same = current[a] == nodes[a];
			if (same)
				return;
		}
		window.selectionModel.setSelection(nodes);
	}

	/**
	 * Moves the frames and groups to the gap before the given index (0 is before the first, the
	 * number of frames after the last), as one action that can be undone.
	 */
	void moveNodes(DocumentNode[] nodes, int gap) {
		if (nodes == null || nodes.length == 0)
			return;
		// The nodes go after the last frame before the gap that is not moved itself.
		DocumentNode sibling = null;
		for (int i = gap - 1; i >= 0; i--) {
			DocumentNode n = (DocumentNode) model.getElementAt(i);
			boolean moved = false;
			for (int a = 0; a < nodes.length; a++)
				moved |= nodes[a] == n;
			if (!moved) {
				sibling = n;
				break;
			}
		}
		// Nothing to do when the frames already sit there, in the same order.
		int first = sibling == null ? 0 : model.indexOf(sibling) + 1;
		boolean inPlace = first + nodes.length <= model.getSize();
		for (int a = 0; a < nodes.length && inPlace; a++)
			inPlace = model.getElementAt(first + a) == nodes[a];
		if (inPlace)
			return;

		TreePosition position = new TreePosition(window.visualRoot, sibling);
		try {
			ReorderAction action = new ReorderAction(window.docEditor, nodes, position, window.frameTree);
			window.docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
		refresh();
	}

	/**
	 * The children of the visual root, read again whenever the storyboard is refreshed.
	 */
	class StoryboardModel extends AbstractListModel {
		private static final long serialVersionUID = 1L;

		DocumentNode[] nodes = new DocumentNode[0];

		public int getSize() {
			return nodes.length;
		}

		public Object getElementAt(int index) {
			return nodes[index];
		}

		int indexOf(Object node) {
			for (int a = 0; a < nodes.length; a++) {
				if (nodes[a] == node)
					return a;
			}
			return -1;
		}

		/**
		 * Reads the frames and groups again.
		 * 
		 * @return true if they changed.
		 */
		boolean update() {
			DocumentNode root = window.visualRoot;
			DocumentNode[] current = root == null ? new DocumentNode[0] : root.getChildArray();
			if (current == null)
				current = new DocumentNode[0];
			boolean changed = current.length != nodes.length;
			for (int a = 0; a < current.length && !changed; a++)
				changed = current[a] != nodes[a];
			if (!changed)
				return false;
			int oldSize = nodes.length;
			// thumbnails of frames that left the storyboard are dropped
			for (Iterator i = thumbnails.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				boolean kept = false;
				for (int a = 0; a < current.length && !kept; a++)
					kept = current[a] == key;
				if (!kept)
					i.remove();
			}
			adjusting++;
			try {
				if (oldSize > 0) {
					nodes = new DocumentNode[0];
					fireIntervalRemoved(this, 0, oldSize - 1);
				}
				nodes = current;
				if (nodes.length > 0)
					fireIntervalAdded(this, 0, nodes.length - 1);
			} finally {
				adjusting--;
			}
			return true;
		}
	}

	/**
	 * The thumbnail of a frame or group (of its first frame), scaled to fit the size; null for a
	 * group without frames.
	 */
	BufferedImage getThumbnail(DocumentNode node, int width, int height) {
		BufferedImage cached = (BufferedImage) thumbnails.get(node);
		if (cached != null && cached.getWidth() <= width && cached.getHeight() <= height
			&& (cached.getWidth() == width || cached.getHeight() == height))
			return cached;

		DocumentNode t = node;
		while (t instanceof VisualCanvasGroup && t.getChildCount() > 0)
			t = t.getChildAt(0);
		if (!(t instanceof VisualCanvas))
			return null;
		VisualCanvas vc = (VisualCanvas) t;

		BufferedImage image;
		try {
			boolean wasCached = vc.isCached();
			// A shape still being drawn on top: the last thumbnail is shown instead.
			boolean render = true;
			int cc = vc.getChildCount();
			if (cc > 0 && vc.getChildAt(cc - 1) instanceof VisualShape)
				render = ((VisualShape) vc.getChildAt(cc - 1)).isFinished();
			if (render)
				image = vc.getThumbnail(null, null, false);
			else
				image = vc.getLastThumbnail(null, null, false, null);
			// Rendering may drop the canvas's cache, so it is put back.
			if (!vc.isCached() && wasCached)
				vc.cache();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		if (image == null)
			return null;

		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = Math.max(1, (int) (image.getWidth() * scale + .5));
		int h = Math.max(1, (int) (image.getHeight() * scale + .5));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		thumbnails.put(node, scaled);
		return scaled;
	}

	/**
	 * The size of the thumbnail area, from the animation's proportions.
	 */
	Dimension getThumbnailArea() {
		int w = THUMB_WIDTH;
		int h = THUMB_WIDTH * 3 / 4;
		if (window.visualRoot != null && window.visualRoot.getWidth() > 0 && window.visualRoot.getHeight() > 0) {
			h = (int) ((double) w * window.visualRoot.getHeight() / window.visualRoot.getWidth() + .5);
			h = Math.max(24, Math.min(THUMB_WIDTH, h));
		}
		return new Dimension(w, h);
	}

	/**
	 * Paints one frame or group: its thumbnail (a group as a stack of cards), and its name.
	 */
	class Cell extends JComponent implements ListCellRenderer {
		private static final long serialVersionUID = 1L;

		DocumentNode node;
		boolean selected, focused;
		int index;

		public Component getListCellRendererComponent(JList l, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
			this.node = (DocumentNode) value;
			this.index = index;
			this.selected = isSelected;
			this.focused = cellHasFocus;
			return this;
		}

		public Dimension getPreferredSize() {
			Dimension d = getThumbnailArea();
			return new Dimension(d.width + 2 * PAD, d.height + 2 * PAD + LABEL_HEIGHT);
		}

		protected void paintComponent(Graphics g0) {
			if (node == null)
				return;
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Dimension area = getThumbnailArea();
			int width = getWidth();

			if (selected) {
				g.setColor(SystemColor.textHighlight);
				g.fillRoundRect(1, 1, width - 2, getHeight() - 2, 8, 8);
			}

			Rectangle box = new Rectangle((width - area.width) / 2, PAD, area.width, area.height);
			boolean group = node instanceof VisualCanvasGroup;
			if (group) {
				// two cards behind the first frame mark a group
				g.setColor(new Color(0, 0, 0, 40));
				g.fillRect(box.x + 6, box.y - 4, box.width - 6, box.height - 2);
				g.setColor(new Color(0, 0, 0, 70));
				g.fillRect(box.x + 3, box.y - 2, box.width - 3, box.height - 1);
			}
			g.setColor(Color.white);
			g.fill(box);
			BufferedImage image = getThumbnail(node, area.width, area.height);
			if (image != null) {
				g.drawImage(image, box.x + (box.width - image.getWidth()) / 2,
					box.y + (box.height - image.getHeight()) / 2, null);
			} else {
				g.setColor(Color.lightGray);
				g.fill(box);
			}
			g.setStroke(new BasicStroke(1f));
			g.setColor(selected ? SystemColor.textHighlightText : Color.gray);
			g.drawRect(box.x, box.y, box.width - 1, box.height - 1);

			String name = node.getName();
			if (name == null)
				name = "";
			g.setFont(list.getFont().deriveFont(11f));
			FontMetrics fm = g.getFontMetrics();
			name = fit(name, fm, width - 4);
			g.setColor(selected ? SystemColor.textHighlightText : list.getForeground());
			int y = box.y + box.height + (LABEL_HEIGHT + fm.getAscent() - fm.getDescent()) / 2 + 2;
			g.drawString(name, (width - fm.stringWidth(name)) / 2, y);

			if (focused && list.hasFocus()) {
				g.setColor(selected ? SystemColor.textHighlightText : SystemColor.textHighlight);
				g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 1f, 1f }, 0f));
				g.drawRoundRect(1, 1, width - 3, getHeight() - 3, 8, 8);
			}
			g.dispose();
		}
	}

	/**
	 * Shortens the text with "..." until it fits the width.
	 */
	static String fit(String s, FontMetrics fm, int width) {
		if (fm.stringWidth(s) <= width)
			return s;
		String dots = "...";
		while (s.length() > 0 && fm.stringWidth(s + dots) > width)
			s = s.substring(0, s.length() - 1);
		return s + dots;
	}

	/**
	 * The list of the storyboard: wraps its cells into rows, drags selected frames to a new
	 * place, and edits a frame's name in place.
	 */
	public class StoryboardList extends JList {
		private static final long serialVersionUID = 1L;

		/** Distance in pixels the mouse must move before a press becomes a drag. */
		static final int DRAG_THRESHOLD = 5;

		Point pressPoint;
		boolean dragging = false;
		DocumentNode[] draggedNodes;
		/** The gap the dragged frames would go to: 0 is before the first cell. -1 is none. */
		int dropGap = -1;

		JTextField nameField;
		DocumentNode nameNode;

		/** Press, drag and release of the storyboard's own: dragging frames, popups, renaming. */
		final MouseAdapter mouse;
		/**
		 * The index of a selected cell that was pressed: the list keeps its selection until the
		 * mouse is released (so several frames can be dragged), then selects just that cell
		 * unless they were dragged. -1 when there is none.
		 */
		int deferredIndex = -1;

		StoryboardList() {
			super(model);
			setCellRenderer(new Cell());
			setLayoutOrientation(JList.HORIZONTAL_WRAP);
			setVisibleRowCount(-1);
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			setDragEnabled(false);
			setLayout(null);

			mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					stopEditing(true);
					pressPoint = e.getPoint();
					requestFocus();
					if (e.isPopupTrigger())
						showPopup(e);
				}

				public void mouseReleased(MouseEvent e) {
					if (dragging) {
						int gap = dropGap;
						DocumentNode[] nodes = draggedNodes;
						endDrag();
						if (gap != -1)
							moveNodes(nodes, gap);
					} else if (e.isPopupTrigger()) {
						showPopup(e);
					}
					pressPoint = null;
				}

				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
						int i = locationToIndex(e.getPoint());
						if (i != -1 && getCellBounds(i, i).contains(e.getPoint()))
							editCellName(i);
					}
				}

				public void mouseDragged(MouseEvent e) {
					if (pressPoint == null || !SwingUtilities.isLeftMouseButton(e))
						return;
					if (!dragging) {
						if (pressPoint.distance(e.getPoint()) < DRAG_THRESHOLD)
							return;
						int[] sel = getSelectedIndices();
						if (sel.length == 0)
							return;
						draggedNodes = new DocumentNode[sel.length];
						for (int a = 0; a < sel.length; a++)
							draggedNodes[a] = (DocumentNode) model.getElementAt(sel[a]);
						dragging = true;
					}
					dropGap = getGap(e.getPoint());
					Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
					scrollRectToVisible(r);
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);

			addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					int c = e.getKeyCode();
					if (c == KeyEvent.VK_F2) {
						int i = getLeadSelectionIndex();
						if (i != -1)
							editCellName(i);
						e.consume();
					} else if (c == KeyEvent.VK_DELETE || c == KeyEvent.VK_BACK_SPACE) {
						window.deleteSelection(true, true);
						e.consume();
					} else if (c == KeyEvent.VK_ESCAPE && dragging) {
						endDrag();
						e.consume();
					}
				}
			});
		}

		/**
		 * A press on a cell that is already selected (without Shift or the menu key) does not
		 * change the selection yet, so all the selected frames can be dragged together.
		 */
		protected void processMouseEvent(MouseEvent e) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)
				&& !e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()) {
				int i = locationToIndex(e.getPoint());
				if (i != -1 && getCellBounds(i, i).contains(e.getPoint()) && isSelectedIndex(i)) {
					deferredIndex = i;
					mouse.mousePressed(e);
					return;
				}
			}
			if (e.getID() == MouseEvent.MOUSE_RELEASED && deferredIndex != -1) {
				int i = deferredIndex;
				deferredIndex = -1;
				boolean dragged = dragging;
				mouse.mouseReleased(e);
				if (!dragged && i < model.getSize())
					setSelectedIndex(i);
				return;
			}
			super.processMouseEvent(e);
		}

		/**
		 * Once frames are dragged (or after a press kept the selection), the list's own dragging
		 * must not select other cells: only the storyboard sees the mouse then.
		 */
		protected void processMouseMotionEvent(MouseEvent e) {
			if (e.getID() == MouseEvent.MOUSE_DRAGGED && (dragging || deferredIndex != -1)) {
				mouse.mouseDragged(e);
				return;
			}
			super.processMouseMotionEvent(e);
		}

		void showPopup(MouseEvent e) {
			int i = locationToIndex(e.getPoint());
			if (i != -1 && getCellBounds(i, i).contains(e.getPoint()) && !isSelectedIndex(i))
				setSelectedIndex(i);
			if (window.frameTree != null)
				window.frameTree.showPopupMenu(e, false, false);
		}

		void endDrag() {
			dragging = false;
			draggedNodes = null;
			dropGap = -1;
			repaint();
		}

		/**
		 * The gap nearest to the point: before the cell under it, or after it when the point is on
		 * the cell's right half.
		 */
		int getGap(Point p) {
			int n = model.getSize();
			if (n == 0)
				return 0;
			int i = locationToIndex(p);
			if (i == -1)
				return n;
			Rectangle r = getCellBounds(i, i);
			if (p.y > r.y + r.height && i == n - 1)
				return n;
			if (p.x > r.x + r.width / 2)
				return i + 1;
			return i;
		}

		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			if (dragging && dropGap != -1 && model.getSize() > 0) {
				Graphics2D g = (Graphics2D) g0;
				int n = model.getSize();
				Rectangle r;
				int x;
				if (dropGap < n) {
					r = getCellBounds(dropGap, dropGap);
					x = r.x;
				} else {
					r = getCellBounds(n - 1, n - 1);
					x = r.x + r.width;
				}
				g.setColor(SystemColor.textHighlight);
				g.fillRect(Math.max(0, x - 2), r.y + 2, 4, r.height - 4);
			}
		}

		/**
		 * Lets the user type a new name for the frame or group at this index; Enter (or leaving
		 * the field) renames it, as one action that can be undone, and Escape keeps the old name.
		 */
		public void editCellName(int index) {
			if (index < 0 || index >= model.getSize())
				return;
			stopEditing(true);
			ensureIndexIsVisible(index);
			nameNode = (DocumentNode) model.getElementAt(index);
			Rectangle r = getCellBounds(index, index);
			if (r == null)
				return;
			Dimension area = getThumbnailArea();
			nameField = new JTextField(nameNode.getName());
			nameField.setFont(getFont().deriveFont(11f));
			int h = Math.max(LABEL_HEIGHT + 4, nameField.getPreferredSize().height);
			nameField.setBounds(r.x + 2, r.y + PAD + area.height + 1, r.width - 4, h);
			nameField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopEditing(true);
				}
			});
			nameField.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						e.consume();
						stopEditing(false);
					}
				}
			});
			nameField.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					stopEditing(true);
				}
			});
			add(nameField);
			nameField.selectAll();
			nameField.requestFocus();
			repaint();
		}

		/**
		 * Ends editing a name, renaming the frame if asked to and the name changed.
		 */
		void stopEditing(boolean commit) {
			JTextField field = nameField;
			DocumentNode node = nameNode;
			if (field == null)
				return;
			nameField = null;
			nameNode = null;
			remove(field);
			repaint();
			String newName = field.getText();
			if (commit && newName != null && newName.trim().length() > 0 && !newName.equals(node.getName())) {
				// The frame list renames through the document's actions; the storyboard uses the
				// same way, so the rename can be undone and every view is told.
				window.frameTree.setName(node.getTreeNodeView(), newName, new Object());
				thumbnails.remove(node);
			}
			requestFocus();
		}
	}
}
