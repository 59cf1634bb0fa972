package com.t4l.swing;

/**
 * Lets a renderer of resource labels take part in animated previews: a label that animates
 * asks whether it is still worth drawing, and tells the renderer when a new frame is ready.
 */
public interface RendererCallback {
	/** Whether <code>label</code> is still shown, so that drawing it is worth the time. */
	public boolean isRenderable(ResourceLabel label);

	/** Called when <code>label</code> has a new image to show. */
	public void update(ResourceLabel label);
}
