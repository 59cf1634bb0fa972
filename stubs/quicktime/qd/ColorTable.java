/*
 * Stand-in for quicktime.qd.ColorTable of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no color table is ever made.
 */
package quicktime.qd;

import quicktime.QTObject;

public class ColorTable extends QTObject {
	private ColorTable() {
	}
}
