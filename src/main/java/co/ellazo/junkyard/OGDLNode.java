package co.ellazo.junkyard;

/**
 * A node of an OGDL graph: a name and its ordered children.
 */
public class OGDLNode {
	private String name;
	private OGDLNodeList children = new OGDLNodeList();

	public OGDLNode(String name) {
		this.name = name;
	}

	public String Name() {
		return name;
	}

	public OGDLNodeList Children() {
		return children;
	}

	/**
	 * The first child with the given name, made and appended when there is none.
	 */
	public OGDLNode Child(String childName, boolean create) {
		for (OGDLNode c : children)
			if (c.name.equals(childName))
				return c;
		if (!create)
			return null;
		OGDLNode c = new OGDLNode(childName);
		children.add(c);
		return c;
	}
}
