/*
 * Checks OGDLDocument: dotted paths address nested nodes for setValue and getValue, WriteOGDLFile
 * writes one node per line indented two spaces per depth, and ReadOGDLFile reads that form and
 * tab-indented text back. A file that cannot be written or read raises no exception, and the
 * document read from it has no values.
 */
package co.ellazo.junkyard;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OGDLDocumentTest {
	@Test
	public void dottedPathsSetReadAndReplace() {
		OGDLDocument doc = new OGDLDocument();
		doc.setValue("score.12", "900");
		doc.setValue("score.13", "50");
		doc.setValue("unlocked.1a", "yes");
		// Setting an existing path replaces its value rather than adding a sibling node.
		doc.setValue("score.12", "1000");
		assertEquals("1000", doc.getValue("score.12"));
		assertEquals("50", doc.getValue("score.13"));
		assertEquals("yes", doc.getValue("unlocked.1a"));
		// A path that was never set reads as "", at any depth.
		assertEquals("", doc.getValue("score.14"));
		assertEquals("", doc.getValue("nothing.here.at.all"));
	}

	@Test
	public void writtenFileReadsBackEqual() throws Exception {
		OGDLDocument doc = new OGDLDocument();
		doc.setValue("score.1", "900");
		doc.setValue("score.2", "75");
		doc.setValue("hiscore.player", "tom the \"cat\"");
		doc.setValue("a.b.c.d", "");
		File f = File.createTempFile("score", ".dat");
		f.deleteOnExit();
		OGDLDocument.WriteOGDLFile(f.getPath(), doc);
		String text = new String(Files.readAllBytes(f.toPath()));
		// Trace: score.1 = 900 is written as "score", "  1", "    900", at depths 0, 1 and 2 with
		// two spaces per level.
		assertEquals("score\n  1\n    900\n  2\n    75\n", text.substring(0, text.indexOf("hiscore")));

		OGDLDocument back = OGDLDocument.ReadOGDLFile(f.getPath());
		assertEquals("900", back.getValue("score.1"));
		assertEquals("75", back.getValue("score.2"));
		assertEquals("tom the \"cat\"", back.getValue("hiscore.player"));
		assertEquals("", back.getValue("a.b.c.d"));
		OGDLDocument.WriteOGDLFile(f.getPath(), back);
		// Rewriting the read-back document gives identical bytes, including the quoted name and
		// the empty value.
		assertEquals(text, new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void readsNestedAndSiblingNodesByIndentation() throws Exception {
		File f = File.createTempFile("nested", ".dat");
		f.deleteOnExit();
		// Here tabs are used as the indentation.
		Files.write(f.toPath(), "unlocked\n\t1a\n\t\tyes\nscore\n\t3\n\t\t120\n\t4\n\t\t5\n".getBytes());
		OGDLDocument doc = OGDLDocument.ReadOGDLFile(f.getPath());
		assertEquals("yes", doc.getValue("unlocked.1a"));
		assertEquals("120", doc.getValue("score.3"));
		assertEquals("5", doc.getValue("score.4"));
	}

	@Test
	public void unwritableOrMissingFilesDoNotThrow() {
		OGDLDocument doc = new OGDLDocument();
		doc.setValue("x", "1");
		// The directory does not exist; the write fails silently and the read yields a document
		// whose values are all "".
		OGDLDocument.WriteOGDLFile("/no/such/dir/score.dat", doc);
		assertEquals("", OGDLDocument.ReadOGDLFile("/no/such/dir/score.dat").getValue("x"));
	}
}
