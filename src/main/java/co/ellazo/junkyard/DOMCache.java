package co.ellazo.junkyard;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML into DOM documents; internal files are parsed once and kept by name. Comments are
 * dropped while parsing, whitespace text nodes are kept. A document that fails to parse gives
 * null.
 */
public class DOMCache {
	static private HashMap<String,Document> documents = new HashMap<String,Document>();

	static public Document getXMLDocument(String file) {
		Document doc = documents.get(file);
		if(doc == null) {
			doc = getStringXMLDocument(ConfigCache.gettextfile(file));
			if(doc != null)
				documents.put(file, doc);
		}
		return doc;
	}

	static public Document getStringXMLDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}
}
