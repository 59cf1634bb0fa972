/*
 * Builds the capture-mode panel: a read-only wrapped text, the capture panel's controls if it has
 * any, a separator, a zoom label, the size toolbar and the change-settings button. It shows
 * whenever the window is in capture mode, whatever is selected, and refreshing it only asks the
 * capture panel to update its controls.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;

public class FRCameraModeEditor extends Editor {
	static class SimplePanel extends JPanel {
		LocalizedTextArea text;
		final FRCameraModeEditor owner;

		public SimplePanel(FRCameraModeEditor editor) {
			super(new GridBagLayout());
			owner = editor;

			text = new LocalizedTextArea("CAMERA_MODE");
			text.setFont(preferedFont);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = c.BOTH;
			c.insets = normalInsets;
			add(text, c);
			// The capture panel must already exist when this editor is built, because its
			// controls, toolbar and button are taken from it here.
			JPanel controls = editor.frw.getCapturePanel().getControls();
			if (controls != null) {
				c.gridy++;
				add(controls, c);
			}

			LocalizedLabel zoomLabel = new LocalizedLabel(Strings.getDefaultStrings(), "CAMERA_MODE_ZOOM");
			zoomLabel.setFont(preferedFont);
			JSeparator s = new JSeparator();
			c.gridy++;
			c.insets = new Insets(10,0,10,0);
			add(s, c);
			c.gridy++;
			c.insets = normalInsets;
			c.weighty = 0;
			add(zoomLabel, c);
			c.gridy++;
			add(editor.frw.getCapturePanel().sizeToolbar, c);
			c.gridy++;
			c.fill = c.NONE;
			add(editor.frw.getCapturePanel().changeSettingsButton, c);
			c.fill = c.BOTH;
			c.gridy++;
			// Only the empty filler gets vertical weight, so all spare height goes to it and the
			// rows above stay packed at the top.
			c.weighty = 1;
			JPanel fluff = new JPanel();
			add(fluff, c);
			text.setOpaque(false);
			text.setEditable(false);
		}
	}



	SimplePanel simplePanel;
	FRWindow frw;

	//////////////////
	// Constructors //
	//////////////////
	public FRCameraModeEditor(FRWindow w) {
		frw = w;
		simplePanel = new SimplePanel(this);
	}

	///////////////////////////////////
	// Method for the Editor Manager //
	///////////////////////////////////

	public boolean shouldShow() {
		return frw.isCaptureMode();
	}

	public boolean acceptsObject(DocumentNode obj) {
		return true;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		frw.getCapturePanel().updateControls();
	}
}
