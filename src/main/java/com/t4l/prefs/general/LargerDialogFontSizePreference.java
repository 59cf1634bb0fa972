package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Larger text in dialogs and controls: every font of the look and feel is enlarged by a
 * quarter. The stored choice is applied when this preference is first made (the
 * preference dialog is prepared when a window opens) and whenever it is changed.
 */
public class LargerDialogFontSizePreference extends Preference {
	public static final String KEY = "dialog.font.larger";
	static final float FACTOR = 1.25f;

	/** Whether the look and feel fonts are enlarged now. */
	static boolean applied = false;
	static boolean checkedAtStart = false;

	final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
	final KeyCheckBox larger = new KeyCheckBox(KEY, false, "LargerDialogFontSizePreference.Label",
		"Use larger text in dialogs");

	public LargerDialogFontSizePreference() {
		super(text("LargerDialogFontSizePreference.Title", "Text Size"), null);
		panel.add(larger);
		synchronized (LargerDialogFontSizePreference.class) {
			if (!checkedAtStart) {
				checkedAtStart = true;
				if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean(KEY, false))
					apply(true);
			}
		}
	}

	/** Enlarges the fonts of the look and feel, or brings them back, and updates the windows. */
	static void apply(final boolean large) {
		Runnable r = new Runnable() {
			public void run() {
				if (applied == large)
					return;
				float f = large ? FACTOR : 1 / FACTOR;
				UIDefaults defaults = UIManager.getLookAndFeelDefaults();
				Enumeration keys = defaults.keys();
				java.util.Vector list = new java.util.Vector();
				while (keys.hasMoreElements())
					list.add(keys.nextElement());
				for (int a = 0; a < list.size(); a++) {
					Object key = list.get(a);
					Object value = UIManager.get(key);
					if (value instanceof Font) {
						Font font = (Font) value;
						UIManager.put(key, new FontUIResource(font.deriveFont(Math.round(font.getSize2D() * f) * 1f)));
					}
				}
				applied = large;
				Frame[] frames = Frame.getFrames();
				for (int a = 0; a < frames.length; a++) {
					SwingUtilities.updateComponentTreeUI(frames[a]);
					Window[] owned = frames[a].getOwnedWindows();
					for (int b = 0; b < owned.length; b++)
						SwingUtilities.updateComponentTreeUI(owned[b]);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		larger.load();
	}

	public boolean isDirty() {
		return larger.isDirty();
	}

	public boolean save() {
		boolean changed = larger.isDirty();
		larger.save();
		if (changed)
			apply(larger.isSelected());
		return changed;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("LargerDialogFontSizePreference.Title", "Text Size");
		larger.updateLocale();
	}
}
