/*
 * Forwards every dispatched event to the single responder given at construction.
 */
package co.ellazo.junkyard;

public class imEventNotifier {

	public imEventResponder fEventResponder;
	
	public imEventNotifier(imEventResponder er) {
		this.fEventResponder = er;
	}

	public void dispatch(imEvent event) {
		fEventResponder.imEventHandler(event);
	}
}
