/*
 * Shows, for a single selected VisualCanvasGroup, how many canvases it holds and a looping
 * thumbnail of its playback. updatePanel records a start time and the group's length in
 * milliseconds. A timed runnable, scheduled with 50, maps the elapsed time within that loop to a
 * canvas and its fractional progress, then repaints. A document listener registered once refreshes
 * everything after a SetDurationAction, so the loop follows duration edits.
 */
package com.t4l.frames.editor;

import com.t4l.action.ActionManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class FRCanvasGroupPreview extends com.t4l.editor.Editor {
	static class PreviewPanel extends JPanel {
		final FRCanvasGroupPreview editor;
		long startTime,  groupDuration;
		VisualCanvasGroup vcg;
		VisualCanvas vc;
		float vcPercent;
		Runnable repainter;
		public PreviewPanel( FRCanvasGroupPreview preview ) {
			this.editor = preview;
			vcPercent=0;
			repainter = new Runnable() {
				public void run() {
					// Skips the frame when hidden, with no group, while the main controller is
					// playing, or when the group length is zero, which also keeps the modulo below
					// from dividing by zero.
					if( !isVisible() ) return;
					if( vcg == null ) return;
					if( editor.frw.controller.isPlaying() ) return;
					long t = System.currentTimeMillis() - startTime;
					if( groupDuration == 0 ) return;
					// For example, a 3 s group gives groupDuration 3000; at 7250 ms elapsed, t
					// becomes 1250, which is 1.25 s into the loop.
					t = t%groupDuration;
					VisualCanvas newVC = vcg.getCanvasAtTime( ((double) t)/1000.0 );
					// Falls back to the last canvas when the time lookup finds none.
					if( newVC == null ) newVC = vcg.getLastCanvas();
					if( newVC == null ) return;
					// Progress is (time − canvas start) / canvas duration; for a canvas starting
					// at 1.0 s and lasting 0.5 s, at 1.25 s this gives (1.25 − 1.0) / 0.5 = 0.5.
					double newVCPercent = (((double) t)/1000.0 - vcg.getStartTimeOfCanvas( newVC ) ) / ((double)newVC.getDuration() );
					vc=newVC; vcPercent=(float) newVCPercent;
					repaint();
				}
			};
			ActionManager.scheduleTimedRunnable(repainter, 50);			
		}
		public Dimension getPreferredSize() {
			return new Dimension(100,100);
		}
		public void updatePanel() {
			startTime = System.currentTimeMillis();
			vcg = editor.getVisualCanvasGroup();
			if( vcg == null ) return;
			// Truncated to whole milliseconds; a group shorter than 1 ms gives 0, and the
			// repainter then does nothing.
			groupDuration = (long) ( vcg.getDuration() * 1000 );
		}
		protected void paintComponent(Graphics g) { paintComponent( 0 , g ); }
		/**
		 * Scales the canvas to fit inside a 2-pixel margin while keeping its aspect ratio, paints
		 * it at vcPercent × 100, and then draws a groove around the scaled size.
		 */
		protected void paintComponent( int time, Graphics g) {
			super.paintComponent(g);
			if( vc == null ) return;
			Graphics2D g2=(Graphics2D)g;

			float wRatio=((float)getWidth() - 4)/(float)vc.getWidth();
			float hRatio=((float)getHeight() -4)/(float)vc.getHeight();
			// For example, a 100×100 panel and a 400×300 canvas give wRatio 96/400 = 0.24 and
			// hRatio 96/300 = 0.32, so the ratio is 0.24.
			float ratio=Math.min(wRatio,hRatio);
			AffineTransform oldTransform=g2.getTransform();
			g2.translate(2,2);
			g2.scale(ratio,ratio);
			vc.paint( vcPercent * 100f , g , true );
			// The transform is restored before drawing, so the groove is drawn in unscaled panel
			// coordinates.
			g2.setTransform(oldTransform);

			int w2=(int)(vc.getWidth()*ratio);
			int h2=(int)(vc.getHeight()*ratio);
			BasicGraphicsUtils.drawGroove(g, 0,0, w2+4,h2+4, Color.gray,Color.lightGray);
		}
	}
	static class SimplePanel extends JPanel {
		final FRCanvasGroupPreview editor;
		PreviewPanel preview;
		LocalizedLabel previewLabel;
		LocalizedLabel frameCountLabel;
		JLabel frameCount;
		VisualCanvasGroup vcg;
		public SimplePanel( FRCanvasGroupPreview preview ) {
			super( new GridBagLayout() );
			this.editor = preview;
			this.preview = new PreviewPanel( preview );

			previewLabel = new LocalizedLabel("PREVIEW_LABEL");
			frameCountLabel = new LocalizedLabel("FRAME_COUNT_LABEL");
			frameCount = new JLabel();
						
			// Column 0 holds the two labels; column 1 holds the frame count and the preview, which
			// has weightx 1 and fills BOTH to take the spare space.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx=0; c.gridy=0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			c.weightx=0;
			c.weighty=0;
			c.insets = normalInsets;
			add(frameCountLabel, c);

			c.gridy++;
			add(previewLabel,c);

			c.gridx++;
			c.weightx=1;

			c.gridy=0;
			c.fill = GridBagConstraints.BOTH;
			add(frameCount,c);

			c.gridy++;
			add( this.preview,c);
			Editor.setFont(this,preferedFont,  new Component[] { } );

			this.preview.setToolTipText( Strings.Get("PREVIEW_TIP") );
		}
		public void updatePanel() {
			preview.updatePanel();
			vcg = editor.getVisualCanvasGroup();
			// Uses separate strings for no group, exactly one canvas, and a formatted count.
			if( vcg == null ) {
				frameCount.setText( Strings.Get("FRAME_COUNT_0") );
			} else if( vcg.getCanvasCount() == 1 ) {
				frameCount.setText( Strings.Get("FRAME_COUNT_1") );
			} else {
				frameCount.setText( Strings.Get("FRAME_COUNT" , vcg.getCanvasCount() ));
			}
		}
	}
	SimplePanel simplePanel = new SimplePanel(this);
	FRWindow frw;
	SelectionModel sm;
	boolean addedListener;
	public VisualCanvasGroup getVisualCanvasGroup() {
		// Returns a group only when exactly one node is selected.
		Object[] obj = sm.getSelection();
		if( obj.length != 1 ) return null;
		if( obj[0] instanceof VisualCanvasGroup ) return (VisualCanvasGroup) obj[0];
		return null;
	}

	public FRCanvasGroupPreview( FRWindow w ) { super(w.getSelectionModel()); frw=w; sm=w.getSelectionModel(); }
	public boolean acceptsObject( DocumentNode obj ) {
		return (obj instanceof VisualCanvasGroup);
	}
	public JPanel getPanel() { return simplePanel; }
	public boolean shouldShow() {
		if( frw.isCaptureMode() ) return false;
		Object[] obj = sm.getSelection();
		if( obj.length != 1 ) return false;
		return (obj[0] instanceof VisualCanvasGroup);
	}
	public void updatePanel() {
		simplePanel.updatePanel();
		// The listener is added once, on the first refresh, because the document manager is not
		// reachable until then.
		if( !addedListener ) {
			addedListener = true;
			frw.getDocumentManager().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if( e.getSource() instanceof SetDurationAction ) {
						updatePanel();
					}
				}
			});
		}
	}
	/**
	 * After a language change, the tooltip is reset and the panel refreshed, so the frame-count
	 * text uses the new strings.
	 */
	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		if( simplePanel != null ) {
			if( simplePanel.preview != null ) 
				simplePanel.preview.setToolTipText( Strings.Get("PREVIEW_TIP") );
			simplePanel.updatePanel();
		}
	}
}
