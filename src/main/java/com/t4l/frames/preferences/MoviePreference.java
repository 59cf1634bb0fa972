/*
 * Provides the settings pane for the default movie frame size, as two integer fields for width and
 * height. load fills them from the roaming "Frames.frameDimension" entry, falling back to 800×600
 * if none is stored. save rejects sizes outside 16 to 1280 and otherwise stores the pair. The
 * static group defined here also holds FramePreference.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MoviePreference extends Preference {
	/**
	 * Shared group object that this pane and FramePreference both pass to the Preference
	 * constructor.
	 */
	public static PreferenceGroup MOVIE_PREF = new PreferenceGroup(Strings.getDefaultStrings(), "MoviePreference.MovieOptionsGroup");
	JPanel panel;
	JLabel customSize = new JLabel(Strings.Get("MoviePreference.DefaultSizeLabel"));
	JLabel widthLabel = new JLabel(Strings.Get("MoviePreference.WidthLabel"));
	JLabel heightLabel = new JLabel(Strings.Get("MoviePreference.HeightLabel"));
	IntegerPanel widthField = new IntegerPanel(16, 1280);
	IntegerPanel heightField = new IntegerPanel(16, 1280);

	public MoviePreference() {
		super(Strings.Get("MoviePreference.MovieSettingsLabel"), MOVIE_PREF);
		this.panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		// The heading label occupies a whole row of its own.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = .0;
		c.fill = GridBagConstraints.NONE;

		this.panel.add(this.customSize, c);
		c.gridy++;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		// The label and field columns take 1 and 7 shares of the spare horizontal width.
		c.weightx = 1.0;
		this.panel.add(this.widthLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7.0;
		this.panel.add(this.widthField, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		this.panel.add(this.heightLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 7.0;
		this.panel.add(this.heightField, c);
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		c.weightx = 1.0;

		c.gridy++;
		// A weighted filler in the final row takes up the leftover space below the fields.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;

		this.panel.add(new JPanel(), c);
	}

	@Override
	public JPanel getPanel() {
		return this.panel;
	}

	@Override
	public void load() throws Exception {
		// Reads the same key that save writes.
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
		this.widthField.setInt(d.width);
		this.heightField.setInt(d.height);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean save() throws Exception {
		int w = this.widthField.getInt();
		int h = this.heightField.getInt();
		String errors = "";
		// Both bounds are inclusive, so 16 and 1280 pass while 1920 fails. If width and height are
		// both bad, their messages are joined into a single exception and nothing is stored.
		if ((w < 16) || (w > 1280)) {
			errors = errors + Strings.Get("MoviePreference.WidthError");
		}
		if ((h < 16) || (h > 1280)) {
			errors = errors + Strings.Get("MoviePreference.HeightError");
		}
		if (errors.length() > 0) {
			throw new IllegalArgumentException(errors);
		}
		Dimension d = null;
		if ((w > -1) && (h > -1)) {
			d = new Dimension(w, h);
		}
		PreferenceManager.roaming.setDimension("Frames.frameDimension", d);

		return false;
	}

	@Override
	public void updatePreferenceLocale(Locale locale) {
	}
}
