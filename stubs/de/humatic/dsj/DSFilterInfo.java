/*
 * Stand-in for de.humatic.dsj.DSFilterInfo of DirectShow for Java, a native Windows host that these
 * machines lack. A plain description of a filter or file target; no DirectShow device exists here.
 */
package de.humatic.dsj;

public class DSFilterInfo {
	private final String name;
	private final String clsid;

	private DSFilterInfo(String name, String clsid) {
		this.name = name;
		this.clsid = clsid;
	}

	public String getName() {
		return name;
	}

	public String getCLSID() {
		return clsid;
	}

	/** The choice "render nothing". */
	public static DSFilterInfo doNotRender() {
		return new DSFilterInfo("do not render", "");
	}

	/** A target that writes to the given file. */
	public static DSFilterInfo createFileInfo(String path) {
		return new DSFilterInfo(path, "");
	}

	public String toString() {
		return "DSFilterInfo[" + name + "]";
	}
}
