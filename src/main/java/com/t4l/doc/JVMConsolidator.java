package com.t4l.doc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Vector;

/**
 * Keeps one copy of a program running for each user. The first start holds a lock and listens
 * on a local port; a later start hands its arguments (the files to open) to the first one and
 * is told to quit.
 */
public class JVMConsolidator {

	private static FileLock lock;
	private static ServerSocket server;

	private JVMConsolidator() {
	}

	private static File getLockFile(Class mainClass) {
		String user = System.getProperty("user.name", "user").replaceAll("[^A-Za-z0-9_.-]", "_");
		return new File(System.getProperty("java.io.tmpdir"), mainClass.getName() + "." + user + ".lock");
	}

	private static File getPortFile(Class mainClass) {
		String user = System.getProperty("user.name", "user").replaceAll("[^A-Za-z0-9_.-]", "_");
		return new File(System.getProperty("java.io.tmpdir"), mainClass.getName() + "." + user + ".port");
	}

	/**
	 * @param mainClass the main class of the program (it has a constructor taking String[]).
	 * @param args the arguments of this start.
	 * @return true if this is the first copy of the program (it should go on); false if the
	 * arguments were handed to a copy that is already running (this one should quit).
	 */
	public static synchronized boolean initialize(Class mainClass, String[] args) {
		if (lock != null) return true;
		try {
			FileChannel channel = new RandomAccessFile(getLockFile(mainClass), "rw").getChannel();
			FileLock l = channel.tryLock();
			if (l != null) {
				lock = l;
				listen(mainClass);
				return true;
			}
			channel.close();
		} catch (Exception e) {
			// no lock can be taken here: run on our own
			return true;
		}
		// another copy is running
		return !handOver(mainClass, args);
	}

	/** Listens for later starts of the program. */
	private static void listen(final Class mainClass) throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		FileOutputStream out = new FileOutputStream(getPortFile(mainClass));
		try {
			out.write(Integer.toString(server.getLocalPort()).getBytes("UTF-8"));
		} finally {
			out.close();
		}
		Thread t = new Thread("JVMConsolidator") {
			public void run() {
				while (true) {
					try {
						Socket s = server.accept();
						try {
							receive(mainClass, s);
						} finally {
							s.close();
						}
					} catch (Exception e) {
						if (server.isClosed()) return;
						e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Reads the arguments of a later start and gives them to this program. */
	private static void receive(Class mainClass, Socket s) throws IOException {
		s.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		Vector v = new Vector();
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
			v.add(line);
		}
		PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
		out.println("OK");
		out.flush();
		String[] args = (String[]) v.toArray(new String[v.size()]);
		Vector files = new Vector();
		for (int a = 0; a < args.length; a++) {
			File f = new File(args[a]);
			if (f.exists()) files.add(f);
		}
		if (files.size() > 0 && OpenDocumentManager.hasDocumentOpener()) {
			OpenDocumentManager.openDocuments((File[]) files.toArray(new File[files.size()]));
		} else {
			// as if the program was started again in this JVM: its window comes to the front
			// and the files are opened
			OpenDocumentManager.startInstance(mainClass, args);
		}
	}

	/** @return true if the running copy took the arguments. */
	private static boolean handOver(Class mainClass, String[] args) {
		try {
			FileInputStream in = new FileInputStream(getPortFile(mainClass));
			byte[] b = new byte[32];
			int n;
			try {
				n = in.read(b);
			} finally {
				in.close();
			}
			int port = Integer.parseInt(new String(b, 0, Math.max(0, n), "UTF-8").trim());
			Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port);
			try {
				s.setSoTimeout(10000);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
				for (int a = 0; args != null && a < args.length; a++) {
					if (args[a] == null) continue;
					File f = new File(args[a]);
					out.println(f.exists() ? f.getAbsolutePath() : args[a]);
				}
				out.println();
				out.flush();
				BufferedReader reply = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				return "OK".equals(reply.readLine());
			} finally {
				s.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
