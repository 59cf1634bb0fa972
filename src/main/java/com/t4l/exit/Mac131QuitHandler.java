package com.t4l.exit;

import com.t4l.OSTricks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hooks an ExitHandler into the Quit item of older Mac runtimes, through the
 * <code>com.apple.mrj</code> API, looked up by name. Off a Mac, or when that API is
 * missing, the constructor throws.
 */
class Mac131QuitHandler {

	Mac131QuitHandler(final ExitHandler handler) {
		if (!OSTricks.usingMac)
			throw new UnsupportedOperationException("The application menu exists only on Mac.");
		try {
			Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
			Class quitHandler = Class.forName("com.apple.mrj.MRJQuitHandler");
			Object proxy = Proxy.newProxyInstance(quitHandler.getClassLoader(), new Class[] {quitHandler},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("handleQuit"))
							handler.exit();
						return null;
					}
				});
			Method register = utils.getMethod("registerQuitHandler", new Class[] {quitHandler});
			register.invoke(null, new Object[] {proxy});
		} catch (Exception e) {
			throw new UnsupportedOperationException("No Mac quit handler API: " + e);
		}
	}
}
