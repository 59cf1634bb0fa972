/*
 * Edits a PageCurl filter's corner and background color through one panel, SimplePanel. The panel
 * shows four toggle buttons for the corners and a combo box of localized names built from bgList.
 * All five controls share one PageCurlActionListener. updatePanel reads the filter's corner and
 * color and selects the matching controls. It holds adjustingControls while doing so, so selection
 * events caused by code can be told apart from user actions. The combo box index and the bgList
 * index line up, and the color lookup through simpleStringToColor depends on that.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PageCurl;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Editor for a PageCurl filter: four buttons choose the corner that is
 * folded, and a list chooses what shows behind it.
 */
public class PageCurlEditor extends ImageFilterEditor {
	/**
	 * The backgrounds offered, as names simpleStringToColor understands.
	 */
	String[] bgList = new String[] { "transparent", "white", "black", "gray" };

	PageCurl filter;

	SimplePanel simplePanel;

	/**
	 * Set while controls are set by code or an event is handled, so
	 * listeners ignore changes that did not come from the user.
	 */
	boolean adjustingControls = false;

	static String text(String key, String english) {
		String s = Strings.Get(key);
		return s == null ? english : s;
	}

	public PageCurlEditor(PageCurl filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
		updatePanel();
	}

	/**
	 * The color a background name stands for: "white", "black", "gray" or
	 * any other color name of java.awt.Color, or null for "transparent" and
	 * names it does not know.
	 */
	public Color simpleStringToColor(String s) {
		if (s == null)
			return null;
		// Trimming and lower-casing lets names such as " White" match; "transparent" matches no
		// branch and falls through to null.
		s = s.trim().toLowerCase();
		if (s.equals("white"))
			return Color.white;
		if (s.equals("black"))
			return Color.black;
		if (s.equals("gray") || s.equals("grey"))
			return Color.gray;
		if (s.equals("lightgray"))
			return Color.lightGray;
		if (s.equals("darkgray"))
			return Color.darkGray;
		if (s.equals("red"))
			return Color.red;
		if (s.equals("green"))
			return Color.green;
		if (s.equals("blue"))
			return Color.blue;
		if (s.equals("yellow"))
			return Color.yellow;
		return null;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof PageCurl) {
			this.filter = (PageCurl) filter;
		} else {
			throw new IllegalArgumentException("Not a page curl filter: "
					+ filter.getName());
		}
	}

	static class SimplePanel extends JPanel {
		static final long serialVersionUID = 1L;

		final PageCurlEditor editor;

		JToggleButton ulButton, urButton, llButton, lrButton;

		JComboBox optionsBox;

		SimplePanel(PageCurlEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			// Each button's label is a triangle character pointing into its corner.
			ulButton = new JToggleButton("\u25E4");
			urButton = new JToggleButton("\u25E5");
			llButton = new JToggleButton("\u25E3");
			lrButton = new JToggleButton("\u25E2");
			ulButton.setToolTipText(text("PageCurlEditor.UpperLeft",
					"Upper left corner"));
			urButton.setToolTipText(text("PageCurlEditor.UpperRight",
					"Upper right corner"));
			llButton.setToolTipText(text("PageCurlEditor.LowerLeft",
					"Lower left corner"));
			lrButton.setToolTipText(text("PageCurlEditor.LowerRight",
					"Lower right corner"));
			// The ButtonGroup lets only one corner button be selected at a time.
			ButtonGroup group = new ButtonGroup();
			group.add(ulButton);
			group.add(urButton);
			group.add(llButton);
			group.add(lrButton);
			// Each entry is looked up under "PageCurlEditor." plus its bgList name, falling back
			// to that name, so entry a of the combo box always stands for bgList[a].
			String[] names = new String[editor.bgList.length];
			for (int a = 0; a < names.length; a++) {
				names[a] = text("PageCurlEditor." + editor.bgList[a],
						editor.bgList[a]);
			}
			optionsBox = new JComboBox(names);

			// A single listener instance serves all four buttons and the combo box.
			PageCurlActionListener listener = new PageCurlActionListener(this);
			ulButton.addActionListener(listener);
			urButton.addActionListener(listener);
			llButton.addActionListener(listener);
			lrButton.addActionListener(listener);
			optionsBox.addActionListener(listener);

			// The buttons are added row by row, so the 2 by 2 grid places each one at the corner
			// it stands for.
			JPanel corners = new JPanel(new GridLayout(2, 2));
			corners.add(ulButton);
			corners.add(urButton);
			corners.add(llButton);
			corners.add(lrButton);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.EAST;
			add(new JLabel(text("PageCurlEditor.CornerLabel", "Corner:")), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 1;
			add(corners, c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			add(new JLabel(text("PageCurlEditor.BackgroundLabel",
					"Background:")), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			add(optionsBox, c);
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(), c);
		}

		void updatePanel() {
			editor.adjustingControls = true;
			// Exactly one button ends up selected when the corner is 1 to 4, which setCorner
			// enforces.
			int corner = editor.filter.getCorner();
			ulButton.setSelected(corner == PageCurl.UPPER_LEFT);
			urButton.setSelected(corner == PageCurl.UPPER_RIGHT);
			llButton.setSelected(corner == PageCurl.LOWER_LEFT);
			lrButton.setSelected(corner == PageCurl.LOWER_RIGHT);
			Color color = editor.filter.getColor();
			// A color not found in the list leaves the index at 0, which shows "transparent".
			int index = 0;
			for (int a = 0; a < editor.bgList.length; a++) {
				Color c = editor.simpleStringToColor(editor.bgList[a]);
				// "transparent" maps to null, so it matches a null color; other entries compare
				// with Color.equals, which compares RGB values, so Color.gray picks index 3.
				if (c == null ? color == null : c.equals(color)) {
					index = a;
					break;
				}
			}
			optionsBox.setSelectedIndex(index);
			// The flag is cleared only after setSelectedIndex, since changing the combo box
			// selection fires action events to the shared listener.
			editor.adjustingControls = false;
		}
	}
}
