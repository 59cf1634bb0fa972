/*
 * Stand-in for quicktime.std.sg.SGChannel of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no channel can be opened.
 */
package quicktime.std.sg;

import quicktime.QTObject;

public class SGChannel extends QTObject {
	SGChannel() {
	}
}
