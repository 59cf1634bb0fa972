/*
 * Preview panel for a frame window. It shows one canvas. While capture mode is on it shows the
 * live capture image instead, and while the window's controller plays it shows a separate playback
 * canvas at its own tick. setPlaybackCanvas uncaches the canvas being played and its neighbour and
 * records them in a shared set, which later setCanvas or setPlaybackCanvas calls walk to cache
 * them again. dropAtPoint sorts dropped files, URLs, transitions and canvases: the window handles
 * some directly, a background DropThread takes some, and the superclass gets the rest. The
 * magnification string is kept locally so resizes can re-fit the view.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioUtilities;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.transition.Transition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRPreview extends DroppableVisualCanvasPanel {
	/**
	 * Owning window, which supplies the selection model, controller, onion skin, capture panel and
	 * default size used throughout.
	 */
	FRWindow w;
	
	public FRPreview(FRWindow frw,DocumentEditor editor) {
		super(editor);
		// Kept so the contextual menu can be shown relative to the content panel.
		contents = getContentPanel();
		w = frw;
		// Starts fitted to the window; updateZoom re-applies the fit only while this string is
		// still the stored magnification.
		this.setMagnification("ZOOM TO FIT");
		this.setRulersVisible(false);
		setIncludeLineBorders(true);
		setIncludeRulerLineBorders(true);
		setScrollbarVisible(true);
		setClippingCanvas(true);
		setRulerUnits(6);
		// Only property changes named "mode" make the window refresh its mode buttons.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("mode"))
					w.updateModeButtons();
			}
		});
		// The listener calls updateZoom each time the window is shown or resized.
		frw.addComponentListener(new ZoomOnResizeListener(this));
	}

	/**
	 * Re-fits only when the stored magnification is the fit string, so a numeric zoom set through
	 * setMagnification(double) is left alone; the call is queued on the event thread with
	 * invokeLater.
	 */
	public void updateZoom() {
		if(magnification.equals("ZOOM TO FIT"))
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setMagnification("ZOOM TO FIT");
				}
			});
	}
	
	public void filterCoolShape(VisualMember m) {
		super.filterCoolShape(m);
	}

	/**
	 * Repaints the selection both before and after toggling the shape controls, so the area under
	 * the handles is refreshed whether they were showing before or after.
	 */
	public void setShowNodeHandles(boolean active) {
		this.getRepaintable().repaint(w.selectionModel.getSelection());
		VisualComponentControls[] controls = getVisualComponentControls();
		for(int i=0;i<controls.length;i++) {
			if(controls[i] instanceof VisualShapeControls)
				((VisualShapeControls)controls[i]).setActive(active);
		}
		this.getRepaintable().repaint(w.selectionModel.getSelection());
	}

	/**
	 * Unlike the shape and transform variants, repaints once, and only when at least one paint
	 * control actually changed state.
	 */
	public void setShowPaintHandles(boolean active) {
		boolean needToRepaint = false;
		VisualComponentControls[] controls = getVisualComponentControls();
		for(int i=0;i<controls.length;i++) {
			if(controls[i] instanceof VisualPaintControls) {
				VisualPaintControls vpc = (VisualPaintControls)controls[i];
				if(vpc.isActive()!=active)
					needToRepaint = true;
				vpc.setActive(active);
			}
		}
		if(needToRepaint)
			this.getRepaintable().repaint(w.selectionModel.getSelection());
	}
	
	/**
	 * Once the superclass has turned the dropped objects into members, the window resizes them
	 * before they are returned.
	 */
	public VisualMember[] parseDroppedObjects(Object[] objects,FeedbackMonitor monitor) throws Exception {
		VisualMember[] m = super.parseDroppedObjects(objects,monitor);
		w.resizeComponents(m,2,false);
		return m;
	}
	
	/**
	 * Same before-and-after repaint as setShowNodeHandles, applied to the transform controls.
	 */
	public void setShowTransformHandles(boolean active) {
		this.getRepaintable().repaint(w.selectionModel.getSelection());
		VisualComponentControls[] controls = getVisualComponentControls();
		for(int i=0;i<controls.length;i++) {
			if(controls[i] instanceof VisualTransformControls)
				((VisualTransformControls)controls[i]).setActive(active);
		}
		this.getRepaintable().repaint(w.selectionModel.getSelection());
	}
	
	/**
	 * Time in milliseconds of the latest paintCanvas call, or of a setPlaybackCanvas call that
	 * found nothing to change.
	 */
	public long lastRepaint = 0;

	/**
	 * If this variable is non-null, its presence takes precedence over any other
	 * canvas selected in paintCanvas().
	 */
	private VisualCanvas playbackCanvas = null;

	/**
	 * If playbackCanvas is non-null, this tick value is used.
	 */
	private float playbackCanvasTick = 0F;


	
	/**
	 * Sets the playback canvas. The playback canvas takes precedence over any
	 * other canvas set with setCanvas().
	 */
	public void setPlaybackCanvas(VisualCanvas vc,float tick) {
		// canvasRectangle is assigned only in paintCanvas when no playback canvas is drawn; until
		// then this falls back to a normal setCanvas at the given tick.
		if(canvasRectangle==null) {
			System.err.println("The canvas repaint area was null.");
			setCanvas(vc,tick);
			return;
		}
		
		if(vc==null || !vc.isAnimated())
			tick = VisualCanvas.DEFAULT_TICK; //force a tick of DEFAULT_TICK for non-animated VisualCanvas
		
		// Same canvas and tick as last time: only the timestamp is refreshed and no repaint is
		// requested.
		if(playbackCanvas==vc && playbackCanvasTick==tick) {
			lastRepaint = System.currentTimeMillis();
			return;
		}
		
		VisualCanvas next = null;

		//cache again anything that was left uncached by earlier playback
		synchronized(playbackUncached) {
			// The canvas about to be shown is skipped so it keeps its uncached state, though
			// clear() still drops it from the set.
			if(playbackUncached.size()>0) {
				Iterator iter = playbackUncached.iterator();
				while(iter.hasNext()) {
					VisualCanvas v = (VisualCanvas)iter.next();
					if(v==vc)
						continue;
					if(v.isCached())
						continue;
					
					v.cache();
				}
				playbackUncached.clear();
			}
			
		}
		
		// The following canvas is uncached ahead of time and tracked. For a sequence A, T (a
		// TransitionCanvas), B, a call with A uncaches T with false and tracks both T and B, so B
		// is cached again on a later call.
		if(vc!=null && vc.getNextCanvas()!=null) {
			next = vc.getNextCanvas();
			if(next.isCached()) {
				if(next instanceof TransitionCanvas) {
					((TransitionCanvas)next).uncache(false);

					//if the TransitionCanvas's following canvas is not a transition, track it
					//so it is cached again later
					if(next.getNextCanvas()!=null && !(next.getNextCanvas() instanceof TransitionCanvas))
						synchronized(playbackUncached) {
							if(!playbackUncached.contains(next.getNextCanvas()))
								playbackUncached.add(next.getNextCanvas());
						}
				} else
					next.uncache();
				synchronized(playbackUncached) {
					if(!playbackUncached.contains(next)) playbackUncached.add(next);
				}
			}
		}		
		// The canvas being played is also uncached, a TransitionCanvas again with false, and
		// tracked for later re-caching.
		if(vc!=null && vc.isCached()) {
			if(vc instanceof TransitionCanvas) {
				((TransitionCanvas)vc).uncache(false);
			} else
				vc.uncache();
			synchronized(playbackUncached) {
				if(!playbackUncached.contains(vc)) playbackUncached.add(vc);
			}
		}
		
		//also be sure the previous canvas is cached
		if(vc!=null && vc.getPreviousCanvas()!=null && !vc.getPreviousCanvas().isCached()) {
			vc.getPreviousCanvas().cache();
			synchronized(playbackUncached) {
				playbackUncached.remove(vc.getPreviousCanvas());
			}
		}
		
		// Stored before the repaint so paintCanvas draws this canvas at this tick.
		playbackCanvas = vc;
		playbackCanvasTick = tick;
		this.getContentPanel().repaint(canvasRectangle);
	}

	/**
	 * Caching is used only at tick 0; any other tick given to setCanvas(vc,tick) is painted
	 * directly.
	 */
	protected boolean shouldUseCachingInPaintCanvas() {
		if(canvasTick!=0F) return false;
		
		return super.shouldUseCachingInPaintCanvas();
	}
	
	/**
	 * paintCanvas compares these two timestamps. While the last setCanvas call predates the
	 * current playback start, the playback branch stays in use even after the controller stops. -1
	 * marks that no playback has started, and no timestamp is below it.
	 */
	long setCanvasLastCalledAt = 0;
	long lastPlaybackStart = -1;
	float canvasTick = 0F;
	
	/**
	 * Shows the canvas at tick 0, the only tick that permits cached painting.
	 */
	public void setCanvas(VisualCanvas vc) {
		setCanvas(vc,0F);
	}

	/**
	 * Keeps track of the canvases that were uncached during playback,
	 * so they can be cached again in setCanvas().
	 */
	private HashSet playbackUncached = new HashSet();
	
	/**
	 * Screen bounds of the painted canvas, computed in paintCanvas; setPlaybackCanvas repaints
	 * only this area.
	 */
	Rectangle canvasRectangle;
	
	/**
	 * Sets the canvas and tick, and caches again any canvases
	 * that were uncached during playback.
	 */
	public void setCanvas(VisualCanvas vc,float tick) {
		// Timestamp taken first so paintCanvas can see that this call came after playback began
		// and leave the playback branch.
		setCanvasLastCalledAt = System.currentTimeMillis();
		// Read by paintCanvas and shouldUseCachingInPaintCanvas.
		canvasTick = tick;
		super.setCanvas(vc);
		
		// Same re-caching pass as in setPlaybackCanvas; the newly set canvas is left as it is.
		synchronized(playbackUncached) {
			if(playbackUncached.size()>0) {
				Iterator iter = playbackUncached.iterator();
				while(iter.hasNext()) {
					VisualCanvas v = (VisualCanvas)iter.next();
					if(v==vc)
						continue;
					if(v.isCached())
						continue;
					
					v.cache();
				}
				playbackUncached.clear();
			}
			
		}
	}

	/**
	 * With no window or controller, the superclass setting applies.
	 */
	public boolean isAutomaticCaching() {
		if(w!=null && w.controller!=null && w.controller.isPlaying()) //prevent recaching during playback
			return false;
		return super.isAutomaticCaching();
	}
	
	/**
	 * The superclass returns -1 when it has no size; the window's default dimension is used then,
	 * and the same holds for the width.
	 */
	public int getContentsHeight() {
		int r = super.getContentsHeight();
		if(r==-1) return w.getDefaultDimension().height;
		return r;
	}
	
	public int getContentsWidth() {
		int r = super.getContentsWidth();
		if(r==-1) return w.getDefaultDimension().width;
		return r;
	}

	//the onion skin composite
	AlphaComposite onionSkinComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.3f);
	
	/**
	 * Counters for the once-per-second frame rate printout while debugging playback.
	 */
	long frameTime = 0;
	int frameCount = 0;
	String fps = "Uncalculated";
	

	/**
	 * Reports playback mode while the controller plays, whatever mode the superclass holds.
	 */
	public int getMode() {
		if(w==null || w.controller==null) return super.getMode();
		
		boolean playbackMode = w.controller.isPlaying();
		
		if(playbackMode) return VisualCanvasPanel.PLAYBACK_MODE;
		return super.getMode();
	}
		
	/**
	 * Added to the capture panel on each capture-mode paint; it repaints on capture changes only
	 * while capture mode is still on.
	 */
	ChangeListener captureRepaintListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if(w.isCaptureMode())
				repaint();
		}
		
	};
	
	/**
	 * Takes one of three paths. Capture mode draws the live capture image. Playback draws
	 * playbackCanvas at playbackCanvasTick. Otherwise the superclass paints the current canvas at
	 * canvasTick. The last path, and playback before any playback canvas is set, also overlay the
	 * previous canvas at 0.3 alpha when onion skin is on.
	 */
	protected void paintCanvas(VisualCanvas paintedCanvas,Graphics2D g,
			AffineTransform screenTransform,AffineTransform abstractTransform,Rectangle2D bounds) {
		lastRepaint = System.currentTimeMillis();
		if(w.isCaptureMode()) {
			w.getCapturePanel().addCaptureChangeListener(captureRepaintListener);
			// The capture image is filtered when the canvas's document holds a Chromakey under the
			// global image filter key.
			BufferedImage image = w.getCapturePanel().getCaptureImage(true);

			if(paintedCanvas!=null) {
				Object pf = paintedCanvas.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);

				if(pf!=null && pf instanceof Chromakey) {
					Chromakey filter = (Chromakey)pf;
					filter.filter(image);
				}
			}
			
			g.setTransform(abstractTransform);
			// Stretched to the canvas size, or to the window's default size when there is no
			// canvas.
			paintFast(g,image,
					paintedCanvas!=null?paintedCanvas.getWidth():w.getDefaultDimension().width,
					paintedCanvas!=null?paintedCanvas.getHeight():w.getDefaultDimension().height);

			// With onion skin on, the current canvas is drawn over the capture at 0.3 alpha and
			// the old composite is restored afterwards.
			if(w.onionSkin.isActive() && paintedCanvas!=null) {
				Composite oldComposite = g.getComposite();
				g.setComposite(onionSkinComposite);

				g.setTransform(abstractTransform);
				g.setRenderingHints(VisualComponent.previewHints);

				paintedCanvas.paint(VisualCanvas.DEFAULT_TICK,g,true);
				
				g.setComposite(oldComposite);
			}
			
			if(paintedCanvas!=null)
				paintGuides(g,screenTransform,abstractTransform);
			
			return;
		} else if(w.controller.isPlaying() || setCanvasLastCalledAt < lastPlaybackStart) {
			if(playbackCanvas==null) {
				//no playback canvas: paint the current canvas normally
				lastPlaybackStart = -1;
				
				super.paintCanvas(paintedCanvas,canvasTick,g,screenTransform,abstractTransform,bounds);
				// Records the screen rectangle that setPlaybackCanvas will later repaint.
				if(paintedCanvas!=null)
					canvasRectangle = calculateTransform().createTransformedShape(paintedCanvas.getBounds()).getBounds();
				
				if(w.onionSkin.isActive() && paintedCanvas!=null) {
					VisualCanvas previousCanvas = paintedCanvas.getPreviousCanvas();
					if(previousCanvas!=null) {
						Composite oldComposite = g.getComposite();
						g.setComposite(onionSkinComposite);

						g.setTransform(abstractTransform);
						g.setRenderingHints(VisualComponent.previewHints);

						previousCanvas.paint(VisualCanvas.DEFAULT_TICK,g,true);
						
						g.setComposite(oldComposite);
					}
				}
				if(s.length()!=0) {
					if(Debugger.isDebugging())
						System.out.println(s);
					s = "";
				}
				
				return;
			}
			// The first playback frame sets the playback start and resets the frame counter.
			if(lastPlaybackStart==-1) {
				lastPlaybackStart = System.currentTimeMillis();
				frameCount = 0;
				frameTime = lastPlaybackStart;
			}
			// The canvas draws itself in abstract coordinates with preview hints plus the playback
			// hint.
			g.setTransform(abstractTransform);
			g.setRenderingHints(VisualComponent.previewHints);
			g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE,VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
			playbackCanvas.paint(playbackCanvasTick,g,true);
			
			// Border and guides are drawn after the content so they stay on top.
			paintCanvasBorder(g,playbackCanvas,getScreenTransform(),getRendererTransform());
			paintGuides(g,screenTransform,abstractTransform);
			if(Debugger.isDebugging()) {
				long curTime = System.currentTimeMillis();
				// Once 1000 ms have passed, the count becomes the fps text; for example 24 paints
				// since the last reset print "24 fps", and counting restarts.
				if(curTime - frameTime >= 1000) {
					fps = frameCount+" fps";
					System.out.println(fps);
					frameTime = curTime;
					frameCount = 0;
				}
				frameCount++;
			}
		} else {
			// Outside playback the start marker goes back to -1, so the next playback starts a new
			// fps window and a new setCanvas comparison.
			lastPlaybackStart = -1;
			super.paintCanvas(paintedCanvas,canvasTick,g,screenTransform,abstractTransform,bounds);
			if(paintedCanvas!=null)
				canvasRectangle = calculateTransform().createTransformedShape(paintedCanvas.getBounds()).getBounds();
			
			if(w.onionSkin.isActive() && paintedCanvas!=null) {
				VisualCanvas previousCanvas = paintedCanvas.getPreviousCanvas();
				if(previousCanvas!=null) {
					Composite oldComposite = g.getComposite();
					g.setComposite(onionSkinComposite);

					g.setTransform(abstractTransform);
					g.setRenderingHints(VisualComponent.previewHints);

					previousCanvas.paint(VisualCanvas.DEFAULT_TICK,g,true);
					
					g.setComposite(oldComposite);
				}
			}
			if(s.length()!=0) {
				if(Debugger.isDebugging())
					System.out.println(s);
				s = "";
			}
		}
	}
	
	long lastCalled = -1;
	String s = "";
	Transferable cachcetf;
	
	/**
	 * Draws the image at the origin of the current transform, scaled to width by height with
	 * quality hints.
	 */
	protected void paintFast(Graphics2D g, BufferedImage bi, int width, int height) {
		g.setRenderingHints(VisualComponent.qualityHints);
		g.drawImage(bi, 0, 0, width, height, null);
	}
	
	public boolean isDropEnabled() {
		//prevent drag and dropping from the storyboard and the framelibrary
		if(w.storyboard.getDraggingObjects().length>0)
			return false;
		if(w.frameTree.getDraggingObjects().length>0)
			return false;
		return super.isDropEnabled();
	}
	
	/**
	 * Normalizes and classifies each object in one pass. Items the window handles directly set
	 * needToReturn and are nulled out. Directories, files the Tech4Learning.getFRVBDFileFilter()
	 * filter accepts, plain canvases and multi-object URL drops set separate, which hands the
	 * whole array to a DropThread and returns an empty array at once. Otherwise the superclass
	 * gets the array only if some entry is still non-null.
	 */
	public VisualMember[] dropAtPoint(final Object[] objects,Point point,int dropAction,FeedbackPanel monitor) throws Exception {
		boolean separate = false;
		boolean needToReturn = false;
		for(int i=0;i<objects.length;i++) {
			// HTTP URLs become ExtendedURL and file URLs become File, so the branches below handle
			// them.
			if(objects[i] instanceof AuthenticatingURL) {
				AuthenticatingURL aurl = (AuthenticatingURL)objects[i];
				if(aurl.isHTTP())
					objects[i] = new ExtendedURL(((AuthenticatingURL)objects[i]).getURI().toURL());
				else if(aurl.isFile()) {
					URI uri = ((AuthenticatingURL)objects[i]).getURI();
					objects[i] = new File(uri.getPath());
				}
			}
			
			if(objects[i] instanceof File) {
				File f = (File)objects[i];
				// A name stored in the shared drag table takes priority over the file name;
				// clearing the table means only the first file can use it.
				String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
				VisualMember.DRAG_HASHTABLE.clear();
				if(name==null || name.length()==0)
					name = MiscIO.getFileNameWithoutSuffix(f);
				
				if(f.isDirectory())
					separate = true; //add all the files in the directory instead
				else if(AudioUtilities.getFilenameFilter().accept(f)) {
					w.addAudioFile(f,name);
					needToReturn = true;
					objects[i] = null;
				} else if(w.addAnimation(f,name,monitor)) {
					needToReturn = true;
					objects[i] = null;
				} else if(Tech4Learning.getFRVBDFileFilter().accept(f.getParentFile(),f.getName())) {
					separate = true;
				} else if(!w.library.getSupportedFilenameFilter().accept(f,f.getName())) {
					objects[i] = null;
				}
			} else if(objects[i] instanceof ExtendedURL) {
				ExtendedURL eu = (ExtendedURL)objects[i];
				
				// A non-query URL dropped with other objects sends the whole drop to the
				// background thread; a lone one is tried as audio, then as animation.
				if(!eu.isQuery()) {
					separate = objects.length>1;
				}
				
				if(!eu.isQuery() && !separate) {
					String ext = MiscIO.getSuffix(eu.getFileName(),true);
					if(AudioUtilities.getFilenameFilter().acceptsExtension(ext)) {
						w.checkSpaceForNewAudio(false);

						String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
						VisualMember.DRAG_HASHTABLE.clear();
						
						w.addAudioFile(eu,eu.getName());
						needToReturn = true;
						objects[i] = null;
					} else if(w.addAnimation(eu,eu.getName())) {
						needToReturn = true;
						objects[i] = null;
					}
				}
			} else if(objects[i] instanceof TransitionCanvas) {
				if(w.getCanvas()!=null) {
					Transition t = ((TransitionCanvas)objects[i]).getTransition();
					w.addTransition(t,t.getDefaultOption());
				}
				needToReturn = true;
			} else if(objects[i] instanceof VisualCanvas) {
				separate = true;
			} else if(objects[i] instanceof Transition) {
				if(w.getCanvas()!=null) {
					Transition t = (Transition)objects[i];
					w.addTransition(t,t.getDefaultOption());
				}
				needToReturn = true;
			}
		}
		if(separate) {
			//handle the dropped objects on a separate thread
			Thread thread = new DropThread(this,objects,point,dropAction);
			thread.start();
			return new VisualMember[0];
		}
		if(needToReturn)
			return new VisualMember[0];
		// The loop only checks whether any entry is still non-null; the whole array, nulls
		// included, is passed to the superclass.
		for(int i=0;i<objects.length;i++) {
			if(objects[i]==null) continue;
			return super.dropAtPoint(objects,point,dropAction,monitor);
		}
		return new VisualMember[0];
	}
	
	boolean cacheAccept = false;
	
	/**
	 * Finishes a drop on its own thread. Canvases are skipped. Each File is tried as an animation,
	 * then added as a file or folder when it is a project file, a supported animation or a
	 * directory, and anything else is dropped on the preview again by itself. If the first entry
	 * is an ExtendedURL, the URLs are then added as animation or audio, or else downloaded into
	 * new canvases.
	 */
	static class DropThread extends Thread {
		Object[] obj;
		Point p;
		int dropAction;
		final FRPreview preview;
		
		public DropThread(FRPreview fpreview,Object[] obj,Point p,int dropAction) {
			super();
			this.preview = fpreview;
			this.obj = obj;
			this.p = p;
			this.dropAction = dropAction;
		}
		
		public void run() {
			for(int i=0;i<obj.length;i++) {
				try {
					if(obj[i] instanceof VisualCanvas) {
						continue;
					} else if(obj[i] instanceof File) {
						File file = (File)obj[i];
						MiscIO.getSuffix(file.getName());
						
						if(preview.w.addAnimation(file,MiscIO.getFileNameWithoutSuffix(file),null))
							continue;
						
						if(Tech4Learning.getFRVBDFileFilter().accept(file,file.getName()) ||
								VisualAnimation.isSupportedAnimation(file) ||
									MiscIO.isDirectory(file,true)) {
							preview.w.addFileOrFolder(file);
							continue;
						}
						
						//some unknown file type, send to the preview
						preview.dropAtPoint(new Object[] {obj[i]},p,dropAction,null);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Only obj[0] decides how URLs are handled; the empty first branch means the animation
			// was added.
			if(obj[0] instanceof ExtendedURL) {
				ExtendedURL eu = (ExtendedURL)obj[0];
				String ext = MiscIO.getSuffix(eu.getFileName(),true);
				
				//create new frames for this URL
				if(preview.w.addAnimation(eu,eu.getName())) {
				} else if(AudioUtilities.getFilenameFilter().acceptsExtension(ext)) {
					preview.w.checkSpaceForNewAudio(false);
					preview.w.addAudioFile(eu,eu.getName());
					
					throw new UnsupportedOperationException("Audio downloading supports a single file only.");
				} else {
					// Progress runs up to the number of dropped objects while members are created,
					// then turns indeterminate while they are added.
					FeedbackPanel monitor = preview.w.showFeedbackMonitor(0F,Strings.getDefaultStrings().get("IO.DownloadingFileMessage"),Strings.Get("LibraryDownloadingFileDialogTitle"));
					monitor.setIndeterminate(false);
					monitor.setMaximum(obj.length);
					try {
						VisualMember[] m = VisualMember.createVisualMember(obj,monitor,preview.w);
						monitor.setIndeterminate(true);
						monitor.setNote(Strings.Get("Adding"));
						
						preview.w.addAsCanvases(m,monitor);
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						//wait for the actions to finish...
						while(preview.w.getActionManager().getPendingActionCount() > 0) {
							try {
								Thread.sleep(50);
							} catch(InterruptedException ie) {
								Thread.yield();
							}
						}
						monitor.finish();
					}
					return;
				}
			}
		}
	}
	
	public boolean isDrawingBorderOnTop() {
		return true;
	}
	
	
	/**
	 * Dropping never fills an existing component here.
	 */
	public boolean isDropFillable(VisualComponent c,Transferable tf,DataFlavor[] df,int dropAction) {
		return false;
	}
	
	//everything contextual is here
	
	ActionListener actionListener = new ActionListener() {
		// Serves the capture-mode menu items and does nothing without a capture panel. Mirror
		// flips the stored preference, read from the panel's current state, and copy asks the
		// capture panel to copy.
		public void actionPerformed(ActionEvent e) {
			DVCapturePanel cp = w.getCapturePanel();
			if(cp==null) return;
			
			Object src = e.getSource();
			if(src==mirrorItem) {
				boolean b = cp.isMirroring();
				PreferenceManager.roaming.setBoolean("dvcamera.mirror",!b);
			} else if(src==copyItem) {
				cp.doCopyCamera();
			}
		}
	};
	JPopupMenu contextualMenu = new JPopupMenu();
	JPanel contents; 
	LocalizedMenuItem mirrorItem;
	LocalizedMenuItem copyItem;
	Editor[] editors;
	public boolean isPopupVisible() {
		return contextualMenu.isShowing();
	}
	
	/**
	 * Returns true if a menu is already showing or one is shown now. In capture mode the menu
	 * holds copy and mirror items, created once and reused. Otherwise the clicked component, or
	 * the canvas when none is given, is selected in both the window's and this panel's selection
	 * models. Spell-check editors then add suggestions for unlocked components, and only when none
	 * are added do the accepting editors add their items.
	 */
	public boolean showContextualMenu(int mode, VisualComponent c,Point mouseLoc) {
		if(isPopupVisible()) return true;
		
		contextualMenu.removeAll();
		
		if(w.isCaptureMode()) {
			//add copy and mirror items
			if(mirrorItem==null) {
				mirrorItem = new LocalizedMenuItem(Strings.getDefaultStrings(),"DVCameraLibraryObject.MirrorCapture");
				mirrorItem.addActionListener(actionListener);
				copyItem = new LocalizedMenuItem(Strings.getDefaultStrings(),"DVCameraLibraryObject.CopyCapture");
				copyItem.addActionListener(actionListener);
			}
			contextualMenu.add(copyItem);
			contextualMenu.add(mirrorItem);
		} else {
			
			if(c==null) c = getCanvas();
			
			if(c!=null) {
				if(!w.selectionModel.contains(c))
					w.selectionModel.setSingleSelection(c);
				
				// The editor list is fetched once and reused for later menus.
				if(editors==null) editors = w.editingPanel.getObjectEditors();
				
				SelectionModel s = getSelectionModel();
				if(!s.contains(c))
					s.setSingleSelection(c);


				for(int i=0;i<editors.length;i++) {
					if(editors[i] instanceof SpellCheckEditor) {
						if(!c.isLocked())
							((SpellCheckEditor)editors[i]).updateContextualMenuSuggestions(contextualMenu, c,transformToAbstract(mouseLoc));
					}
				}
				
				//if we have no spell suggestions, go through the rest of the editors:
				if(contextualMenu.getComponentCount()==0) {
					for(int i=0;i<editors.length;i++) {
						if(editors[i].acceptsObject(c)) {
							editors[i].updateContextualMenu(contextualMenu,c,transformToAbstract(mouseLoc));
						}
					}
				}
			}
		}

		// An empty menu is not shown, and false is returned.
		if(contextualMenu.getComponentCount()>0) {
			contextualMenu.setSize(contextualMenu.getPreferredSize());
			contextualMenu.show(contents,mouseLoc.x,mouseLoc.y);
			return true;
		}
		return false;
	}

	/**
	 * Copy of the current magnification for updateZoom; a numeric level is stored as its decimal
	 * text, so 1.5 becomes "1.5" and never matches the fit string.
	 */
	private String magnification = "ZOOM TO FIT";
	
	public void setMagnification(String level) {
		super.setMagnification(level);
		magnification = level;
	}
	
	public void setMagnification(double level) {
		super.setMagnification(level);
		magnification = new StringBuffer(Double.toString(level)).toString();
	}
	
	/**
	 * Returns the mouse wheel behavior code used by this panel.
	 */
	public int getMouseWheelDefaultBehavior() {
		return 1;
	}
}
