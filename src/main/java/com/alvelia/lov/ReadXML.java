/*
 * Parses an LOV configuration XML file with a DOM parser into SQLObject entries, first checking
 * that the root holds exactly one <sqls> element with children. read(String) opens the named file
 * itself and returns a list, in document order, carrying each <sql> element's key, description,
 * column header, column widths and query. read() instead parses the stream opened by the filename
 * constructor, also takes the style file name from <css-style>, and returns an XMLObject whose map
 * is keyed by each entry's key. Both methods share the stream field and close and clear it when
 * they finish.
 */
package com.alvelia.lov;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReadXML {

	/**
	 * Shared by all instances: the static block sets its level and appender, and setLogLevel
	 * changes it for every instance at once.
	 */
	static transient Logger log =  Logger.getLogger(ReadXML.class);
	public static void setLogLevel(Level level){
		log.setLevel(level);
	}
		
	/**
	 * Stream that the read methods parse; it is set by the filename constructor or by
	 * read(String), and closed and set to null in each read method's finally block.
	 */
	private InputStream is;
	/**
	 * Reused on each loop pass in read(String); read() declares a local of the same name instead.
	 */
	private SQLObject sqlobject = null;  
	
	private static final String N_ROOT = "lov-config";
	private static final String N_STYLE = "css-style";
	private static final String N_SQLS = "sqls";
	private static final String N_SQL = "sql";
	private static final String N_QUERY = "query";
	private static final String N_DESCRIPTION = "description";
	private static final String N_HEADER = "col-header";
	private static final String N_HEADER_WIDTH = "col-widths";	
	private static final String A_STYLE_FILE = "file";	
	private static final String A_SQL_KEY = "key";
	
    static {
    	// Initialize logger for this class with default values defined in LoggerConfig
    	log.setLevel(LoggerConfig.level);
    	log.addAppender(LoggerConfig.appender);

    }

	public ReadXML(){
		
	}
	
	/**
	 * Opens the file at construction for a later read() call; an open failure is only printed, and
	 * the stream stays null.
	 */
	public ReadXML(String filename) {
		
		try {
			is = new FileInputStream(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any stream already held with the named file. Synchronized because the parse runs
	 * through the shared stream field.
	 */
	public synchronized List<SQLObject> read(String xmlFileName) throws IOException {
		List<SQLObject> xmlList = null;
		try {
			is = new FileInputStream(xmlFileName);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If the factory rejects any of the features set above, setFeature throws
			// ParserConfigurationException, which the catch below rethrows as IOException.
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(is);

			NodeList nl = null;
			NodeList sqlList = null;
			Element el = null;

			nl = doc.getElementsByTagName(N_ROOT);
			if (nl == null) {
				throw new NodeNotFoundException("lovconfig.xml is not in valid format");
			}

			// getElementsByTagName searches all descendants, so the first <lov-config> in document
			// order becomes the root.
			Element root = (Element) nl.item(0);
			nl = root.getElementsByTagName(N_SQLS);
			if (nl.getLength() == 0) {
				throw new NodeNotFoundException("No <SQLS> tag found");
			}
			log.debug("SQLs validation 1 [Node Found]: PASSED");

			if (nl.getLength() > 1) {
				throw new NodeNotFoundException("Multiple <SQLS> tag not supported in this version");
			}
			log.debug("SQLs validation 2 [Multiple Node Not Found]: PASSED");

			if (!nl.item(0).hasChildNodes()) {
				throw new NodeNotFoundException("No child node(<SQL>) found");
			}
			log.debug("SQLs validation 3 [Child Node Found]: PASSED");
			log.info("<SQL> tag validations passed.");

			xmlList = new ArrayList<SQLObject>();
			el = (Element) nl.item(0);

			// Finds <sql> elements at any depth below <sqls>, in document order.
			sqlList = el.getElementsByTagName(N_SQL);
			int stop = sqlList.getLength();
			for (int i = 0; i < stop; i++) {
				el = (Element) sqlList.item(i);
				sqlobject = new SQLObject();
				
				// Each <sql> must contain description, col-header, col-widths and query elements;
				// if one is absent, item(0) returns null and the call throws NullPointerException,
				// which is not wrapped as IOException.
				log.debug(el.getElementsByTagName(N_DESCRIPTION).item(0).getTextContent());
				log.debug(el.getElementsByTagName(N_HEADER).item(0).getTextContent());
				log.debug(el.getElementsByTagName(N_HEADER_WIDTH).item(0).getTextContent());
				log.debug(el.getElementsByTagName(N_QUERY).item(0).getTextContent());
				
				sqlobject.setKey(el.getAttribute(A_SQL_KEY));
				sqlobject.setDescription(el.getElementsByTagName(N_DESCRIPTION).item(0).getTextContent());
				sqlobject.setColHeader(el.getElementsByTagName(N_HEADER).item(0).getTextContent());
				sqlobject.setColHeaderWidth(el.getElementsByTagName(N_HEADER_WIDTH).item(0).getTextContent());
				sqlobject.setQuery(el.getElementsByTagName(N_QUERY).item(0).getTextContent());

				xmlList.add(sqlobject);
			}

		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (IOException e) {
			throw e;
		} finally {
			// If opening this file threw, the field still holds any earlier stream, such as one
			// from the constructor, and that stream is closed here instead.
			if (is != null) {
				is.close();
				is = null;
			}
		}
		return xmlList;
	}
   
	/**
	 * Needs the stream opened by the filename constructor, and one instance can serve only one
	 * call, because the finally block closes and clears that stream. Unlike read(String), it
	 * collects only the key, description and query of each entry.
	 */
	public synchronized XMLObject read() throws IOException {

		XMLObject xmlobj = new XMLObject();
		SQLObject sqlobject = null;

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(is);

			NodeList nl = null;
			NodeList sqlList = null;
			Element el = null;

			nl = doc.getElementsByTagName(N_ROOT);
			if (nl == null) {
				throw new NodeNotFoundException(
						"lovconfig.xml is not in valid format");
			}
			Element root = (Element) nl.item(0);

			// lookup the style tag
			el = (Element)root.getElementsByTagName(N_STYLE).item(0);
			// A missing <css-style> element, or one without a file attribute, leaves the style
			// file name empty.
			if(el != null && el.hasAttribute(A_STYLE_FILE)) {
				xmlobj.setStyleFile(el.getAttribute(A_STYLE_FILE));
				log.debug("Style file defined");
			}else{ 
				xmlobj.setStyleFile("");
				log.debug("No style file not defined");
			}
			log.info("Style file read. File name: "+ xmlobj.getStyleFile());
			
			// lookup the sqls tag
			nl = root.getElementsByTagName(N_SQLS);
			if (nl.getLength() == 0) {
				throw new NodeNotFoundException("No <SQLS> tag found");
			}
			log.debug("SQLs validation 1 [Node Found]: PASSED");
			
			if (nl.getLength() > 1) {
				throw new NodeNotFoundException("Multiple <SQLS> tag not supported in this version");
			}
			log.debug("SQLs validation 2 [Multiple Node Not Found]: PASSED");
			
			if (!nl.item(0).hasChildNodes()) {
				throw new NodeNotFoundException("No child node(<SQL>) found");
			}
			log.debug("SQLs validation 3 [Child Node Found]: PASSED");
			log.info("<SQL> tags validations passed.");

			Map<String, SQLObject> sqls = new HashMap<String, SQLObject>();
			el = (Element) nl.item(0);

			sqlList = el.getElementsByTagName(N_SQL);
			int stop = sqlList.getLength();
			for (int i = 0; i < stop; i++) {
				el = (Element) sqlList.item(i);
				sqlobject = new SQLObject();

				log.debug(el.getElementsByTagName(N_DESCRIPTION).item(0).getTextContent());
				log.debug(el.getElementsByTagName(N_QUERY).item(0).getTextContent());

				sqlobject.setKey(el.getAttribute(A_SQL_KEY));
				sqlobject.setDescription(el.getElementsByTagName(N_DESCRIPTION).item(0).getTextContent());
				sqlobject.setQuery(el.getElementsByTagName(N_QUERY).item(0).getTextContent());

				// Entries are keyed by the key attribute, so with two <sql key="a"> elements the
				// second put replaces the first. The map can therefore hold fewer entries than
				// there are <sql> elements.
				sqls.put(sqlobject.getKey(), sqlobject);
			}
			
			xmlobj.setSqls(sqls);

		} catch (SAXException e) {
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (IOException e) {
			throw e;
		} finally {
			is.close();
			is = null;
		}
		return xmlobj;
	}

}
