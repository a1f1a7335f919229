package co.ellazo.junkyard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMCacheTest {
	@Test
	public void commentsAreDroppedAndWhitespaceTextStays() {
		Document doc = DOMCache.getStringXMLDocument("<root>\n  <!-- a note -->\n  <a>1</a>\n  <b/>\n</root>");
		StringBuilder names = new StringBuilder();
		for (Node c = doc.getDocumentElement().getFirstChild(); c != null; c = c.getNextSibling())
			names.append(c.getNodeName()).append(' ');
		assertEquals("#text a #text b #text ", names.toString());
	}

	@Test
	public void badXmlGivesNull() {
		assertNull(DOMCache.getStringXMLDocument("<root><a></root>"));
		assertNull(DOMCache.getStringXMLDocument(""));
	}
}
