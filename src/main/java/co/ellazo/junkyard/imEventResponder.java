/*
 * Callback that receives the events an imEventNotifier passes on.
 */
package co.ellazo.junkyard;

public interface imEventResponder {
	public void imEventHandler(imEvent event);
}
