package com.t4l.visual.job;

import com.t4l.image.ImageFactory;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Makes the thumbnail of a page in the background (on JobManager.background), so that
 * lists of pages can show themselves at once and fill in the pictures as they are made.
 * <br>
 * The jobs are kept per owner (the window whose pages they are) until they have run, so
 * that the owner can raise the priority of the pages it shows and find out when all of
 * them are done.
 */
public class RenderThumbnailJob implements Job, Runnable {

	/** The jobs that did not run yet; each entry is a RenderThumbnailJob. */
	private static final Vector pendingJobs = new Vector();

	final Object owner;
	final VisualCanvas canvas;
	final int tick;
	final BufferedImage dest;
	final Dimension size;
	final ImageFactory imageFactory;
	private int priority;
	private boolean finished = false;
	private final Vector listeners = new Vector();

	protected RenderThumbnailJob(Object owner, VisualCanvas canvas, int tick, int priority, BufferedImage dest, Dimension size, ImageFactory imageFactory) {
		this.owner = owner;
		this.canvas = canvas;
		this.tick = tick;
		this.priority = priority;
		this.dest = dest;
		this.size = size;
		this.imageFactory = imageFactory;
	}

	/**
	 * Makes sure a job will make the thumbnail of the page at the tick: if none is pending
	 * a new one is queued, else the pending one keeps the higher of the two priorities.
	 */
	public static RenderThumbnailJob guaranteeJobFor(Object owner, VisualCanvas canvas, int tick, int priority, Object dest, Object size, Object imageFactory) {
		RenderThumbnailJob job;
		synchronized(pendingJobs) {
			job = getJob(owner, canvas, tick);
			if(job != null) {
				if(priority > job.getPriority()) job.setPriority(priority);
				return job;
			}
			job = new RenderThumbnailJob(owner, canvas, tick, priority, (BufferedImage)dest, (Dimension)size, (ImageFactory)imageFactory);
			pendingJobs.add(job);
		}
		JobManager.background.addJob((Job)job);
		return job;
	}

	/** Returns the pending job for the page at the tick, or null. */
	public static RenderThumbnailJob getJob(Object owner, VisualCanvas canvas, int tick) {
		synchronized(pendingJobs) {
			for(int a = 0; a < pendingJobs.size(); a++) {
				RenderThumbnailJob j = (RenderThumbnailJob)pendingJobs.get(a);
				if(j.owner == owner && j.canvas == canvas && (j.tick == tick || !canvas.isAnimated())) return j;
			}
		}
		return null;
	}

	/** Returns the pending jobs of an owner. */
	public static RenderThumbnailJob[] getJobs(Object owner) {
		Vector v = new Vector();
		synchronized(pendingJobs) {
			for(int a = 0; a < pendingJobs.size(); a++) {
				RenderThumbnailJob j = (RenderThumbnailJob)pendingJobs.get(a);
				if(j.owner == owner) v.add(j);
			}
		}
		return (RenderThumbnailJob[])v.toArray(new RenderThumbnailJob[v.size()]);
	}

	/** Returns true if no job of the owner is waiting. */
	public static boolean isFinished(Object owner) {
		return getJobs(owner).length == 0;
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int p) {
		priority = p;
	}

	/** The listeners are told (from the thread that ran the job, or at once if it already ran) when the thumbnail is made. */
	public void addChangeListener(ChangeListener l) {
		boolean fireNow;
		synchronized(listeners) {
			fireNow = finished;
			if(!fireNow && !listeners.contains(l)) listeners.add(l);
		}
		if(fireNow) l.stateChanged(new ChangeEvent(this));
	}

	public void run() {
		try {
			if(!finished && (tick != VisualCanvas.DEFAULT_TICK || !canvas.hasThumbnail())) {
				boolean wasCached = canvas.isCached();
				canvas.getThumbnail(tick, dest, size, false, imageFactory);
				if(wasCached && !canvas.isCached()) canvas.cache();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			synchronized(listeners) {
				finished = true;
			}
			synchronized(pendingJobs) {
				pendingJobs.remove(this);
			}
			fireStateChanged();
		}
	}

	private void fireStateChanged() {
		ChangeListener[] l;
		synchronized(listeners) {
			l = (ChangeListener[])listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for(int a = 0; a < l.length; a++) {
			try {
				l[a].stateChanged(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	public String toString() {
		return "RenderThumbnailJob[" + canvas.getName() + ", tick=" + tick + ", priority=" + priority + "]";
	}
}
