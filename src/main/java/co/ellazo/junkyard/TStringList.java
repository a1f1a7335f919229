package co.ellazo.junkyard;

import java.util.ArrayList;

public class TStringList extends ArrayList<String> {
	/**
	 * Joins entries with CRLF, one separator between each two entries, empty ones included.
	 */
	public String Text() {
		String result = "";
		
		for(int x = 0; x < size(); x++) {
			if(x > 0) {
				result += '\r';
				result += '\n';
			}
			result += get(x) 
			;
		}
		
		return result;
	}
	
	/**
	 * Any run of CR or LF splits, so blank lines vanish.
	 */
	public void setText(String text) {
		String parts[] = text.split("[\r\n]+");
		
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
