package com.t4l.visual.swing;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageFactory;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * A list of frames and frame groups (VisualCanvas and VisualCanvasGroup nodes) shown as
 * thumbnails with their names, wrapped in rows like a storyboard. A group shows its first frame.
 * <P>
 * Thumbnails are rendered by background jobs of the window (RenderThumbnailJob), and the cells
 * repaint when their job is done. The selected cells can be dragged within the list: while a drag
 * is over the list, getIndicatedPosition() is the index the cells would be put before, and the
 * drop is handed to dropNodes().
 */
public class VCGList extends JList {
	/**
	 * The hue of the tint drawn over repainted cells while repaints are being debugged.
	 */
	static float hue = 0;

	/** The window whose background jobs render the thumbnails. */
	ApplicationFrame frame;

	/** Where rendered thumbnails come from and go back to, or null. */
	ImageFactory myImageFactory;

	/** The space around the thumbnail inside a cell. */
	Insets pad = new Insets(6, 8, 6, 8);

	Dimension thumbnailSize;

	/** The height left under the thumbnail for the name. */
	static final int LABEL_HEIGHT = 18;

	Object[] draggingObjects = new Object[0];
	boolean draggingNow = false;
	int indicatedPosition = -1;

	public VCGList(ApplicationFrame frame, ListModel model, Dimension thumbnailSize) {
		this(frame, model, thumbnailSize, null);
	}

	/**
	 * @param thumbnailSize the largest size of a thumbnail.
	 * @param imageFactory where the images of rendered thumbnails come from, or null.
	 */
	public VCGList(ApplicationFrame frame, ListModel model, Dimension thumbnailSize, ImageFactory imageFactory) {
		super(model);
		this.frame = frame;
		this.myImageFactory = imageFactory;
		this.thumbnailSize = new Dimension(thumbnailSize);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		setFixedCellWidth(thumbnailSize.width + pad.left + pad.right);
		setFixedCellHeight(thumbnailSize.height + 2 * (pad.top + pad.bottom) + LABEL_HEIGHT);
		setCellRenderer(new ThumbnailRenderer());
		setBackground(Color.white);
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dragGestureListener);
		new DropTarget(this, dropListener);
	}

	public ApplicationFrame getFrame() {
		return frame;
	}

	public Dimension getMaximumThumbnailSize() {
		return new Dimension(thumbnailSize);
	}

	class ThumbnailRenderer implements ListCellRenderer {
		ThumbnailComponent component = new ThumbnailComponent(VCGList.this);

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			component.setObject(value instanceof DocumentNode ? (DocumentNode) value : null);
			component.setSelected(isSelected);
			component.setFocused(cellHasFocus);
			component.setOpaque(false);
			return component;
		}
	}

	/**
	 * The size of the thumbnail of a node in a cell: the frame's proportions fitted into the cell
	 * less its padding and the room for the name.
	 */
	public void getThumbnailSize(DocumentNode n, Rectangle cellBounds, Dimension dest) {
		int maxW = cellBounds.width - pad.left - pad.right;
		int maxH = cellBounds.height - 2 * (pad.top + pad.bottom) - LABEL_HEIGHT;
		maxW = Math.min(maxW, thumbnailSize.width);
		maxH = Math.min(maxH, thumbnailSize.height);
		DocumentNode t = n;
		while (t instanceof VisualCanvasGroup && t.getChildCount() > 0) {
			t = t.getChildAt(0);
		}
		double w = maxW, h = maxH;
		if (t instanceof VisualCanvas) {
			w = ((VisualCanvas) t).getWidth();
			h = ((VisualCanvas) t).getHeight();
		} else if (n instanceof VisualCanvasGroup) {
			w = ((VisualCanvasGroup) n).getWidth();
			h = ((VisualCanvasGroup) n).getHeight();
		}
		if (w <= 0 || h <= 0 || maxW <= 0 || maxH <= 0) {
			dest.setSize(Math.max(0, maxW), Math.max(0, maxH));
			return;
		}
		double scale = Math.min(maxW / w, maxH / h);
		dest.setSize((int) (w * scale + 0.5), (int) (h * scale + 0.5));
	}

	/**
	 * The picture of a group without frames: a light box with a dashed outline.
	 */
	public BufferedImage createEmptyGroupThumbnail(Dimension d) {
		int w = Math.max(1, d.width), h = Math.max(1, d.height);
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.gray);
		g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		return bi;
	}

	/**
	 * Paints what marks a cell beside its thumbnail: a group gets a badge with the number of
	 * frames it holds, a transition a small arrow.
	 *
	 * @param thumbnailBounds the thumbnail in the cell.
	 * @param textBounds the name under it.
	 */
	public void paintDecorations(Graphics2D g, VCGList list, DocumentNode node, Rectangle thumbnailBounds, Rectangle2D textBounds) {
		if (node instanceof VisualCanvasGroup) {
			String s = Integer.toString(((VisualCanvasGroup) node).getCanvasCount());
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(getFont().deriveFont(Font.BOLD, 10f));
			int tw = g2.getFontMetrics().stringWidth(s);
			int bw = Math.max(16, tw + 8);
			RoundRectangle2D badge = new RoundRectangle2D.Float(thumbnailBounds.x + thumbnailBounds.width - bw - 2, thumbnailBounds.y + 2, bw, 14, 8, 8);
			g2.setColor(new Color(40, 90, 160, 220));
			g2.fill(badge);
			g2.setColor(Color.white);
			g2.drawString(s, (float) (badge.getX() + (bw - tw) / 2.0), (float) (badge.getY() + 11));
			g2.dispose();
		} else if (node instanceof TransitionCanvas) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int x = thumbnailBounds.x + thumbnailBounds.width - 16;
			int y = thumbnailBounds.y + 4;
			g2.setColor(new Color(40, 90, 160, 220));
			g2.fillPolygon(new int[] { x, x + 12, x }, new int[] { y, y + 5, y + 10 }, 3);
			g2.dispose();
		}
	}

	// ------------------------------------------------------------------ dragging

	public boolean isDraggingNow() {
		return draggingNow;
	}

	/**
	 * The cells being dragged from this list (empty when nothing is dragged).
	 */
	public Object[] getDraggingObjects() {
		return draggingObjects;
	}

	/**
	 * The index the dragged cells would be put before, or -1.
	 */
	public int getIndicatedPosition() {
		return indicatedPosition;
	}

	/**
	 * The index a drop at the point would insert at.
	 */
	public int getPositionForLocation(Point p) {
		int size = getModel().getSize();
		if (size == 0)
			return 0;
		int i = locationToIndex(p);
		if (i == -1)
			return size;
		Rectangle r = getCellBounds(i, i);
		if (r == null)
			return i;
		if (p.y > r.y + r.height)
			return size;
		return p.x > r.getCenterX() ? i + 1 : i;
	}

	/**
	 * Puts the dropped nodes at the index. This list does not change its model itself, so it
	 * refuses; a list whose owner can reorder the document overrides this.
	 *
	 * @return true if the drop was done.
	 */
	protected boolean dropNodes(DocumentNode[] nodes, int index) {
		return false;
	}

	DragGestureListener dragGestureListener = new DragGestureListener() {
		public void dragGestureRecognized(DragGestureEvent e) {
			Object[] values = getSelectedValues();
			if (values == null || values.length == 0)
				return;
			int pressed = locationToIndex(e.getDragOrigin());
			if (pressed == -1 || !isSelectedIndex(pressed))
				return;
			draggingObjects = values;
			draggingNow = true;
			try {
				e.startDrag(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), new ListTransferable(values), new DragSourceAdapter() {
					public void dragDropEnd(DragSourceDropEvent dsde) {
						draggingNow = false;
						draggingObjects = new Object[0];
						indicatedPosition = -1;
						repaint();
					}
				});
			} catch (RuntimeException ex) {
				draggingNow = false;
				draggingObjects = new Object[0];
				ErrorManager.println(ex);
			}
		}
	};

	DropTargetAdapter dropListener = new DropTargetAdapter() {
		public void dragOver(DropTargetDragEvent e) {
			if (!draggingNow) {
				e.rejectDrag();
				return;
			}
			e.acceptDrag(DnDConstants.ACTION_MOVE);
			int i = getPositionForLocation(e.getLocation());
			if (i != indicatedPosition) {
				indicatedPosition = i;
				repaint();
			}
		}

		public void dragExit(DropTargetEvent e) {
			indicatedPosition = -1;
			repaint();
		}

		public void drop(DropTargetDropEvent e) {
			if (!draggingNow) {
				e.rejectDrop();
				return;
			}
			e.acceptDrop(DnDConstants.ACTION_MOVE);
			int index = getPositionForLocation(e.getLocation());
			int count = 0;
			for (int a = 0; a < draggingObjects.length; a++) {
				if (draggingObjects[a] instanceof DocumentNode)
					count++;
			}
			DocumentNode[] nodes = new DocumentNode[count];
			count = 0;
			for (int a = 0; a < draggingObjects.length; a++) {
				if (draggingObjects[a] instanceof DocumentNode)
					nodes[count++] = (DocumentNode) draggingObjects[a];
			}
			boolean done = false;
			try {
				done = dropNodes(nodes, index);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
			e.dropComplete(done);
			indicatedPosition = -1;
			repaint();
		}
	};

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (indicatedPosition != -1 && draggingNow) {
			int size = getModel().getSize();
			Rectangle r = null;
			int x;
			if (size == 0) {
				return;
			} else if (indicatedPosition < size) {
				r = getCellBounds(indicatedPosition, indicatedPosition);
				x = r == null ? 0 : r.x;
			} else {
				r = getCellBounds(size - 1, size - 1);
				x = r == null ? 0 : r.x + r.width;
			}
			if (r == null)
				return;
			g.setColor(Color.black);
			g.fillRect(x - 1, r.y + 2, 3, r.height - 4);
		}
	}

	/**
	 * Carries the dragged cells within this program, and their names as text.
	 */
	static class ListTransferable implements Transferable {
		final Object[] values;

		ListTransferable(Object[] values) {
			this.values = values;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.stringFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.stringFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			StringBuffer sb = new StringBuffer();
			for (int a = 0; a < values.length; a++) {
				if (a > 0)
					sb.append('\n');
				sb.append(values[a] instanceof DocumentNode ? ((DocumentNode) values[a]).getName() : String.valueOf(values[a]));
			}
			return sb.toString();
		}
	}
}
