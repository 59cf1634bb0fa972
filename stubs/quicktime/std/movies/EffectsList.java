/*
 * Stand-in for quicktime.std.movies.EffectsList of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: the effects list cannot be read.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class EffectsList extends QTObject {
	public EffectsList(int minSources, int maxSources, int flags) throws QTException {
		throw new StdQTException();
	}
}
