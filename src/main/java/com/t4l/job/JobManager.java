package com.t4l.job;

import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs jobs one at a time on its own daemon thread, highest priority first. The manager
 * can be paused (<code>setActive(false)</code>), for example while the user drags
 * something, and resumed later; a job that is already running finishes either way.
 * <p>
 * Change listeners hear when a job starts or ends and when the manager is paused or
 * resumed.
 */
public class JobManager {
	/** The application's shared manager for housekeeping work. */
	public static final JobManager background = new JobManager("Background Jobs");

	private final String name;
	private final Vector queue = new Vector();
	private final Vector listeners = new Vector();
	private boolean active = true;
	private Object current = null;
	/** Jobs finished since the queue was last empty, for getFraction. */
	private int completed = 0;
	private Thread thread;

	public JobManager(String name) {
		this.name = name;
	}

	/** Adds a job; it runs after the jobs of higher or equal priority already waiting. */
	public void addJob(Job job) {
		add(job, job.getPriority());
	}

	/** Adds a plain runnable with priority 0. */
	public void addJob(Runnable runnable) {
		if (runnable instanceof Job) {
			addJob((Job) runnable);
			return;
		}
		add(runnable, 0);
	}

	private void add(Runnable r, int priority) {
		if (r == null)
			return;
		synchronized (queue) {
			int i = 0;
			while (i < queue.size() && priorityOf(queue.get(i)) >= priority)
				i++;
			queue.insertElementAt(r, i);
			startThread();
			queue.notifyAll();
		}
		fireChange();
	}

	private static int priorityOf(Object o) {
		if (o instanceof Job)
			return ((Job) o).getPriority();
		return 0;
	}

	private void startThread() {
		if (thread != null)
			return;
		thread = new Thread(name) {
			public void run() {
				runJobs();
			}
		};
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY + 1);
		thread.start();
	}

	private void runJobs() {
		while (true) {
			Runnable job;
			synchronized (queue) {
				while (queue.size() == 0 || !active) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
				job = (Runnable) queue.remove(0);
				current = job;
			}
			fireChange();
			try {
				job.run();
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
			synchronized (queue) {
				current = null;
				completed++;
				if (queue.size() == 0)
					completed = 0;
				queue.notifyAll();
			}
			fireChange();
		}
	}

	/** Whether waiting jobs are being started. */
	public boolean isActive() {
		return active;
	}

	/** Pauses or resumes the manager. */
	public void setActive(boolean b) {
		setActive(b, false);
	}

	/**
	 * Pauses or resumes the manager.
	 *
	 * @param temporary a short pause (for example while a slider is held down): listeners are
	 *            not told, so displays that follow the manager do not flicker.
	 */
	public void setActive(boolean b, boolean temporary) {
		synchronized (queue) {
			if (active == b)
				return;
			active = b;
			queue.notifyAll();
		}
		if (!temporary)
			fireChange();
	}

	/** Whether no job is waiting or running. */
	public boolean isFinished() {
		synchronized (queue) {
			return queue.size() == 0 && current == null;
		}
	}

	/**
	 * How much of the work queued since the manager was last idle is done, from 0 to 1.
	 */
	public float getFraction() {
		synchronized (queue) {
			int total = completed + queue.size() + (current == null ? 0 : 1);
			if (total == 0)
				return 1;
			return completed / (float) total;
		}
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	private void fireChange() {
		Object[] l = listeners.toArray();
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < l.length; a++) {
			try {
				((ChangeListener) l[a]).stateChanged(e);
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
	}

	/**
	 * Returns a small component with a busy indicator and a label that are shown while
	 * this manager runs jobs.
	 */
	public JComponent createLabeledIdler() {
		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		panel.setOpaque(false);
		final JIdler idler = new JIdler();
		String s = Strings.Get("JobManager.Working");
		final JLabel label = new JLabel(s == null ? "Working..." : s);
		label.setVisible(false);
		panel.add(label);
		panel.add(idler);
		final ChangeListener l = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						boolean busy = !isFinished() && isActive();
						label.setVisible(busy);
						if (busy)
							idler.start();
						else
							idler.stop();
					}
				});
			}
		};
		panel.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent e) {
				addChangeListener(l);
				l.stateChanged(null);
			}

			public void ancestorRemoved(AncestorEvent e) {
				removeChangeListener(l);
			}

			public void ancestorMoved(AncestorEvent e) {
			}
		});
		l.stateChanged(null);
		return panel;
	}

	public String toString() {
		return "JobManager[" + name + "]";
	}
}
