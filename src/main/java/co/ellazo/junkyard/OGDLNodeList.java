/*
 * Named list type for OGDL nodes, adding nothing to ArrayList.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class OGDLNodeList extends ArrayList<OGDLNode> {
	private static final long serialVersionUID = 9046140409069935143L;

}
