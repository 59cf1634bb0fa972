package com.t4l.frames;

import com.t4l.registrar.RegistrationDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Starts the program once per test JVM the way the README's start command does ({@code Frames.main}
 * with no arguments, on a thread of its own), in a fresh temporary user.home (preferences and the
 * trial start fresh) and java.io.tmpdir (the single-instance lock and port file of this JVM only).
 * The registration dialog of the trial is answered as a user does: a made-up code is typed and
 * Register is clicked (the refusal is recorded and closed), then Continue Evaluation is clicked.
 * Message boxes the start shows after that (for example the missing-media-folders warning) are
 * recorded and closed with their button. {@link #start()} returns the main window once it shows
 * and the start thread has finished.
 * <p>
 * All test classes of a JVM share the one program: a test begins with {@link #freshDocument()}
 * (one window, a new document with one blank frame) and leaves no dialog open; a test that opens
 * more windows closes them (or calls freshDocument() in an @After).
 * <p>
 * Everything printed to System.out and System.err is also kept, so tests can check that no stack
 * trace was printed ({@link #consoleMark()}, {@link #stackTraces(int)}). A wait that times out
 * writes a picture of the screen to target/screenshots ({@link #screenshot(String)}).
 */
public final class FramesTestSupport {

	/** Default timeout of the waits, in milliseconds. */
	public static final long TIMEOUT = 60000;

	/** The code typed into the registration dialog during the start. */
	public static final String TYPED_CODE = "ABCD-1234-EFGH-5678";

	/** Title of the registration window seen during the start. */
	public static volatile String registrationTitle;
	/** The text of the registration window (days left in the trial). */
	public static volatile String registrationText;
	/** The text of the message shown when the typed code was refused. */
	public static volatile String refusalText;
	/** The texts of the message boxes closed after the registration, during the start. */
	public static final List<String> startupMessages = new ArrayList<String>();
	/** The title of the main window when the start finished. */
	public static volatile String startTitle;
	/** What was printed to System.out and System.err until the start finished. */
	public static volatile String startConsole;
	/** The frames of the document when the start finished: "name, N objects" each. */
	public static final List<String> startFrames = new ArrayList<String>();

	private static FRWindow window;
	private static Throwable startFailure;
	private static File home;
	private static File tmp;
	private static Robot robot;
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

	private FramesTestSupport() {
	}

	/**
	 * Starts the program (only the first call does) and returns its main window, showing: the
	 * start's window, or if a test closed that one, another showing window of the program. Its
	 * document is whatever the tests before left in it: call {@link #freshDocument()} for a new
	 * one.
	 */
	public static synchronized FRWindow start() throws Exception {
		if (window != null) {
			if (!onEdt(() -> window.isShowing())) {
				List<FRWindow> open = frWindows();
				if (open.size() > 0)
					window = open.get(0);
			}
			return window;
		}
		if (startFailure != null)
			throw new IllegalStateException("the program did not start", startFailure);
		try {
			window = doStart();
			return window;
		} catch (Throwable t) {
			startFailure = t;
			if (t instanceof Exception)
				throw (Exception) t;
			throw (Error) t;
		}
	}

	/** The temporary user.home of this JVM (valid after {@link #start()}). */
	public static File home() {
		return home;
	}

	/** A new empty folder for a test's files. */
	public static File newFolder(String prefix) throws Exception {
		return Files.createTempDirectory(tmp == null ? null : tmp.toPath(), prefix).toFile();
	}

	private static FRWindow doStart() throws Exception {
		home = Files.createTempDirectory("frames-home").toFile();
		tmp = Files.createTempDirectory("frames-tmp").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		System.setProperty("java.io.tmpdir", tmp.getAbsolutePath());
		System.setOut(new PrintStream(new Tee(System.out), true));
		System.setErr(new PrintStream(new Tee(System.err), true));
		robot = new Robot();
		robot.setAutoDelay(20);

		final Throwable[] mainFailure = new Throwable[1];
		Thread main = new Thread("Frames main") {
			public void run() {
				try {
					Frames.main(new String[0]);
				} catch (Throwable t) {
					mainFailure[0] = t;
					t.printStackTrace();
				}
			}
		};
		main.start();

		long deadline = System.currentTimeMillis() + 2 * TIMEOUT;
		boolean registered = false;
		while (true) {
			if (mainFailure[0] != null)
				throw new IllegalStateException("Frames.main failed", mainFailure[0]);
			if (!registered) {
				RegistrationDialog reg = (RegistrationDialog) showingWindow(w -> w instanceof RegistrationDialog);
				if (reg != null) {
					answerRegistration(reg);
					registered = true;
				}
			} else {
				final JDialog message = (JDialog) showingWindow(w -> w instanceof JDialog && ((JDialog) w).isModal());
				if (message != null) {
					startupMessages.add(onEdt(() -> textOf(message)));
					JButton b = onEdt(() -> defaultButton(message));
					clickUntil("the message box to close", b, () -> !message.isShowing());
				}
			}
			if (!main.isAlive()) {
				FRWindow w = (FRWindow) showingWindow(x -> x instanceof FRWindow);
				if (w != null) {
					waitForIdle();
					startTitle = onEdt(() -> w.getTitle());
					startFrames.addAll(describeFrames(w));
					startConsole = consoleSince(0);
					return w;
				}
			}
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("the main window did not come up; windows: " + describeWindows());
			Thread.sleep(100);
		}
	}

	/**
	 * Leaves one window of the program showing, with a new untitled document of one blank frame
	 * as at the start, and returns it. Any other windows are closed and the kept one's document is
	 * closed (File > Close, answering "Don't Save" if asked) and given a blank frame (Frame > Add
	 * Blank Frame), unless it is such a document already.
	 */
	public static FRWindow freshDocument() throws Exception {
		start();
		while (true) {
			final List<FRWindow> open = frWindows();
			if (open.size() == 0)
				throw new AssertionError("no window of the program is showing");
			if (open.size() == 1)
				break;
			// File > Close with more than one window closes the window (the start's one is kept)
			final FRWindow extra = open.get(open.size() - 1);
			closeDocument(extra, () -> !extra.isShowing());
		}
		final FRWindow w = frWindows().get(0);
		boolean fresh = onEdt(() -> w.visualRoot.getCanvasCount() == 1 && w.visualRoot.getCanvas(0).getChildCount() == 0
			&& w.docEditor.getSavedFile() == null && !w.actionManager.isDirty());
		if (!fresh) {
			closeDocument(w, () -> w.visualRoot.getCanvasCount() == 0 && w.docEditor.getSavedFile() == null);
			chooseMenuItem(w, "addFrameBlank");
			waitFor("a blank frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 1);
		}
		waitForIdle();
		return w;
	}

	/** File > Close in the window, answering "Don't Save" if asked, until done is true. */
	private static void closeDocument(FRWindow w, Callable<Boolean> done) throws Exception {
		chooseMenuItem(w, "closeAnimation");
		final String dontSave = com.t4l.util.Strings.Get("WindowManager.DontSave");
		long deadline = System.currentTimeMillis() + TIMEOUT;
		while (!onEdt(done)) {
			Window question = showingWindow(x -> x instanceof JDialog && findButton(x, dontSave) != null);
			if (question != null)
				clickUntil("the question to close", onEdt(() -> findButton(question, dontSave)), () -> !question.isShowing());
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the document did not close; windows: " + describeWindows());
			Thread.sleep(50);
		}
		waitForIdle();
	}

	/** The showing windows of the program (the start's window first, if it still shows). */
	public static List<FRWindow> frWindows() throws Exception {
		return onEdt(() -> {
			List<FRWindow> list = new ArrayList<FRWindow>();
			if (window != null && window.isShowing())
				list.add(window);
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++) {
				if (w[a] instanceof FRWindow && w[a].isShowing() && w[a] != window)
					list.add((FRWindow) w[a]);
			}
			return list;
		});
	}

	/** The frames of a window's document: "name, N objects" each. */
	public static List<String> describeFrames(final FRWindow w) throws Exception {
		return onEdt(() -> {
			List<String> list = new ArrayList<String>();
			for (int a = 0; a < w.visualRoot.getCanvasCount(); a++) {
				com.t4l.visual.VisualCanvas c = w.visualRoot.getCanvas(a);
				list.add(c.getName() + ", " + c.getChildCount() + " objects");
			}
			return list;
		});
	}

	/** Types a code, clicks Register, closes the refusal, clicks Continue Evaluation. */
	private static void answerRegistration(final RegistrationDialog reg) throws Exception {
		waitForIdle();
		registrationTitle = onEdt(() -> reg.getTitle());
		registrationText = onEdt(() -> textOf(reg));
		final JTextField field = onEdt(() -> findComponent(reg, JTextField.class, f -> f.isEditable()));
		final String registerText = com.t4l.util.Strings.Get("RegistrationDialog.RegisterButton");
		final String continueText = com.t4l.util.Strings.Get("RegistrationDialog.ContinueButton");
		if (field != null) {
			clickUntil("the code field to have the focus", field, () -> field.isFocusOwner());
			type(TYPED_CODE);
			waitFor("the typed code to show", TIMEOUT, () -> TYPED_CODE.equals(field.getText()));
			final Window[] refusal = new Window[1];
			clickUntil("the refusal of the code", onEdt(() -> findButton(reg, registerText)), () -> {
				refusal[0] = showingWindow(w -> w instanceof Dialog && w != reg);
				return refusal[0] != null;
			});
			waitForIdle();
			refusalText = onEdt(() -> textOf((Container) refusal[0]));
			clickUntil("the refusal to close", onEdt(() -> defaultButton((Container) refusal[0])), () -> !refusal[0].isShowing());
		}
		clickUntil("the registration window to close", onEdt(() -> findButton(reg, continueText)), () -> !reg.isShowing());
	}

	// ---------------------------------------------------------------- event thread and waiting

	/** Runs c on the event dispatch thread, waits, and returns its result (exceptions are rethrown). */
	public static <T> T onEdt(final Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = c.call();
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		if (failure[0] instanceof Exception)
			throw (Exception) failure[0];
		if (failure[0] != null)
			throw (Error) failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Runs r on the event dispatch thread and waits for it. */
	public static void onEdt(final Runnable r) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				r.run();
				return null;
			}
		});
	}

	/**
	 * Runs r on the event dispatch thread later, without waiting: for commands that open a modal
	 * dialog or otherwise keep the event thread busy.
	 */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Waits until the condition (evaluated on the event dispatch thread) is true.
	 * @throws AssertionError naming what was waited for, after timeoutMillis.
	 */
	public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			Boolean b = onEdt(condition);
			if (b != null && b.booleanValue())
				return;
			if (System.currentTimeMillis() > deadline) {
				File shot = screenshot(what);
				throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what
					+ (shot == null ? "" : " (screen: " + shot + ")") + "; windows: " + describeWindows());
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the events queued so far (and those they queue) have been handled. */
	public static void waitForIdle() throws Exception {
		for (int a = 0; a < 3; a++) {
			if (robot != null && !SwingUtilities.isEventDispatchThread()) {
				// the robot's own waitForIdle waits up to seconds while timers keep posting events:
				// the input sent so far reaches the event queue, which is then worked off
				java.awt.Toolkit.getDefaultToolkit().sync();
				Thread.sleep(30);
			}
			onEdt(new Runnable() {
				public void run() {
				}
			});
		}
	}

	// ---------------------------------------------------------------- finding windows and parts

	/** The first showing window that p accepts, or null (p runs on the event thread). */
	public static Window showingWindow(final Predicate<Window> p) throws Exception {
		return onEdt(() -> {
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++) {
				if (w[a].isShowing() && p.test(w[a]))
					return w[a];
			}
			return null;
		});
	}

	/** Waits for a showing window that p accepts and returns it. */
	public static Window waitForWindow(String what, final Predicate<Window> p) throws Exception {
		final Window[] found = new Window[1];
		waitFor(what, TIMEOUT, () -> {
			found[0] = showingWindow(p);
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a showing modal dialog whose text contains the given part, and returns it. */
	public static JDialog waitForDialog(final String textPart) throws Exception {
		return (JDialog) waitForWindow("a dialog saying \"" + textPart + "\"",
			w -> w instanceof JDialog && textOf((JDialog) w).contains(textPart));
	}

	/** The first component of the type under root (root included) that p accepts, or null. */
	public static <T extends Component> T findComponent(Component root, Class<T> type, Predicate<? super T> p) {
		if (type.isInstance(root) && (p == null || p.test(type.cast(root))))
			return type.cast(root);
		if (root instanceof JMenu) {
			Component[] c = ((JMenu) root).getMenuComponents();
			for (int a = 0; a < c.length; a++) {
				T t = findComponent(c[a], type, p);
				if (t != null)
					return t;
			}
		}
		if (root instanceof Container) {
			Component[] c = ((Container) root).getComponents();
			for (int a = 0; a < c.length; a++) {
				T t = findComponent(c[a], type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** All components of the type under root (root included), in tree order. */
	public static <T extends Component> List<T> findComponents(Component root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		collect(root, type, list);
		return list;
	}

	private static <T extends Component> void collect(Component root, Class<T> type, List<T> list) {
		if (type.isInstance(root))
			list.add(type.cast(root));
		if (root instanceof JMenu) {
			Component[] c = ((JMenu) root).getMenuComponents();
			for (int a = 0; a < c.length; a++)
				collect(c[a], type, list);
		}
		if (root instanceof Container) {
			Component[] c = ((Container) root).getComponents();
			for (int a = 0; a < c.length; a++)
				collect(c[a], type, list);
		}
	}

	/** The showing button (or menu item) with exactly this text, or null. */
	public static AbstractButton findButton(Component root, final String text) {
		return findComponent(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
	}

	/** The default button of a window's root pane, else its last showing button. */
	public static JButton defaultButton(Container c) {
		if (c instanceof JDialog && ((JDialog) c).getRootPane().getDefaultButton() != null)
			return ((JDialog) c).getRootPane().getDefaultButton();
		if (c instanceof JFrame && ((JFrame) c).getRootPane().getDefaultButton() != null)
			return ((JFrame) c).getRootPane().getDefaultButton();
		JButton last = null;
		for (JButton b : findComponents(c, JButton.class)) {
			if (b.isShowing())
				last = b;
		}
		return last;
	}

	/**
	 * The menu item (at any depth of the window's menu bar) whose action command is the given
	 * one: the FRActions field name, for example "saveAnimation".
	 */
	public static JMenuItem findMenuItem(JFrame frame, final String actionCommand) throws Exception {
		return onEdt(() -> {
			JMenuBar mb = frame.getJMenuBar();
			return mb == null ? null
				: findComponent(mb, JMenuItem.class, i -> !(i instanceof JMenu) && actionCommand.equals(i.getActionCommand()));
		});
	}

	/**
	 * Chooses the menu item with this action command as a user does (the item is clicked later on
	 * the event thread, so a dialog it opens does not block the caller).
	 */
	public static void chooseMenuItem(JFrame frame, String actionCommand) throws Exception {
		final JMenuItem item = findMenuItem(frame, actionCommand);
		if (item == null)
			throw new AssertionError("no menu item \"" + actionCommand + "\"");
		if (!onEdt(() -> item.isEnabled()))
			throw new AssertionError("the menu item \"" + actionCommand + "\" is disabled");
		later(new Runnable() {
			public void run() {
				item.doClick(0);
			}
		});
	}

	/** The texts of the labels, buttons and text parts under c, one a line. */
	public static String textOf(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component x : findComponents(c, Component.class)) {
			String s = null;
			if (x instanceof JLabel)
				s = ((JLabel) x).getText();
			else if (x instanceof JTextComponent && !(x instanceof JTextField))
				s = ((JTextComponent) x).getText();
			if (s != null && s.length() > 0)
				sb.append(s).append('\n');
		}
		return sb.toString();
	}

	private static String describeWindows() throws Exception {
		return onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++) {
				if (w[a].isShowing())
					sb.append(w[a].getClass().getName()).append(" \"").append(w[a] instanceof Dialog ? ((Dialog) w[a]).getTitle()
						: w[a] instanceof java.awt.Frame ? ((java.awt.Frame) w[a]).getTitle() : "").append("\"; ");
				// a message's text (an error's names its cause), cut short
				if (w[a] instanceof JDialog && ((JDialog) w[a]).isModal())
					sb.append("[").append(textOf((JDialog) w[a]).replace('\n', ' ').replaceAll("^(.{600}).+", "$1...")).append("] ");
			}
			return sb.toString();
		});
	}

	/**
	 * Writes a picture of the whole screen to target/screenshots/NAME.png (the name is made safe
	 * for a file name) and returns the file, or null if that failed.
	 */
	public static File screenshot(String name) {
		try {
			File dir = new File("target/screenshots");
			dir.mkdirs();
			File f = new File(dir, name.replaceAll("[^A-Za-z0-9._-]+", "_") + ".png");
			java.awt.Rectangle r = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
			javax.imageio.ImageIO.write((robot != null ? robot : new Robot()).createScreenCapture(r), "png", f);
			return f.getAbsoluteFile();
		} catch (Throwable t) {
			return null;
		}
	}

	// ---------------------------------------------------------------- the user's mouse and keys

	/** Clicks the middle of a showing component with the mouse. */
	public static void click(final Component c) throws Exception {
		if (c == null)
			throw new AssertionError("nothing to click");
		clickAt(c, -1, -1);
	}

	/** Clicks a showing component with the mouse at x, y of the component (-1, -1: its middle). */
	public static void clickAt(final Component c, final int x, final int y) throws Exception {
		waitFor("the component to show", TIMEOUT, () -> c.isShowing());
		Point p = onEdt(() -> {
			Point q = c.getLocationOnScreen();
			if (x < 0 && y < 0)
				q.translate(c.getWidth() / 2, c.getHeight() / 2);
			else
				q.translate(x, y);
			return q;
		});
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitForIdle();
	}

	/**
	 * Clicks the component with the mouse until done is true (a window that has only just appeared
	 * may not take the first click); a button that still has not done it after a few clicks is
	 * pressed with doClick.
	 */
	public static void clickUntil(String what, final Component c, Callable<Boolean> done) throws Exception {
		for (int attempt = 0; attempt < 4; attempt++) {
			click(c);
			long deadline = System.currentTimeMillis() + 2500;
			while (System.currentTimeMillis() < deadline) {
				if (onEdt(done))
					return;
				Thread.sleep(50);
			}
		}
		if (c instanceof AbstractButton)
			later(new Runnable() {
				public void run() {
					((AbstractButton) c).doClick();
				}
			});
		waitFor(what, TIMEOUT, done);
	}

	/** Types letters, digits, spaces and the signs on the unshifted keys into the focus owner. */
	public static void type(String s) throws Exception {
		for (int a = 0; a < s.length(); a++) {
			char ch = s.charAt(a);
			boolean shift = Character.isUpperCase(ch);
			int code = KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(ch));
			if (code == KeyEvent.VK_UNDEFINED)
				throw new IllegalArgumentException("cannot type '" + ch + "'");
			if (shift)
				robot.keyPress(KeyEvent.VK_SHIFT);
			robot.keyPress(code);
			robot.keyRelease(code);
			if (shift)
				robot.keyRelease(KeyEvent.VK_SHIFT);
		}
		waitForIdle();
	}

	/** Presses and releases one key (a KeyEvent.VK_ code). */
	public static void press(int keyCode) throws Exception {
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
		waitForIdle();
	}

	/**
	 * Answers the file chooser that is showing (or about to show): types the file's full path
	 * into its name field and clicks its approve button (Open, Save).
	 */
	public static void chooseFile(final File f) throws Exception {
		final JFileChooser[] chooser = new JFileChooser[1];
		waitFor("a file chooser", TIMEOUT, () -> {
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++) {
				if (w[a].isShowing()) {
					JFileChooser c = findComponent(w[a], JFileChooser.class, null);
					if (c != null && c.isShowing()) {
						chooser[0] = c;
						return true;
					}
				}
			}
			return false;
		});
		waitForIdle();
		onEdt(() -> {
			JTextField name = findComponent(chooser[0], JTextField.class, t -> t.isShowing() && t.isEditable());
			if (name != null)
				name.setText(f.getAbsolutePath());
			else
				chooser[0].setSelectedFile(f);
		});
		final String approve = onEdt(() -> chooser[0].getUI().getApproveButtonText(chooser[0]));
		AbstractButton b = onEdt(() -> findButton(chooser[0], approve));
		if (b != null) {
			clickUntil("the file chooser to close", b, () -> !chooser[0].isShowing());
		} else {
			onEdt(() -> chooser[0].approveSelection());
		}
	}

	// ---------------------------------------------------------------- the console

	/** A mark in the console kept since the start; pass it to {@link #consoleSince(int)}. */
	public static int consoleMark() {
		synchronized (console) {
			return console.size();
		}
	}

	/** What was printed to System.out and System.err since the mark. */
	public static String consoleSince(int mark) {
		synchronized (console) {
			String s = new String(console.toByteArray());
			return mark >= s.length() ? "" : s.substring(mark);
		}
	}

	/**
	 * The stack traces printed since the mark (each with the line before its first "at" line);
	 * empty if there were none.
	 */
	public static String stackTraces(int mark) {
		return stackTracesIn(consoleSince(mark));
	}

	/** The stack traces in a text printed by the program (see {@link #stackTraces(int)}). */
	public static String stackTracesIn(String console) {
		String[] lines = console.split("\r?\n");
		StringBuilder sb = new StringBuilder();
		for (int a = 0; a < lines.length; a++) {
			if (lines[a].matches("\\s+at .*")) {
				if (a > 0 && !lines[a - 1].matches("\\s+at .*"))
					sb.append(lines[a - 1]).append('\n');
				sb.append(lines[a]).append('\n');
			} else if (lines[a].startsWith("Exception in thread")) {
				sb.append(lines[a]).append('\n');
			}
		}
		return sb.toString();
	}

	/** Copies what is printed to the original stream and to the kept console. */
	static class Tee extends OutputStream {
		final OutputStream out;

		Tee(OutputStream out) {
			this.out = out;
		}

		public void write(int b) {
			synchronized (console) {
				console.write(b);
			}
			try {
				out.write(b);
			} catch (Exception e) {
			}
		}

		public void write(byte[] b, int off, int len) {
			synchronized (console) {
				console.write(b, off, len);
			}
			try {
				out.write(b, off, len);
			} catch (Exception e) {
			}
		}

		public void flush() {
			try {
				out.flush();
			} catch (Exception e) {
			}
		}
	}
}
