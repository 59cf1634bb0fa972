/*
 * Stand-in for quicktime.std.comp.Component of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A component of a type and subtype; the stand-in's movie exporter takes any (used only once the stand-in's QTSession
 * is open).
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;

public class Component extends QTObject {
	private final int subType;

	public Component(int type, int subType) throws QTException {
		this.subType = subType;
	}

	/** The stand-in's own: the subtype asked for. */
	public int getSubType() {
		return subType;
	}
}
