/*
 * Stand-in for the online libraries the program's library panel talks to: the media server
 * (com.t4l.swing.library.MediaServer, address setting: system property "t4l.mediaserver.url" or
 * roaming preference "library.mediaserver.url") and the online picture library
 * (com.t4l.swing.library.Pics4Learning, "t4l.pics4learning.url" / "library.pics4learning.url").
 * Their real servers cannot be reached from these machines; this small HTTP server serves a folder
 * of this machine in the listing format those clients read, so the library can be tried out.
 *
 * Usage: java com.t4l.standin.LibraryServer PORT FOLDER   (PORT 0 picks a free port)
 * then start the program with e.g. -Dt4l.mediaserver.url=http://HOST:PORT/
 *
 * Requests (relative to whatever base the client is given; any path prefix is accepted):
 *   .../query?category=C[&regcode=...]  the listing of the subfolder C of FOLDER ("" = FOLDER itself;
 *                                       a missing folder gives an empty listing). Subfolders are
 *                                       categories (their address has a query), files are items.
 *   .../media/PATH                      the file PATH of FOLDER (the download).
 *   .../thumbs/PATH                     a small PNG preview of the picture PATH of FOLDER (the
 *                                       "thumbnail" attribute of a picture's entry).
 * Searching is done by the clients themselves, through the listings.
 */
package com.t4l.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class LibraryServer implements HttpHandler {

	/** The largest width or height of a preview. */
	static final int THUMBNAIL_SIZE = 128;

	final File root;

	public LibraryServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
	}

	/**
	 * Starts a server for the folder on the port (0 for any free port), on every address of this
	 * machine. Stop it with stop(0); getAddress().getPort() gives the port in use.
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		if (!folder.isDirectory())
			throw new IOException("Not a folder: " + folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new LibraryServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java com.t4l.standin.LibraryServer PORT FOLDER");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		int port = server.getAddress().getPort();
		System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " on port " + port);
		System.out.println("Point the program at it with -Dt4l.mediaserver.url=http://HOST:" + port
				+ "/ (or -Dt4l.pics4learning.url=...), HOST being this machine's name.");
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
				send(exchange, 405, "text/plain", "Only GET and HEAD are served.\n".getBytes("UTF-8"));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			if (path == null)
				path = "/";
			int i;
			if (path.endsWith("/query")) {
				String category = getParameter(exchange.getRequestURI().getRawQuery(), "category");
				String raw = exchange.getRequestURI().getRawPath();
				String prefix = raw.substring(0, raw.length() - "/query".length());
				sendListing(exchange, prefix, category == null ? "" : category);
			} else if ((i = path.indexOf("/media/")) != -1) {
				sendFile(exchange, path.substring(i + "/media/".length()));
			} else if ((i = path.indexOf("/thumbs/")) != -1) {
				sendThumbnail(exchange, path.substring(i + "/thumbs/".length()));
			} else {
				send(exchange, 404, "text/plain", ("Not found: " + path + "\n").getBytes("UTF-8"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", ("Error: " + e + "\n").getBytes("UTF-8"));
		} finally {
			exchange.close();
		}
	}

	/** The file of the folder at a relative path, or null if it lies outside the folder. */
	File resolve(String relative) throws IOException {
		relative = relative.replace('\\', '/');
		while (relative.startsWith("/"))
			relative = relative.substring(1);
		File f = relative.length() == 0 ? root : new File(root, relative).getCanonicalFile();
		String r = root.getPath();
		String p = f.getPath();
		if (!p.equals(r) && !p.startsWith(r.endsWith(File.separator) ? r : r + File.separator))
			return null;
		return f;
	}

	/**
	 * Sends the listing of a category. Entry addresses are relative to the listing's address;
	 * the thumbnails' are absolute paths on this server (prefix: the raw path before "/query"),
	 * because the clients resolve them against the entry's address.
	 */
	void sendListing(HttpExchange exchange, String prefixPath, String category) throws IOException {
		File dir = resolve(category);
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items>\n");
		if (dir != null && dir.isDirectory()) {
			String prefix = trimSlashes(category);
			File[] files = dir.listFiles();
			if (files == null)
				files = new File[0];
			Arrays.sort(files);
			// categories first, then the items
			for (int pass = 0; pass < 2; pass++) {
				for (int a = 0; a < files.length; a++) {
					File f = files[a];
					if (f.isHidden() || f.getName().startsWith("."))
						continue;
					String rel = prefix.length() == 0 ? f.getName() : prefix + "/" + f.getName();
					if (pass == 0 && f.isDirectory()) {
						sb.append("  <item url=\"").append(xml("query?category=" + encodeParameter(rel)))
								.append("\" name=\"").append(xml(f.getName()))
								.append("\" category_name=\"").append(xml(f.getName()))
								.append("\" draggable=\"false\"/>\n");
					} else if (pass == 1 && f.isFile()) {
						sb.append("  <item url=\"").append(xml("media/" + encodePath(rel)))
								.append("\" name=\"").append(xml(nameWithoutSuffix(f.getName()))).append("\"");
						if (isPicture(f.getName()))
							sb.append(" thumbnail=\"").append(xml(prefixPath + "/thumbs/" + encodePath(rel))).append("\"");
						sb.append("/>\n");
					}
				}
			}
		}
		sb.append("</items>\n");
		send(exchange, 200, "text/xml; charset=UTF-8", sb.toString().getBytes("UTF-8"));
	}

	void sendFile(HttpExchange exchange, String relative) throws IOException {
		File f = resolve(relative);
		if (f == null || !f.isFile()) {
			send(exchange, 404, "text/plain", ("Not found: " + relative + "\n").getBytes("UTF-8"));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", getContentType(f.getName()));
		if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(f.length()));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, f.length());
		InputStream in = new FileInputStream(f);
		OutputStream out = exchange.getResponseBody();
		try {
			byte[] b = new byte[8192];
			int k;
			while ((k = in.read(b)) != -1)
				out.write(b, 0, k);
		} finally {
			in.close();
			out.close();
		}
	}

	void sendThumbnail(HttpExchange exchange, String relative) throws IOException {
		File f = resolve(relative);
		BufferedImage image = null;
		if (f != null && f.isFile()) {
			try {
				image = ImageIO.read(f);
			} catch (IOException e) {
				image = null;
			}
		}
		if (image == null) {
			send(exchange, 404, "text/plain", ("No picture: " + relative + "\n").getBytes("UTF-8"));
			return;
		}
		double scale = Math.min(1.0, Math.min((double) THUMBNAIL_SIZE / image.getWidth(),
				(double) THUMBNAIL_SIZE / image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", bytes);
		send(exchange, 200, "image/png", bytes.toByteArray());
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The decoded value of a parameter of a raw query, or null. */
	static String getParameter(String rawQuery, String name) throws UnsupportedEncodingException {
		if (rawQuery == null)
			return null;
		String[] pairs = rawQuery.split("&");
		for (int a = 0; a < pairs.length; a++) {
			int eq = pairs[a].indexOf('=');
			String key = eq == -1 ? pairs[a] : pairs[a].substring(0, eq);
			if (URLDecoder.decode(key, "UTF-8").equals(name))
				return eq == -1 ? "" : URLDecoder.decode(pairs[a].substring(eq + 1), "UTF-8");
		}
		return null;
	}

	static String encodeParameter(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Each segment of a path encoded for a URL path (spaces as %20). */
	static String encodePath(String path) throws UnsupportedEncodingException {
		String[] parts = path.split("/");
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < parts.length; a++) {
			if (a > 0)
				sb.append('/');
			sb.append(URLEncoder.encode(parts[a], "UTF-8").replace("+", "%20"));
		}
		return sb.toString();
	}

	static String trimSlashes(String s) {
		s = s.replace('\\', '/');
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	static String nameWithoutSuffix(String name) {
		int i = name.lastIndexOf('.');
		return i > 0 ? name.substring(0, i) : name;
	}

	static String suffix(String name) {
		int i = name.lastIndexOf('.');
		return i > 0 ? name.substring(i + 1).toLowerCase() : "";
	}

	static boolean isPicture(String name) {
		String s = suffix(name);
		return s.equals("png") || s.equals("jpg") || s.equals("jpeg") || s.equals("gif") || s.equals("bmp");
	}

	static String getContentType(String name) {
		String s = suffix(name);
		if (s.equals("png"))
			return "image/png";
		if (s.equals("jpg") || s.equals("jpeg"))
			return "image/jpeg";
		if (s.equals("gif"))
			return "image/gif";
		if (s.equals("bmp"))
			return "image/bmp";
		if (s.equals("wav"))
			return "audio/x-wav";
		if (s.equals("mp3"))
			return "audio/mpeg";
		if (s.equals("xml"))
			return "text/xml";
		String t = URLConnection.guessContentTypeFromName(name);
		return t == null ? "application/octet-stream" : t;
	}

	static String xml(String s) {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
