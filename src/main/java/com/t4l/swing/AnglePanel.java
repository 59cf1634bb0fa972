package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A dial for an angle, in radians, measured as Java2D measures it (0 points right, and the angle
 * grows clockwise on the screen). Dragging on the dial points it at the pointer; the arrow keys
 * turn it one degree (fifteen with Shift). Change listeners hear every change while dragging;
 * action listeners hear when the user lets go (or after a key press), which is when an editor
 * should commit.
 * <p>
 * With a displacement the knob can sit anywhere inside the circle, and its distance from the
 * middle (0 to 1) is the displacement, as for a shadow offset; such a dial gives a shadow's
 * direction, so its 0 points up (still growing clockwise). A symmetric dial draws a line right
 * through the middle, for directions where the angle and its opposite mean the same (a pen nib).
 * Snapping rounds the angle to 15 degrees; Shift snaps as well.
 */
public class AnglePanel extends JPanel implements Localizable
{
	protected float angle = 0;
	protected float displacement = 1;
	protected final boolean useDisplacement;
	protected final boolean symmetric;
	protected final boolean snap;
	EventListenerList listeners = new EventListenerList();
	LocalizedString toolTip;
	/** Turns the dial on a press, a drag and a release; see processMouseEvent. */
	final MouseAdapter mouse;

	public AnglePanel()
	{
		this(false, false, false);
	}

	public AnglePanel(boolean useDisplacement)
	{
		this(useDisplacement, false, false);
	}

	public AnglePanel(boolean useDisplacement, boolean symmetric, boolean snap)
	{
		this.useDisplacement = useDisplacement;
		this.symmetric = symmetric;
		this.snap = snap;
		setOpaque(false);
		setFocusable(true);
		setPreferredSize(new Dimension(50, 50));
		setMinimumSize(new Dimension(30, 30));

		mouse = new MouseAdapter()
		{
			boolean dragging = false;

			public void mousePressed(MouseEvent e)
			{
				if (!isEnabled())
					return;
				requestFocus();
				dragging = true;
				pointAt(e);
			}

			public void mouseDragged(MouseEvent e)
			{
				if (!isEnabled() || !dragging)
					return;
				pointAt(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				if (!isEnabled() || !dragging)
					return;
				dragging = false;
				pointAt(e);
				fireActionPerformed();
			}
		};
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (!isEnabled())
					return;
				double stepDegrees = e.isShiftDown() ? 15 : 1;
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_DOWN)
				{
					setAngle((float) (angle + Math.toRadians(stepDegrees)), true);
					fireActionPerformed();
					e.consume();
				}
				else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_UP)
				{
					setAngle((float) (angle - Math.toRadians(stepDegrees)), true);
					fireActionPerformed();
					e.consume();
				}
			}
		});
		addFocusListener(new FocusAdapter()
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
	 * The dial turns on a press only after the panel's mouse listeners have heard it, so that a
	 * listener that records the pressed control (an editor's event key) does so before the change
	 * that the press makes.
	 */
	protected void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			mouse.mousePressed(e);
		else if (e.getID() == MouseEvent.MOUSE_RELEASED)
			mouse.mouseReleased(e);
	}

	void pointAt(MouseEvent e)
	{
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		double dx = e.getX() - cx;
		double dy = e.getY() - cy;
		double r = getRadius();
		if (dx == 0 && dy == 0)
			return;
		double a = Math.atan2(dy, dx) + (useDisplacement ? Math.PI / 2 : 0);
		if (snap || e.isShiftDown())
		{
			double s = Math.toRadians(15);
			a = Math.round(a / s) * s;
		}
		float newDisplacement = displacement;
		if (useDisplacement && r > 0)
			newDisplacement = (float) Math.min(1, Math.sqrt(dx * dx + dy * dy) / r);
		boolean changed = newDisplacement != displacement;
		displacement = newDisplacement;
		if (!setAngle((float) a, true) && changed)
		{
			repaint();
			fireStateChanged();
		}
	}

	double getRadius()
	{
		return Math.max(1, Math.min(getWidth(), getHeight()) / 2.0 - 4);
	}

	/**
	 * The angle is kept in [0, 2 pi).
	 */
	static float normalize(float a)
	{
		double twoPi = Math.PI * 2;
		double d = a % twoPi;
		if (d < 0)
			d += twoPi;
		if (d >= twoPi)
			d = 0;
		return (float) d;
	}

	public float getAngle()
	{
		return angle;
	}

	/** Sets the angle without telling the listeners. */
	public void setAngle(float a)
	{
		setAngle(a, false);
	}

	public void setAngle(Object o)
	{
		if (o instanceof Number)
			setAngle(((Number) o).floatValue());
	}

	boolean setAngle(float a, boolean notify)
	{
		if (Float.isNaN(a))
			return false;
		float n = normalize(a);
		if (n == angle)
			return false;
		angle = n;
		repaint();
		if (notify)
			fireStateChanged();
		return true;
	}

	public float getDisplacement()
	{
		return displacement;
	}

	/** Sets the displacement, pinned to [0, 1], without telling the listeners. */
	public void setDisplacement(float f)
	{
		if (Float.isNaN(f))
			return;
		displacement = Math.max(0, Math.min(1, f));
		repaint();
	}

	public void setToolTipText(LocalizedString s)
	{
		toolTip = s;
		super.setToolTipText(s == null ? null : s.getLocalizedText());
	}

	public void setToolTipText(Strings strings, String key)
	{
		setToolTipText(new LocalizedString.Basic(strings, key));
	}

	public void updateLocale(Locale l)
	{
		if (toolTip != null)
		{
			toolTip.updateLocale(l);
			super.setToolTipText(toolTip.getLocalizedText());
		}
	}

	public void addChangeListener(ChangeListener l)
	{
		listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listeners.remove(ChangeListener.class, l);
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		listeners.remove(ActionListener.class, l);
	}

	protected void fireStateChanged()
	{
		ChangeEvent e = new ChangeEvent(this);
		ChangeListener[] l = (ChangeListener[]) listeners.getListeners(ChangeListener.class);
		for (int i = 0; i < l.length; i++)
			l[i].stateChanged(e);
	}

	protected void fireActionPerformed()
	{
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "angle");
		ActionListener[] l = (ActionListener[]) listeners.getListeners(ActionListener.class);
		for (int i = 0; i < l.length; i++)
			l[i].actionPerformed(e);
	}

	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		double r = getRadius();
		Ellipse2D circle = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
		g.setColor(isEnabled() ? Color.white : new Color(0xEEEEEE));
		g.fill(circle);
		g.setColor(isEnabled() ? Color.gray : Color.lightGray);
		g.setStroke(new BasicStroke(1));
		g.draw(circle);
		// tick marks every 45 degrees
		for (int i = 0; i < 8; i++)
		{
			double a = i * Math.PI / 4;
			double r1 = r * 0.85;
			g.draw(new Line2D.Double(cx + r1 * Math.cos(a), cy + r1 * Math.sin(a), cx + r * Math.cos(a), cy + r * Math.sin(a)));
		}
		double len = useDisplacement ? r * displacement : r * 0.9;
		double shown = angle - (useDisplacement ? Math.PI / 2 : 0);
		double ex = cx + len * Math.cos(shown);
		double ey = cy + len * Math.sin(shown);
		Color hand = isEnabled() ? new Color(0x3366CC) : Color.gray;
		g.setColor(hand);
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (symmetric)
			g.draw(new Line2D.Double(cx - (ex - cx), cy - (ey - cy), ex, ey));
		else
			g.draw(new Line2D.Double(cx, cy, ex, ey));
		double k = 3.5;
		g.fill(new Ellipse2D.Double(ex - k, ey - k, 2 * k, 2 * k));
		g.setColor(Color.darkGray);
		g.fill(new Ellipse2D.Double(cx - 1.5, cy - 1.5, 3, 3));
		if (hasFocus())
		{
			g.setColor(new Color(0x6688CC));
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 2 }, 0));
			g.draw(new Ellipse2D.Double(cx - r - 2, cy - r - 2, 2 * r + 4, 2 * r + 4));
		}
		g.dispose();
	}
}
