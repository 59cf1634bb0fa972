package com.t4l.xml;

import com.t4l.Application;
import com.t4l.debug.BuildInfo;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wraps an object in a document. For instance, to write to an interim format
 * you would wrap your data in one of these.
 */
public class XMLDocumentWrapper implements XMLSerializable, Nameable {
	XMLSerializable obj;
	String name = "Untitled";

	public XMLDocumentWrapper(XMLSerializable s) {
		obj = s;
	}

	/**
	 * @return float value for the internal version implied by the file.  If there is
	 * one.
	 */
	public static float getInternalVersion(XMLTag tag) {
		try {
			XMLTag root = tag;

			// walk up to the document root
			while (root.getParent().getParent().getParent() != null) root = root.getParent();

			float writtenVersion = 0;
			boolean hit = false;
			if (root.getTag("internal_version") != null) {
				writtenVersion = Float.parseFloat(root.getTag("internal_version").getValue());
			}
			else {
				for (int i = 0; i < root.getTagCount(); i++) {
					if ((writtenVersion == 0) && root.getTag(i).getName().equals("key") &&
							root.getTag(i).getValue().equals("internal_version")) {
						hit = true;
					}
					else if (writtenVersion == 0 && hit) {
						writtenVersion = Float.parseFloat(root.getTag(i).getValue());
					}
				}
			}
			return writtenVersion;
		}
		catch (Exception e) {
			ErrorManager.println(e);
			return 0;
		}
	}

	public XMLDocumentWrapper(XMLSerializable s, String name) {
		obj = s;
		setName(name);
	}

	/**
	 *
	 * @param s object
	 * @param name name of the document
	 * @param path save path stored in the document properties
	 */
	public XMLDocumentWrapper(XMLSerializable s, String name, String path) {
		obj = s;
		setName(name);

		if (s instanceof DocumentNode) {
			((DocumentNode) s).setValue("creator", new StringBuffer(String.valueOf(Application.getApplicationName()))
				.append(" ").append(Application.getApplicationMinorVersion()).toString());
			((DocumentNode) s).setValue("creator_version", new Float(Application.getApplicationVersion()));
			((DocumentNode)s).setValue("creator_build", BuildInfo.buildNumber);
			((DocumentNode)s).setValue("save_path", path);
			((DocumentNode)s).setValue("internal_version", new Float(0.1F));
		}
		else throw new IllegalArgumentException(new StringBuffer(
				"Unknown serializable type, unable to set properties of object:").append(
				s.getClass()).toString());
	}

	public String getName() {
		if (obj instanceof Nameable) return ((Nameable)obj).getName();
		return name;
	}

	public boolean isRenameable() {
		if (obj instanceof Nameable) return ((Nameable)obj).isRenameable();
		return true;
	}

	public boolean setName(String s) {
		if (obj instanceof Nameable) return ((Nameable)obj).setName(s);
		name = s;
		return true;
	}

	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		out.println(new StringBuffer(String.valueOf(offset)).append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").toString());
		out.println(new StringBuffer(String.valueOf(offset)).append("<!DOCTYPE document PUBLIC \"-//Example Vendor//DTD DOC 1.0//EN\" \"http://www.vendor.example/dtd/doc.dtd\">").toString());

		Hashtable properties = new Hashtable();
		addSystemProperty("java.vm.version", properties);
		addSystemProperty("java.vm.vendor", properties);
		addSystemProperty("os.name", properties);
		addSystemProperty("os.version", properties);
		addSystemProperty("user.name", properties);
		addSystemProperty("user.country", properties);
		addSystemProperty("user.language", properties);
		outputXML(properties, out, offset);

    	out.println(new StringBuffer(String.valueOf(offset)).append("<document>").toString());
    	// readers find the kind of document in the <type> tag right below <document>
    	if (obj instanceof DocumentNode)
    		out.println(new StringBuffer(String.valueOf(offset)).append("\t<type>").append(((DocumentNode) obj).getXMLObjectType()).append("</type>").toString());

    	obj.outputXML(out, new StringBuffer(String.valueOf(offset)).append("\t").toString(), rm);

    	out.println(new StringBuffer(String.valueOf(offset)).append("</document>").toString());
	}

	public static void addSystemProperty(String property, Hashtable table) {
		if (System.getProperty(property) != null) table.put(property, System.getProperty(property));
	}

	public static void outputXML(Hashtable properties, PrintStream out, String offset) {
		Enumeration e = properties.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			Object v = properties.get(k);
			out.println(new StringBuffer(String.valueOf(offset)).append("<!-- ")
			    .append(k).append(" = ").append(v).append(" -->").toString());
		}
	}
}
