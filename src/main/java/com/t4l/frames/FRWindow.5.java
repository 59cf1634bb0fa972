package com.t4l.frames;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.FramePreference;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.tree.DefaultTreeModel;

public class FRWindow extends ApplicationFrame implements PreferenceHandler {

	SimpleDocumentManager docManager;
	FRSelectionModel selectionModel;
	ActionManager actionManager;
	FRDocumentEditor docEditor;

	FRPreview vcp;


	VisualTreeAnimation animation;
	public VisualCanvasGroup visualRoot;

	DefaultTreeModel treeModel;
	FRFrameTree frameTree;

	FREditingPanel editingPanel;
	public FRTimeline timeline;

	LocalizedMenu optionsMenu = new LocalizedMenu(Strings.getDefaultStrings(), "OptionsMenuName");

	/**
	 * Polls every 50 ms until the background jobs finish or the user cancels. Cancelling throws
	 * UserCancelledException before the monitor is finished.
	 */
	public void waitForBackgroundJobs() {
		if (JobManager.background.isFinished()) return;
		FeedbackMonitor monitor = showFeedbackMonitor(0, Strings.Get("BackgroundJobs"), Strings.Get("BackgroundJobsDialogTitle"));
		monitor.setMaximum(100);
		while (!JobManager.background.isFinished() && !monitor.isCancelled()) {
			if ((!JobManager.background.isActive())) {
				JobManager.background.setActive(true);	//set active triggers the activation of the job
			}
			// Clamps the fraction to 0..100, so 1.3 shows as 100 and -0.2 shows as 0.
			int i = (int) (100 * JobManager.background.getFraction());
			if (i < 0) i = 0;
			if (i > 100) i = 100;
			monitor.setProgress(i);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		if (monitor.isCancelled()) throw new UserCancelledException();
		monitor.finish();

		if (OSTricks.usingMac) {
			//on mac, pause just a bit longer after finishing
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Thread.yield();
			}
		}

	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	protected void setIconImage() {
		if (!OSTricks.usingMac) {
			Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	public SimpleDocumentManager getSimpleDocumentManager() {
		init();
		return docManager;
	}

	public LocalizedMenu getObjectMenu() {
		return optionsMenu;
	}

	public void setSelectedCanvas(VisualCanvas canvas) {
		vcp.setCanvas(canvas);
	}

	/**
	 * Reuses this window on a revert, or when it has no edits, no performed actions and no
	 * existing saved file. Otherwise a new window is built on the event thread and waited for.
	 * Returns false if that window could not be created or loading was cancelled.
	 */
	public boolean loadDocument(final Object obj, final File file, boolean resultOfRevert, String creatorName, final FeedbackMonitor cancellable) {

		if (!(obj instanceof VisualTreeAnimation)) throw new IllegalArgumentException("Unsupported class type: " + obj.getClass().getName());

		ActionManager actions = getDocumentEditor().getActionManager();
		boolean documentUntouched = !actions.isDirty() && actions.getPerformedActionCount() == 0;
		boolean savedFile = false;
		File previousFile = docEditor.getSavedFile();
		if (previousFile != null && previousFile.exists()) {
			savedFile = true;
		}

		FRWindow w = null;
		if (resultOfRevert || (documentUntouched && !savedFile)) {
			w = this;
		} else {
			// Set from inside the Runnable; it stays null if the constructor throws.
			final FRWindow[] results = new FRWindow[1];	//have to use array so it can be final
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					try {
						results[0] = new FRWindow();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			});
			w = results[0];
		}

		if (w == null || (cancellable != null && cancellable.isCancelled())) return false;

		w.setAnimation((VisualTreeAnimation) obj);

		VisualCanvas[] c = w.visualRoot.getCanvases();
		if (cancellable != null) {
			cancellable.setIndeterminate(false);
			cancellable.setProgress(0);
			cancellable.setMaximum(c.length);
		}
		for (int i = 0; i < c.length; i++) {
			if (cancellable != null) {
				if (cancellable.isCancelled()) {
					return false;
				}
				cancellable.setProgress(i);
			}
			// Only canvases flagged dirty are rebuilt. Progress runs 0..length-1 against a maximum
			// of length.
			if (c[i].isDirty()) {
				c[i].uncache();	//clear out the drawing before caching again
				c[i].cache();
			}
		}


		VisualCanvas vc = w.visualRoot.getFirstCanvas();
		if (vc != null) {
			w.selectionModel.setSelection(new DocumentNode[]{vc});
		}

		w.docEditor.setSavedFile(file);
		// The document is marked dirty even though nothing was edited since loading.
		if (isVB2Doc(file)) {
			w.actionManager.setForcedDirty(true);
		}
		w.updateFrameTitle();

		// A reused window is already showing. Only a newly created one needs packing and showing.
		if (w != this) {
			w.pack();
			w.setVisible(true);
		}


		return true;
	}

	public void setAnimation(VisualTreeAnimation newAnimation) {

		long time = System.currentTimeMillis();

		animation.assign(newAnimation, false);

		// The flag is stored as a string and matched against "true" ignoring case. When it is
		// absent, the current ruler setting is kept.
		String s = (String) newAnimation.getValue("rulers visible");
		if (s != null) vcp.setRulersVisible(s.equalsIgnoreCase("true"));

		// The tree, frame list and timeline must be refreshed after assign() so they show the new
		// content.
		treeModel.nodeStructureChanged(visualRoot.getTreeNodeView());
		frameTree.reloadAnimation();

		timeline.revalidate();
		timeline.notifyTimeChanged();

		time = System.currentTimeMillis() - time;
		System.out.println("BUILDING TIME = " + time);
	}

	protected void open() {

		int openDocs = WindowManager.getOpenWindowCount();
		// No more than 5 windows may be open at once.
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(this, Strings.Get("OpeningExceedingMaxError"));
			return;
		}


		// The file dialog runs off the calling thread, so open() returns immediately.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					ChooseFile cf = new ChooseFile();
					OpenDialogRunner runner = new OpenDialogRunner(cf, FRWindow.this);
					runner.addFileFilter(Tech4Learning.getTVG_FCDFileFilter());
					runner.addFileFilter(AudioUtilities.getArchiveFilter());
					runner.addFileFilter(IApertureFile.getApertureFileFilter());
					runner.addFileFilter(IPhotoAlbumFile.filter);
					runner.setFilesOnly(false);
					Tech4Learning.centerComponent(runner.getDialog(), false, true);
					cf.setLocalizedDialogTitle("ChooseImageTitle", "ImportImage");
					runner.run();
					File f = runner.getFile();
					if (f != null) {
						if (f instanceof IPhotoAlbumFile) {
							setTitle(Strings.Get("OpeningIPhotoAlbum", FileListCellRenderer.getHumanReadableName((IPhotoAlbumFile) f)));
						} else if (f.isDirectory()) {
							setTitle(Strings.Get("ImportingFolderToFrames", f.getName()));
						} else {
							setTitle(Strings.Get("ImportingImageToFrames", f.getName()));
						}
					}
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		};
		thread.start();
	}

	private Action addFolder(File folder) {
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("This method requires a directory.  The file \"" + folder.getName() + "\" is not a directory.");
		}

		Vector canvases = new Vector();

		File[] files = folder.listFiles();

		FeedbackPanel monitor = showFeedbackMonitor(0, Strings.getDefaultStrings().get("LoadingFiles"), Strings.Get("OpeningFolderDialogTitle"));
		// Progress runs 0..length-1, so the maximum is length-1.
		monitor.setMaximum(files.length - 1);
		try {
			//sort alpha as a convenience for the user
			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort) {
				Arrays.sort(files, new NaturalFileComparator(true));
			}
			for (int i = 0; i < files.length; i++) {
				monitor.setProgress(i);
				if (monitor.isCancelled()) throw new UserCancelledException();
				if (files[i].isHidden() || files[i].isDirectory()) continue;

				//some hidden index files with miniature icons for directories (windows)
				if (FileLabel.INDEX_ICON.equals(files[i].getName())) continue;

				// A file is skipped only when both the image filter and the graphic filter reject
				// it.
				if (
						!ImageUtilities.getFilenameFilter().accept(files[i].getParentFile(), files[i].getName())
						&& !Tech4Learning.getGraphicFileFilter().accept(files[i].getParentFile(), files[i].getName())
				) continue;


				try {
					String name = null;
					if (folder instanceof IPhotoAlbumFile) {
						name = ((IPhotoAlbumFile) folder).getName(files[i]);
					}
					// Any file that fails to load is skipped, so the result can hold fewer
					// canvases than there are files.
					VisualCanvas vc = createCanvas(files[i], true, name, monitor);
					canvases.add(vc);
				} catch (Exception e) {
					//skip anything that doesn't seem to be an image
					e.printStackTrace();
				}
			}


			monitor.setIndeterminate(true);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.yield();
			}
			return addFramesOrGroups((VisualCanvas[]) canvases.toArray(new VisualCanvas[canvases.size()]));
		} finally {
			monitor.finish();
		}
	}

	/**
	 * Hides scroll bars on every nested scroll pane. Top-level groups stop acting as buttons,
	 * except text bubbles.
	 */
	protected void filterUnsupportedFeatures(VisualMember m) {
		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof com.t4l.visual.VisualScrollPane) {
					((VisualScrollPane) node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane) node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
		if (m instanceof VisualGroup) {
			if (!TextBubbleEditor.isTextBubble(m) && ((VisualGroup) m).isButton()) {
				((VisualGroup) m).setButton(false);
			}
		}
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent) {
		add(member, loc, type, center, resize, transparent, null);
	}

	public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize, boolean transparent, FeedbackPanel monitor) {

		// When there is no current canvas, each member becomes its own frame instead.
		if (getCanvas() == null) {
			addAsCanvases(member, monitor);
			return;
		}

		resizeComponents(member, type, false);

		for (int i = 0; i < member.length; i++) {
			if (!isMemberSupported(member[i])) {
				member[i] = rasterizeVisualMember(member[i]);
			}
			filterUnsupportedFeatures(member[i]);
			member[i].setLocked(false);
		}
		// Cancellation is checked only after every member has been processed, so nothing is added
		// once the user cancels.
		if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

		super.add(member, loc, type, center, resize, transparent, monitor);
	}

	public void addAsCanvases(VisualMember[] member, FeedbackPanel monitor) {

		boolean foundActionYet = false;

		if (monitor != null) {
			monitor.setIndeterminate(false);
			// Progress runs 1..length against a maximum of length+1, so the bar never completes
			// while canvases are still being built.
			monitor.setMaximum(member.length + 1);
		}
		VisualCanvas[] vc = new VisualCanvas[member.length];
		for (int i = 0; i < member.length; i++) {
			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
			if (monitor != null) monitor.setProgress(i + 1);
			VisualMember m = member[i];
			vc[i] = getNewCanvasForMember(m, m.getName(), true);
			vc[i].cache();
		}

		if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
		if (monitor != null) monitor.setIndeterminate(true);

		addFramesOrGroups(vc);
	}

	protected void resizeComponents(VisualComponent[] c, int type, boolean checkPrefs) {
		if (visualRoot == null) return;
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		// A zero-sized root has no target size, so components are left as they are.
		if (w == 0 || h == 0) return;

		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof VisualImage) resizeImage(((VisualImage) c[i]), type, checkPrefs);
			else if (c[i] instanceof VisualMember) resizeMember(((VisualMember) c[i]), type);
		}
	}

	private void resizeMember(VisualMember m, int type) {


		// Type 1 leaves the member at its own size.
		if (type == 1) return;
		double lockedScale = 1;

		if (visualRoot == null) return;
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		// The target is half the shorter root side, so 800x600 gives 300.
		double max = (w >= h) ? h * .5 : w * .5;
		if ((m instanceof VisualScrollPane) || (m instanceof VisualTextBox)) {
			//will be sized properly, can't be resized
		} else {
			AffineTransform t = new AffineTransform();
			double ratio = 1;
			boolean locked = m.isLocked();
			if (!locked) {
				Rectangle2D mbounds = m.getBounds(true, true);
				// The longer bound side is scaled to the target: a 600x200 member gets ratio 0.5
				// and becomes 300x100. Small members are enlarged the same way.
				ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
			} else {
				// A locked member is unlocked just long enough to apply the transform (scale 1),
				// then locked again.
				ratio = lockedScale;
				m.setLocked(false);
			}
			t.scale(ratio, ratio);
			m.transform(t);
			if (locked) m.setLocked(true);
		}
	}

	private void resizeImage(VisualImage vi, int type, boolean checkPrefs) {
		if (visualRoot == null) return;
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		if (w == 0 || h == 0) return;

		if (checkPrefs) {
			boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
			boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
			vi.scaleToFitInside(w, h, proportional, scale);
		} else {
			vi.scaleToFitInside(w, h);
		}
	}

	/**
	 * The target is the root size. Each dimension that is zero or below falls back to the
	 * preferred frame size, 800x600 by default.
	 */
	protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
		int w = d.width;
		int h = d.height;

		if (visualRoot != null) {
			int vw = visualRoot.getWidth();
			int vh = visualRoot.getHeight();

			if (vw > 0) w = vw;
			if (vh > 0) h = vh;
		}


		if (bi.getWidth() <= w && bi.getHeight() <= h) {
			//keep the default size, or smaller

			//don't resize images unless user choice requires it
			if (!PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true)) {
				// Returns the same instance when nothing is scaled. createCanvas compares
				// references to tell whether the image was resized.
				return bi;
			}
		}

		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
		return ImageUtilities.createScaledImage(bi, w, h, proportional, checkInImage);
	}

	protected void resizeCanvas(VisualCanvas vc) {

		if (visualRoot == null) return;
		Dimension d = PreferenceManager.roaming.getDimension("Frames.frameDimension", new Dimension(800, 600));
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();

		// Each dimension falls back to the preference on its own when the root has no size.
		if (w <= 0) w = d.width;

		if (h <= 0) h = d.height;


		if (vc.getWidth() == w && vc.getHeight() == h) {
			//don't resize frame, it's already exactly what we want
			return;
		}

		boolean scale = PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
		boolean proportional = PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
		// A canvas larger than the target is always scaled, whatever the scale preference says.
		if (vc.getWidth() > w || vc.getHeight() > h) {
			//if frame already too big, force scale to fit regardless of prefs
			scale = true;
		}

		if (scale) {
			//need to transform the entire widget contents

			AffineTransform t = null;
			if (proportional) {

				//1. create t for actual project scale
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				Dimension targetSize = MiscAWT.scaleInto(new Dimension(vc.getWidth(), vc.getHeight()), new Dimension(w, h));
				double targetWidth = targetSize.getWidth();
				double targetHeight = targetSize.getHeight();
				// Centres the scaled rectangle in w x h. Note that w / 2 is integer division.
				Rectangle2D targetRect = new Rectangle2D.Double(w / 2 - targetWidth / 2d, h / 2 - targetHeight / 2d, targetWidth, targetHeight);
				t = AffineTransformUtils.createTransform(oldRect, targetRect);

			} else {

				//1. create t for actual project scale
				Rectangle2D oldRect = new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight());
				// Non-proportional scaling stretches the contents to fill w x h exactly.
				Rectangle2D newRect = new Rectangle2D.Double(0, 0, w, h);
				t = AffineTransformUtils.createTransform(oldRect, newRect);

			}
			vc.transformContents(t);


		} else {

			//shrink the contents only if they are larger than the frame, and center them
			float wRatio = (float) w / (float) vc.getWidth();
			float hRatio = (float) h / (float) vc.getHeight();
			float ratio = 1;
			if (wRatio < 1 || hRatio < 1) {
				ratio = Math.min(wRatio, hRatio);
			}
			float newW = vc.getWidth() * ratio;
			float newH = vc.getHeight() * ratio;
			AffineTransform t = new AffineTransform(ratio, 0, 0, ratio, (w - newW) / 2f, (h - newH) / 2f);
			vc.transformContents(t);
		}


		// The size is set after transforming, because the transforms above read the old width and
		// height.
		vc.setWidth(w);
		vc.setHeight(h);
		vc.cache();
	}

	protected VisualCanvas createCanvas(File file, boolean cache, String defaultName, FeedbackPanel monitor) {
		String name = null;
		if (defaultName != null) {
			name = defaultName;
		} else {
			name = MiscIO.getHumanReadableFileName(file);
		}
		if (ImageUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName())) {

			BufferedImage bi = ImageUtilities.createBufferedImage(file);
			if (bi == null) throw new NullPointerException();	//image probably failed to load completely?
			BufferedImage scaled = resizeImage(bi, true);
			// Reference comparison: a different object means resizeImage made a scaled copy.
			boolean resized = bi != scaled;
			bi = scaled;

			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

			String type = MiscIO.getFileType(file, true);
			boolean isJPEG = type.equals("jpeg") || type.equals("jpg");
			VisualImage vi = new VisualImage(bi, isJPEG);
			vi.setTransientValue("source", file, true);
			// Only an unscaled image keeps a link to its original file, since a resized image no
			// longer matches it.
			if (!resized) {
				vi.setOriginalFile(file);
			}
			if (defaultName != null) {
				vi.setName(defaultName);
			} else {
				vi.setName(Strings.Get("Image", name));
			}

			VisualCanvas vc =
					new VisualCanvas(
							PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
							bi.getWidth(), bi.getHeight());
			vc.setName(name);

			//apply the document's global image filter while caching
			Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
			vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);

			resizeCanvas(vc);
			vc.add(vi, true);
			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
			if (cache) {
				// Forces the thumbnail and cache to be built, then checks the images back in.
				ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null, null, false));		//force a cache of the image
				vc.cache();
				ImageUtilities.checkinImage(bi);
			}

			vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);

			if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

			return vc;

		} else {

			try {
				DocumentNode node = parse(file, null, false);
				node.setTransientValue("source", file, true);

				if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();

				filterParsedNode(node);
				VisualMember m;
				if (node instanceof VisualCanvas) {
					//canvas, not member, try to convert
					m = ((VisualCanvas) node).convertToVisualMember(true);
				} else if (node instanceof VisualMember) {
					//easy
					m = (VisualMember) node;
				} else {
					throw new IllegalArgumentException("The file \"" + file.getName() + "\" contained an unexpected data type.  (" + node.getClass().getName() + ")");
				}
				// Stops the imported group from being ungrouped.
				if (m instanceof VisualGroup) {
					//keep the group from being ungrouped
					((VisualGroup) m).setUngroupable(false);
				}

				m.setTransientValue("source", file, true);

				VisualCanvas vc = getNewCanvasForMember(m, name, cache);
				if (monitor != null && monitor.isCancelled()) throw new UserCancelledException();
				return vc;

			} catch (Exception e) {
				// User-friendly errors propagate unchanged. Other failures are logged and rethrown
				// as a localized read error. A cancellation returns null.
				if (e instanceof UserFriendlyException) {
					throw (UserFriendlyException) e;
				} else if (!(e instanceof UserCancelledException)) {
					ErrorManager.println(e);
					throw new IllegalArgumentException(Strings.Get("ReadError1", file.getName()));
				}
				return null;
			}
		}
	}

	private VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache) {
		// The canvas starts at the member's own size. resizeCanvas then scales it to the document
		// frame size after the member is added.
		VisualCanvas vc = new VisualCanvas(
				PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT), m.getWidth(), m.getHeight());

		//move any audio from the member to the canvas
		if (m.getValue(AudioUtilities.KEY_AUDIO) != null) {
			vc.setValue(AudioUtilities.KEY_AUDIO, m.getValue(AudioUtilities.KEY_AUDIO));
			m.setValue(AudioUtilities.KEY_AUDIO, null);
		}

		//apply the document's global image filter while caching
		Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
		m.setLocked(false);
		fitMemberOnCanvas(vc, m, 0);

		vc.setName(name);
		m.setName(name);
		vc.add(m, true);
		resizeCanvas(vc);
		if (cache) {
			ImageUtilities.checkinImage(vc.getThumbnail(Integer.MAX_VALUE, null, null, false));		//force a cache of the image
			vc.cache();
		}
		// Clears the filter applied for caching so the canvas does not keep it.
		vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
		return vc;
	}

}
