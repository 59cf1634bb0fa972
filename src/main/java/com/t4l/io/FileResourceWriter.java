/*
 * Streams one file's bytes to a caller's OutputStream as a resource.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileResourceWriter implements ResourceWriter{
    File file;
    String err = Strings.Get("FileResourceWriter.MissingFile");

    public FileResourceWriter(File file){
        this.file = file ;
    }

    public FileResourceWriter(File file, String err){
        this.file = file ;
        this.err = err;
    }

    public File getFile(){return file;}

    /**
     * A missing or unreadable file raises IOException with the localized default or
     * caller-supplied message, followed by the quoted path.
     */
    public void outputResource(OutputStream  out) throws IOException{
        if(file.exists() && file.canRead())
            MiscIO.writeFileToOutputStream(file, out);
        else
            throw new IOException(err + " \"" + file + "\"");
    }

    public boolean isComparable() {return true;}
}
