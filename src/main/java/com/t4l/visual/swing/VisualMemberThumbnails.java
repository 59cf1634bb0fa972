package com.t4l.visual.swing;

import com.t4l.awt.CoolShapes;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A grid of pictures of visual members (the clip-art shapes of the shape tool), a fixed number of
 * columns wide. Clicking a picture, or pressing Enter on the one chosen with the arrow keys, picks
 * that member and notifies the action listeners; getSelectedMember() then returns it.
 */
public class VisualMemberThumbnails extends JComponent {
	final int columns;
	final int cellWidth;
	final int cellHeight;

	VisualMember[] members = new VisualMember[0];
	BufferedImage[] images = new BufferedImage[0];
	int selectedIndex = -1;
	int indicatedIndex = -1;
	boolean dragEnabled = true;
	Vector listeners = new Vector();

	static final int GAP = 2;

	/**
	 * @param columns the number of pictures in a row.
	 * @param cellWidth the width of one picture.
	 * @param cellHeight the height of one picture.
	 */
	public VisualMemberThumbnails(int columns, int cellWidth, int cellHeight) {
		this.columns = Math.max(1, columns);
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		setFocusable(true);
		setOpaque(true);
		setBackground(Color.white);
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				int i = getIndexAt(e.getPoint());
				if (i != -1) {
					select(i);
					fireActionPerformed();
				}
			}

			public void mouseExited(MouseEvent e) {
				setIndicatedIndex(-1);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				setIndicatedIndex(getIndexAt(e.getPoint()));
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int i = indicatedIndex != -1 ? indicatedIndex : Math.max(0, selectedIndex);
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT:
					i--;
					break;
				case KeyEvent.VK_RIGHT:
					i++;
					break;
				case KeyEvent.VK_UP:
					i -= VisualMemberThumbnails.this.columns;
					break;
				case KeyEvent.VK_DOWN:
					i += VisualMemberThumbnails.this.columns;
					break;
				case KeyEvent.VK_ENTER:
				case KeyEvent.VK_SPACE:
					if (i >= 0 && i < members.length) {
						select(i);
						fireActionPerformed();
						e.consume();
					}
					return;
				default:
					return;
				}
				if (i >= 0 && i < members.length) {
					setIndicatedIndex(i);
				}
				e.consume();
			}
		});
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent e) {
				if (!dragEnabled)
					return;
				int i = getIndexAt(e.getDragOrigin());
				if (i == -1)
					return;
				try {
					VisualMember m = (VisualMember) members[i].cloneNode();
					e.startDrag(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), new MemberTransferable(m));
				} catch (RuntimeException ex) {
					ErrorManager.println(ex);
				}
			}
		});
	}

	/**
	 * Shows these members; the choice is cleared.
	 */
	public void setVisualMembers(VisualMember[] m) {
		members = m == null ? new VisualMember[0] : (VisualMember[]) m.clone();
		images = new BufferedImage[members.length];
		selectedIndex = -1;
		indicatedIndex = -1;
		revalidate();
		repaint();
	}

	public VisualMember[] getVisualMembers() {
		return members.clone();
	}

	/**
	 * The member picked last, or null.
	 */
	public VisualMember getSelectedMember() {
		if (selectedIndex < 0 || selectedIndex >= members.length)
			return null;
		return members[selectedIndex];
	}

	void select(int i) {
		selectedIndex = i;
		repaint();
	}

	void setIndicatedIndex(int i) {
		if (i == indicatedIndex)
			return;
		indicatedIndex = i;
		repaint();
	}

	/**
	 * Whether a picture can be dragged out (as a copy of its member).
	 */
	public void setDragEnabled(boolean b) {
		dragEnabled = b;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void addActionListener(ActionListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	protected void fireActionPerformed() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "select");
		for (int a = 0; a < listeners.size(); a++) {
			try {
				((ActionListener) listeners.get(a)).actionPerformed(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	int getRows() {
		return (members.length + columns - 1) / columns;
	}

	public Dimension getPreferredSize() {
		int rows = Math.max(1, getRows());
		return new Dimension(columns * (cellWidth + GAP) + GAP, rows * (cellHeight + GAP) + GAP);
	}

	/**
	 * The index of the picture at the point, or -1.
	 */
	public int getIndexAt(Point p) {
		if (p.x < GAP || p.y < GAP)
			return -1;
		int col = (p.x - GAP) / (cellWidth + GAP);
		int row = (p.y - GAP) / (cellHeight + GAP);
		if (col >= columns)
			return -1;
		int i = row * columns + col;
		if (i < 0 || i >= members.length)
			return -1;
		return i;
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < members.length; i++) {
			int x = GAP + (i % columns) * (cellWidth + GAP);
			int y = GAP + (i / columns) * (cellHeight + GAP);
			if (i == indicatedIndex || i == selectedIndex) {
				g.setColor(i == indicatedIndex ? new Color(200, 215, 240) : new Color(225, 230, 240));
				g.fillRoundRect(x, y, cellWidth, cellHeight, 6, 6);
				g.setColor(new Color(90, 110, 150));
				g.drawRoundRect(x, y, cellWidth - 1, cellHeight - 1, 6, 6);
			}
			BufferedImage bi = getImage(i);
			if (bi != null) {
				g.drawImage(bi, x, y, null);
			}
		}
		g.dispose();
	}

	BufferedImage getImage(int i) {
		if (images[i] == null) {
			try {
				images[i] = CoolShapes.colorize(members[i], cellWidth, cellHeight, 3);
			} catch (RuntimeException e) {
				ErrorManager.println(e);
			}
		}
		return images[i];
	}

	/**
	 * A dragged copy of a member, for drops within this program.
	 */
	static class MemberTransferable implements Transferable {
		static DataFlavor memberFlavor;
		final VisualMember member;

		MemberTransferable(VisualMember m) {
			member = m;
			if (memberFlavor == null) {
				try {
					memberFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + VisualMember.class.getName() + "\"");
				} catch (ClassNotFoundException e) {
					memberFlavor = DataFlavor.stringFlavor;
				}
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { memberFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return memberFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			if (flavor == DataFlavor.stringFlavor)
				return member.getName();
			return member;
		}
	}
}
