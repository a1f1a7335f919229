/*
 * Loads glyph textures for a bitmap font and maps characters to them. Two pairs of parallel
 * structures drive it: valid with names, and dingsValid with dingNames. A character's position in
 * the string picks the name at the same index. The constructor fills both texture lists from
 * base/name.png through the TexMex cache, in array order, so getTextureIndex gives the index into
 * the matching list.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class imGDXFont {
	private String base = "font";
	/**
	 * Position here selects the entry in names; for example, baseFromChar('?') finds index 48 and
	 * returns "questionmark".
	 */
	public String valid = "abcdefghijklmnopqrstuvwxyz0123456789/'*:,-!>[(<.?\"]);/~_#";
	public String[] names = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "slash", "apostrophe", "asterisk", "colon", "comma", "dash", "exclamationmark", "greaterthan", "leftangle", "leftbracket", "lessthan", "period", "questionmark", "quotationmark", "rightangle", "rightbracket", "semicolon", "slash", "twiddle", "twiddle", "hash"};
	public String dingsValid = "fcdklmt123456xhprs$!u|%";
	public String[] dingNames = {"char_R", "char_C", "char_D", "char_K", "char_L", "char_M", "char_T", "char_1", "char_2", "char_3", "char_4", "char_5", "char_6", "exitbutton", "helpbutton", "pawsbutton", "playbutton", "restartbutton", "tom-coin", "goldentom", "umbrella", "pipeofpeace", "teleport"};
	public imGDXTextureList texturelist = new imGDXTextureList();
	public imGDXTextureList dingTexturelist = new imGDXTextureList();

	public imGDXFont(String base){
		this.base = base;
		loadTextures();
		loadDingTextures();
	}
	
	public String baseFromChar(char ch) {
		int idx = P.Pos(ch, valid);
		return idx > -1 ? names[idx] : null; 
	}

	public void loadTextures() {
		// Clearing first keeps list indexes aligned with names when textures are reloaded.
		texturelist.clear();
		for(String glyphname : names) {
			String path = base + "/" + glyphname + ".png"; 
			TextureRegion tex = TexMex.getTextureRegion(path);
			texturelist.add(tex);
		}
	}

	public void loadDingTextures() {
		dingTexturelist.clear();
		for(String glyphname : dingNames) {
			String path = base + "/" + glyphname + ".png"; 
			TextureRegion tex = TexMex.getTextureRegion(path);
			dingTexturelist.add(tex);
		}
	}
	
	public int getTextureIndex(char c, boolean shifted) {
		// Returns -1 for a character that is not listed. For example, getTextureIndex('x', true)
		// gives 13, the exitbutton texture in the ding list.
		int pos = shifted ? P.Pos(c, dingsValid) : P.Pos(c, valid);
		return pos;
	}
	
	public imGDXTextureList getTextureList() {
		return texturelist;
	}
	
	public imGDXTextureList getDingTextureList() {
		return dingTexturelist;
	}
}
