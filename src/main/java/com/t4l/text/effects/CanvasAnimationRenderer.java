/*
 * Contract for a provider of named canvas-wide effects: it lists its names and options, says which
 * canvases it supports, and paints or builds an Animation2D for them.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;

public interface CanvasAnimationRenderer {

	public String[] getNames();

	public String[] getOptions(String type);

	public boolean canRender(VisualCanvas target);

	public void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String type, String options, Object data, float progress);

	public boolean canRenderFlash(String type);

	public Animation2D getAnimation2D(VisualCanvas c, Animation2D members, String type, String options, Object data);
}
