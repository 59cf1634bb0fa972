/*
 * Groups two tool-tip check boxes, each of which loads, compares and saves its own roaming key;
 * the page only forwards each call to them. The talking box exists only when it is offered, so
 * talking may be null, and every method checks for that before using it.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.options.TalkingTooltipsOption;
import com.t4l.prefs.options.TooltipsActiveOption;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Whether tool tips are shown and, optionally, read aloud.
 */
public class TooltipsPreference extends Preference {
	final JPanel panel = new JPanel(new GridLayout(0, 1));
	final TooltipsActiveOption active = new TooltipsActiveOption();
	final TalkingTooltipsOption talking;

	/** @param offerTalking whether the "read tool tips aloud" choice is offered. */
	public TooltipsPreference(boolean offerTalking) {
		super(text("TooltipsPreference.Title", "Tool Tips"), null);
		panel.add(active);
		if (offerTalking) {
			talking = new TalkingTooltipsOption();
			panel.add(talking);
		} else {
			talking = null;
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		active.load();
		if (talking != null)
			talking.load();
	}

	public boolean isDirty() {
		return active.isDirty() || (talking != null && talking.isDirty());
	}

	public boolean save() {
		// active is saved first, and talking, if present, is saved afterwards even when active
		// already changed, so both keys are written. The result is true if either save reports a
		// change.
		boolean changed = active.save();
		if (talking != null && talking.save())
			changed = true;
		return changed;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("TooltipsPreference.Title", "Tool Tips");
		active.updateLocale();
		if (talking != null)
			talking.updateLocale();
	}
}
