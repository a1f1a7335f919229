/*
 * A String stack built on imGenStack; one constructor fills it from another stack via copy.
 */
package co.ellazo.junkyard;

public class imStringStack extends imGenStack<String> {

	public imStringStack(imStringStack thing) {
		super();
		copy(thing);
	}
	public imStringStack() {
	
	}
}
