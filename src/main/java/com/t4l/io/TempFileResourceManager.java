package com.t4l.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A ResourceManager that writes each resource to a temporary file at once. getTable maps each
 * resource name to its file, which is the form the readers expect their resources in.
 */
public class TempFileResourceManager implements ResourceManager, Serializable
{
	private static final long serialVersionUID = 1L;

	Hashtable table = new Hashtable();

	public TempFileResourceManager()
	{
	}

	public String addUniqueResource(String name, ResourceWriter writer)
	{
		if (name == null || name.length() == 0)
			name = "resource";
		String unique = name;
		int i = 2;
		while (table.containsKey(unique))
		{
			String base = MiscIO.getFileNameWithoutSuffix(name);
			String suffix = MiscIO.getSuffix(name);
			unique = base + i + (suffix.length() > 0 ? "." + suffix : "");
			i++;
		}
		try
		{
			File f = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(unique), MiscIO.getSuffix(unique), true);
			if (f == null)
				f = File.createTempFile("res", ".tmp");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			try
			{
				if (writer != null)
					writer.outputResource(out);
			}
			finally
			{
				out.close();
			}
			table.put(unique, f);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		return unique;
	}

	/** Resource names mapped to their files. */
	public Hashtable getTable()
	{
		return table;
	}
}
