/*
 * Two hooks that TriggerRunner calls on an imObject, looked up by name.
 */
package co.ellazo.junkyard;

public interface Trigger {
	public void runTriggers(imObject obj);

	public void runPollingTriggers(imObject obj);	
}
