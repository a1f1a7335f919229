/*
 * A last-in, first-out stack of strings stored in a TStringList whose end is the top. Numbers and
 * booleans are pushed in string form, with booleans as "true" or "false". On an empty stack, Peek
 * and Pop return null and the boolean versions return false.
 */
package co.ellazo.junkyard;

public class imStack {

	private TStringList fItems;
	/**
	 * Returns the backing list itself, so changes made through it change the stack.
	 */
	public TStringList Items() { TStringList result  = fItems ; return result; }
	public void setItems(TStringList v) { fItems = v; }
	
	public imStack() {
		Empty();
	}
	
	public void Empty() {
		fItems = new TStringList();
	}
	
	public void Push(String i) {
		fItems.add(i);
	}

	public void Push(Boolean i) {
		String v;
		v = "false";
		if( i == true ) {
			v = "true";
		}
		fItems.add(v);
	}
	
	public void Push(int i) {
		String v = Integer.toString(i);
		fItems.add(v);
	}
	
	public void Push(double i) {
		String v = Double.toString(i);
		fItems.add(v);
	}
	
	public int Count() {
		int result = fItems.size();
		 return result;
	}
	
	public String Peek() {
		String result;
		result = null;
		if( Count() > 0 ) {
			result = fItems.get(fItems.size()-1);
		}		
		return result;
	}
	
	public String Pop() {
		String result;
		result = null;
		if( Count() > 0 ) {	
			result = fItems.get(fItems.size()-1);
			fItems.remove(fItems.size()-1);
		}
		return result;
	}
	
	public boolean PopBoolean() {
		boolean result;
		result = false;		
		if( Count() > 0 ) {
			// Only the exact string "true" counts as true, so "1" gives false, and the item is
			// popped either way.
			if( fItems.get(fItems.size()-1).equals("true") ) {
				result = true;
			}
			fItems.remove(fItems.size()-1);
		}
		return result;
	}
	
	public boolean PeekBoolean() {
		boolean result;
		result = false;		
		if( Count() > 0 ) {
			if( fItems.get(fItems.size()-1).equals("true") ) {
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Scans linearly from bottom to top, comparing with equals.
	 */
	public boolean Contains(String i) {
		boolean result;
		result = false;
		
		for(int x = 0; x < fItems.size(); x++) {
			if( fItems.get(x).equals(i) ) {
				result = true;
				break;
			}
		}
		
		return result;
	}




}
