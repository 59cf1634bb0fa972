/*
 * Loads graphic package documents, stored as a zip holding XML or as plain XML, and renders them
 * into an image; writing is not supported. createImage tries the zip reader first and, if that
 * yields no main tag, rewinds the buffered stream and parses it as XML. The "document" tag's
 * "type" chooses which node to build, and the node is painted into a pooled ARGB image and kept
 * for getLastDocumentRoot. Temporary resource files other than audio ones are deleted afterwards.
 */
package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class VisualPackageImageToolkit extends ImageToolkit
{
    /**
     * Set by each createImage call; null if no type matched before a failure.
     */
    DocumentNode documentRoot;

	public static boolean accepts(File file)
	{
		return Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName());
	}
	
	public String [] getReadableFileTypes()
	{
		return Tech4Learning.GRAPHIC_SUFFIXES;
	}
	
	public String [] getWriteableFileTypes()
	{
		// Empty because writeImage always throws UnsupportedOperationException.
		return new String [0];
	}
	
	public void writeImage(BufferedImage image, OutputStream outputStream, String type, Map writeParameters, FeedbackMonitor monitor)
		throws IOException
	{
		throw new UnsupportedOperationException();
	}
	
	public DocumentNode getLastDocumentRoot()
	{
		return documentRoot;
	}
	
	/**
	 * Exceptions are logged and swallowed, so the result is null when parsing fails, but an image
	 * created before a later failure is still returned.
	 */
	public Image createImage(InputStream inputStream, String type, FeedbackMonitor monitor)
		throws IOException
	{
	    BufferedImage image = null;
	    XMLZipReader zipFileReader = null;
	    
		try
		{
		    // Wrapping guarantees mark/reset support, which the XML fallback needs after the zip
		    // attempt consumed bytes.
		    if (!(inputStream instanceof BufferedInputStream))
		        inputStream = new BufferedInputStream(inputStream);
		        
			XMLTag mainTag = null;
			inputStream.mark( 128 * 1024 ); // the zip reader looks up to 64 KB ahead
			Hashtable map = null;
			try
			{
				zipFileReader = new XMLZipReader(inputStream, -1L, null, new String [] { "large_preview.png", "preview.png" }, null );
				zipFileReader.read();
				mainTag = zipFileReader.getMainTag();
				map = zipFileReader.resourceMap;
			}
			catch( Exception e )
			{}

			// Any zip failure leaves mainTag null, and the stream is reset to its start for a
			// plain XML parse.
			if( mainTag == null )
			{
				try
				{
					inputStream.reset();
					mainTag = new XMLParser(inputStream).getTags();
				}
			    catch( Exception e )
			    {
                    // not an XML document
			    }
			}
	
			if (mainTag == null)
			    return null;
			    
			// "chapter" builds a group, "canvas" a single canvas, other supported types a
			// VisualMember; anything else throws and is logged.
			XMLTag documentNode = mainTag.getTag("document");
			
			XMLTag type2 = documentNode.getTag("type");
			documentRoot = null;
			if (type2.getValue().equalsIgnoreCase("chapter"))
			{
				documentRoot = new VisualCanvasGroup(documentNode, map, null, false, monitor, null);
			}
			else if (type2.getValue().equalsIgnoreCase("canvas"))
			{
				documentRoot = new VisualCanvas(documentNode, map, false, monitor, null);
			}
			else if (VisualMember.supportsXMLType(type2.getValue()))
			{
				documentRoot = VisualMember.createVisualMember(documentNode, map, monitor);
			}
			else
			{
				throw new RuntimeException( "Unsupported object of type: \"" + type2.getValue() + "\"" );
			}
			
			// A chapter is replaced by its first canvas, so only canvas 0 is painted and exposed
			// by getLastDocumentRoot.
			if (documentRoot instanceof VisualCanvasGroup)
			{
				this.documentRoot = ((VisualCanvasGroup)documentRoot).getCanvas(0);
			}
			if (documentRoot instanceof Paintable)
			{
				Paintable paintable = (Paintable)documentRoot;
				// The image takes the paintable's width and height.
				image = ImageUtilities.checkoutImage( paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
				Graphics2D g2 = image.createGraphics();
				g2.setRenderingHints(VisualComponent.qualityHints);
				paintable.paint(g2, true);
				g2.dispose();
				if (documentRoot instanceof VisualComponent) ((VisualComponent)documentRoot).cache();
			}
			else
			{
				throw new RuntimeException( "The document was not a paintable document type: " + documentRoot.getClass().getName() );
			}
			
			return image;
		}
	    catch( Exception e )
	    {
            ErrorManager.println( e );
	    }
	    finally
	    {
			// Delete the temp files created, except audio resources.
			if (zipFileReader != null && zipFileReader.resourceMap != null)
			{
				Enumeration keys = zipFileReader.resourceMap.keys();
				while(keys.hasMoreElements())
				{
					Object key = keys.nextElement();
					Object value = zipFileReader.resourceMap.get( key );
					// Keys starting with "audio" are kept; File values are deleted directly and
					// URL values are first turned into files.
					if (key.toString().startsWith("audio"))
					{
						continue;
					}
					else if( value instanceof File )
					{
						File f = (File)value;
						f.delete();
					}
					else if( value instanceof URL)
					{
						File f = MiscFile.getFile( (URL)value );
						f.delete();
					}
				}
				// Cleared so later users of the reader see no entries pointing at deleted files.
				zipFileReader.resourceMap.clear();
			}
	    }
	    return image;
	}
}
