/*
 * A panel that asks for a proxy user name and password for the given host and keeps them in the
 * JVM system properties. The constructor lays out a prompt row and then two label and field rows,
 * and ends by calling load, which fills in the name from http.proxyUser. save writes both fields
 * back to http.proxyUser and http.proxyPassword. The panel always reports itself as clean and
 * gives no revert text.
 */
package com.t4l.net;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class UserAuthDialog extends SaveablePanel {
    JLabel infoLabel = new JLabel();

    LocalizedLabel nameLabel =
        new LocalizedLabel(Strings.getDefaultStrings(), "prefsProxyIDLabel");
    LocalizedLabel passwordLabel =
        new LocalizedLabel(Strings.getDefaultStrings(),
                           "prefsProxyPasswordLabel");
    JTextField nameField = new JTextField(15);
    JPasswordField passwordField = new JPasswordField(15);

    public UserAuthDialog(String host) {
        infoLabel.setText(Strings.Get("prefsProxyUserAuthLabel", host));

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        Insets indent = new Insets(3, 16, 3, 3);
        Insets norm = new Insets(3, 3, 3, 3);
        // gridy is raised before the first add, so the prompt sits in row 1 and row 0 stays empty.
        c.gridx = c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = c.weighty = 1.0;

        c.gridy++;
        // The prompt spans both the label column and the field column.
        c.gridwidth = 2;
        c.insets = norm;
        add(infoLabel, c);

        // This trace places the name label at (0,2) and the password label at (0,3). Then gridy
        // steps back and gridx moves on, so the name field lands at (1,2) and the password field
        // at (1,3).
        c.gridy++;
        c.insets = indent;
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = 1;
        add(nameLabel, c);

        c.gridy++;
        add(passwordLabel, c);

        c.gridy--;
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.insets = norm;
        add(nameField, c);

        c.gridy++;
        add(passwordField, c);

        load();
    }

    public void load() {
        String proxyUsername = System.getProperty("http.proxyUser");
        // When the property is unset, the name field stays empty.
        if (proxyUsername != null)
            nameField.setText(proxyUsername);
    }

    protected String getRevertText() {
        return null;
    }

    public boolean isDirty() {
        return false;
    }

    /**
     * Always returns true. The password is copied out of its char array into a String so it can be
     * stored as a property.
     */
    public boolean save() {
        System.setProperty("http.proxyUser", nameField.getText());
        System.setProperty("http.proxyPassword",
                           new String(passwordField.getPassword()));
        return true;
    }
}
