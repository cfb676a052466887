/*
 * Tests ReadXML against small configuration files written to a temporary folder, each wrapped in a
 * lov-config element. They check both entry points: read(path), returning the SQL entries as a
 * list, and the path constructor followed by read(), returning an XMLObject keyed by SQL key with
 * its style file. The last test checks the exact NodeNotFoundException messages for missing,
 * repeated or empty sqls elements, and IOException for missing or malformed files.
 */
package com.alvelia.lov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadXMLTest {

	/**
	 * Template taking a key and a query; every entry gets the same description, headers and
	 * widths.
	 */
	private static final String SQL = "<sql key='%s'><description>d</description><col-header>Id,Name</col-header>"
			+ "<col-widths>10, 90</col-widths><query>%s</query></sql>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String config(String body) throws IOException {
		File f = tmp.newFile();
		// Writes UTF-8 bytes and returns the path, the form both ReadXML entry points take.
		Files.write(f.toPath(), ("<lov-config>" + body + "</lov-config>").getBytes("UTF-8"));
		return f.getPath();
	}

	private String twoSqls() {
		return "<sqls>" + String.format(SQL, "A", "select a from t") + String.format(SQL, "B", "select b from t where c = ?") + "</sqls>";
	}

	@Test
	public void readListsEverySqlEntry() throws IOException {
		List<SQLObject> list = new ReadXML().read(config(twoSqls()));
		assertEquals(2, list.size());
		// Entries come back in document order, so index 1 is key B, with headers and widths kept
		// as written, including the space in "10, 90".
		SQLObject b = list.get(1);
		assertEquals("B", b.getKey());
		assertEquals("Id,Name", b.getColHeader());
		assertEquals("10, 90", b.getColHeaderWidth());
		assertEquals("select b from t where c = ?", b.getQuery());
	}

	@Test
	public void readIntoXMLObjectKeepsStyleAndQueriesByKey() throws IOException {
		XMLObject styled = new ReadXML(config("<css-style file='my.css'/>" + twoSqls())).read();
		assertEquals("my.css", styled.getStyleFile());
		assertEquals("select a from t", styled.getQuery("A").getQuery());
		assertEquals(2, styled.getQueryCount());

		XMLObject plain = new ReadXML(config(twoSqls())).read();
		// With no css-style element the style file is an empty string, and an unknown key throws
		// NodeNotFoundException.
		assertEquals("", plain.getStyleFile());
		assertThrows(NodeNotFoundException.class, () -> plain.getQuery("C"));
	}

	@Test
	public void badConfigsAreRefused() throws IOException {
		String[][] cases = {
				{ "<css-style/>", "No <SQLS> tag found" },
				{ twoSqls() + twoSqls(), "Multiple <SQLS> tag not supported in this version" },
				{ "<sqls/>", "No child node(<SQL>) found" } };
		for(String[] c : cases) {
			String path = config(c[0]);
			assertEquals(c[1], assertThrows(NodeNotFoundException.class, () -> new ReadXML().read(path)).getMessage());
		}
		assertThrows(IOException.class, () -> new ReadXML().read(new File(tmp.getRoot(), "none.xml").getPath()));
		// The unclosed sqls element makes the file malformed, and both entry points report it as
		// IOException.
		String broken = config("<sqls>");
		assertThrows(IOException.class, () -> new ReadXML().read(broken));
		assertThrows(IOException.class, () -> new ReadXML(broken).read());
	}
}
