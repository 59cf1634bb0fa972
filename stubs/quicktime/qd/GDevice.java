/*
 * Stand-in for quicktime.qd.GDevice of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no graphics device is ever made.
 */
package quicktime.qd;

import quicktime.QTObject;

public class GDevice extends QTObject {
	private GDevice() {
	}
}
