package co.ellazo.junkyardtriggers;

import co.ellazo.junkyard.LevelGenerator;
import co.ellazo.junkyard.P;
import co.ellazo.junkyard.Trigger;
import co.ellazo.junkyard.imEvent;
import co.ellazo.junkyard.imObject;
import co.ellazo.junkyard.imParamArray;

/**
 * Critter rules. State lives in obj.Vars() (start: the appearance it was started on, expires: a
 * System.currentTimeMillis() value).
 */
public class TriggerForBird implements Trigger {
	public void runTriggers(imObject obj) {
		if (obj.isContinueProcessing()) {
			triggerStart(obj);
			if (obj.isContinueProcessing()) {
				triggerExpire(obj);
				if (obj.isContinueProcessing()) {
					triggerMove(obj);
				}
			}
		}
	}

	/**
	 * First pass of each appearance on the map: flushes the search cache so Tom's gophoid searches
	 * see this critter, and sets its expiry between the level generator's gopher duration_min and
	 * duration_max (ms). A critter put back among the transients after a catch comes back as the
	 * same object with its vars; each appearance gives it a new sprite and ID (an ID can come round
	 * again once higher ones have left the map), so the latch holds both.
	 */
	private void triggerStart(imObject obj) {
		String appearance = obj.ID()+"/"+System.identityHashCode(obj.Resource());
		if (!obj.Vars().getValue("start").equals(appearance)) {
			obj.ExecCommand("flush");
			LevelGenerator gen = obj.Map().getGenerator();
			long life = (long) (gen.getGopherDurationMin()+Math.random()*(gen.getGopherDurationMax()-gen.getGopherDurationMin()));
			obj.Vars().setValue("expires",Long.toString(System.currentTimeMillis()+life));
			new imEvent(obj,null,"start","start",new imParamArray());
			obj.Vars().setValue("start",appearance);
		}
	}

	private void triggerExpire(imObject obj) {
		if (System.currentTimeMillis()>P.StrToLong(obj.Vars().getValue("expires"))) {
			new imEvent(obj,null,"gone","gone",new imParamArray());
			obj.ExecCommand("vanish");
			obj.setContinueProcessing(false);
		}
	}

	protected void triggerMove(imObject obj) {
		obj.ExecCommand("follow random");
	}

	public void runPollingTriggers(imObject obj) {
	}
}
