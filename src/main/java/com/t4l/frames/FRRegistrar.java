package com.t4l.frames;

import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;

/**
 * The registrar of this application: a trial period registrar for its name and major
 * version. Since no registration code is accepted (see com.t4l.registrar.Code), the
 * program runs as a trial; once the trial has expired the program does not start.
 */
public class FRRegistrar extends TrialPeriodRegistrar {

	public static final FRRegistrar global = new FRRegistrar();

	protected FRRegistrar() {
		super();
	}

	public String getApplicationName() {
		return Frames.getApplicationName();
	}

	public int getApplicationVersion() {
		return (int) Frames.getApplicationMajorVersion();
	}

	public String getCompletionURL() {
		return Strings.Get("FRRegistrar.CompletionURL");
	}

	/**
	 * Shows the registration dialog and waits for it. If afterwards the program is still
	 * locked (the trial has expired and no valid code was entered) the program ends here.
	 */
	public void showDialog() {
		super.showDialog();
		if (isLockedDown() && !isRegistered()) {
			System.out.println("The trial period has expired; " + getApplicationName() + " will quit.");
			System.exit(0);
		}
	}
}
