package com.t4l.swing.library;

import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The client of the media server, an online library of pictures, sounds and shapes sorted into
 * categories. The server's address is a setting, not a fixed address: the system property
 * "t4l.mediaserver.url", else the roaming preference "library.mediaserver.url", else the
 * default below; pointing it at a server on this machine is how the library is tried out.
 * <p>
 * A listing is an XML document whose root holds one element per entry:
 * <pre>
 * &lt;items&gt;
 *   &lt;item url="http://host/query?category=3" name="Animals" category_name="Animals" draggable="false"/&gt;
 *   &lt;item url="http://host/media/cat.png" name="Cat" thumbnail="http://host/thumbs/cat.png"/&gt;
 * &lt;/items&gt;
 * </pre>
 * Each entry becomes an ExtendedURL carrying every attribute; an address with a query (a "?")
 * is a category that lists further entries. The top listing is base + "query?category=" + a
 * category (empty for all), with the registration code.
 */
public class MediaServer
{
	public static final String DEFAULT_URL = "http://media.examplesoft.example/library/";

	static final Server server = new Server("t4l.mediaserver.url", "library.mediaserver.url", DEFAULT_URL);

	/** The base address in use. */
	public static String getBase()
	{
		return server.getBase();
	}

	/**
	 * The address of the listing of a category (all categories for null or "").
	 */
	public static String getQueryBase(String category)
	{
		return server.getQueryBase(category);
	}

	/**
	 * Asks the server once whether it answers (quickly; later calls give the same answer until
	 * the address setting changes).
	 */
	public static boolean isAvailable()
	{
		return server.isAvailable();
	}

	/** Whether the server has been asked yet. */
	public static boolean isTested()
	{
		return server.isTested();
	}

	/**
	 * Reads a listing. The two further arguments (a monitor and a cancel flag) may be null.
	 * Returns the entries as ExtendedURLs; an empty Vector when the listing cannot be read.
	 */
	public static Vector parseURL(URL url, Object monitor, Object cancellable)
	{
		return Server.parse(url, cancellable);
	}

	/**
	 * One online library with a configurable address (the media server, the online picture
	 * library).
	 */
	static class Server
	{
		final String propertyKey;
		final String preferenceKey;
		final String defaultBase;
		Boolean available = null;
		/** The address the answer is for: a changed setting is asked again. */
		String testedBase = null;

		Server(String propertyKey, String preferenceKey, String defaultBase)
		{
			this.propertyKey = propertyKey;
			this.preferenceKey = preferenceKey;
			this.defaultBase = defaultBase;
		}

		String getBase()
		{
			String s = System.getProperty(propertyKey);
			if (s == null || s.length() == 0)
			{
				try
				{
					s = PreferenceManager.roaming.getString(preferenceKey, defaultBase);
				}
				catch (Throwable t)
				{
					s = defaultBase;
				}
			}
			if (s == null || s.length() == 0)
				s = defaultBase;
			if (!s.endsWith("/"))
				s = s + "/";
			return s;
		}

		String getQueryBase(String category)
		{
			StringBuffer sb = new StringBuffer(getBase());
			sb.append("query?category=");
			try
			{
				if (category != null)
					sb.append(URLEncoder.encode(category, "UTF-8"));
				String code = LibraryUtils.getRegistrationCode();
				if (code != null && code.length() > 0)
					sb.append("&regcode=").append(URLEncoder.encode(code, "UTF-8"));
			}
			catch (IOException e)
			{
			}
			return sb.toString();
		}

		synchronized boolean isTested()
		{
			return available != null && getBase().equals(testedBase);
		}

		boolean isAvailable()
		{
			String base = getBase();
			synchronized (this)
			{
				if (available != null && base.equals(testedBase))
					return available.booleanValue();
			}
			boolean ok = probe();
			synchronized (this)
			{
				available = Boolean.valueOf(ok);
				testedBase = base;
			}
			return ok;
		}

		/** Forgets the last answer, so the next isAvailable asks again (after a setting change). */
		synchronized void reset()
		{
			available = null;
		}

		boolean probe()
		{
			try
			{
				URL u = new URL(getQueryBase(""));
				URLConnection c = u.openConnection();
				c.setConnectTimeout(3000);
				c.setReadTimeout(5000);
				c.setUseCaches(false);
				if (c instanceof HttpURLConnection)
				{
					int code = ((HttpURLConnection) c).getResponseCode();
					((HttpURLConnection) c).disconnect();
					return code / 100 == 2;
				}
				InputStream in = c.getInputStream();
				in.close();
				return true;
			}
			catch (Throwable t)
			{
				return false;
			}
		}

		static Vector parse(URL url, Object cancellable)
		{
			Vector v = new Vector();
			if (url == null)
				return v;
			InputStream in = null;
			AuthenticatingURL au = null;
			try
			{
				au = new AuthenticatingURL(url);
				in = au.getInputStream();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
				factory.setValidating(false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Element root = builder.parse(in).getDocumentElement();
				NodeList items = root.getChildNodes();
				for (int i = 0; i < items.getLength(); i++)
				{
					if (cancellable instanceof com.t4l.Cancellable && ((com.t4l.Cancellable) cancellable).isCancelled())
						break;
					Node n = items.item(i);
					if (!(n instanceof Element))
						continue;
					Element e = (Element) n;
					String address = e.getAttribute("url");
					if (address == null || address.length() == 0)
						continue;
					URL target;
					try
					{
						target = new URL(url, address);
					}
					catch (IOException ex)
					{
						continue;
					}
					ExtendedURL eu = new ExtendedURL(target);
					NamedNodeMap attrs = e.getAttributes();
					for (int k = 0; k < attrs.getLength(); k++)
					{
						Node a = attrs.item(k);
						if (!a.getNodeName().equals("url") && a.getNodeValue() != null)
							eu.put(a.getNodeName(), a.getNodeValue());
					}
					String name = e.getAttribute("name");
					if (name != null && name.length() > 0)
						eu.setName(name);
					v.add(eu);
				}
			}
			catch (Exception e)
			{
				System.err.println("Unable to read the listing " + url + ": " + e);
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
				if (au != null)
					au.close();
			}
			return v;
		}
	}
}
