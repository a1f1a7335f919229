/*
 * Maps expression text to imExpression objects. On a hit, getExpression rebinds the cached entry
 * to the given object. On a miss, it returns a new expression without storing it.
 */
package co.ellazo.junkyard;

import java.util.HashMap;

public class imExpressionCache extends HashMap<String,imExpression> {

	private static final long serialVersionUID = -4392502988004982252L;

	public imExpression getExpression(imObject obj, String expression) {
		imExpression ex = get(expression); 
		
		if(ex == null) {
			ex = new imExpression(this, obj, expression);
		} else {
			ex.setObj(obj);
		}
		
		return ex;
	}
}
