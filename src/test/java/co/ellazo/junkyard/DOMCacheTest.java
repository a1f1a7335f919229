/*
 * Checks that DOMCache.getStringXMLDocument drops comments, keeps whitespace text and returns null
 * for bad or empty input, and that TConfig lookups see a replaced layer.
 */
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
		// Only one #text is expected before a, so the whitespace on both sides of the dropped
		// comment ends up in a single text node.
		assertEquals("#text a #text b #text ", names.toString());
	}

	@Test(timeout = 10000)
	public void configLookupsFollowARandomPickOfTextAndAReplacedLayer() {
		TConfig t = new TConfig();
		t.LoadString("<config><a randelem=\"true\"> x </a><b>1</b></config>");
		assertEquals(" x ", t.getContent("a"));
		assertEquals("1", t.getContent("b"));
		t.setLayer(0, DOMCache.getStringXMLDocument("<config><b>2</b></config>"));
		assertEquals("2", t.getContent("b"));
	}

	@Test
	public void badXmlGivesNull() {
		assertNull(DOMCache.getStringXMLDocument("<root><a></root>"));
		assertNull(DOMCache.getStringXMLDocument(""));
	}
}
