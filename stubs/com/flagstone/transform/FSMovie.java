/*
 * Stand-in for com.flagstone.transform.FSMovie of Flagstone Transform SWF 2.x (no longer served by a
 * registry). A thin adapter over com.flagstone.transform.Movie of Transform 3.0.2: the file is
 * decoded by 3.0.2 and its objects are handed out, each ShowFrame wrapped in an FSShowFrame.
 */
package com.flagstone.transform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FSMovie {
	private final Movie movie;
	private final String path;

	/** Decodes the SWF file at the given path; any decoding failure is thrown. */
	public FSMovie(String path) throws Exception {
		this.path = path;
		movie = new Movie();
		movie.decodeFromFile(new File(path));
	}

	/** The objects of the movie in file order (header first), each ShowFrame as an FSShowFrame. */
	public ArrayList getObjects() {
		List objects = movie.getObjects();
		ArrayList list = new ArrayList(objects.size());
		for (int i = 0; i < objects.size(); i++) {
			Object obj = objects.get(i);
			if (obj instanceof ShowFrame)
				list.add(new FSShowFrame((ShowFrame) obj));
			else
				list.add(obj);
		}
		return list;
	}

	public String toString() {
		return "FSMovie: { file = " + new File(path).getName() + "; objects = " + movie.getObjects().size() + " }";
	}
}
