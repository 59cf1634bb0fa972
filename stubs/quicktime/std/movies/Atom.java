/*
 * Stand-in for quicktime.std.movies.Atom of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: a plain atom reference.
 */
package quicktime.std.movies;

public class Atom {
	private final int atom;

	public Atom(int atom) {
		this.atom = atom;
	}
}
