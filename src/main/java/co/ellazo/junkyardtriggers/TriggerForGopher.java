package co.ellazo.junkyardtriggers;

import co.ellazo.junkyard.imObject;

/**
 * The gopher follows the critters' rules but stays where it popped up.
 */
public class TriggerForGopher extends TriggerForBird {
	@Override
	protected void triggerMove(imObject obj) {
	}
}
