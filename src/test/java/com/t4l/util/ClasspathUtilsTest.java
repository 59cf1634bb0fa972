package com.t4l.util;

import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

/** A15: the built-in Cool Shapes are found by listing a resource folder on the class path. */
public class ClasspathUtilsTest {
	@Test
	public void listsTheEntriesOfAFolderOnTheClassPath() throws Exception {
		URL[] urls = ClasspathUtils.listResources("com/t4l/util");
		boolean found = false;
		for (int i = 0; i < urls.length; i++) {
			if (urls[i].toString().endsWith("ClasspathUtilsTest.class"))
				found = true;
		}
		assertTrue(found);
	}
}
