package com.t4l.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes lines to a log file, each with the time. The file is flushed after every
 * flushInterval lines (1 flushes each line, so nothing is lost if the program dies).
 */
public class FileLogger
{
	final File file;
	final PrintWriter out;
	final int flushInterval;
	int unflushed = 0;
	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public FileLogger(File file, boolean append, int flushInterval) throws IOException
	{
		if (file == null)
			throw new IOException("No log file");
		this.file = file;
		this.flushInterval = Math.max(1, flushInterval);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		out = new PrintWriter(new FileWriter(file, append));
	}

	public File getFile()
	{
		return file;
	}

	public synchronized void println(String s)
	{
		out.println(format.format(new Date()) + "\t" + s);
		unflushed++;
		if (unflushed >= flushInterval)
		{
			out.flush();
			unflushed = 0;
		}
	}

	public void println(Object o)
	{
		println(String.valueOf(o));
	}

	public synchronized void close()
	{
		out.flush();
		out.close();
	}
}
