package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A toolbar button: an icon with its text underneath, a margin of a given inset, and a border
 * that shows only while the pointer is over it (unless it is always painted). A toggle button
 * keeps its selected state between clicks. A popup menu can be attached: a PressupMenu opens
 * itself when the button is held; any other menu opens on the popup trigger, or on a press when
 * the button has nothing else to do.
 */
public class ToolbarButton extends JButton
{
	/** The image path given to the constructor, relative to the com.t4l package; may be null. */
	protected String imageFile;
	protected int inset = 5;
	protected boolean borderAlwaysPainted = false;
	protected boolean toggle = false;

	/** The text as set, whether or not it is shown. */
	String fullText;
	/** No initializer: JButton's constructor already calls setText. */
	boolean textHidden;
	JPopupMenu popupMenu;

	public ToolbarButton(Action action)
	{
		this(action, 5, false, false);
	}

	public ToolbarButton(Action action, int inset, boolean borderAlwaysPainted, boolean toggle)
	{
		super(action);
		init(inset, borderAlwaysPainted, toggle);
	}

	public ToolbarButton(String imageFile, String text, String tip)
	{
		this(imageFile, text, tip, 5, false, false);
	}

	public ToolbarButton(String imageFile, String text, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle)
	{
		super();
		this.imageFile = imageFile;
		init(inset, borderAlwaysPainted, toggle);
		setText(text);
		setToolTipText(tip);
		updateIcon();
	}

	public ToolbarButton(Icon icon, String tip)
	{
		this(icon, null, tip, 5, false, false);
	}

	public ToolbarButton(Icon icon, String text, String tip)
	{
		this(icon, text, tip, 5, false, false);
	}

	public ToolbarButton(Icon icon, String text, String tip, int inset,
			boolean borderAlwaysPainted, boolean toggle)
	{
		super(icon);
		init(inset, borderAlwaysPainted, toggle);
		setText(text);
		setToolTipText(tip);
	}

	private void init(int inset, boolean borderAlwaysPainted, boolean toggle)
	{
		this.inset = inset;
		this.borderAlwaysPainted = borderAlwaysPainted;
		this.toggle = toggle;
		if (toggle)
		{
			ButtonModel old = getModel();
			JToggleButton.ToggleButtonModel m = new JToggleButton.ToggleButtonModel();
			m.setEnabled(old.isEnabled());
			m.setActionCommand(old.getActionCommand());
			setModel(m);
		}
		setMargin(new Insets(inset, inset, inset, inset));
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setRolloverEnabled(true);
		setFocusPainted(false);
		getModel().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateBorder();
			}
		});
		updateBorder();
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				maybeShowPopup(e, false);
			}

			public void mouseReleased(MouseEvent e)
			{
				maybeShowPopup(e, true);
			}
		});
	}

	/**
	 * The border and the button face show while the button is pressed, selected or under the
	 * pointer, or always when borderAlwaysPainted was given.
	 */
	protected void updateBorder()
	{
		ButtonModel m = getModel();
		boolean show = borderAlwaysPainted || m.isRollover() || m.isPressed() || m.isSelected();
		show = show && isEnabled();
		if (borderAlwaysPainted)
			show = true;
		if (isBorderPainted() != show)
			setBorderPainted(show);
		if (isContentAreaFilled() != show)
			setContentAreaFilled(show);
	}

	/**
	 * Loads the icon from imageFile, relative to the com.t4l package (so "resources/x.png" is
	 * com/t4l/resources/x.png), or as an absolute resource path. A missing image leaves the icon
	 * as it was.
	 */
	protected void updateIcon()
	{
		if (imageFile == null || imageFile.length() == 0)
			return;
		URL url = getImageURL(imageFile);
		if (url != null)
		{
			ImageIcon icon = new ImageIcon(url);
			if (icon.getIconWidth() > 0)
				setIcon(icon);
		}
	}

	static URL getImageURL(String path)
	{
		if (path == null)
			return null;
		URL url = null;
		if (path.startsWith("/"))
			url = ToolbarButton.class.getResource(path);
		if (url == null)
			url = ToolbarButton.class.getResource("/com/t4l/" + path);
		if (url == null)
			url = ToolbarButton.class.getResource(path);
		if (url == null)
			url = ToolbarButton.class.getClassLoader() == null ? null : ToolbarButton.class.getClassLoader().getResource(path);
		return url;
	}

	public void setImageFile(String imageFile)
	{
		this.imageFile = imageFile;
		updateIcon();
	}

	public String getImageFile()
	{
		return imageFile;
	}

	public boolean isToggle()
	{
		return toggle;
	}

	public int getInset()
	{
		return inset;
	}

	public void setText(String text)
	{
		fullText = text;
		super.setText(textHidden ? null : text);
	}

	/** The text as set, even while it is hidden. */
	public String getFullText()
	{
		return fullText;
	}

	/**
	 * Shows or hides the text under the icon. Hidden text still names the button.
	 */
	public void setTextVisible(boolean b)
	{
		if (textHidden == !b)
			return;
		textHidden = !b;
		super.setText(textHidden ? null : fullText);
		revalidate();
		repaint();
	}

	public boolean isTextVisible()
	{
		return !textHidden;
	}

	/**
	 * The name set with setName, or else the button's text.
	 */
	public String getName()
	{
		String n = super.getName();
		if (n != null)
			return n;
		return fullText;
	}

	/**
	 * A key of the default strings (as the localized buttons are given) shows its text; any other
	 * text shows as it is.
	 */
	public void setToolTipText(String s)
	{
		String t = s == null ? null : Strings.Get(s);
		super.setToolTipText(t == null ? s : t);
	}

	/**
	 * Looks the tooltip up in the given strings; a missing entry shows the key itself.
	 */
	public void setToolTipText(Strings strings, String key)
	{
		if (key == null)
		{
			setToolTipText((String) null);
			return;
		}
		String s = strings == null ? null : strings.get(key);
		setToolTipText(s == null ? key : s);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		updateBorder();
	}

	public void setPopupMenu(JPopupMenu menu)
	{
		popupMenu = menu;
	}

	public JPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/**
	 * A PressupMenu handles the button's presses itself. Other menus open on the platform's
	 * popup trigger, or on a plain press when the button has no action of its own.
	 */
	void maybeShowPopup(MouseEvent e, boolean release)
	{
		if (popupMenu == null || !isEnabled() || popupMenu instanceof PressupMenu)
			return;
		boolean show = e.isPopupTrigger();
		if (!show && !release && getAction() == null && getActionListeners().length == 0)
			show = true;
		if (show && !popupMenu.isVisible())
		{
			popupMenu.show(this, 0, getHeight());
			e.consume();
		}
	}
}
