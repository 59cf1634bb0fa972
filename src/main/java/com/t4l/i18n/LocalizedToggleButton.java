package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * JToggleButton whose text and tooltip are LocalizedStrings, fetched again by updateLocale.
 */
public class LocalizedToggleButton extends JToggleButton implements Localizable
{
	LocalizedString localizedString;
	LocalizedString localizedTooltip;

	public LocalizedToggleButton()
	{
		super();
	}

	public LocalizedToggleButton(Icon icon)
	{
		super(icon);
	}

	public LocalizedToggleButton(Strings strings, String key)
	{
		this(new LocalizedString.Basic(strings, key), null);
	}

	public LocalizedToggleButton(String key)
	{
		this(new LocalizedString.Basic(Strings.getDefaultStrings(), key), null);
	}

	/**
	 * A "Tip" entry beside the key becomes the tooltip, as for LocalizedButton.
	 */
	public LocalizedToggleButton(LocalizedString localizedString, Icon icon)
	{
		super(localizedString == null ? null : localizedString.getLocalizedText(), icon);
		this.localizedString = localizedString;
		if (localizedString instanceof LocalizedString.Basic)
		{
			LocalizedString.Basic basic = (LocalizedString.Basic) localizedString;
			if (basic.getStrings() != null && basic.getStrings().get(basic.getKey() + "Tip") != null)
				setToolTipText(basic.getStrings(), basic.getKey() + "Tip");
		}
	}

	public void setText(LocalizedString newText)
	{
		localizedString = newText;
		if (newText != null)
			super.setText(newText.getLocalizedText());
	}

	public void setText(Strings strings, String key)
	{
		setText(new LocalizedString.Basic(strings, key));
	}

	public void setToolTipText(LocalizedString tooltip)
	{
		localizedTooltip = tooltip;
		if (tooltip != null)
			super.setToolTipText(tooltip.getLocalizedText());
		else
			super.setToolTipText(null);
	}

	public void setToolTipText(Strings strings, String key)
	{
		setToolTipText(new LocalizedString.Basic(strings, key));
	}

	/**
	 * The argument is a key of the default strings. Text that is not a key shows as it is,
	 * because a missing entry falls back to the key.
	 */
	public void setToolTipText(String key)
	{
		if (key == null)
			setToolTipText((LocalizedString) null);
		else
			setToolTipText(new LocalizedString.Basic(key));
	}

	public LocalizedString getToolTipLocalizedText()
	{
		return localizedTooltip;
	}

	public void updateLocale(Locale l)
	{
		if (localizedString != null)
		{
			localizedString.updateLocale(l);
			super.setText(localizedString.getLocalizedText());
		}
		if (localizedTooltip != null)
		{
			localizedTooltip.updateLocale(l);
			super.setToolTipText(localizedTooltip.getLocalizedText());
		}
	}
}
