package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * The Swing file chooser as an IFileChooser. An exception inside the chooser (some look and feels
 * throw on odd folders) is reported, counts as a cancel, and marks the chooser as failed so the
 * dialogs build a new one.
 */
public class JavaFileChooser extends JFileChooser implements IFileChooser
{
	boolean hadError;

	public JavaFileChooser()
	{
		super();
	}

	public JavaFileChooser(FileSystemView view)
	{
		super(view);
	}

	public boolean hasHadError()
	{
		return hadError;
	}

	public int showOpenDialog(Component parent) throws HeadlessException
	{
		try
		{
			return super.showOpenDialog(parent);
		}
		catch (HeadlessException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			hadError = true;
			e.printStackTrace();
			return CANCEL_OPTION;
		}
	}

	public int showSaveDialog(Component parent) throws HeadlessException
	{
		try
		{
			return super.showSaveDialog(parent);
		}
		catch (HeadlessException e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			hadError = true;
			e.printStackTrace();
			return CANCEL_OPTION;
		}
	}

	public void updateUI()
	{
		try
		{
			super.updateUI();
		}
		catch (RuntimeException e)
		{
			hadError = true;
			e.printStackTrace();
		}
	}

	public void rescanCurrentDirectory()
	{
		try
		{
			super.rescanCurrentDirectory();
		}
		catch (RuntimeException e)
		{
			hadError = true;
			e.printStackTrace();
		}
	}
}
