package com.t4l.debug;

import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Plays a recorded script of mouse and key events with java.awt.Robot while the debugger's
 * ROBOT_MASK is set (see RobotCommandThread for the format). The script is read from the
 * file named by the roaming preference <code>debugger.robot.file</code> (or the system
 * property of the same name); its tokens are separated by white space.
 */
class RobotChangeListener implements ChangeListener {
	/** The script as a flat list of tokens. */
	String[] commands = new String[0];

	private RobotCommandThread thread;

	public void stateChanged(ChangeEvent e) {
		if (!Debugger.getMask(Debugger.ROBOT_MASK))
			return;
		if (thread != null && thread.isAlive())
			return;
		String path = System.getProperty("debugger.robot.file");
		if (path == null && PreferenceManager.roaming != null)
			path = PreferenceManager.roaming.getString("debugger.robot.file", (String) null);
		if (path == null) {
			System.err.println("RobotChangeListener: no script; set debugger.robot.file to a script file.");
			Debugger.setMask(Debugger.ROBOT_MASK, false);
			return;
		}
		try {
			commands = readScript(new File(path));
		} catch (IOException ex) {
			System.err.println("RobotChangeListener: unable to read \"" + path + "\": " + ex);
			Debugger.setMask(Debugger.ROBOT_MASK, false);
			return;
		}
		thread = new RobotCommandThread(this);
		thread.start();
	}

	static String[] readScript(File file) throws IOException {
		Vector v = new Vector();
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().startsWith("#"))
					continue;
				StringTokenizer st = new StringTokenizer(line);
				while (st.hasMoreTokens())
					v.add(st.nextToken());
			}
		} finally {
			br.close();
		}
		return (String[]) v.toArray(new String[v.size()]);
	}
}
