package com.t4l.doc;

/**
 * An object whose state can be overwritten with the state of another object of the same
 * kind, keeping its own identity (other objects may already point at it).
 */
public interface Assignable {

	/**
	 * Copies the state of <code>obj</code> into this object.
	 *
	 * @throws IllegalArgumentException if obj is not of a kind this object can take.
	 */
	public void assign(Object obj);
}
