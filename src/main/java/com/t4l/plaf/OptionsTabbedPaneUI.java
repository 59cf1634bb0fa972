/*
 * Paints the tabs and page edge of a tabbed pane in a flat style. Each tab background is filled
 * white when selected, lightened from the panel color when it is the pane's rollover tab, and
 * darkened otherwise. Its outline is drawn as a rounded rectangle clipped to the tab. Selected
 * text is bold, and every tab is sized for bold text, so selecting a tab does not shift the
 * layout. paintContentBorder then outlines the page and, for top tabs, draws white over the
 * outline under the selected tab so the tab and page join.
 */
package com.t4l.plaf;

import com.t4l.i18n.LocalizedTabbedPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat tab UI for the panes of the main window: tabs are rounded on top, the selected one is
 * white and joined to its page, the one under the pointer is lightened, and the page gets a thin
 * outline instead of the raised 3D edge.
 */
public class OptionsTabbedPaneUI extends BasicTabbedPaneUI
{
	protected final LocalizedTabbedPane pane;

	public OptionsTabbedPaneUI(LocalizedTabbedPane pane)
	{
		this.pane = pane;
	}

	protected void installDefaults()
	{
		super.installDefaults();
		tabInsets = new Insets(3, 10, 3, 10);
		selectedTabPadInsets = new Insets(0, 0, 0, 0);
		tabAreaInsets = new Insets(3, 4, 0, 4);
		contentBorderInsets = new Insets(1, 1, 1, 1);
	}

	Color getBase()
	{
		Color c = UIManager.getColor("Panel.background");
		return c == null ? new Color(0xEEEEEE) : c;
	}

	protected void paintTabBackground(Graphics g0, int tabPlacement, int tabIndex, int x, int y,
			int w, int h, boolean isSelected)
	{
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color c;
		if (isSelected)
			c = Color.white;
		else if (pane != null && pane.getRolloverTab() == tabIndex)
			c = RoundedBorderUI.shade(getBase(), 1.04f);
		else
			c = RoundedBorderUI.shade(getBase(), 0.92f);
		g.setColor(c);
		// The shape is 8 pixels taller than the tab, so its lower rounded corners fall below the
		// tab and only the top corners round it. A factor of 1.04 lightens and 0.92 darkens: a
		// base of 238 gives 248 and 219.
		g.fillRoundRect(x, y, w, h + 8, 10, 10);
		g.dispose();
	}

	protected void paintTabBorder(Graphics g0, int tabPlacement, int tabIndex, int x, int y,
			int w, int h, boolean isSelected)
	{
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(RoundedBorderUI.shade(getBase(), 0.6f));
		// The clip cuts off the part of the taller shape below the tab, leaving the top arc and
		// sides. The extra pixel of width keeps the right edge, which drawRoundRect places at x +
		// w.
		g.clipRect(x, y, w + 1, h);
		g.drawRoundRect(x, y, w, h + 8, 10, 10);
		g.dispose();
	}

	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects,
			int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected)
	{
	}

	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
			int tabIndex, String title, Rectangle textRect, boolean isSelected)
	{
		if (isSelected)
			font = font.deriveFont(Font.BOLD);
		// The metrics are taken again from the derived font, so placement is measured on the bold
		// glyphs actually drawn.
		super.paintText(g, tabPlacement, font, g.getFontMetrics(font), tabIndex, title, textRect, isSelected);
	}

	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
	{
		// room for the bold text of the selected tab
		Font bold = metrics.getFont().deriveFont(Font.BOLD);
		// Every tab is measured as if bold, so a tab is already wide enough when it becomes
		// selected and the tab row does not move.
		return super.calculateTabWidth(tabPlacement, tabIndex, tabPane.getFontMetrics(bold));
	}

	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
	{
		int width = tabPane.getWidth();
		int height = tabPane.getHeight();
		Insets insets = tabPane.getInsets();
		int x = insets.left;
		int y = insets.top;
		int w = width - insets.right - insets.left;
		int h = height - insets.top - insets.bottom;
		// Takes the tab area off the side holding the tabs to find the page rectangle: with top
		// tabs, a top inset of 0 and a tab area 24 high, y becomes 24 and h shrinks by 24.
		switch (tabPlacement)
		{
		case LEFT:
			x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
			w -= (x - insets.left);
			break;
		case RIGHT:
			w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
			break;
		case BOTTOM:
			h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
			break;
		case TOP:
		default:
			y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
			h -= (y - insets.top);
		}
		g.setColor(RoundedBorderUI.shade(getBase(), 0.6f));
		// drawRect covers one pixel more than its width and height, so the outline is drawn 1
		// smaller to stay inside the page.
		g.drawRect(x, y, w - 1, h - 1);
		// Only top tabs get the joining line, because only tabs on top have the rounded shape that
		// opens downward onto the page.
		if (selectedIndex >= 0 && tabPlacement == TOP)
		{
			Rectangle r = getTabBounds(tabPane, selectedIndex);
			g.setColor(Color.white);
			// The line runs from 1 past the tab's left edge to 1 short of its right edge, so the
			// tab's own side outlines stay visible.
			g.drawLine(r.x + 1, y, r.x + r.width - 1, y);
		}
	}
}
