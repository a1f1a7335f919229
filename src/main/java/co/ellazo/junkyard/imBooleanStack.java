/*
 * Stack of Boolean values built on imGenStack, with a constructor that fills it from another
 * stack.
 */
package co.ellazo.junkyard;

public class imBooleanStack extends imGenStack<Boolean> {

	public imBooleanStack(imBooleanStack thing) {
		copy(thing);
	}

	public imBooleanStack() {
	}
}
