package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * File and stream helpers: names and suffixes, file types, copying, reading, downloading with
 * progress, locks and the media folders.
 */
public class MiscIO
{
	static volatile boolean initialized = false;
	/** Localized names of the shared media folders and files, from the media folder's index. */
	static Strings mediaNames = null;
	static boolean specialFoldersReadOnly = false;

	/**
	 * Loads the localized names of the media folders (the index.properties file of the shared
	 * media folder, when there is one). Safe to call more than once.
	 */
	public static synchronized void initialize()
	{
		if (initialized)
			return;
		try
		{
			if (SystemConfiguration.mediaDirectory != null)
			{
				File index = new BetterFile(new File(SystemConfiguration.mediaDirectory), "index.properties");
				if (index.exists() && index.canRead())
					mediaNames = Strings.loadStrings(index, null);
			}
		}
		catch (Throwable t)
		{
			mediaNames = null;
		}
		initialized = true;
	}

	// ------------------------------------------------------------------ names

	/** The name of the file on disk (a ReadOnlyFile may show another name). */
	static String diskName(File f)
	{
		return new File(f.getPath()).getName();
	}

	/**
	 * The text after the last dot of a name, in its own case; "" when there is none (or the name
	 * starts with its only dot).
	 */
	public static String getSuffix(String name)
	{
		return getSuffix(name, false);
	}

	public static String getSuffix(String name, boolean lowerCase)
	{
		if (name == null)
			return "";
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String n = name.substring(slash + 1);
		int q = n.indexOf('?');
		if (q != -1)
			n = n.substring(0, q);
		int i = n.lastIndexOf('.');
		if (i <= 0 || i == n.length() - 1)
			return "";
		String s = n.substring(i + 1);
		if (s.indexOf(' ') != -1)
			return "";
		return lowerCase ? s.toLowerCase() : s;
	}

	public static String getSuffix(File file)
	{
		if (file == null)
			return "";
		return getSuffix(diskName(file), false);
	}

	/**
	 * "photo.jpg" gives "photo"; a name without a suffix is returned as it is.
	 */
	public static String getFileNameWithoutSuffix(String name)
	{
		if (name == null)
			return null;
		String suffix = getSuffix(name, false);
		if (suffix.length() == 0)
			return name;
		return name.substring(0, name.length() - suffix.length() - 1);
	}

	public static String getFileNameWithoutSuffix(File file)
	{
		if (file == null)
			return null;
		return getFileNameWithoutSuffix(file.getName());
	}

	/**
	 * The localized name of a shared media folder or file, or null when it has none.
	 */
	public static String getLocalizedName(String name)
	{
		if (name == null)
			return null;
		if (!initialized)
			initialize();
		if (mediaNames == null)
			return null;
		return mediaNames.get(name);
	}

	/** The name to show for a file: its localized name, or its name without the suffix. */
	public static String getLocalizedFilename(File file)
	{
		return Strings.GetLocalizedFilename(file);
	}

	/**
	 * The name to show for a file in titles and lists: its localized name, or the file name
	 * without its suffix.
	 */
	public static String getHumanReadableFileName(File file)
	{
		if (file == null)
			return null;
		if (file instanceof ReadOnlyFile)
			return file.getName();
		String s = Strings.GetLocalizedFilename(file);
		if (s == null || s.length() == 0)
			s = getFileNameWithoutSuffix(file.getName());
		return s;
	}

	/** Replaces every occurrence. */
	public static String replaceText(String text, String find, String replace)
	{
		return replaceText(text, find, replace, true);
	}

	/**
	 * Replaces the first occurrence, or all of them. Searching goes on after the inserted text,
	 * so a replacement that contains the searched text is not replaced again.
	 */
	public static String replaceText(String text, String find, String replace, boolean replaceAll)
	{
		if (text == null || find == null || find.length() == 0)
			return text;
		if (replace == null)
			replace = "";
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (true)
		{
			int t = text.indexOf(find, i);
			if (t == -1)
			{
				sb.append(text.substring(i));
				break;
			}
			sb.append(text.substring(i, t)).append(replace);
			i = t + find.length();
			if (!replaceAll)
			{
				sb.append(text.substring(i));
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * A file name is valid when it is not empty, not too long, has no characters that some
	 * system forbids, and is not a reserved device name.
	 */
	public static boolean isValidFileName(File file)
	{
		if (file == null)
			return false;
		String name = diskName(file);
		if (name.length() == 0 || name.length() > 255)
			return false;
		if (name.trim().length() == 0 || name.endsWith(".") && OSTricks.usingWindows)
			return false;
		String bad = "\\/:*?\"<>|";
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < 32 || bad.indexOf(c) != -1)
				return false;
		}
		String base = getFileNameWithoutSuffix(name).toUpperCase();
		String[] reserved = { "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5",
				"COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6",
				"LPT7", "LPT8", "LPT9" };
		for (int i = 0; i < reserved.length; i++)
			if (base.equals(reserved[i]))
				return false;
		return true;
	}

	/**
	 * "movie.mov" becomes "movie 2.mov", "movie 3.mov"... until the name is free.
	 */
	public static File getUniqueFile(File file)
	{
		if (file == null || !file.exists())
			return file;
		File parent = file.getParentFile();
		String base = getFileNameWithoutSuffix(diskName(file));
		String suffix = getSuffix(diskName(file));
		for (int i = 2;; i++)
		{
			String n = base + " " + i + (suffix.length() > 0 ? "." + suffix : "");
			File f = parent == null ? new File(n) : new File(parent, n);
			if (!f.exists())
				return f;
		}
	}

	// ------------------------------------------------------------------ types

	/**
	 * The type of a file as a lower-case suffix ("png", "jpg", "txt"...). With checkContents, a
	 * file without a suffix (or with an unknown one) is recognised by its first bytes when they
	 * are those of a common format. Returns "" when the type is unknown.
	 */
	public static String getFileType(File file, boolean checkContents)
	{
		if (file == null)
			return "";
		String suffix = getSuffix(diskName(file), true);
		if (suffix.equals("jpeg"))
			suffix = "jpg";
		if (!checkContents || !file.isFile())
			return suffix;
		String sniffed = null;
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			byte[] b = new byte[16];
			int n = readFully(in, b);
			sniffed = sniff(b, n);
		}
		catch (IOException e)
		{
		}
		finally
		{
			close(in);
		}
		if (sniffed == null)
			return suffix;
		// A known suffix that matches the contents wins; a wrong or missing one is corrected.
		if (suffix.length() == 0 || !isKnownType(suffix) || !compatible(suffix, sniffed))
			return sniffed;
		return suffix;
	}

	/**
	 * The type of a URL, from the suffix of its file name.
	 */
	public static String getFileType(AuthenticatingURL url, boolean checkContents)
	{
		if (url == null)
			return "";
		String s = getSuffix(url.getFile(), true);
		if (s.equals("jpeg"))
			s = "jpg";
		return s;
	}

	static boolean isKnownType(String s)
	{
		return "png jpg gif bmp zip jar rtf txt text swf wav mp3 mov tif tiff".indexOf(s) != -1;
	}

	static boolean compatible(String suffix, String sniffed)
	{
		if (suffix.equals(sniffed))
			return true;
		if (sniffed.equals("zip"))
			return true; // documents of the program are zip files under their own suffixes
		if (sniffed.equals("tif") && suffix.equals("tiff"))
			return true;
		return false;
	}

	static String sniff(byte[] b, int n)
	{
		if (n >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return "png";
		if (n >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF)
			return "jpg";
		if (n >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8')
			return "gif";
		if (n >= 2 && b[0] == 'B' && b[1] == 'M')
			return "bmp";
		if (n >= 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4)
			return "zip";
		if (n >= 5 && b[0] == '{' && b[1] == '\\' && b[2] == 'r' && b[3] == 't' && b[4] == 'f')
			return "rtf";
		if (n >= 4 && ((b[0] == 'I' && b[1] == 'I' && b[2] == 42) || (b[0] == 'M' && b[1] == 'M' && b[3] == 42)))
			return "tif";
		if (n >= 3 && (b[0] == 'F' || b[0] == 'C') && b[1] == 'W' && b[2] == 'S')
			return "swf";
		if (n >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A' && b[10] == 'V')
			return "wav";
		return null;
	}

	// ------------------------------------------------------------------ folders

	/**
	 * A folder of the shared media (Clip Art, Sounds, Animations...), which may not exist.
	 */
	public static File getMediaDirectory(String name)
	{
		String root = SystemConfiguration.mediaDirectory;
		if (root == null)
			root = SystemConfiguration.getT4LMediaFolder();
		if (root == null)
			return null;
		if (name == null || name.length() == 0)
			return new BetterFile(root);
		return new BetterFile(new File(root), name);
	}

	/**
	 * Whether the file is a folder; with mustBeReadable it must also be readable.
	 */
	public static boolean isDirectory(File f, boolean mustBeReadable)
	{
		if (f == null)
			return false;
		try
		{
			if (!f.isDirectory())
				return false;
			return !mustBeReadable || f.canRead();
		}
		catch (SecurityException e)
		{
			return false;
		}
	}

	/**
	 * Whether a file can be written, or created when it does not exist yet. A folder that says it
	 * is writable is tested with a real file, since some systems say yes and refuse later.
	 */
	public static boolean canWrite(File file)
	{
		if (file == null)
			return false;
		File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		if (file.exists() && !file.isDirectory())
			return file.canWrite();
		if (dir == null || !dir.exists() || !dir.canWrite())
			return false;
		File test = null;
		try
		{
			test = File.createTempFile("write", ".tst", dir);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		catch (SecurityException e)
		{
			return false;
		}
		finally
		{
			if (test != null)
				test.delete();
		}
	}

	/**
	 * Whether another program (or another window of this one) holds a lock on the file.
	 * forWriting also counts a file that cannot be opened for writing as locked.
	 */
	public static boolean isFileLocked(File file, boolean forWriting)
	{
		if (file == null || !file.exists() || file.isDirectory())
			return false;
		if (!forWriting)
			return !file.canRead();
		if (!file.canWrite())
			return true;
		RandomAccessFile raf = null;
		FileLock lock = null;
		try
		{
			raf = new RandomAccessFile(file, "rw");
			FileChannel ch = raf.getChannel();
			lock = ch.tryLock();
			return lock == null;
		}
		catch (OverlappingFileLockException e)
		{
			return true;
		}
		catch (IOException e)
		{
			return true;
		}
		finally
		{
			try
			{
				if (lock != null)
					lock.release();
			}
			catch (IOException e)
			{
			}
			close(raf);
		}
	}

	/**
	 * Finds a file of the program (beside the program, in the working folder, in the user's
	 * home) by name. The search is written to out when it is given.
	 */
	public static File findFile(String name, PrintStream out)
	{
		return MiscFile.findFile(name, out, true, false);
	}

	public static File findFile(String name, Object out)
	{
		return MiscFile.findFile(name, out instanceof PrintStream ? (PrintStream) out : null, true, false);
	}

	/**
	 * On Windows the special folders (My Documents and the like) carry a read-only attribute that
	 * the file dialogs misread; it is cleared while a dialog is open and put back afterwards.
	 * Other systems have no such attribute, so there is nothing to change there.
	 */
	public static void setSpecialFoldersReadOnly(boolean b)
	{
		if (specialFoldersReadOnly == b)
			return;
		specialFoldersReadOnly = b;
		if (!OSTricks.usingWindows)
			return;
		String[] folders = { SystemConfiguration.mydocuments, SystemConfiguration.mypictures,
				SystemConfiguration.mymusic, SystemConfiguration.myvideos };
		for (int i = 0; i < folders.length; i++)
		{
			if (folders[i] == null)
				continue;
			try
			{
				Process p = Runtime.getRuntime().exec(new String[] { "attrib", b ? "-R" : "+R", folders[i] });
				p.waitFor();
			}
			catch (Exception e)
			{
			}
		}
	}

	// ------------------------------------------------------------------ copying and reading

	public static boolean copyFile(File src, File dest)
	{
		if (src == null || dest == null || !src.isFile())
			return false;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			readInputStream(out, in, null, (int) Math.min(Integer.MAX_VALUE, src.length()));
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			close(in);
			close(out);
		}
	}

	public static void writeFileToOutputStream(File file, OutputStream out) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			readInputStream(out, in, null, -1);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Copies the stream to out. With a monitor, progress is reported against length (unknown
	 * when -1) and a cancel stops the copy with a UserCancelledException. The input is not closed.
	 */
	public static void readInputStream(OutputStream out, InputStream in, Object monitor, int length) throws IOException
	{
		FeedbackMonitor fm = monitor instanceof FeedbackMonitor ? (FeedbackMonitor) monitor : null;
		if (fm != null)
		{
			if (length > 0)
			{
				fm.setIndeterminate(false);
				fm.setMaximum(length);
				fm.setProgress(0);
			}
			else
			{
				fm.setIndeterminate(true);
			}
		}
		byte[] b = new byte[8192];
		int total = 0;
		int n;
		while ((n = in.read(b)) != -1)
		{
			out.write(b, 0, n);
			total += n;
			if (fm != null)
			{
				if (fm.isCancelled())
					throw new UserCancelledException();
				if (length > 0)
					fm.setProgress(Math.min(total, length));
			}
		}
		out.flush();
	}

	/**
	 * Saves a stream to a file (a new temporary file with the given suffix when dest is null)
	 * and closes the stream.
	 */
	public static File readFileFromInputStream(File dest, InputStream in, int length, String suffix) throws IOException
	{
		OutputStream out;
		try
		{
			if (dest == null)
			{
				dest = FileManager.createTempFile(-1, null, "stream", suffix == null ? "tmp" : suffix.toLowerCase(), true);
				if (dest == null)
					dest = File.createTempFile("stream", "." + (suffix == null ? "tmp" : suffix.toLowerCase()));
			}
			out = new FileOutputStream(dest);
		}
		catch (IOException e)
		{
			close(in);
			throw e;
		}
		try
		{
			readInputStream(out, in, null, length);
		}
		finally
		{
			out.close();
			in.close();
		}
		return dest;
	}

	public static File readFileFromInputStream(Object dest, InputStream in, int length, String suffix) throws IOException
	{
		return readFileFromInputStream(dest instanceof File ? (File) dest : null, in, length, suffix);
	}

	/**
	 * The text of a file (read in the platform encoding).
	 */
	public static StringBuffer readFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return readText(in);
		}
		finally
		{
			in.close();
		}
	}

	public static StringBuffer readFile(AuthenticatingURL url) throws IOException
	{
		InputStream in = url.getInputStream();
		try
		{
			return readText(in);
		}
		finally
		{
			close(in);
			url.close();
		}
	}

	static StringBuffer readText(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		Reader r = new InputStreamReader(new BufferedInputStream(in));
		char[] c = new char[4096];
		int n;
		while ((n = r.read(c)) != -1)
			sb.append(c, 0, n);
		return sb;
	}

	// ------------------------------------------------------------------ downloading

	/**
	 * Downloads a URL into memory.
	 */
	public static byte[] download(AuthenticatingURL url, Object monitor) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = url.getInputStream();
		try
		{
			int length = -1;
			try
			{
				length = url.getContentLength();
			}
			catch (IOException e)
			{
			}
			readInputStream(out, in, monitor, length);
		}
		finally
		{
			close(in);
			url.close();
		}
		return out.toByteArray();
	}

	/**
	 * Downloads a URL to a file, with progress and cancel through the monitor. When dest is null
	 * a temporary file named after the URL is used. Returns the file written. A cancelled
	 * download deletes the partial file and throws UserCancelledException.
	 */
	public static File downloadURL(AuthenticatingURL url, File dest, FeedbackMonitor monitor) throws IOException
	{
		if (dest == null)
			dest = createDownloadFile(url.getFile());
		if (monitor != null)
			monitor.setNote(Strings.Get("IO.DownloadingFileMessage"));
		InputStream in = null;
		OutputStream out = null;
		boolean ok = false;
		try
		{
			in = url.getInputStream();
			if (url.getStatus() / 100 != 2 && url.getStatus() != -1 && !url.isFile())
				throw new IOException("HTTP " + url.getStatus() + ": " + url);
			int length = -1;
			try
			{
				length = url.getContentLength();
			}
			catch (IOException e)
			{
			}
			out = new FileOutputStream(dest);
			readInputStream(out, in, monitor, length);
			ok = true;
		}
		finally
		{
			close(out);
			close(in);
			if (ok)
				url.close();
			else
			{
				url.abort();
				dest.delete();
			}
		}
		return dest;
	}

	public static File downloadURL(URL url, Object dest, FeedbackMonitor monitor) throws IOException
	{
		AuthenticatingURL u;
		try
		{
			u = new AuthenticatingURL(url);
		}
		catch (URISyntaxException e)
		{
			throw new IOException(e.getMessage());
		}
		return downloadURL(u, dest instanceof File ? (File) dest : null, monitor);
	}

	public static File downloadURLToTempFile(AuthenticatingURL url, FeedbackMonitor monitor) throws IOException
	{
		return downloadURL(url, null, monitor);
	}

	static File createDownloadFile(String urlFile) throws IOException
	{
		String name = urlFile == null ? "download" : urlFile;
		int q = name.indexOf('?');
		if (q != -1)
			name = name.substring(0, q);
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0)
			name = "download";
		String suffix = getSuffix(name, true);
		File f = FileManager.createTempFile(-1, null, getFileNameWithoutSuffix(name), suffix.length() == 0 ? "tmp" : suffix, true);
		if (f == null)
			f = File.createTempFile("download", "." + (suffix.length() == 0 ? "tmp" : suffix));
		return f;
	}

	// ------------------------------------------------------------------ helpers

	static int readFully(InputStream in, byte[] b) throws IOException
	{
		int n = 0;
		while (n < b.length)
		{
			int r = in.read(b, n, b.length - n);
			if (r == -1)
				break;
			n += r;
		}
		return n;
	}

	static void close(Object o)
	{
		try
		{
			if (o instanceof InputStream)
				((InputStream) o).close();
			else if (o instanceof OutputStream)
				((OutputStream) o).close();
			else if (o instanceof RandomAccessFile)
				((RandomAccessFile) o).close();
		}
		catch (IOException e)
		{
		}
	}
}
