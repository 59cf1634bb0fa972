package com.t4l.i18n;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that shows localized text. Subclasses say in updateLocale what they fetch again when
 * the language changes; Localization reaches the panel while it walks the window.
 */
public abstract class LocalizedPanel extends JPanel implements Localizable
{
	public LocalizedPanel()
	{
		super();
	}

	public LocalizedPanel(LayoutManager layout)
	{
		super(layout);
	}

	public abstract void updateLocale(java.util.Locale l);
}
