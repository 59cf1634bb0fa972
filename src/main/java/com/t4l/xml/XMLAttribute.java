package com.t4l.xml;

/**
 * A name and value written inside a tag, like <code>version="1.0"</code>.
 */
public class XMLAttribute {
	final String name;
	final String value;

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return name + "=\"" + value + "\"";
	}
}
