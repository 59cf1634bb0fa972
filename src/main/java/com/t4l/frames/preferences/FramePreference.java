/*
 * Builds and drives a settings pane for frame playback: the background colour, the transition
 * frame rate, the frame duration, and the scale-to-fit and scale-proportionally check boxes. load
 * copies stored values from PreferenceManager.roaming into the widgets, and save validates the two
 * numeric fields before writing everything back. A shared InputVerifier corrects out-of-range
 * numbers as the user leaves either field. A change listener keeps the proportional option enabled
 * only while scale-to-fit is ticked. The pane is registered in the same group as MoviePreference.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.JLabeledTextField;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class FramePreference extends Preference {
	/**
	 * Frame duration bounds: a non-positive entry is reset to the default, and a positive entry
	 * below the minimum is raised to the minimum.
	 */
	private static final float FRAME_TICKS_DEFAULT = .5f;
	private static final float FRAME_TICKS_MINIMUM = .01f;
	/**
	 * Transition rate bounds: a non-positive entry is reset to 24, and anything above 100 is
	 * capped at 100.
	 */
	public static final int TRANSITION_RATE_DEFAULT = 24;
	public static final int TRANSITION_RATE_MAXIMUM = 100;
	/**
	 * Keys into the roaming preference store; the public ones can be read by other classes.
	 */
	private static final String FRAME_TICKS = "Frames.frameTicks";
	public static final String TRANSITION_RATE = "Frames.transitionRate";
	private static final String SCALE_PROPORTIONALLY = "Frames.scaleProportionally";
	private static final String SCALE_TO_FIT = "Frames.scaleToFit";
	public static final String BACKGROUND_COLOR = "Frames.frameBackgroundColor";
	public static final Color BACKGROUND_COLOR_DEFAULT = Color.white;
	private static final boolean SCALE_PROPORTIONALLY_DEFAULT = true;
	private static final boolean SCALE_TO_FIT_DEFAULT = true;

	JPanel panel;
	ColorWell bkgnd;
	JLabel bkgndLabel = new JLabel(Strings.Get("FramePreference.BackgroundColor"));
	JLabeledTextField transitionRate = new JLabeledTextField(Strings.Get("FramePreference.TransitionFrameRate"), 4);
	JLabeledTextField frameTicks = new JLabeledTextField(Strings.Get("FramePreference.FrameDuration"), 4);
	JCheckBox scale = new JCheckBox(Strings.Get("FramePreference.ScaleToFit"));
	JCheckBox proportionally = new JCheckBox(Strings.Get("FramePreference.ScaleProportionally"));

	public FramePreference() {
		// Files this pane under MoviePreference.MOVIE_PREF, so both panes share one group.
		super(Strings.Get("FramePreference.SettingsLabel"), MoviePreference.MOVIE_PREF);

		// Gray is only a placeholder until load sets the stored colour.
		this.bkgnd = new ColorWell(Color.gray);
		this.bkgnd.setToolTipText(Strings.Get("FramePreference.BackgroundColorTip"));

		this.panel = new JPanel(new GridBagLayout());

		// Two-column grid: labels are right-aligned in column 0 and controls left-aligned in
		// column 1, while the check boxes span both columns.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = .0;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weighty = .0;
		this.panel.add(this.bkgndLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		this.panel.add(this.bkgnd, c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		this.panel.add(this.transitionRate.getLeftHalf(), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		this.panel.add(this.transitionRate.getRightHalf(), c);
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		this.panel.add(this.frameTicks.getLeftHalf(), c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		this.panel.add(this.frameTicks.getRightHalf(), c);
		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;
		this.panel.add(this.scale, c);
		c.gridy++;
		this.panel.add(this.proportionally, c);
		c.gridy++;
		// The last row is a weighted filler panel that absorbs spare space, so the real rows stay
		// packed at the top left.
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		this.panel.add(new JPanel(), c);

		this.scale.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				FramePreference.this.proportionally.setEnabled(FramePreference.this.scale.isSelected());
			}
		});
		// One verifier serves both fields and tells them apart by component identity. It always
		// returns true, so focus is never held back; it only rewrites bad text. For example, empty
		// text parses to -1, which is at most 0, so the field becomes "24".
		InputVerifier inputVerifier = new InputVerifier() {
			public boolean verify(JComponent input) {
				if (input == FramePreference.this.transitionRate.getRightHalf()) {
					int tRate = FramePreference.this.getInt(FramePreference.this.transitionRate);
					if (tRate <= 0) {
						FramePreference.this.transitionRate.setText(Integer.toString(TRANSITION_RATE_DEFAULT));
					} else if (tRate > TRANSITION_RATE_MAXIMUM) {
						FramePreference.this.transitionRate.setText(Integer.toString(TRANSITION_RATE_MAXIMUM));
					}
				}
				if (input == FramePreference.this.frameTicks.getRightHalf()) {
					float fTicks = FramePreference.this.getFloat(FramePreference.this.frameTicks);
					// For example, "0,005" becomes 0.005, which is positive but below 0.01, so the
					// field is set to "0.01"; "abc" gives -1 and is reset to "0.5".
					if (fTicks <= 0.0f) {
						FramePreference.this.frameTicks.setText(Float.toString(FRAME_TICKS_DEFAULT));
					} else if (fTicks < FRAME_TICKS_MINIMUM) {
						FramePreference.this.frameTicks.setText(Float.toString(FRAME_TICKS_MINIMUM));
					}
				}

				return true;
			}
		};
		this.transitionRate.getRightHalf().setInputVerifier(inputVerifier);
		this.frameTicks.getRightHalf().setInputVerifier(inputVerifier);
	}

	@Override
	public JPanel getPanel() {
		return this.panel;
	}

	@Override
	public void load() throws Exception {
		this.bkgnd.setColor(PreferenceManager.roaming.getColor(BACKGROUND_COLOR, BACKGROUND_COLOR_DEFAULT));
		this.scale.setSelected(PreferenceManager.roaming.getBoolean(SCALE_TO_FIT, SCALE_TO_FIT_DEFAULT));
		// Enabling is set directly because setSelected fires no change event when the selection
		// does not actually change, so the listener alone could leave a stale enabled state.
		this.proportionally.setEnabled(PreferenceManager.roaming.getBoolean(SCALE_TO_FIT, SCALE_TO_FIT_DEFAULT));
		this.proportionally.setSelected(PreferenceManager.roaming.getBoolean(SCALE_PROPORTIONALLY, SCALE_PROPORTIONALLY_DEFAULT));
		this.transitionRate.setText(Integer.toString(PreferenceManager.roaming.getInt(TRANSITION_RATE, TRANSITION_RATE_DEFAULT)));
		this.frameTicks.setText(Float.toString(PreferenceManager.roaming.getFloat(FRAME_TICKS, FRAME_TICKS_DEFAULT)));
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean save() throws Exception {
		// Unparseable text arrives here as -1 and fails validation. Both error messages are
		// concatenated into one exception, and nothing is written if either check fails.
		int tRate = getInt(this.transitionRate);
		float fTicks = getFloat(this.frameTicks);
		String errors = "";
		if ((tRate < 1) || (tRate > TRANSITION_RATE_MAXIMUM)) {
			errors = errors + Strings.Get("FramePreference.RateError");
		}
		if (fTicks < FRAME_TICKS_MINIMUM) {
			errors = errors + Strings.Get("FramePreference.DurationError");
		}
		if (errors.length() > 0) {
			throw new IllegalArgumentException(errors);
		}
		// Writes happen only after both numbers have passed validation.
		PreferenceManager.roaming.setColor(BACKGROUND_COLOR, this.bkgnd.getColor());
		PreferenceManager.roaming.setBoolean(SCALE_TO_FIT, this.scale.isSelected());
		PreferenceManager.roaming.setBoolean(SCALE_PROPORTIONALLY, this.proportionally.isSelected());
		PreferenceManager.roaming.setInt(TRANSITION_RATE, tRate);
		PreferenceManager.roaming.setFloat(FRAME_TICKS, fTicks);

		return false;
	}

	protected int getInt(JLabeledTextField t) {
		return getInt(t.getTextField());
	}

	/**
	 * Parses the entire document text, and returns -1 on any failure: empty, non-numeric, decimal
	 * or overflowing input.
	 */
	protected int getInt(JTextField t) {
		Document d = t.getDocument();
		int i = -1;
		try {
			i = Integer.parseInt(d.getText(0, d.getLength()));
		} catch (Exception e) {
		}
		return i;
	}

	protected float getFloat(JLabeledTextField t) {
		return getFloat(t.getTextField());
	}

	/**
	 * Like getInt, but for floats: a comma is turned into a dot, so "0,25" parses as 0.25; -1
	 * means the parse failed.
	 */
	protected float getFloat(JTextField t) {
		Document d = t.getDocument();
		float f = -1.0f;
		try {
			String numString = d.getText(0, d.getLength());
			// accept a comma as decimal separator
			numString = numString.replace(',', '.');
			f = Float.parseFloat(numString);
		} catch (Exception e) {
		}
		return f;
	}

	@Override
	public void updatePreferenceLocale(Locale locale) {
	}
}
