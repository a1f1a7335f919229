package co.ellazo.junkyard;

import java.util.ArrayList;

public class TStringList extends ArrayList<String> {
	/**
	 * Joins entries with CRLF. The separator test compares by identity and checks the text so far,
	 * so an empty first entry leaves the next one with no separator.
	 */
	public String Text() {
		String result = "";
		
		for(int x = 0; x < size(); x++) {
			if(result != "") {
				result += (char) '\r';
				result += (char) '\n';
			}
			result += get(x) 
			;
		}
		
		return result;
	}
	
	/**
	 * Any run of CR or LF splits, so blank lines vanish.
	 */
	public void setText(String key) {
		String parts[] = key.split("[\r\n]+");
		
		//clear the list
		this.clear();
		
		for(int x = 0; x < parts.length; x++) {
			add(parts[x]);
		}
	}

	public int Count() {
		return size();
	}

}
