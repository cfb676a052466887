/*
 * Reads a whole stream into a StringBuffer and writes a buffer to a file path, both as UTF-8, so
 * text copied through the two methods keeps its characters.
 */
package com.alvelia.lov;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

public class CreateRequiredFiles {

	static Logger log = Logger.getLogger(CreateRequiredFiles.class);
	private static final String ENCODING = "UTF-8";

	public StringBuffer readFile(InputStream stream) throws IOException {
		StringBuffer sbuff = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, ENCODING));
		// Reads 4096 chars at a time and appends only the len chars read, since the last chunk is
		// usually partial.
		char[] buf = new char[4096];
		int len;
		while((len = reader.read(buf)) != -1) {
			sbuff.append(buf, 0, len);
		}
		return sbuff;
	}

	public void writeFile(String path, StringBuffer sbuff) throws IOException {
		// FileOutputStream creates the file or truncates an existing one.
		Writer writer = new OutputStreamWriter(new FileOutputStream(path), ENCODING);
		try {
			writer.write(sbuff.toString());
		} finally {
			writer.close();
		}
		log.debug("File " + path + " created.");
	}
}
