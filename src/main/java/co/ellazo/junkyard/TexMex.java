/*
 * Loads libGDX textures from internal files. Mipmapped ones are kept in a static map keyed by file
 * name, so repeat requests share one Texture. getTexture or isLoaded creates the map lazily, and
 * flush drops it. preLoad walks the element children of a config node and builds and loads a
 * sprite for each.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.HashMap;

import org.w3c.dom.Node;

public class TexMex {
	private static HashMap<String, Texture> textures = null;

	public static Texture getTexture(String filename) {
		TextureLoader.TextureParameter param = new TextureLoader.TextureParameter();
		param.genMipMaps = true; 
		Texture tex = null;

		if(textures == null) {
			textures = new HashMap<String, Texture>();
		}

		tex = textures.get(filename);

		if(tex == null) {
			// The true argument requests mipmaps, which the MipMapLinearNearest minification
			// filter set below relies on.
			tex = new Texture(Gdx.files.internal(filename), true);
			tex.setFilter(Texture.TextureFilter.MipMapLinearNearest, Texture.TextureFilter.Linear);
			textures.put(filename, tex);
		}


		return tex;
	}

	public static Texture getTextureNoCache(String filename) {
		// The texture is not stored in the map, so each call makes a new Texture that only the
		// caller holds.
		Texture tex = new Texture(Gdx.files.internal(filename));
		tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return tex;
	}

	public static TextureRegion getTextureRegion(String filename) {
		Texture tex = getTexture(filename);
		return new TextureRegion(tex);
	}
	
	public static boolean isLoaded(String filename) {
		Texture tex = null;

		if(textures == null) {
			textures = new HashMap<String, Texture>();
		}

		tex = textures.get(filename);
		
		return tex != null;
	}

	public static void flush() {
		// Drops the map without touching the textures it held. The next lookup starts a new empty
		// map, and files load again.
		textures = null;
	}
	
	private static String attr(Node node, String attrname) {
		Node aNode = node.getAttributes().getNamedItem(attrname);
		return aNode == null ? "" : aNode.getNodeValue();
	}


	public static void preLoad(TConfig config, String path) {
		Node nn = config.Exists(path);
		
		if(nn != null) {
			Node cc = nn.getFirstChild();
			
			while(cc != null) {
				// Whitespace between elements arrives as #text nodes, so skipping them leaves only
				// element children. Each child loads from path + "." + its name, which Exists
				// splits on dots.
				if(cc.getNodeName().equals("#text")) {
					cc = cc.getNextSibling();
					continue;
				}
				
				imGDXSprite spr = new imGDXSprite(null, "N", "sprites", "blank", "png", 1, false, true, false, false, false);
				spr.loadFromResource(config, path+"."+cc.getNodeName());
				
				cc = cc.getNextSibling();
			}
		}
		
	}
}
