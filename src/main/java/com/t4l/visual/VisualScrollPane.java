/*
 * Shows one child member through a viewport rectangle kept under "bounds". paintMemberChildren
 * paints the child clipped to the viewport and shifted by the stored scroll offsets, while
 * paintMember only draws the optional scroll bars. Moving, resizing and flipping the pane are
 * passed on to the child, so the two stay lined up. When no rectangle is stored, the viewport is
 * the child's transformed bounds, or 100×100 if there is no child.
 */
package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A viewport on a page that shows one member (usually a text box) that may be larger
 * than it. The member is painted clipped to the viewport (the value "bounds", in the
 * pane's own coordinates), moved up and left by the scroll position; scroll bars show
 * where the viewport is, if they are visible.
 */
public class VisualScrollPane extends VisualMember {

	static final long serialVersionUID = -6062806046916059460L;

	public static final String BOUNDS_KEY = "bounds";
	public static final String HORIZONTAL_SCROLLBAR_KEY = "horizontal scrollbar";
	public static final String VERTICAL_SCROLLBAR_KEY = "vertical scrollbar";
	/**
	 * The scroll values hold Numbers; if a value is missing or is not a Number, it reads as 0.
	 */
	public static final String SCROLL_X_KEY = "scroll x";
	public static final String SCROLL_Y_KEY = "scroll y";

	/** The width of a painted scroll bar. */
	static final float BAR_SIZE = 12;

	/**
	 * Stores a copy of the viewport, so later changes to the caller's rectangle do not move the
	 * pane.
	 */
	public VisualScrollPane(VisualMember child, Rectangle2D viewport) {
		super();
		setValue(BOUNDS_KEY, new Rectangle2D.Double(viewport.getX(), viewport.getY(), viewport.getWidth(), viewport.getHeight()), true);
		if(child != null) add(child);
	}

	protected VisualScrollPane() {
		super();
	}

	/** Reads a scroll pane and its member from the XML of a document. */
	public static VisualScrollPane read(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		VisualScrollPane p = new VisualScrollPane();
		p.loadKeys(tag, resources);
		// The lock state read from the XML is set aside while children are added and the bounds
		// are filled in, then restored at the end.
		boolean wasLocked = p.isLocked();
		p.setLocked(false);
		Vector v = new Vector();
		for(int a = 0; a < tag.getTagCount(); a++) {
			XMLTag t = tag.getTag(a);
			// Only tags named "child" (in any letter case) become members; other nested tags are
			// skipped.
			if(t.getName().equalsIgnoreCase("child")) {
				v.add(VisualMember.createVisualMember(t, resources, pm));
			}
		}
		p.addAll(-1, v);
		// With no saved viewport, the first child's transformed bounds are used, so the whole
		// child shows.
		if(p.getValue(BOUNDS_KEY) == null && p.getChildCount() > 0) {
			p.setValue(BOUNDS_KEY, ((VisualMember)p.getChildAt(0)).getBounds(true, true), true);
		}
		p.setLocked(wasLocked);
		return p;
	}

	public String getXMLObjectType() {
		return "scroll";
	}

	public boolean getAllowsChildren() {
		// The pane accepts a child only while it is empty, so it holds at most one.
		return getChildCount() == 0;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return getChildCount() == 0 && n instanceof VisualMember;
	}

	public boolean isHorizontalScrollBarVisible() {
		// Only Boolean.TRUE counts; the setter stores null, not FALSE, to hide the bar.
		return Boolean.TRUE.equals(getValue(HORIZONTAL_SCROLLBAR_KEY));
	}

	public void setHorizontalScrollBarVisible(boolean b) {
		setValue(HORIZONTAL_SCROLLBAR_KEY, b ? Boolean.TRUE : null);
	}

	public boolean isVerticalScrollBarVisible() {
		return Boolean.TRUE.equals(getValue(VERTICAL_SCROLLBAR_KEY));
	}

	public void setVerticalScrollBarVisible(boolean b) {
		setValue(VERTICAL_SCROLLBAR_KEY, b ? Boolean.TRUE : null);
	}

	/** The viewport, in the pane's own coordinates. */
	public Rectangle2D getViewport() {
		Object obj = getValue(BOUNDS_KEY);
		// Returns a copy, because translateMember changes the rectangle it gets.
		if(obj instanceof Rectangle2D) return (Rectangle2D)((Rectangle2D)obj).clone();
		if(getChildCount() > 0) return ((VisualMember)getChildAt(0)).getBounds(true, true);
		return new Rectangle2D.Double(0, 0, 100, 100);
	}

	private double getScroll(String key) {
		Object n = getValue(key);
		if(n instanceof Number) return ((Number)n).doubleValue();
		return 0;
	}

	/**
	 * Stores a copy of r, then passes the same rectangle to each child's resizeToScrollingPane.
	 */
	public void setBounds(Rectangle2D r) {
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		for(int a = 0; a < getChildCount(); a++) {
			((VisualMember)getChildAt(a)).resizeToScrollingPane(r);
		}
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Rectangle2D r = getViewport();
		if(!applyTransform) return r;
		return getTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return new GeneralPath(getViewport());
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getViewport(), false);
		return dest;
	}

	/**
	 * Moves the viewport and the child by the same offset so the visible part stays the same.
	 */
	public void translateMember(double dx, double dy) {
		Rectangle2D r = getViewport();
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
		for(int a = 0; a < getChildCount(); a++) {
			VisualMember m = (VisualMember)getChildAt(a);
			boolean locked = m.isLocked();
			// The child is unlocked for the move so that a locked child still follows the pane,
			// and its lock is restored afterwards.
			m.setLocked(false);
			m.translate(dx, dy);
			m.setLocked(locked);
		}
	}

	public void paintMember(float tick, Graphics2D g, boolean destOver) {
		// With no child, nothing is painted; each bar appears only when the content is larger than
		// the viewport in that direction.
		if(getChildCount() == 0) return;
		Rectangle2D r = getViewport();
		VisualMember m = (VisualMember)getChildAt(0);
		Rectangle2D content = m.getBounds(true, true);
		if(isVerticalScrollBarVisible() && content.getHeight() > r.getHeight()) {
			// The start is scroll ÷ content and the extent is viewport ÷ content: with viewport
			// height 100, content height 400 and scroll y 100, both are 0.25, giving a thumb 25
			// high at 25 down the track.
			paintBar(g, new Rectangle2D.Double(r.getMaxX() - BAR_SIZE, r.getY(), BAR_SIZE, r.getHeight()),
				(getScroll(SCROLL_Y_KEY)) / content.getHeight(), r.getHeight() / content.getHeight(), true);
		}
		if(isHorizontalScrollBarVisible() && content.getWidth() > r.getWidth()) {
			paintBar(g, new Rectangle2D.Double(r.getX(), r.getMaxY() - BAR_SIZE, r.getWidth(), BAR_SIZE),
				(getScroll(SCROLL_X_KEY)) / content.getWidth(), r.getWidth() / content.getWidth(), false);
		}
	}

	/**
	 * Fills the whole track in light translucent black, then a darker rounded thumb inset 2 px
	 * across the bar, with the extent capped at 1 so the thumb never outgrows the track.
	 */
	private static void paintBar(Graphics2D g, Rectangle2D track, double start, double extent, boolean vertical) {
		g = (Graphics2D)g.create();
		g.setColor(new Color(0, 0, 0, 30));
		g.fill(track);
		Rectangle2D thumb;
		if(vertical) {
			thumb = new Rectangle2D.Double(track.getX() + 2, track.getY() + track.getHeight() * start, track.getWidth() - 4, track.getHeight() * Math.min(1, extent));
		} else {
			thumb = new Rectangle2D.Double(track.getX() + track.getWidth() * start, track.getY() + 2, track.getWidth() * Math.min(1, extent), track.getHeight() - 4);
		}
		g.setColor(new Color(0, 0, 0, 90));
		g.fill(new RoundRectangle2D.Double(thumb.getX(), thumb.getY(), thumb.getWidth(), thumb.getHeight(), 6, 6));
		g.dispose();
	}

	protected void paintMemberChildren(float tick, Graphics g1, boolean previewMode) {
		Graphics2D g = (Graphics2D)g1.create();
		// The clip is set before the translation, so it stays in the pane's coordinates while only
		// the child is shifted up and left by the scroll.
		g.clip(getViewport());
		g.translate(-getScroll(SCROLL_X_KEY), -getScroll(SCROLL_Y_KEY));
		super.paintMemberChildren(tick, g, previewMode);
		g.dispose();
	}

	public void flipHorizontal(Rectangle2D r) {
		// Flips go only to the child; the viewport rectangle stays where it is.
		for(int a = 0; a < getChildCount(); a++) {
			((VisualMember)getChildAt(a)).flipHorizontal(r);
		}
	}

	public void flipVertical(Rectangle2D r) {
		for(int a = 0; a < getChildCount(); a++) {
			((VisualMember)getChildAt(a)).flipVertical(r);
		}
	}

	public void assign(Object obj) {
		if(!(obj instanceof VisualScrollPane))
			throw new IllegalArgumentException("VisualScrollPane.assign() expected a VisualScrollPane, not a " + (obj == null ? "null" : obj.getClass().getName()) + ".");
		// A locked pane silently ignores assign.
		if(isLocked()) return;
		assignMember((VisualScrollPane)obj, true);
	}

	public DocumentNode cloneNode() {
		VisualScrollPane p = new VisualScrollPane();
		p.assignMember(this, true);
		return p;
	}
}
