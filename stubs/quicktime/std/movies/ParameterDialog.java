/*
 * Stand-in for quicktime.std.movies.ParameterDialog of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no dialog can be shown.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.qd.Pict;
import quicktime.std.StdQTException;

public class ParameterDialog {
	private ParameterDialog() {
	}

	public static AtomContainer showParameterDialog(EffectsList effects, int flags, AtomContainer parameters, String title, Pict[] pictArray) throws QTException {
		throw new StdQTException();
	}
}
