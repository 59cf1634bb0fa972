package com.t4l.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference that equals any other WeakReferenceKey to the same object, so it can
 * stand for its object in lists of listeners (<code>contains</code>, <code>remove</code>)
 * without keeping the object alive.
 */
public class WeakReferenceKey extends WeakReference {
	private final int hash;

	public WeakReferenceKey(Object referent) {
		super(referent);
		hash = referent == null ? 0 : System.identityHashCode(referent);
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof WeakReferenceKey))
			return false;
		Object mine = get();
		return mine != null && mine == ((WeakReferenceKey) obj).get();
	}

	public int hashCode() {
		return hash;
	}
}
