package com.t4l.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a main.xml document line by line and moves every canvas found inside a
 * chapter into its own temporary file. The rewritten main document, which
 * references each extracted canvas through a <key>source</key> entry, is
 * written to another temporary file.
 */

public class XMLCanvasGroupExtractor {

	InputStream srcXML;

	File newXML;

	/**
	 * @param is_actual the source XML
	 */
	public XMLCanvasGroupExtractor(InputStream is_actual) {
		srcXML = is_actual;
	}

	/**
	 * @return the temporary file holding the rewritten main document
	 */
	public File getFile() {
		return newXML;
	}

	/**
	 *
	 * @throws IOException
	 */
	public void extract() throws IOException {
		long start = System.currentTimeMillis();

		BufferedReader reader = new BufferedReader(new InputStreamReader(srcXML));

		newXML = File.createTempFile("xxx", ".tmp");		
		BufferedWriter mainXML = new BufferedWriter(new FileWriter(newXML));

		String line = null;
		int cnt = 0;
		StringBuffer buf = new StringBuffer();

		boolean hasChapter  = false;
		boolean isChild  = false;
		boolean isCanvas  = false;
		int childCnt = 0;
		BufferedWriter canvasXML = null;
		String internal_version = "0.1";

		while ((line = reader.readLine()) != null) {
			if (!hasChapter) hasChapter = line.indexOf("<type>chapter") != -1;

			isChild = line.indexOf("<child>") != -1;

			// canvases are only looked for once a chapter has been seen
			if (hasChapter) isCanvas = line.indexOf("<type>canvas") != -1;

			if (isChild) {
				write(mainXML, buf);
				mainXML.write(line);
				mainXML.newLine();
			}
			else {
				buf.append(line);
				buf.append("\n");
			}


			// rip out each canvas and write it to a new file
			if (isCanvas) {
				childCnt = 1;

				File canvasTemp = File.createTempFile("xxx", ".tmp");
				canvasXML = new BufferedWriter(new FileWriter(canvasTemp));

				mainXML.write(line);
				mainXML.newLine();
				mainXML.write("<key>source</key>");
				mainXML.newLine();
				mainXML.write(new StringBuffer("< file>").append(canvasTemp)
						.append("< /file>").toString());
				mainXML.newLine();

				// add document header
				canvasXML.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				canvasXML.newLine();
				canvasXML.write("<!DOCTYPE document PUBLIC \"-//Example Vendor//DTD DOC 1.0//EN\" \"http://www.vendor.example/dtd/doc.dtd\">");
				canvasXML.newLine();
				canvasXML.write("<document>");
				canvasXML.newLine();

				while ((line = reader.readLine()) != null) {
					// keep track of the sub page children
					cnt++;
					if (line.indexOf("<child>") != -1) childCnt++;
					if (line.indexOf("</child>") != -1) childCnt--;

					// if we have terminated, add to buffer to stash in the
					// parent doc
					if (childCnt == 0) {
						buf.append(line);
						buf.append("\n");
						break;
					}

					// dump out any children in the parent file buffer
					if (buf.length() > 0) write(canvasXML, buf);

					canvasXML.write(line);
					canvasXML.newLine();
				}

				canvasXML.write("</document>");
				canvasXML.newLine();
				canvasXML.close();
			}

			cnt++;
		}

		// flush out lingering main doc info
		write(mainXML, buf);
		mainXML.close();

		long t = System.currentTimeMillis() - start;
		System.out.println(new StringBuffer("Large File Canvas Extraction: ").append(t)
				.append("ms for ").append(cnt).append(" lines").toString());
	}

	private synchronized void write(BufferedWriter writer, StringBuffer buffer)
			throws IOException {
		int len = buffer.length();
		if (len > 0) {
			for(int i = 0; i < len; i++) {
				writer.write(buffer.charAt(i));
			}
			buffer.delete(0, len);
		}
		writer.flush();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			File test = new File("/Users/someone/Desktop/sample.frv_unpacked/main.xml");
			FileInputStream is = new FileInputStream(test);
			XMLCanvasGroupExtractor xt = new XMLCanvasGroupExtractor(is);
			xt.extract();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}


	public File[] getCanvasFiles() {
		return null;
	}

}
