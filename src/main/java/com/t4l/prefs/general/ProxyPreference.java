/*
 * Edits the HTTP proxy settings: an on/off check box plus host, port and user fields, which are
 * enabled only while the box is checked. load reads the current values from Proxy, and isDirty
 * compares the trimmed fields with them. save validates the fields, writes four roaming keys and
 * then passes the same values to Proxy.apply. An empty port field stands for -1; text that is not
 * a number makes the page dirty and makes save fail with a message.
 */
package com.t4l.prefs.general;

import com.t4l.net.Proxy;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The HTTP proxy: whether one is used, its host and port and the user name. Saving copies
 * the settings into the program's connections (see com.t4l.net.Proxy); the password is
 * asked for when the proxy wants it and is kept only while the program runs.
 */
public class ProxyPreference extends Preference {
	final JPanel panel = new JPanel(new GridBagLayout());
	final JCheckBox active = new JCheckBox();
	final JLabel hostLabel = new JLabel();
	final JLabel portLabel = new JLabel();
	final JLabel userLabel = new JLabel();
	final JTextField host = new JTextField(20);
	final JTextField port = new JTextField(5);
	final JTextField user = new JTextField(15);

	public ProxyPreference() {
		super(text("prefsProxyTitle", "Proxy Server"), null);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// The check box spans both columns of row 0. Each later row pairs a right-aligned label in
		// column 0 with its left-aligned field in column 1.
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 4, 2, 4);
		panel.add(active, c);
		c.gridwidth = 1;
		JLabel[] labels = new JLabel[] {hostLabel, portLabel, userLabel};
		JTextField[] fields = new JTextField[] {host, port, user};
		for (int a = 0; a < labels.length; a++) {
			// Rows 1 to 3 hold host, port and user in turn, so the labels and fields arrays must
			// keep the same length and order.
			c.gridy++;
			c.gridx = 0;
			c.anchor = GridBagConstraints.EAST;
			panel.add(labels[a], c);
			c.gridx = 1;
			c.anchor = GridBagConstraints.WEST;
			panel.add(fields[a], c);
		}
		active.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});
		updatePreferenceLocale(Locale.getDefault());
		// The check box starts unchecked, so the fields start disabled until load or a click turns
		// them on.
		updateEnabled();
	}

	void updateEnabled() {
		host.setEnabled(active.isSelected());
		port.setEnabled(active.isSelected());
		user.setEnabled(active.isSelected());
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		active.setSelected(Proxy.isHttpProxyActive());
		host.setText(Proxy.getHttpProxyHost() == null ? "" : Proxy.getHttpProxyHost());
		int p = Proxy.getHttpProxyPort();
		// A port of zero or below is shown as an empty field.
		port.setText(p > 0 ? Integer.toString(p) : "");
		user.setText(Proxy.getHttpProxyUser() == null ? "" : Proxy.getHttpProxyUser());
		updateEnabled();
	}

	int getPort() {
		String s = port.getText().trim();
		// Leading and trailing spaces are ignored. Empty text gives -1, and any other text that is
		// not an integer throws NumberFormatException, which isDirty and save both catch.
		if (s.length() == 0)
			return -1;
		return Integer.parseInt(s);
	}

	public boolean isDirty() {
		try {
			// A null from Proxy is compared as an empty string, the same way load fills the
			// fields.
			return active.isSelected() != Proxy.isHttpProxyActive()
				|| !host.getText().trim().equals(Proxy.getHttpProxyHost() == null ? "" : Proxy.getHttpProxyHost())
				|| getPort() != Proxy.getHttpProxyPort()
				|| !user.getText().trim().equals(Proxy.getHttpProxyUser() == null ? "" : Proxy.getHttpProxyUser());
		} catch (NumberFormatException e) {
			// Port text that cannot be parsed counts as a change, and save then rejects it with
			// the port message.
			return true;
		}
	}

	public boolean save() throws Exception {
		int p;
		try {
			p = getPort();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(text("prefsProxyPortError", "The proxy port must be a number."));
		}
		// The host and the port range are checked only while the proxy is on. With it off, any
		// number, or -1 for an empty field, is stored as it stands. Example: the box is checked
		// with port 70000, so save fails.
		if (active.isSelected()) {
			if (host.getText().trim().length() == 0)
				throw new IllegalArgumentException(text("prefsProxyHostError", "Please enter the proxy server's name."));
			if (p <= 0 || p > 65535)
				throw new IllegalArgumentException(text("prefsProxyPortError", "The proxy port must be a number."));
		}
		// Nothing is written while the fields match Proxy and the active key has never been
		// stored. Once that key exists, every save writes all four keys and applies them again,
		// even with no change.
		if (!isDirty() && !PreferenceManager.roaming.containsKey(Proxy.ACTIVE_KEY))
			return false; // nothing chosen: the system's proxy settings stay in charge
		PreferenceManager r = PreferenceManager.roaming;
		r.setBoolean(Proxy.ACTIVE_KEY, active.isSelected());
		r.setString(Proxy.HOST_KEY, host.getText().trim());
		r.setInt(Proxy.PORT_KEY, p);
		r.setString(Proxy.USER_KEY, user.getText().trim());
		// The live connection settings receive the same trimmed values that were just stored.
		Proxy.apply(active.isSelected(), host.getText().trim(), p, user.getText().trim());
		return false;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("prefsProxyTitle", "Proxy Server");
		active.setText(text("prefsProxyActiveLabel", "Connect through a proxy server"));
		hostLabel.setText(text("prefsProxyHostLabel", "Server:"));
		portLabel.setText(text("prefsProxyPortLabel", "Port:"));
		userLabel.setText(text("prefsProxyIDLabel", "User name:"));
	}
}
