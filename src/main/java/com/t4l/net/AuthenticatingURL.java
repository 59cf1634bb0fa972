/*
 * Fetches a URI, and for HTTP and HTTPS it picks either the Apache Commons HttpClient from
 * HttpClientFactory or a java.net URLConnection, based on a roaming preference, the platform and
 * static failure flags shared by all instances. connect() first checks the input cache and treats
 * a cache hit as status 200. Otherwise it runs the chosen client, and a non-200 result marks that
 * client failed and may trigger one retry with the other client. getInputStream() connects lazily
 * and, for HTTP with caching on, wraps the body in a CachedInputStream. disconnect() or abort()
 * releases the client and either closes or aborts that cache stream.
 */
package com.t4l.net;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.CachedInputStream;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;

// This class is a wrapper/replacement for URL
// It provides some convenient functions not available in the current implementation of URL
public class AuthenticatingURL {
  /**
   * An AuthenticatingURL is returned unchanged; a String, URL or URI is wrapped. A String or URL
   * that fails URI parsing, and any other type or null, yields null.
   */
  public static AuthenticatingURL create(Object objectUrl) {
    // if it is already an AuthenticatingURL then return it cast to one
    if (objectUrl instanceof AuthenticatingURL) {
      return (AuthenticatingURL) objectUrl;
    }
    // if it is a String, then create an AuthenticatingURL from it
    if (objectUrl instanceof String) {
      try {
        return new AuthenticatingURL((String) objectUrl);
      } catch (URISyntaxException e) {
      }
    }

    // if it is a URL, then create an AuthenticatingURL from it
    if (objectUrl instanceof URL) {
      try {
        return new AuthenticatingURL((URL) objectUrl);
      } catch (URISyntaxException e) {
      }
    }

    // if it is a URI, then create an AuthenticatingURL from it
    if (objectUrl instanceof URI) {
      return new AuthenticatingURL((URI) objectUrl);
    }
    return null;
  }

  /**
   * When true, HTTP fetches check and fill the input cache through CachedInputStream.
   */
  boolean usingCache = true;
/**
 * Preference values: the two "preferred" values can be swapped after a failure in useApacheClient,
 * while "apache_only" and "java_only" never are.
 */
public static final String CLIENT_KEY = "proxy.client";
public static final String CLIENT_APACHE_CLIENT_PREFERRED = "apache";
public static final String CLIENT_JAVA_CLIENT_PREFERRED = "java";
public static final String CLIENT_APACHE_CLIENT_REQUIRED = "apache_only";
public static final String CLIENT_JAVA_CLIENT_REQUIRED = "java_only";

  /**
   * A non-null value means connected while in Java-client mode (see isConnected).
   */
  URLConnection urlConnection;
  /**
   * The HttpClient used for this HTTP connection
   */
  HttpClient httpClient;
  /**
   * The GetMethod used for this HTTP connection
   */
  GetMethod get;
  /**
   * The status code of this connection. Is -1 prior to the connection being
   * made.
   */
  int status = -1;
  /**
   * Set by either connect path when it catches an exception; handleConnectError rethrows or logs
   * it.
   */
  Exception connectException = null;
  InputStream currentStream;
  URI uri;

  /**
   * The URL constructor also comes through here, so URL input gets the same escaping.
   */
  public AuthenticatingURL(String text) throws URISyntaxException {
	this(new URI(encodeString(text)));
  }
  /**
   * Escapes text before URI parsing: spaces become %20 and single quotes become %27, so "a b"
   * parses as "a%20b".
   */
  private static String encodeString(String text){
	text = MiscIO.replaceText(text,		  " ", "%20");
	text = MiscIO.replaceText(text, "'", "%27");
	return text;
  }

  public AuthenticatingURL(URL url) throws URISyntaxException {
	this(url.toString());
  }
  public AuthenticatingURL(URI uri) {
	this.uri = uri;
	// The client choice is fixed here and changes afterwards only in handleConnectError.
	isUsingApacheClient = useApacheClient();
  }

  boolean isUsingApacheClient = true;
  boolean isAborted = false;
  /**
   * Static, so after a failure every later instance whose preference is the matching "preferred"
   * value starts on the other client, until resetConnectionFailures.
   */
  static boolean javaClientFailed = false;
  static boolean apacheClientFailed = false;
  // time the fetch
  long timer = 0;
  /**
   * After a retry, timer holds the start of the retry, so this measures only the retry attempt.
   */
  long connectionTime = 0;

  // Connects to the URL but does NOT read the information.
  public void connect() throws HttpException, IOException {
	connect(false);
  }

  /**
   * isRetry is true only for the single call from handleConnectError, which caps a connect at two
   * attempts.
   */
  public void connect(boolean isRetry) throws HttpException, IOException {
	timer = System.currentTimeMillis();
	isAborted = false;
	hasCache = false;
	if (isHTTP() && usingCache) {
	  hasCache = CachedInputStream.hasInputCache(uri);
	}
	// A cache hit counts as success without opening any network connection.
	if (hasCache) {
	  status = 200;
	} else {
	  if (isUsingApacheClient) {
		doApacheClientConnect();
	  } else {
		doJavaClientConnect();
	  }
	}
	// Anything but exactly 200 is a failure here, for example a 404 or the -1 recorded when an
	// exception was caught.
	if (status != 200) {
	  handleConnectError(isRetry);
	}
	connectionTime = System.currentTimeMillis() - timer;
  }
  /**
   * Worked case: preference "apache", Apache returns 404 → apacheClientFailed is set →
   * useApacheClient now returns false → the choice flipped, so connect(true) retries with Java.
   * With "apache_only" the choice stays the same, so there is no retry. In that case a stored
   * HttpException or IOException is thrown; any other outcome is passed to ErrorManager and
   * connect returns with the failing status.
   */
  private void handleConnectError(boolean isRetry) throws HttpException, IOException {
	boolean retry = false;
	if (isUsingApacheClient) {
	  apacheClientFailed = true;
	} else {
	  javaClientFailed = true;
	}
	if (!isRetry) {
	  boolean wasUsingApacheClient = isUsingApacheClient;
	  isUsingApacheClient = useApacheClient();
	  if (isUsingApacheClient != wasUsingApacheClient) {
		retry = true;
	  }

	}
	if (retry) {
	  // Both handles are dropped so the retry starts unconnected and its "connect twice" check
	  // passes.
	  httpClient = null;
	  urlConnection = null;
	  System.out.println("Retrying URL: uri=" + uri);
	  System.out.println("Retrying URL: apache=" + isUsingApacheClient + " status=" + status + " / exception= " + connectException);
	  try {
		connect(true);
	  } finally {
		System.out.println("Retry complete: status=" + status);
	  }
	} else {
	  if (connectException instanceof HttpException) {
		throw (HttpException) connectException;
	  }
	  if (connectException instanceof IOException) {
		throw (IOException) connectException;
	  }
	  ErrorManager.println(connectException);
	}

  }

  /**
   * Errors are recorded in status (-1) and connectException rather than thrown, so that connect()
   * can decide whether to retry. Redirects are followed and authentication is enabled.
   */
  private void doApacheClientConnect() {
	if (httpClient != null) {
	  throw new IllegalArgumentException("Cannot connect twice. Client already in use.");
	}

	try {
	  httpClient = HttpClientFactory.getClient();
	  httpClient.getParams().setSoTimeout(SO_TIMEOUT);
		get = new GetMethod(uri.toString());
		get.setFollowRedirects(true);
		get.setDoAuthentication(true);
		status = httpClient.executeMethod(get);
	} catch (Exception e) {
	  status = -1;
	  connectException = e;
	}
  }

  /**
   * Ten-second socket read timeout, used by both clients.
   */
  private static final int SO_TIMEOUT = 10000;

  /**
   * Only connect() and getResponseCode() failures are caught; exceptions from toURL() and
   * openConnection() propagate to the caller.
   */
  private void doJavaClientConnect() throws IOException, MalformedURLException {
	if (urlConnection != null) {
	  throw new IllegalArgumentException("Cannot connect twice. Client already in use.");
	}
	urlConnection = uri.toURL().openConnection();
	// URLConnection.setReadTimeout exists only from Java 1.5 on.
	if (SystemConfiguration.getJavaVersion() >= 1.5) {
	  urlConnection.setReadTimeout(SO_TIMEOUT);
	}
	try {
	  urlConnection.connect();
	  if (urlConnection instanceof HttpURLConnection) {
		HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
		status = httpConnection.getResponseCode();

	  } else {
		// A non-HTTP connection, such as file:, counts as 200 once connect() succeeds.
		status = 200;
	  }
	} catch (Exception e) {
	  status = -1;
	  connectException = e;
	}
  }
  /**
   * Non-HTTP URIs always use the Java client. Example: no preference on Windows gives "java", and
   * if javaClientFailed is set this becomes "apache", so the method returns true.
   */
  private boolean useApacheClient() {
	if (!isHTTP()) {
	  return false;
	}
	String client = PreferenceManager.roaming.getString(CLIENT_KEY, null);

	// no preference set: default by platform
	if (StringUtils.isEmpty(client)) {
	  client = OSTricks.usingWindows ? CLIENT_JAVA_CLIENT_PREFERRED : CLIENT_APACHE_CLIENT_PREFERRED;
	}

	// a preferred client that already failed falls back to the other one
	if (client.equals(CLIENT_JAVA_CLIENT_PREFERRED) && javaClientFailed) {
	  client = CLIENT_APACHE_CLIENT_PREFERRED;
	} else if (client.equals(CLIENT_APACHE_CLIENT_PREFERRED) && apacheClientFailed) {
	  client = CLIENT_JAVA_CLIENT_PREFERRED;
	}

	if (CLIENT_APACHE_CLIENT_PREFERRED.equals(client) || CLIENT_APACHE_CLIENT_REQUIRED.equals(client)) {
	  return true;
	} else {
	  return false;
	}
  };
  /**
   * The scheme comparison ignores case; a URI with no scheme is not HTTP.
   */
  public boolean isHTTP() {
	String protocol = uri.getScheme();
	boolean isHttp = false;
	if ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
	  isHttp = true;
	}
	return isHttp;
  }
  public boolean isFile() {
	String protocol = uri.getScheme();
	boolean result = false;
	if ("file".equalsIgnoreCase(protocol)) {
	  result = true;
	}
	return result;
  }

  /**
   * Lets later instances go back to the preferred client.
   */
  public static void resetConnectionFailures() {
	javaClientFailed = false;
	apacheClientFailed = false;
  }
  public int getStatus() {
	return status;
  }

  // intentionally implement the function in URL
  public InputStream openStream() throws IOException {
	return getInputStream();
  }

  CachedInputStream cacheStream = null;
  boolean hasCache = false;

  /**
   * On a cache hit the CachedInputStream gets a null source, so no network call is made, and timer
   * restarts so the disconnect log covers only the read. On a miss the live response is wrapped so
   * that reading it fills the cache.
   */
  public InputStream getInputStream() throws IOException {
	if (isHTTP() && usingCache) {
	  hasCache = CachedInputStream.hasInputCache(uri);
	  if (hasCache) {
		timer = System.currentTimeMillis();
		cacheStream = new CachedInputStream(uri, null);
		currentStream = cacheStream;
	  } else {
		cacheStream = new CachedInputStream(uri, _getInputStream());
		currentStream = cacheStream;
	  }
	} else {
	  currentStream = _getInputStream();
	}
	return currentStream;
  }
  /**
   * Returns the body from whichever client isUsingApacheClient names now, which a retry inside
   * connect() may have switched.
   */
  private final InputStream _getInputStream() throws IOException {
	if (!isConnected()) {
	  connect();
	}

	if (isUsingApacheClient) {
	  return get.getResponseBodyAsStream();
	} else {
	  return urlConnection.getInputStream();
	}
  }

  /**
   * Only checks the handle belonging to the current mode.
   */
  public boolean isConnected() {
	if (isUsingApacheClient) {
	  if (httpClient != null) {
		return true;
	  }
	} else {
	  if (urlConnection != null) {
		return true;
	  }
	}
	return false;
  }

  /**
   * Setting isAborted makes disconnect skip the content-length lookup and timing log, and abort
   * the cache stream instead of closing it.
   */
  public void abort() {
	// flag the stream as aborted
	isAborted = true;
	// then try to gracefully abort the connection
	try {
	  if (get != null) {
		get.abort();
	  }
	} catch (Exception e) {
	}
	if (urlConnection != null && urlConnection instanceof HttpURLConnection) {
	  HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
	  httpConnection.disconnect();
	}
	try {
	  if (currentStream != null) {
		currentStream.close();
	  }
	} catch (IOException e) {
	}
	if (cacheStream != null) {
	  try {
		cacheStream.abort();
	  } catch (IOException e) {
	  }
	}
	// then clean it up just as though there was no interruption
	status = -1;
	disconnect();

  }
  public void close() {
	disconnect();
  }

  // closing a net connection is disconnecting
  public void disconnect() {
	// Read while the handles are still live; it stays -1 when aborted or on IOException.
	double contentLength = -1;
	if (!isAborted) {
	  try {
		contentLength = getContentLength();
	  } catch (IOException e1) {
	  }
	}
	if (get != null) {
	  get.releaseConnection();
	}
	httpClient = null;

	if (urlConnection != null) {
	  if (urlConnection instanceof HttpURLConnection) {
		HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
		httpConnection.disconnect();
	  }
	  urlConnection = null;
	}
	if (cacheStream != null) {
	  // The cache entry is kept only for a 2xx status on a connection that was not aborted; for
	  // example, a 404 aborts it.
	  if (status / 100 == 2 && !isAborted) {
		try {
		  cacheStream.close();
		} catch (IOException e) {
		}
	  } else {
		try {
		  cacheStream.abort();
		} catch (IOException e) {
		}
	  }
	}
	// getStatus reports -1 after disconnect.
	status = -1;
	currentStream = null;
	// Turns the start time into elapsed milliseconds.
	timer = System.currentTimeMillis() - timer;
	try {
	  if (!isAborted && isHTTP() && (Debugger.isDebugging() || PreferenceManager.roaming.getBoolean("log.url.times", false))) {
		if (df == null) {
		  df = new DecimalFormat();
		  df.setMaximumFractionDigits(2);
		  df.setGroupingUsed(false);
		}

		// Kilobytes with at most two decimals and no grouping, e.g. 1536 bytes → "1.5".
		String kb = df.format(contentLength / 1024);
		if (hasCache) {
		  System.out.println("URL Cached: Total:" + timer + "ms [" + uri + "]");
		} else {
		  System.out.println("URL Download: Connect:" + connectionTime + "ms Total:" + (timer) + "ms Size:" + kb + "kb [" + uri + "]");
		}
	  }
	} catch (Exception e) {
	}
  }

  /**
   * Shared formatter, created on the first timing log.
   */
  private static DecimalFormat df;
  // As URL
  public int getContentLength() throws IOException {
	return (int) getResponseContentLength();
  }

  /**
   * Connects first if needed; returns -1 when the current mode has no handle.
   */
  public long getResponseContentLength() throws IOException {
	if (!isConnected()) {
	  connect();
	}

	if (isUsingApacheClient) {
	  if (get != null) {
		return get.getResponseContentLength();
	  }
	} else {
	  if (urlConnection != null) {
		return urlConnection.getContentLength();
	  }
	}
	return -1;
  }
  public String getFile() {
	String uriText = uri.toString();
	int lastSlash = uriText.lastIndexOf("/");
	if (lastSlash > 0 && lastSlash < uriText.length()) {
	  return uriText.substring(lastSlash + 1, uriText.length());
	}
	return uriText;
  }

  public String toString() {
	return uri.toString();
  }
  public URI getURI() {
	return uri;
  }
  public boolean isUsingCache() {
	return usingCache;
  }
  /**
   * Takes effect on the next connect or getInputStream call.
   */
  public void setUsingCache(boolean usingCache) {
	this.usingCache = usingCache;
  }
}
