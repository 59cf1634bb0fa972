package com.t4l.util;

/**
 * An object with a name that the user sees and may be able to change.
 */
public interface Nameable {

	public String getName();

	/**
	 * @return false if this object's name is fixed.
	 */
	public boolean isRenameable();

	/**
	 * @return true if the name was accepted.
	 */
	public boolean setName(String s);
}
