package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A small swatch that shows a paint. Clicking it opens a color chooser; pressing on it and
 * dragging anywhere on the screen picks the color under the pointer when the button is released
 * (an eyedropper). Action listeners hear every change the user makes; changes made in code through
 * setPaint are silent.
 */
public class PaintWell extends JComponent
{
	/** The command of the ActionEvents this well fires. */
	public static final String PAINT_CHANGED = "paint changed";

	protected Paint paint;
	protected boolean clickable = true;
	protected boolean supportsPaints = true;
	protected Dimension wellSize;

	Vector actionListeners = new Vector();

	/** True while the eyedropper drag is in progress (the pointer has left the well). */
	boolean picking = false;
	static Robot robot;

	public PaintWell(Color color)
	{
		this(color, true);
	}

	public PaintWell(Color color, boolean clickable)
	{
		this(color, clickable, 30, 20);
	}

	public PaintWell(Color color, boolean clickable, int width, int height)
	{
		this.paint = color;
		this.clickable = clickable;
		this.wellSize = new Dimension(width, height);
		setPreferredSize(new Dimension(width, height));
		setMinimumSize(new Dimension(width, height));
		setFocusable(clickable);
		setRequestFocusEnabled(clickable);
		setOpaque(false);

		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled() || !PaintWell.this.clickable)
					return;
				if (isRequestFocusEnabled())
					requestFocus();
				picking = false;
			}

			public void mouseDragged(MouseEvent e)
			{
				if (!isEnabled() || !PaintWell.this.clickable)
					return;
				boolean outside = !new Rectangle(0, 0, getWidth(), getHeight()).contains(e.getPoint());
				if (outside && !picking)
				{
					picking = true;
					setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if (!isEnabled() || !PaintWell.this.clickable)
					return;
				if (picking)
				{
					picking = false;
					setCursor(Cursor.getDefaultCursor());
					Point p = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(p, PaintWell.this);
					Paint picked = getScreenPixelColor(p.x, p.y);
					if (picked != null && !(picked instanceof Color) && !supportsPaints)
						picked = getRobotColor(p.x, p.y);
					if (picked != null)
						userSetPaint(picked);
				}
				else if (new Rectangle(0, 0, getWidth(), getHeight()).contains(e.getPoint()))
				{
					showChooser();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (!isEnabled() || !PaintWell.this.clickable)
					return;
				if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					showChooser();
					e.consume();
				}
			}
		});
		addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				repaint();
			}

			public void focusLost(FocusEvent e)
			{
				repaint();
			}
		});
	}

	/**
	 * Opens the color chooser at the current color. Choosing a color fires an action event.
	 */
	public void showChooser()
	{
		Color start = Color.white;
		if (paint instanceof Color)
			start = (Color) paint;
		String title = getToolTipText();
		if (title == null || title.length() == 0)
			title = Strings.Get("ColorWell.ChooseColorTitle");
		if (title == null)
			title = "";
		final JColorChooser chooser = SimpleColorChooserPanel.makeChooser();
		chooser.setColor(start);
		JDialog dialog = JColorChooser.createDialog(this, title, true, chooser, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				userSetPaint(chooser.getColor());
			}
		}, null);
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Returns the paint under a point of the screen. This samples the screen pixel; subclasses
	 * may return the paint of the object under the point instead.
	 */
	protected Paint getScreenPixelColor(int x, int y)
	{
		return getRobotColor(x, y);
	}

	/**
	 * The color of one screen pixel, or null where the screen cannot be read (headless, or the
	 * platform refuses).
	 */
	protected static Color getRobotColor(int x, int y)
	{
		try
		{
			if (robot == null)
				robot = new Robot();
			return robot.getPixelColor(x, y);
		}
		catch (AWTException e)
		{
			return null;
		}
		catch (SecurityException e)
		{
			return null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	/** Sets the paint as if the user had chosen it, so the listeners hear about it. */
	protected void userSetPaint(Paint p)
	{
		if (!supportsPaints && p != null && !(p instanceof Color))
			return;
		Paint old = paint;
		paint = p;
		repaint();
		if (old == null ? p != null : !old.equals(p))
			fireActionPerformed();
	}

	public Paint getPaint()
	{
		return paint;
	}

	/**
	 * Changes the paint shown without telling the listeners. A non-color paint is refused while
	 * paints are not supported.
	 */
	public void setPaint(Paint p)
	{
		if (!supportsPaints && p != null && !(p instanceof Color))
			return;
		paint = p;
		repaint();
	}

	public void setSupportsPaints(boolean b)
	{
		supportsPaints = b;
	}

	public boolean isSupportingPaints()
	{
		return supportsPaints;
	}

	public void setClickable(boolean b)
	{
		clickable = b;
		setFocusable(b);
	}

	public boolean isClickable()
	{
		return clickable;
	}

	public void addActionListener(ActionListener l)
	{
		if (l != null && !actionListeners.contains(l))
			actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		actionListeners.remove(l);
	}

	protected void fireActionPerformed()
	{
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, PAINT_CHANGED);
		Object[] l = actionListeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ActionListener) l[i]).actionPerformed(e);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		repaint();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		return new Dimension(wellSize);
	}

	protected void paintComponent(Graphics g0)
	{
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();

		// outer frame
		g.setColor(isEnabled() ? Color.gray : Color.lightGray);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.white);
		g.fillRect(1, 1, w - 2, h - 2);

		int inset = 3;
		int iw = w - 2 * inset;
		int ih = h - 2 * inset;
		if (iw > 0 && ih > 0)
		{
			// A checkerboard shows through translucent paints.
			g.setColor(new Color(0xCCCCCC));
			for (int y = 0; y < ih; y += 4)
				for (int x = ((y / 4) % 2) * 4; x < iw; x += 8)
					g.fillRect(inset + x, inset + y, Math.min(4, iw - x), Math.min(4, ih - y));
			if (paint != null)
			{
				Graphics2D g2 = (Graphics2D) g.create(inset, inset, iw, ih);
				g2.setPaint(paint);
				g2.fillRect(0, 0, iw, ih);
				g2.dispose();
			}
			else
			{
				// no paint: a red slash
				g.setColor(Color.red);
				g.drawLine(inset, inset + ih - 1, inset + iw - 1, inset);
			}
			g.setColor(Color.darkGray);
			g.drawRect(inset, inset, iw - 1, ih - 1);
		}
		if (!isEnabled())
		{
			g.setColor(new Color(255, 255, 255, 150));
			g.fillRect(0, 0, w, h);
		}
		if (hasFocus() && clickable)
		{
			g.setColor(new Color(0x6688CC));
			g.drawRect(0, 0, w - 1, h - 1);
			g.drawRect(1, 1, w - 3, h - 3);
		}
		g.dispose();
	}
}
