package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Draws ResourceLabels in a list, in one of two modes: ICON_MODE shows a large preview with the
 * text under it (the list wraps them into rows), LIST_MODE a small preview with the text beside
 * it. The selected label gets a frame (unselected ones a light frame too, if wanted) and, with
 * decorations on, containers get a folder tab and sounds a play mark.
 * <p>
 * The renderer also follows the pointer (setPoint) so the label under it can be highlighted, and
 * passes the list's mouse events on to the label under the pointer. As a RendererCallback it lets
 * labels with moving previews repaint their cell.
 */
public class ResourceLabelListCellRenderer implements ListCellRenderer, RendererCallback
{
	public static final int ICON_MODE = 0;
	public static final int LIST_MODE = 1;

	protected int mode = ICON_MODE;
	protected boolean paintDecorations = true;
	protected boolean paintUnselectedFrame = true;
	protected float playbackVolume = 1f;
	/** The size previews are drawn at in list mode (the icon size in icon mode comes from the width). */
	protected Dimension renderingSize = new Dimension(32, 32);
	protected JList list;
	protected ResourceLabel rolloverLabel;
	final Cell cell = new Cell();
	MouseAdapter forwarder;

	public ResourceLabelListCellRenderer()
	{
	}

	public void setMode(int m)
	{
		if (m != ICON_MODE && m != LIST_MODE)
			throw new IllegalArgumentException("mode " + m);
		mode = m;
	}

	public int getMode()
	{
		return mode;
	}

	public void setPaintDecorations(boolean b)
	{
		paintDecorations = b;
	}

	public void setPaintUnselectedFrame(boolean b)
	{
		paintUnselectedFrame = b;
	}

	public void setRenderingSize(Dimension d)
	{
		if (d != null)
			renderingSize = new Dimension(d);
	}

	public Dimension getRenderingSize()
	{
		return new Dimension(renderingSize);
	}

	/** The volume (0 to 1) sounds of the list are previewed at. */
	public void setPlaybackVolume(float f)
	{
		playbackVolume = Math.max(0, Math.min(1, f));
		ResourceLabelListCellRenderer.sharedVolume = playbackVolume;
	}

	public float getPlaybackVolume()
	{
		return playbackVolume;
	}

	/** The volume last set on any renderer, for labels that play. */
	public static float sharedVolume = 1f;

	/**
	 * Binds the renderer to a list: the list's mouse events are passed on to the label under
	 * the pointer.
	 */
	public void setList(JList l)
	{
		if (list == l)
			return;
		if (list != null && forwarder != null)
		{
			list.removeMouseListener(forwarder);
			list.removeMouseMotionListener(forwarder);
		}
		list = l;
		if (l == null)
			return;
		forwarder = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				forward(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				forward(e);
			}

			public void mouseClicked(MouseEvent e)
			{
				forward(e);
			}

			public void mouseExited(MouseEvent e)
			{
				if (setPoint(null, null))
					list.repaint();
			}
		};
		l.addMouseListener(forwarder);
		l.addMouseMotionListener(forwarder);
	}

	void forward(MouseEvent e)
	{
		if (list == null || !list.isEnabled())
			return;
		int i = list.locationToIndex(e.getPoint());
		if (i < 0)
			return;
		Rectangle r = list.getCellBounds(i, i);
		if (r == null || !r.contains(e.getPoint()))
			return;
		Object o = list.getModel().getElementAt(i);
		if (o instanceof ResourceLabel)
			((ResourceLabel) o).dispatchEvent(e);
	}

	/**
	 * The label under the pointer (null when none). Returns true if that changed, so the list
	 * should be repainted.
	 */
	public boolean setPoint(ResourceLabel label, Object point)
	{
		if (label == rolloverLabel)
			return false;
		rolloverLabel = label;
		return true;
	}

	public ResourceLabel getRolloverLabel()
	{
		return rolloverLabel;
	}

	// ------------------------------------------------------------ RendererCallback

	public boolean isRenderable(ResourceLabel label)
	{
		if (list == null || !list.isShowing())
			return false;
		int i = indexOf(label);
		if (i < 0)
			return false;
		Rectangle r = list.getCellBounds(i, i);
		return r != null && list.getVisibleRect().intersects(r);
	}

	public void update(final ResourceLabel label)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (list == null)
					return;
				int i = indexOf(label);
				if (i < 0)
					return;
				Rectangle r = list.getCellBounds(i, i);
				if (r != null)
					list.repaint(r);
			}
		});
	}

	int indexOf(Object o)
	{
		if (list == null)
			return -1;
		int n = list.getModel().getSize();
		for (int i = 0; i < n; i++)
			if (list.getModel().getElementAt(i) == o)
				return i;
		return -1;
	}

	// ------------------------------------------------------------ rendering

	/**
	 * The width of one cell in icon mode; subclasses divide the list into columns.
	 */
	protected int getIconCellWidth(JList l)
	{
		return 100;
	}

	public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		if (list == null)
			setList(l);
		ResourceLabel label = value instanceof ResourceLabel ? (ResourceLabel) value : null;
		// The label's own selected state follows the list, so labels that animate while
		// selected stop when they are not.
		if (label != null && label.isSelected() != isSelected)
			label.setSelected(isSelected);
		cell.label = label;
		cell.text = label != null ? label.getText() : String.valueOf(value);
		cell.selected = isSelected;
		cell.rollover = label != null && label == rolloverLabel;
		cell.enabled = l.isEnabled() && (label == null || label.isEnabled());
		cell.list = l;
		cell.setFont(l.getFont());
		cell.setToolTipText(label != null ? label.getToolTipText() : null);
		if (mode == ICON_MODE)
		{
			int w = getIconCellWidth(l);
			FontMetrics fm = l.getFontMetrics(l.getFont());
			int iconH = Math.max(16, w - 16);
			cell.preferred = new Dimension(w, iconH + fm.getHeight() + 10);
		}
		else
		{
			FontMetrics fm = l.getFontMetrics(l.getFont());
			int h = Math.max(renderingSize.height, fm.getHeight()) + 6;
			int w = l.getWidth() > 0 ? l.getWidth() : 200;
			cell.preferred = new Dimension(w, h);
		}
		return cell;
	}

	class Cell extends JComponent
	{
		ResourceLabel label;
		String text;
		boolean selected, rollover, enabled;
		JList list;
		Dimension preferred = new Dimension(100, 100);

		public Dimension getPreferredSize()
		{
			return preferred;
		}

		protected void paintComponent(Graphics g0)
		{
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			int w = getWidth();
			int h = getHeight();
			Color bg = list == null ? Color.white : list.getBackground();
			g.setColor(bg);
			g.fillRect(0, 0, w, h);
			Color selBg = UIManager.getColor("List.selectionBackground");
			if (selBg == null)
				selBg = new Color(0x3875D7);
			FontMetrics fm = g.getFontMetrics(getFont());
			BufferedImage img = label == null ? null : label.getPreview(ResourceLabelListCellRenderer.this);

			Rectangle iconBox;
			Rectangle textBox;
			if (mode == ICON_MODE)
			{
				int th = fm.getHeight();
				iconBox = new Rectangle(6, 4, w - 12, h - th - 10);
				textBox = new Rectangle(2, h - th - 4, w - 4, th);
			}
			else
			{
				int s = Math.min(renderingSize.height, h - 4);
				iconBox = new Rectangle(4, (h - s) / 2, Math.min(renderingSize.width, s), s);
				textBox = new Rectangle(iconBox.x + iconBox.width + 6, 0, w - iconBox.width - 14, h);
			}

			if (selected || rollover || (paintUnselectedFrame && mode == ICON_MODE))
			{
				Rectangle frame = mode == ICON_MODE ? new Rectangle(2, 2, w - 5, h - 5) : new Rectangle(1, 1, w - 3, h - 3);
				if (selected)
				{
					g.setColor(new Color(selBg.getRed(), selBg.getGreen(), selBg.getBlue(), 60));
					g.fillRoundRect(frame.x, frame.y, frame.width, frame.height, 8, 8);
					g.setColor(selBg);
					g.setStroke(new BasicStroke(2));
				}
				else if (rollover)
				{
					g.setColor(new Color(0xAAAAAA));
					g.setStroke(new BasicStroke(1));
				}
				else
				{
					g.setColor(new Color(0xE4E4E4));
					g.setStroke(new BasicStroke(1));
				}
				g.drawRoundRect(frame.x, frame.y, frame.width, frame.height, 8, 8);
			}

			if (img != null && iconBox.width > 0 && iconBox.height > 0)
			{
				double r = Math.min(1, Math.min(iconBox.width / (double) img.getWidth(), iconBox.height / (double) img.getHeight()));
				int iw = Math.max(1, (int) (img.getWidth() * r));
				int ih = Math.max(1, (int) (img.getHeight() * r));
				int ix = iconBox.x + (iconBox.width - iw) / 2;
				int iy = iconBox.y + (iconBox.height - ih) / 2;
				Graphics2D gi = (Graphics2D) g.create();
				if (!enabled)
					gi.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.4f));
				gi.drawImage(img, ix, iy, iw, ih, null);
				gi.dispose();
			}

			if (paintDecorations && label != null)
			{
				if (label.isContainer() && mode == ICON_MODE)
				{
					g.setColor(new Color(0xC9A14A));
					g.fillRoundRect(iconBox.x + 2, iconBox.y + iconBox.height - 12, 14, 10, 3, 3);
				}
				if (label.isPlaying())
				{
					int cx = iconBox.x + iconBox.width - 14;
					int cy = iconBox.y + 2;
					g.setColor(new Color(0, 0, 0, 140));
					g.fillOval(cx, cy, 12, 12);
					g.setColor(Color.white);
					g.fillPolygon(new int[] { cx + 4, cx + 4, cx + 10 }, new int[] { cy + 3, cy + 9, cy + 6 }, 3);
				}
			}

			if (text != null && text.length() > 0 && textBox.width > 4)
			{
				Font f = getFont();
				g.setFont(f);
				g.setColor(enabled ? (list == null ? Color.black : list.getForeground()) : Color.gray);
				String t = fit(text, fm, textBox.width);
				int tw = fm.stringWidth(t);
				int tx = mode == ICON_MODE ? textBox.x + (textBox.width - tw) / 2 : textBox.x;
				int ty = textBox.y + (textBox.height - fm.getHeight()) / 2 + fm.getAscent();
				g.drawString(t, tx, ty);
			}
			g.dispose();
		}
	}

	/** The text cut to fit the width, ending in "..." when cut. */
	static String fit(String s, FontMetrics fm, int width)
	{
		if (fm.stringWidth(s) <= width)
			return s;
		String dots = "...";
		int n = s.length();
		while (n > 0 && fm.stringWidth(s.substring(0, n) + dots) > width)
			n--;
		return s.substring(0, n) + dots;
	}

	/**
	 * A renderer that divides the list into a number of columns in icon mode.
	 */
	public static class Columns extends ResourceLabelListCellRenderer
	{
		protected int columns;

		public Columns(int columns)
		{
			this.columns = Math.max(1, columns);
		}

		public void setColumns(int i)
		{
			columns = Math.max(1, i);
		}

		public int getColumns()
		{
			return columns;
		}

		protected int getIconCellWidth(JList l)
		{
			int w = l.getVisibleRect().width;
			if (w <= 0 && l.getParent() != null)
				w = l.getParent().getWidth();
			if (w <= 0)
				return 100;
			return Math.max(40, (w - 2) / columns);
		}
	}
}
