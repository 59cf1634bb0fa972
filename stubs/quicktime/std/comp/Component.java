/*
 * Stand-in for quicktime.std.comp.Component of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no component can be found.
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class Component extends QTObject {
	public Component(int type, int subType) throws QTException {
		throw new StdQTException();
	}
}
