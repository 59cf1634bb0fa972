package com.t4l.registrar;

import com.t4l.util.Strings;

/**
 * Checks registration codes. The scheme that valid codes follow is not part of this
 * program, so no code is accepted: every code gets an error message, and the program runs
 * in its trial period (see TrialPeriodRegistrar).
 */
public class Code {

	/**
	 * Returns null for a valid code, or the message that explains why it is not valid.
	 * No code is valid.
	 */
	public static String checkCode(String applicationName, int version, String code) {
		if (code == null || code.trim().length() == 0) {
			String s = Strings.Get("Code.NoCodeError");
			return s == null ? "No registration code was entered." : s;
		}
		String s = Strings.Get("Code.InvalidCodeError");
		return s == null ? "This registration code is not valid." : s;
	}
}
