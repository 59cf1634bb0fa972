package com.t4l.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for messages and debugging.
 */
public class Reflection {

	/**
	 * Returns the name of the first static field of <code>c</code> (private ones included)
	 * whose value equals <code>value</code>, or the value's text when there is none. For
	 * example a token kind 13 in XMLParser is named "t_gt".
	 */
	public static String nameStaticField(Class c, Object value) {
		Class k = c;
		while (k != null) {
			Field[] fields = k.getDeclaredFields();
			for (int a = 0; a < fields.length; a++) {
				if (!Modifier.isStatic(fields[a].getModifiers()))
					continue;
				try {
					fields[a].setAccessible(true);
					Object v = fields[a].get(null);
					if (v != null && v.equals(value))
						return fields[a].getName();
				} catch (Exception e) {
					// an inaccessible field is skipped
				}
			}
			k = k.getSuperclass();
		}
		return String.valueOf(value);
	}
}
