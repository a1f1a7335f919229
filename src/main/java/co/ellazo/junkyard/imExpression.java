/*
 * Holds a boolean expression string tied to an object and to the cache that made it. eval calls
 * compile whenever the compiled flag is false, then calls evalCompiled. evalCompiled rebuilds the
 * three working stacks from the saved stacks whose names start with s, so each evaluation begins
 * from the same state, and then returns its result.
 */
package co.ellazo.junkyard;

public class imExpression {
	private imStringStack attributes = new imStringStack();
	private imStringStack operands = new imStringStack();
	private imBooleanStack results = new imBooleanStack();

	private imStringStack sAttributes = new imStringStack();
	private imStringStack sOperands = new imStringStack();
	private imBooleanStack sResults = new imBooleanStack();
	
	private boolean compiled = false;
	
	private imExpressionCache owner;
	
	private imObject obj;
	private String expression;
	
	public imExpression(imExpressionCache owner, 
			imObject obj,
			String expression) {
		this.owner = owner;
		this.obj = obj;
		this.expression = expression;
	}
	
	public imExpressionCache getOwner() {
		return owner;
	}


	public void setOwner(imExpressionCache owner) {
		this.owner = owner;
	}


	public imObject getObj() {
		return obj;
	}


	public void setObj(imObject obj) {
		this.obj = obj;
	}


	public String getExpression() {
		return expression;
	}


	public void setExpression(String expression) {
		this.expression = expression;
	}


	public boolean eval() {
		if(! compiled) {
			compile(expression);
		}
		
		return evalCompiled();
	}

	private boolean evalCompiled() {
		boolean result = false;

		// The working stacks are replaced rather than reused, so values left from an earlier run
		// do not carry over.
		attributes = new imStringStack(sAttributes);
		operands = new imStringStack(sOperands);
		results = new imBooleanStack(sResults);

		
		
		return result;
	}

	private void compile(String expr) {
	}
}
