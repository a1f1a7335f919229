package co.ellazo.junkyard;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * A tree of OGDL nodes addressed by dotted paths; a path's value is the single child of its last
 * node. Read from and written to the OGDL text form: one node a line, children indented below
 * their parent, names holding blanks or quotes written in double quotes.
 */
public class OGDLDocument {
	private OGDLNode root = new OGDLNode("");

	private OGDLNode find(String path, boolean create) {
		OGDLNode n = root;
		for (String step : path.split("\\.")) {
			n = n.Child(step, create);
			if (n == null)
				return null;
		}
		return n;
	}

	/**
	 * The value at the path, or "" when the path or its value is absent.
	 */
	public String getValue(String path) {
		OGDLNode n = find(path, false);
		if (n == null || n.Children().isEmpty())
			return "";
		return n.Children().get(0).Name();
	}

	public void setValue(String path, String value) {
		OGDLNode n = find(path, true);
		n.Children().clear();
		n.Children().add(new OGDLNode(value));
	}

	static private String quote(String name) {
		if (!name.isEmpty() && !name.matches(".*[\\s\"\\\\].*"))
			return name;
		return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
	}

	static private String unquote(String text) {
		if (!text.startsWith("\""))
			return text;
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() - 1) {
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
			}
			b.append(c);
		}
		return b.toString();
	}

	static private void write(StringBuilder out, OGDLNode node, String indent) {
		for (OGDLNode c : node.Children()) {
			out.append(indent).append(quote(c.Name())).append('\n');
			write(out, c, indent + "  ");
		}
	}

	private String Text() {
		StringBuilder out = new StringBuilder();
		write(out, root, "");
		return out.toString();
	}

	/**
	 * Builds a document from OGDL text; OGDLStack keeps the open nodes, from the root down to the
	 * last node read, each with its indentation.
	 */
	static private OGDLDocument Parse(String text) {
		OGDLDocument doc = new OGDLDocument();
		OGDLStack open = new OGDLStack();
		ArrayList<Integer> indents = new ArrayList<Integer>();
		open.Push(doc.root);
		indents.add(-1);
		for (String line : text.split("\r?\n")) {
			String name = line.trim();
			if (name.isEmpty())
				continue;
			int indent = line.indexOf(name.charAt(0));
			while (indents.get(indents.size() - 1) >= indent) {
				open.Pop();
				indents.remove(indents.size() - 1);
			}
			OGDLNode node = new OGDLNode(unquote(name));
			open.Peek().Children().add(node);
			open.Push(node);
			indents.add(indent);
		}
		return doc;
	}

	static public OGDLDocument ReadOGDLFile(String filename) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
			for (String line = in.readLine(); line != null; line = in.readLine())
				text.append(line).append('\n');
		} catch (Exception e) {
			return new OGDLDocument();
		}
		return Parse(text.toString());
	}

	/**
	 * Writes the document; a file that can't be written (a read-only working directory) is
	 * skipped, so callers carry on.
	 */
	static public boolean WriteOGDLFile(String filename, OGDLDocument doc) {
		try (FileWriter out = new FileWriter(filename)) {
			out.write(doc.Text());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
