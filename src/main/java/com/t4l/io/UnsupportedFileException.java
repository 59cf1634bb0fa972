package com.t4l.io;

/**
 * Thrown when a file cannot be read because its type is not supported or its contents are not
 * what its type says. The name of the file is kept for the message shown to the user. It is
 * unchecked, since files are opened inside Runnables and jobs that cannot declare it.
 */
public class UnsupportedFileException extends RuntimeException
{
	protected String fileName;

	public UnsupportedFileException(String message)
	{
		super(message);
	}

	public UnsupportedFileException(String message, String fileName)
	{
		super(message);
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
