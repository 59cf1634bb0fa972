/*
 * Wraps a Graphics2D and passes each call to it, so painting on Mac OS X can go through one class.
 * The static create and filter use the isMac flag to decide whether to wrap, and they do not wrap
 * a graphics that is already a MacGraphics2D. Nearly every method forwards unchanged. The
 * drawImage form that takes a BufferedImageOp filters the image itself before drawing, and create
 * returns a wrapped copy. All state (transform, clip, paint, font) lives in the wrapped graphics,
 * and dispose ends it too.
 */
package com.t4l.mac;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that passes every call to another Graphics2D. On Mac OS X
 * painting goes through it so the quirks of the Mac rendering pipelines can be
 * handled in one place; on other systems the static methods hand back plain
 * graphics and this class is not used.
 */
public class MacGraphics2D extends Graphics2D {
	/**
	 * True when running on Mac OS X.
	 */
	public static final boolean isMac = System.getProperty("os.name", "")
			.toLowerCase().startsWith("mac");

	/**
	 * The graphics every call goes to; getters read from it, so the wrapper keeps no paint state
	 * of its own.
	 */
	protected Graphics2D g;

	/**
	 * The given graphics is used as is, not copied, so settings changed through the wrapper also
	 * show on g for any other code holding it.
	 */
	public MacGraphics2D(Graphics2D g) {
		this.g = g;
	}

	/**
	 * A new graphics to paint with, like g.create(): the caller disposes it.
	 * On Mac OS X it is wrapped in a MacGraphics2D.
	 */
	public static Graphics2D create(Graphics2D g) {
		// The copy is taken before the platform check, so the caller always gets a fresh object it
		// must dispose, whichever branch returns.
		Graphics2D copy = (Graphics2D) g.create();
		// A MacGraphics2D's own create already returns a wrapped copy, so this check prevents a
		// double wrap: create(new MacGraphics2D(x)) returns that copy directly.
		if (isMac && !(g instanceof MacGraphics2D))
			return new MacGraphics2D(copy);
		return copy;
	}

	/**
	 * The graphics to paint with instead of g, without copying it: g itself
	 * except on Mac OS X, where it is wrapped in a MacGraphics2D.
	 */
	public static Graphics2D filter(Graphics2D g) {
		// No copy is made here. Disposing the returned wrapper disposes g itself, so the caller
		// should dispose it only where it would have disposed g.
		if (isMac && !(g instanceof MacGraphics2D))
			return new MacGraphics2D(g);
		return g;
	}

	/**
	 * The graphics this one passes its calls to.
	 */
	public Graphics2D getGraphics() {
		// Calls made on this object bypass the wrapper, including the filtering done by the
		// BufferedImageOp form of drawImage.
		return g;
	}

	public void draw(Shape a0) {
		g.draw(a0);
	}

	public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) {
		return g.drawImage(a0, a1, a2);
	}

	/**
	 * Filters the image first and draws the result, instead of passing the
	 * op down: some Mac pipelines ignored the op.
	 */
	public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) {
		// A null op draws the image unchanged. Otherwise filter with a null destination creates a
		// new image on every call, so drawing a large image this way allocates a full-size copy
		// each time.
		BufferedImage filtered = (a1 == null) ? a0 : a1.filter(a0, null);
		// The filtered result is a BufferedImage, which needs no loading, so a null observer is
		// enough for it to be drawn at once.
		g.drawImage(filtered, a2, a3, null);
	}

	public void drawRenderedImage(RenderedImage a0, AffineTransform a1) {
		g.drawRenderedImage(a0, a1);
	}

	public void drawRenderableImage(RenderableImage a0, AffineTransform a1) {
		g.drawRenderableImage(a0, a1);
	}

	public void drawString(String a0, int a1, int a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawString(String a0, float a1, float a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawString(AttributedCharacterIterator a0, int a1, int a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawString(AttributedCharacterIterator a0, float a1, float a2) {
		g.drawString(a0, a1, a2);
	}

	public void drawGlyphVector(GlyphVector a0, float a1, float a2) {
		g.drawGlyphVector(a0, a1, a2);
	}

	public void fill(Shape a0) {
		g.fill(a0);
	}

	/**
	 * The inner graphics answers the hit test with its own transform, stroke and clip, since the
	 * wrapper keeps none.
	 */
	public boolean hit(Rectangle a0, Shape a1, boolean a2) {
		return g.hit(a0, a1, a2);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return g.getDeviceConfiguration();
	}

	public void setComposite(Composite a0) {
		g.setComposite(a0);
	}

	public void setPaint(Paint a0) {
		g.setPaint(a0);
	}

	public void setStroke(Stroke a0) {
		g.setStroke(a0);
	}

	public void setRenderingHint(RenderingHints.Key a0, Object a1) {
		g.setRenderingHint(a0, a1);
	}

	public Object getRenderingHint(RenderingHints.Key a0) {
		return g.getRenderingHint(a0);
	}

	public void setRenderingHints(Map a0) {
		g.setRenderingHints(a0);
	}

	public void addRenderingHints(Map a0) {
		g.addRenderingHints(a0);
	}

	public RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	/**
	 * Like every transform call here, this changes the inner graphics; getTransform then reports
	 * the combined result from it.
	 */
	public void translate(int a0, int a1) {
		g.translate(a0, a1);
	}

	public void translate(double a0, double a1) {
		g.translate(a0, a1);
	}

	public void rotate(double a0) {
		g.rotate(a0);
	}

	public void rotate(double a0, double a1, double a2) {
		g.rotate(a0, a1, a2);
	}

	public void scale(double a0, double a1) {
		g.scale(a0, a1);
	}

	public void shear(double a0, double a1) {
		g.shear(a0, a1);
	}

	public void transform(AffineTransform a0) {
		g.transform(a0);
	}

	public void setTransform(AffineTransform a0) {
		g.setTransform(a0);
	}

	public AffineTransform getTransform() {
		return g.getTransform();
	}

	public Paint getPaint() {
		return g.getPaint();
	}

	public Composite getComposite() {
		return g.getComposite();
	}

	public void setBackground(Color a0) {
		g.setBackground(a0);
	}

	public Color getBackground() {
		return g.getBackground();
	}

	public Stroke getStroke() {
		return g.getStroke();
	}

	public void clip(Shape a0) {
		g.clip(a0);
	}

	public FontRenderContext getFontRenderContext() {
		return g.getFontRenderContext();
	}

	/**
	 * Wraps the inner copy regardless of isMac, so copies made from a wrapper stay wrappers and
	 * keep the drawImage override.
	 */
	public Graphics create() {
		return new MacGraphics2D((Graphics2D) g.create());
	}

	public Color getColor() {
		return g.getColor();
	}

	public void setColor(Color a0) {
		g.setColor(a0);
	}

	public void setPaintMode() {
		g.setPaintMode();
	}

	public void setXORMode(Color a0) {
		g.setXORMode(a0);
	}

	public Font getFont() {
		return g.getFont();
	}

	public void setFont(Font a0) {
		g.setFont(a0);
	}

	public FontMetrics getFontMetrics(Font a0) {
		return g.getFontMetrics(a0);
	}

	public Rectangle getClipBounds() {
		return g.getClipBounds();
	}

	public void clipRect(int a0, int a1, int a2, int a3) {
		g.clipRect(a0, a1, a2, a3);
	}

	public void setClip(int a0, int a1, int a2, int a3) {
		g.setClip(a0, a1, a2, a3);
	}

	public Shape getClip() {
		return g.getClip();
	}

	public void setClip(Shape a0) {
		g.setClip(a0);
	}

	/**
	 * Copies pixels on the inner graphics's surface, offset by its current translation.
	 */
	public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.copyArea(a0, a1, a2, a3, a4, a5);
	}

	public void drawLine(int a0, int a1, int a2, int a3) {
		g.drawLine(a0, a1, a2, a3);
	}

	public void fillRect(int a0, int a1, int a2, int a3) {
		g.fillRect(a0, a1, a2, a3);
	}

	public void clearRect(int a0, int a1, int a2, int a3) {
		g.clearRect(a0, a1, a2, a3);
	}

	public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.drawRoundRect(a0, a1, a2, a3, a4, a5);
	}

	public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.fillRoundRect(a0, a1, a2, a3, a4, a5);
	}

	public void drawOval(int a0, int a1, int a2, int a3) {
		g.drawOval(a0, a1, a2, a3);
	}

	public void fillOval(int a0, int a1, int a2, int a3) {
		g.fillOval(a0, a1, a2, a3);
	}

	public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.drawArc(a0, a1, a2, a3, a4, a5);
	}

	public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
		g.fillArc(a0, a1, a2, a3, a4, a5);
	}

	public void drawPolyline(int[] a0, int[] a1, int a2) {
		g.drawPolyline(a0, a1, a2);
	}

	public void drawPolygon(int[] a0, int[] a1, int a2) {
		g.drawPolygon(a0, a1, a2);
	}

	public void fillPolygon(int[] a0, int[] a1, int a2) {
		g.fillPolygon(a0, a1, a2);
	}

	public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) {
		return g.drawImage(a0, a1, a2, a3);
	}

	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) {
		return g.drawImage(a0, a1, a2, a3, a4, a5);
	}

	public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) {
		return g.drawImage(a0, a1, a2, a3, a4);
	}

	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) {
		return g.drawImage(a0, a1, a2, a3, a4, a5, a6);
	}

	/**
	 * This scaled source-to-destination form forwards unchanged, with no filtering, unlike the
	 * BufferedImageOp form above.
	 */
	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) {
		return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
	}

	public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) {
		return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
	}

	/**
	 * Disposes the wrapped graphics as well. After filter(g) on Mac, this ends the caller's own g,
	 * so later calls on either object fail to paint.
	 */
	public void dispose() {
		g.dispose();
	}
}
