package co.ellazo.junkyard;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration made of stacked XML documents; later layers override earlier ones on lookup.
 */
public class TConfig {
	private ArrayList<Document> fLayers = new ArrayList<Document>();
	private DOMNodeHash fNodeHash = new DOMNodeHash(); 
	private DOMAttrHash fAttrHash = new DOMAttrHash(); 
	
	public int getLayerCount() {
		return fLayers.size();
	}

	public boolean LoadString(String xml) {
		boolean loaded = false;
		Document doc = DOMCache.getStringXMLDocument(xml);
		
		if(doc != null) {
			fLayers.add(doc);
			loaded = true;
		}
		
		return loaded;
	}
	
	public boolean Load(String xml) {
		boolean loaded = false;
		Document doc = DOMCache.getXMLDocument(xml);
		
		if(doc != null) {
			fLayers.add(doc);
			loaded = true;
		}
		
		return loaded;
	}

	/**
	 * An index at or past the end appends, so the layer may land at a lower index than the one
	 * asked for.
	 */
	public void setLayer(int i, Document doc) {
		//if the layer doesn't exist, append to the end of the list.
		if(i >= fLayers.size()) {
			fLayers.add(doc);
		} else {
			fLayers.set(i, doc);
			fNodeHash.clear();
			fAttrHash.clear();
		}
	}
	
	public Document getLayer(int i) {
		return i >= fLayers.size() ? null : fLayers.get(i);
	}
	
	/**
	 * Walks one child level per path element from the document element, taking the first child
	 * with the matching name; null if any step misses.
	 */
	public Node PathExists(String[] path, Document doc) {
		Node x = doc.getDocumentElement();

		for (int i = 0; i < path.length; i++) {
			Node c = x.getFirstChild();
			while ((c != null) && (!c.getNodeName().equals(path[i]))) {
				c = c.getNextSibling();
			}

			if (c == null) {
				return null;
			}

			x = c;
		}

		return x;
	}
	
	/**
	 * The key includes the layer count, so adding a layer makes earlier cached lookups
	 * unreachable. Replacing a layer with setLayer keeps the count, so it clears the caches.
	 */
	public String getCacheKey(String nodepath) {
		return Integer.toHexString(fLayers.size()) + "!" + nodepath;
	}

	public String getAttrCacheKey(String nodepath, String attribute) {
		return Integer.toHexString(fLayers.size()) + "!" + nodepath + "/" + attribute;
	}

	
	public Node Exists(String path) {
		//try the cache first
		String cachekey = getCacheKey(path);
		Node node = fNodeHash.get(cachekey);
		
		if(node == null) {
			// Both "." and ":" separate path elements, so "a.b" and "a:b" find the same node.
			String pathlist[] = path.replace('.', ':').split(":");
			
			//search from top layer to bottom; return first match.
			for (int i = fLayers.size() - 1; i >= 0 ;  i--) {
				node = PathExists(pathlist, fLayers.get(i));
				if (node != null) {
					fNodeHash.put(cachekey, node);
					
					//randelem="true": pick a random non-text child
					if(!node.hasAttributes() || !node.hasChildNodes() || !attr(node, "randelem").equals("true")
							|| ((Element) node).getElementsByTagName("*").getLength() == 0) {
						return node;
					} else {
						// Children include whitespace text nodes; picking is retried until a
						// non-text node comes up. A node with no element child is returned itself.
						Node potential = node.getChildNodes().item(P.Random(node.getChildNodes().getLength()));

						while (potential.getNodeName().equals("#text") ) {
							potential = node.getChildNodes().item(P.Random(node.getChildNodes().getLength()));
						}

						return potential;
					}
				}
			}
		} else {
			//randelem="true": pick a random non-text child
			if(!node.hasAttributes() || !node.hasChildNodes() || !attr(node, "randelem").equals("true")
					|| ((Element) node).getElementsByTagName("*").getLength() == 0) {
				return node;
			} else {
				Node potential = node.getChildNodes().item(P.Random(node.getChildNodes().getLength()));

				while (potential.getNodeName().equals("#text") ) {
					potential = node.getChildNodes().item(P.Random(node.getChildNodes().getLength()));
				}

				return potential;
			}
		}
		return node;		
	}

	private String attr(Node node, String attrname) {
		Node aNode = node.getAttributes().getNamedItem(attrname);
		return aNode == null ? "" : aNode.getNodeValue();
	}

	
	/**
	 * Attribute nodes are cached under the layer count plus path; a miss, or a cached attribute of
	 * another node than the one the path gives now (a random pick), is searched again.
	 */
	public Node ExistsAttribute(String path, String attribute) {
		Node result = null;
		Node pnode = Exists(path);
		String attrcachekey;
		
		if (pnode != null) {
			attrcachekey = getAttrCacheKey(path, attribute);
			result = fAttrHash.get(attrcachekey);
			if(result != null && ((Attr) result).getOwnerElement() == pnode) {
				return result;
			}
			result = null;
			
			if(pnode.hasAttributes()) {
				for (int x = 0; x < pnode.getAttributes().getLength(); x++) {
					if (pnode.getAttributes().item(x).getNodeName()
							.equals(attribute)) {
						result = pnode.getAttributes().item(x);
						fAttrHash.put(attrcachekey, result);
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	public String getContent(String path) {
		Node node = Exists(path);
		String result = "";
		
		if(node != null) {
			result = node.getTextContent();
		}
		
		return result;
	}

	/**
	 * An empty element and a missing one both yield the default.
	 */
	public String getContentWithDefault(String path, String def) {
		String result = getContent(path);
		
		if("".equals(result)) {
			result = def;
		}
		
		return result;
	}
	

	public String getAttribute(String path, String attribute) {
		Node node = ExistsAttribute(path, attribute);
		String result = "";
		
		if(node != null) {
			result = node.getNodeValue();
		}
		
		return result;
	}
	
	public String getAttributeWithDefault(String path, String attribute, String def) {
		String result = getAttribute(path, attribute);
		
		if("".equals(result)) {
			result = def;
		}
		
		return result;
	}
}
