package com.t4l.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.Guides;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The document of a file (shapes, bubbles, library items are read this way): the parser's main
 * tag is the root above the document, and the document's values are kept by its root.
 */
public class DocumentTagTest {

	@Test
	public void aParsersMainTagGivesTheComponentOfItsDocument() throws Exception {
		XMLTag root = new XMLParser("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<document>\n\t<type>canvas</type>\n"
			+ "\t<key>name</key>\n\t<string>Page</string>\n\t<key>width</key>\n\t<real>320.0</real>\n"
			+ "\t<key>height</key>\n\t<real>240.0</real>\n</document>\n").getTags();
		VisualComponent[] c = VisualComponent.createVisualComponent(root, new Hashtable(), false, null);
		assertNotNull(c);
		assertEquals(1, c.length);
		assertTrue(c[0] instanceof VisualCanvas);
		assertEquals("Page", c[0].getName());
		assertEquals(320, ((VisualCanvas) c[0]).getWidth());
	}

	@Test(timeout = 10000)
	public void aCanvasThatIsTheRootOfItsDocumentKeepsItsGuides() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 320, 240);
		Guides g = new Guides();
		canvas.setValue("guides", g);
		assertEquals(g, canvas.getValue("guides"));
		assertEquals(g, canvas.getDocument().getValue("guides"));
	}
}
