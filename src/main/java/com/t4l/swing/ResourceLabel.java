package com.t4l.swing;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * An entry of a resource list (the library, the bubble list): a label with a preview picture and
 * a text, standing for some object (a file, an address, a transition...). The labels are the
 * elements of the list model and are drawn by a ResourceLabelListCellRenderer; they are not in the
 * component tree, so the list hands them its mouse events through dispatchEvent.
 * <p>
 * A label can be selected, can be "previewing" (showing a live preview) and, for sounds, can be
 * playing; stopAllPlayback stops every label that plays.
 */
public abstract class ResourceLabel extends JLabel
{
	/** Labels that are playing something right now. */
	static final Vector playing = new Vector();

	protected boolean selected = false;
	protected boolean previewing = false;
	Vector actionListeners;

	public ResourceLabel()
	{
		super();
	}

	public ResourceLabel(String text)
	{
		super(text);
	}

	/**
	 * Library loaders make labels on their own threads. Some looks and feels refuse to create a
	 * UI off the event thread, and the label is only drawn by the list's renderer anyway, so the
	 * UI is installed later on the event thread.
	 */
	public void updateUI()
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			super.updateUI();
			return;
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ResourceLabel.super.updateUI();
			}
		});
	}

	/** Whether the label stands for a container (a folder) that opens rather than adds. */
	protected abstract boolean _isContainer();

	public boolean isContainer()
	{
		return _isContainer();
	}

	/** The object the label stands for. */
	public abstract Object getObject();

	/**
	 * The preview picture; by default a picture of the label's icon, or null without one.
	 */
	public BufferedImage getPreview()
	{
		Icon icon = getIcon();
		if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			return null;
		BufferedImage b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		icon.paintIcon(this, g, 0, 0);
		g.dispose();
		return b;
	}

	/**
	 * The preview to draw in a renderer, which labels with a moving preview call back when a new
	 * frame is ready. By default the still preview.
	 */
	public BufferedImage getPreview(RendererCallback rc)
	{
		return getPreview();
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean b)
	{
		selected = b;
	}

	public boolean isPreviewing()
	{
		return previewing;
	}

	public void setPreviewing(boolean b)
	{
		previewing = b;
	}

	/**
	 * The name set with setName, or else the label's text.
	 */
	public String getName()
	{
		String n = super.getName();
		return n != null ? n : getText();
	}

	public void addActionListener(ActionListener l)
	{
		if (actionListeners == null)
			actionListeners = new Vector();
		if (!actionListeners.contains(l))
			actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l)
	{
		if (actionListeners != null)
			actionListeners.remove(l);
	}

	protected void fireActionPerformed(String command)
	{
		if (actionListeners == null)
			return;
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		Object[] l = actionListeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ActionListener) l[i]).actionPerformed(e);
	}

	/**
	 * A mouse event the list received over this label (in list coordinates). By default it goes
	 * to the label's mouse listeners.
	 */
	public void dispatchEvent(MouseEvent e)
	{
		MouseListener[] l = getMouseListeners();
		for (int i = 0; i < l.length; i++)
		{
			switch (e.getID())
			{
			case MouseEvent.MOUSE_PRESSED:
				l[i].mousePressed(e);
				break;
			case MouseEvent.MOUSE_RELEASED:
				l[i].mouseReleased(e);
				break;
			case MouseEvent.MOUSE_CLICKED:
				l[i].mouseClicked(e);
				break;
			case MouseEvent.MOUSE_ENTERED:
				l[i].mouseEntered(e);
				break;
			case MouseEvent.MOUSE_EXITED:
				l[i].mouseExited(e);
				break;
			}
		}
	}

	// ------------------------------------------------------------ playback

	/** Whether this label is playing (a sound). */
	public boolean isPlaying()
	{
		synchronized (playing)
		{
			for (int i = 0; i < playing.size(); i++)
				if (((WeakReference) playing.get(i)).get() == this)
					return true;
		}
		return false;
	}

	/** Labels that play call this when they start and stop. */
	protected void setPlaying(boolean b)
	{
		synchronized (playing)
		{
			for (int i = playing.size() - 1; i >= 0; i--)
			{
				Object o = ((WeakReference) playing.get(i)).get();
				if (o == null || o == this)
					playing.remove(i);
			}
			if (b)
				playing.add(new WeakReference(this));
		}
	}

	/** Stops what this label plays; labels that play override this. */
	public void stopPlayback()
	{
		setPlaying(false);
	}

	/**
	 * Stops every label that is playing.
	 */
	public static void stopAllPlayback()
	{
		Object[] l;
		synchronized (playing)
		{
			l = playing.toArray();
		}
		for (int i = 0; i < l.length; i++)
		{
			ResourceLabel r = (ResourceLabel) ((WeakReference) l[i]).get();
			if (r != null)
				r.stopPlayback();
		}
		synchronized (playing)
		{
			playing.clear();
		}
	}
}
