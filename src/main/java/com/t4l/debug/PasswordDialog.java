/*
 * Modal dialog that asks for a password in a JPasswordField and keeps the entered text for the
 * caller to read after the dialog hides. OK copies the field into password and hides the dialog.
 * Cancel only hides it, so password keeps its earlier value, which starts as an empty string. A
 * separate static helper prints a component tree with actual and preferred sizes.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

class PasswordDialog extends JDialog{
	JPasswordField passField = new JPasswordField();
	JButton cancelButton = new JButton("Cancel");
	JButton okButton = new JButton("OK");

	/**
	 * One listener serves both buttons and tells them apart by event source.
	 */
	ActionListener buttonListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == cancelButton)
				hide();
			else if(src == okButton){
				setPassword(new String(passField.getPassword()) );
				hide();
			}
		}
	};

	public PasswordDialog(JFrame host){
		// The true argument makes the dialog modal, so show() blocks the caller until hide() runs.
		super(host, "Debugging Password", true);
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// the body message:
		SimpleTextBox s = new SimpleTextBox(
			UIManager.getFont("Panel.font"),
			"Please enter your password to enter debugging mode.  If you did not mean to enter debugging mode, please click the \"Cancel\" button below.",
			Color.black, true);
		s.setHorizontalAlignment(Component.LEFT_ALIGNMENT);
		// the text box is given a fixed width
		SimpleTextBoxComponent t = new SimpleTextBoxComponent(s, 350.0F);

		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.weighty = 1.0;

		panel.add(t, c);
		// GridBagLayout copies the constraints on each add, so reusing and changing c afterwards
		// does not alter components that were already added.
		c.gridy++;

		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(passField, c);
		c.gridy++;

		// button panel:

		JPanel buttonRow = new JPanel(new GridBagLayout());
		panel.add(buttonRow, c);
		// From here on, c describes the cells inside buttonRow: the gridx and gridy reset to 0,
		// while the insets and weights carry over.
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;

		buttonRow.add(cancelButton, c);
		c.gridx++;
		buttonRow.add(okButton, c);

		MiscAWT.equalizeButtons( new JComponent[]{ cancelButton, okButton } );

		getContentPane().add(panel);
        cancelButton.addActionListener(buttonListener);
        okButton.addActionListener(buttonListener);
        okButton.setDefaultCapable(true);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
		pack();
		// Centres the dialog over the host frame after pack() has fixed its size.
		setLocationRelativeTo(host);
	}

	String password = "";

	public void setPassword(String s){
		password = s;
	}

	public String getPassword(){
		return password;
	}

    public static void printComponent(Component c){
        printComponent(c, "");
    }
    /**
     * Prints each component's actual and preferred size, indenting four more spaces per nesting
     * level.
     */
    private static void printComponent(Component c, String indent){
        System.out.println(indent+c);
        System.out.println(indent+" "+c.getSize().width+"x"+c.getSize().height+" "+c.getPreferredSize().width+"x"+c.getPreferredSize().height);
        if(c instanceof Container){
            indent += "    ";
            Container container = (Container)c;
            for(int i = 0; i < container.getComponentCount(); i++){
                printComponent(container.getComponent(i), indent);
            }
        }
    }
}
