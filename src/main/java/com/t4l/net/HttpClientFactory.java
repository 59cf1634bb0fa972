package com.t4l.net;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;

public class HttpClientFactory {
  /**
   * Preference key that controlls whether or not to prompt the user for proxy
   * username and password if authentication fails.
   */
  public static final String SHOW_PROXY_DIALOG_KEY = "proxy.showAuthenticationDialog";

  /**
   * Return an HTTP client
   * @return the HTTP client
   */
  public static HttpClient getClient() {
	// A new client per call, carrying the current proxy credentials and proxy host. The
	// credentials may be null.
	AuthenticatingHttpClient httpClient = new AuthenticatingHttpClient();
	AuthScope authScope = getAuthScope();
	UsernamePasswordCredentials creds = getCredentials();

	httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

	if (authScope != null)
	  httpClient.getState().setProxyCredentials(authScope, creds);

	if (Proxy.isHttpProxyActive()) {
	  String host = Proxy.getHttpProxyHost();
	  int port = Proxy.getHttpProxyPort();

	  // The proxy is applied only with a non-empty host and a known port.
	  if (host != null && host.length() > 0 && port != -1)
		httpClient.getHostConfiguration().setProxy(host, port);
	}

	return httpClient;
  }

  /**
   * Get the Authentication scope, null if none.
   * @return the authentication scope
   */
  private static AuthScope getAuthScope() {
	boolean active = Proxy.isHttpProxyActive();
	String host = Proxy.getHttpProxyHost();
	int port = Proxy.getHttpProxyPort();

	// On Mac the proxy counts as active whenever host and port are set.
	if (OSTricks.usingMac && host != null && port != -1) {
	  active = true;
	  System.setProperty("Proxy.proxySet", "true");
	}

	if (active && host != null && port != -1) {
	  return new AuthScope(host, port);
	} else {
	  return null;
	}
  }

  /**
   * Get the current credential information.
   * @return the proxy credentials, null if none.
   */
  private static UsernamePasswordCredentials getCredentials() {
	String user = Proxy.getHttpProxyUser();
	String pass = Proxy.getHttpProxyPassword();

	// Both a user and a password are required.
	if (user == null || pass == null)
	  return null;

	// "DOMAIN\\user" names get NTLM credentials
	if (user.indexOf("\\") != -1) {
	  int slash = user.indexOf("\\");
	  String domain = user.substring(0, slash);
	  user = user.substring(slash + 1);

	  String computerName = "";
	  try {
		computerName = InetAddress.getLocalHost().getHostName();
	  } catch (Exception e) {
		computerName = "";
	  }

	  return new NTCredentials(user, pass, computerName, domain);
	}

	return new UsernamePasswordCredentials(user, pass);
  }

  private static final Object cred_lock = new Object();

  /**
   * Once true, no further prompts or credential retries happen for the rest of the process.
   */
  static boolean CREDENTIALS_RESET_THIS_SESSION = false;
  /**
   * When true, the prompt loop runs even after success and ends only when the dialog is not
   * confirmed.
   */
  private static boolean TESTING = false; // display user credentials pref panel
  // even with valid user/pass for debugging

  /**
   * An extension point that allows us to prompt for credentials should the HTTP
   * client fail authentication. It also retries the request with the new
   * credentials if the credentials are good.
   * 
   */
  static class AuthenticatingHttpClient extends HttpClient {
	public int executeMethod(HttpMethod method) throws IOException, HttpException {
	  // InvalidCredentialsException is passed on to the caller, so it does not lead to a prompt.
	  int status = 500;
	  try {
		status = super.executeMethod(method);
	  } catch (InvalidCredentialsException e) {
		throw e;
	  }

	  if (CREDENTIALS_RESET_THIS_SESSION) {
		return status;
	  }

	  if (!PreferenceManager.roaming.getBoolean(SHOW_PROXY_DIALOG_KEY, true))
		return status;

	  if (status == 407 || TESTING) {
		AuthScope authScope = getAuthScope();

		if (authScope == null) {
		  return status;
		}

		// prevent multiple prompts: only prompt once on many failures
		synchronized (cred_lock) {
		  UsernamePasswordCredentials c1 = (UsernamePasswordCredentials) getState().getProxyCredentials(authScope);
		  UsernamePasswordCredentials c2 = getCredentials();
		  // Stored credentials that differ from the client's are retried once without prompting.
		  // Retrying this way is how a thread picks up credentials entered by another thread's
		  // prompt.
		  if (!credsMatch(c1, c2) || CREDENTIALS_RESET_THIS_SESSION) {
			getState().setProxyCredentials(authScope, c2);
			status = super.executeMethod(method);
			System.err.println("Resetting proxy authentication: " + method.getURI().getHost() + " (status=" + status + ")");
			return status;
		  }

		  Runnable updateLookAndFeel = new Runnable() {
			public void run() {
			  Application.setLookAndFeel();
			}
		  };

		  try {
			SwingUtilities.invokeAndWait(updateLookAndFeel);
		  } catch (Exception e1) {
		  }
		  UserAuthDialog dlg = new UserAuthDialog(authScope.getHost());
		  String title = Strings.Get("prefsProxyUserAuthTitle");

		  Frame frame = WindowManager.getForemost();
		  if (frame == null)
			frame = new Frame();

		  do {
			// Starts at MAX_VALUE, so a dialog that never sets it ends the loop. Only a result of
			// 1 retries.
			int[] returnValue = { Integer.MAX_VALUE };
			Runnable runDialog = new ProxySettingsRunnable(dlg, frame, title, returnValue);

			StartupDialogManager.runDialog(runDialog); // blocks until the dialog returns

			if (returnValue[0] != 1)
			  break;

			// Credentials are read again through getCredentials after the dialog returns.
			UsernamePasswordCredentials newCreds = getCredentials();

			getState().setProxyCredentials(authScope, newCreds);
			status = super.executeMethod(method);
			System.err.println("Resetting proxy authentication: " + method.getURI().getHost() + " (status=" + status + ")");
		  } while (status == 407 || TESTING);

		  // Set even when the user cancels.
		  CREDENTIALS_RESET_THIS_SESSION = true;
		}
	  }
	  return status;
	}

	/**
	 * Both null counts as a match. Only user name and password are compared, and an exception
	 * counts as a mismatch.
	 */
	private boolean credsMatch(UsernamePasswordCredentials a, UsernamePasswordCredentials b) {
	  if (a == null && b == null)
		return true;
	  if (a == null || b == null)
		return false;
	  try {
		return a.getUserName().equals(b.getUserName()) && a.getPassword().equals(b.getPassword());
	  } catch (Exception e) {
		return false;
	  }
	}
  }

  /**
   * Writes the dialog result into the shared array because run cannot return a value. The caller
   * reads it after runDialog returns.
   */
  public static class ProxySettingsRunnable implements Runnable {
	protected int[] returnValue;
	private UserAuthDialog dialog;
	private Frame frame;
	private String title;

	public ProxySettingsRunnable(UserAuthDialog dialog, Frame frame, String title, int[] returnValue) {
	  this.dialog = dialog;
	  this.frame = frame;
	  this.title = title;
	  this.returnValue = returnValue;
	}
	public void run() {
	  returnValue[0] = dialog.showDialog(frame, title, true, false);
	}
  }

}
