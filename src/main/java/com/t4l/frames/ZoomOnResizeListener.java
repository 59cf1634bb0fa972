/*
 * Component listener that asks the preview to re-fit its zoom whenever the watched window is shown
 * or resized.
 */
package com.t4l.frames;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

	class ZoomOnResizeListener extends ComponentAdapter {
		final FRPreview preview;
		ZoomOnResizeListener(FRPreview fpreview) {
			super();
			this.preview = fpreview;
		}
		public void componentShown(ComponentEvent e) {
			preview.updateZoom();
		}
		public void componentResized(ComponentEvent e) {
			preview.updateZoom();
		}
	}
