/*
 * Collects named resources for a zip archive and writes them out later. Each add call cleans the
 * name and makes it unique, ignoring case. When comparison is on, it also runs the writer once
 * into a checksum stream, so a resource with the same size and checksum as an earlier one reuses
 * the earlier name instead of being stored again. Writers wait in tables keyed by entry name until
 * flush, which writes them to the ZipOutputStream from priority 4 down to 0. Flush reports
 * progress to an optional FeedbackMonitor and throws UserCancelledException if it is cancelled.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// ########## RESOURCE SAVING ###################

class ZipResourceManager
    implements ResourceManager
{

    FeedbackMonitor feedbackMonitor;

    boolean compareResources = true;

    /**
     * Number of real writers added, with placeholders excluded; flush uses it as the progress
     * maximum.
     */
    int resourceCount = 0;

    ZipResourceManager()
    {
    }

    ZipResourceManager(FeedbackMonitor feedbackMonitor)
    {
        this.feedbackMonitor = feedbackMonitor;
    }

    ZipResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources)
    {
        this.feedbackMonitor = feedbackMonitor;
        this.compareResources = compareResources;
    }

    /**
     * Sentinel stored in writerTable for a name reserved with a null writer; it is compared by
     * identity, so flush skips writing it.
     */
    private static Object placeHolder = new Object();

    /**
     * Upper-cased names already handed out, so uniqueness checks ignore case.
     */
    Vector entryNames = new Vector();

    /**
     * Maps each entry name to its ResourceWriter or to placeHolder; flush empties it as it writes.
     */
    Hashtable writerTable = new Hashtable();

    /**
     * Maps each entry name to its Integer priority, and holds the same keys as writerTable.
     */
    Hashtable priorityTable = new Hashtable();

    private static long idCtr = 0;

    /**
     * Taken from a static counter, so each instance gets the next number in creation order,
     * starting at 0.
     */
    public final long id = idCtr++;

    public long getID()
    {
        return id;
    }

    /**
     * Higher priorities are written first: each pass over priorities 4 to 0 writes and removes
     * every entry with that priority, and the outer loop repeats until writerTable is empty.
     */
    public void flush(ZipOutputStream out)
        throws IOException
    {
        if (feedbackMonitor != null)
        {
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setMaximum(resourceCount);
            feedbackMonitor.setIndeterminate(false);
        }
        int counter = 0;
        while (writerTable.size() != 0)
        {
            for (int priority = 4; priority >= 0; priority--)
            {
                Integer priorityKey = new Integer(priority);
                for (Enumeration keys = writerTable.keys(); keys.hasMoreElements(); )
                {
                    Object key = keys.nextElement();
                    if (priorityTable.get(key).equals(priorityKey))
                    {
                        String name = (String) key;
                        Object value = writerTable.get(key);
                        // A placeholder only reserves a name, so it is removed below without
                        // creating a zip entry.
                        if (value != placeHolder)
                        {
                            counter++;
                            ResourceWriter writer = (ResourceWriter) value;
                            out.putNextEntry(new ZipEntry(name));
                            if (feedbackMonitor != null)
                            {
                                // Cancellation is checked after the entry is opened but before any
                                // data is written to it.
                                if (feedbackMonitor.isCancelled())
                                {
                                    throw new UserCancelledException();
                                }
                                feedbackMonitor.setProgress(counter);
                                feedbackMonitor.setMaximum(resourceCount);
                                feedbackMonitor.setNote(Strings.Get("XMLZipWriter.SaveProgressWritingNote") + " " + name);
                            }
                            writer.outputResource(out);
                            try
                            {
                                out.closeEntry();
                            }
                            catch (IOException ex)
                            {
                                System.err.println("Error occurred while trying to close zip entry \"" + name + "\" with a " + writer.getClass().getName());
                                throw ex;
                            }
                        }
                        // Removing each handled name from both tables is what lets the outer while
                        // loop end.
                        writerTable.remove(name);
                        priorityTable.remove(name);
                    }

                }
            }
        }
        // Clearing the size and checksum table means resources added after this flush are not
        // matched against ones already written.
        sizeTable.clear();
    }

    /**
     * Reserves and returns a name not yet used, ignoring case. A taken name gets a space and a
     * counter before a short extension: if "image.png" is taken the result is "image 2.png", then
     * "image 3.png".
     */
    public String getUniqueResourceName(String name)
    {

        if (entryNames.contains(name.toUpperCase()))
        {
            int dotIndex = name.lastIndexOf(".");
            String root;
            String suffix;
            // A dot counts as an extension only within the last four characters; "archive.backup"
            // (length 14, dot at 7, not above 9) keeps its dot in the root and becomes
            // "archive.backup 2".
            if (dotIndex != -1 && dotIndex > name.length() - 5)
            {
                root = name.substring(0, dotIndex);
                suffix = name.substring(dotIndex);
            }
            else
            {
                root = name;
                suffix = "";
            }
            root = root + " ";
            int counter = 2;
            String newName = root + Integer.toString(counter) + suffix;
            while (entryNames.contains(newName.toUpperCase()))
            {
                counter++;
                newName = root + Integer.toString(counter) + suffix;
            }
            name = newName;
        }
        // The name is recorded even on first use, so later calls see it as taken.
        entryNames.add(name.toUpperCase());
        return name;

    }

    /**
     * Uses priority 2, the middle of the 0 to 4 range that flush writes.
     */
    public String addUniqueResource(String name, ResourceWriter writer)
    {
        return addUniqueResource(name, writer, 2);
    }

    /**
     * Keeps only characters below code 256 other than space, tab and newline, then forces a length
     * of 3 to 60: "a b" becomes "rsrcab", and a longer result keeps its last 60 characters.
     */
    private String strip(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int index = 0; index < text.length(); index++)
        {
            char ch = text.charAt(index);
            int code = (int) ch;
            if (code < 256 && !isWhitespace(ch))
            {
                sb.append(ch);
            }
        }
        text = sb.toString();
        if (text.length() < 3)
        {
            text = "rsrc" + text;
        }
        if (text.length() > 60)
        {
            text = text.substring(text.length() - 60);
        }
        return text;
    }

    private boolean isWhitespace(char ch)
    {
        if (ch == ' ' || ch == '\t' || ch == '\n')
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns either the new unique name or, when an identical resource was added earlier, that
     * earlier name; in the second case the writer is not stored but the new unique name stays
     * reserved in entryNames.
     */
    public String addUniqueResource(String name, ResourceWriter writer, int priority)
    {
        name = strip(name);
        String key = getUniqueResourceName(name);
        String resourcename = resourceCompare(key, writer);
        if (resourcename != null)
            return resourcename;
        // A null writer reserves the name with the placeholder and is not counted in
        // resourceCount.
        if (writer == null)
        {
            writerTable.put(key, placeHolder);
        }
        else
        {
            resourceCount++;
            writerTable.put(key, writer);
        }
        priorityTable.put(key, new Integer(priority));
        return key;
    }

    /**
     * No uniqueness or content check is done here: if the cleaned name is already queued, the
     * first writer is kept and the same name is returned.
     */
    public String addResource(String name, ResourceWriter writer)
    {
        name = strip(name);
        if (!writerTable.containsKey(name))
        {
            if (writer == null)
            {
                writerTable.put(name, placeHolder);
            }
            else
            {
                resourceCount++;
                writerTable.put(name, writer);
            }
            priorityTable.put(name, new Integer(2));
        }
        return name;
    }

    /**
     * Maps a resource size (Integer) to a table from checksum (Long) to the first name added with
     * that size and checksum.
     */
    Hashtable sizeTable = new Hashtable();

    // Returns the name of an identical resource added earlier (same size and
    // checksum), or null if there is none.
    public String resourceCompare(String name, ResourceWriter writer)
    {
        if (!compareResources)
            return null;
        // Caching is turned on before the writer runs here, since flush runs the same writer again
        // to write the entry.
        if (writer == null || !writer.isComparable())
        {
            return null;
        }
        else if (writer instanceof EncodedResourceWriter)
        {
            ((EncodedResourceWriter)writer).setCachingActive(true);
        }

        try
        {
            if (feedbackMonitor != null)
            {
                // A monitor that reports done also stops the save here, which flush does not
                // check.
                if (feedbackMonitor.isCancelled() || feedbackMonitor.isDone())
                {
                    throw new UserCancelledException();
                }
                feedbackMonitor.setIndeterminate(true);
                feedbackMonitor.setNote(Strings.Get("XMLZipWriter.SaveProgressComparingNote") + " " + name);
            }

            // The writer's output goes to this stream only to get the size and checksum used as
            // keys below.
            CRCFakeOutputStream out = new CRCFakeOutputStream();
            writer.outputResource(out);
            out.close();

            // size pass
            int size = out.size();
            Object key = new Integer(size);
            Hashtable innerTable = (Hashtable) sizeTable.get(key);
            // For the first resource of this size, its checksum is recorded and it is reported as
            // new.
            if (innerTable == null)
            {
                innerTable = new Hashtable();
                innerTable.put(new Long(out.getChecksum()), name);
                sizeTable.put(key, innerTable);
                return null;
            }

            // checksum pass
            key = new Long(out.getChecksum());
            // A match needs both the same size and the same checksum; it returns the earlier name,
            // and otherwise this name is recorded under its checksum.
            String existingName = (String) innerTable.get(key);
            if (existingName != null)
            {
                return existingName;
            }
            innerTable.put(key, name);
        }
        catch (UserCancelledException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Any failure while comparing just means the resource is treated as new.
        }

        // Reached for a new resource and after any other failure, which may leave the resource
        // unrecorded in sizeTable.
        return null;

    }

}
