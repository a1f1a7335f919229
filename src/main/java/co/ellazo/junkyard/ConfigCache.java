package co.ellazo.junkyard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.HashMap;

/**
 * Caches the text of internal files by name, so each file is read from disk at most once per run.
 */
public class ConfigCache {

	static private HashMap<String,String> textfiles = null;

	//!!! TODO If we get more file types we'll want to do something
	//!!! better with this.
	static public String gettextfile(String filename) {
		if(textfiles==null)
			textfiles = new HashMap<String,String>();
		String tex = textfiles.get(filename);
		// A null lookup means not cached yet; the file is read and stored, so later calls skip the
		// read.
		if(tex==null) {
			FileHandle fileHandle = Gdx.files.internal(filename);
			tex = fileHandle.readString();
			textfiles.put(filename, tex);
		}
		return tex;
	}

	/**
	 * Only reports whether gettextfile already cached the file, and never triggers a load.
	 */
	static public boolean isLoaded(String filename) {
		if(textfiles==null)
			textfiles = new HashMap<String,String>();
		String tex = textfiles.get(filename);
		return tex != null;
	}

}
