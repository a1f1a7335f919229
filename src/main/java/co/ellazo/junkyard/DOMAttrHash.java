/*
 * Names a map from String keys to DOM Nodes; it adds nothing to HashMap.
 */
package co.ellazo.junkyard;

import java.util.HashMap;

import org.w3c.dom.Node;

public class DOMAttrHash extends HashMap<String,Node> {
	private static final long serialVersionUID = 6861482220977317741L;
}
