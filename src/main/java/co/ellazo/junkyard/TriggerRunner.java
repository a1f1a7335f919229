/*
 * Maps character names to built-in Trigger instances and forwards each call to the instance
 * registered under that name. Both run methods do nothing for a name with no entry.
 * hasCompiledTriggers tells a caller whether a name has one.
 */
package co.ellazo.junkyard;

import co.ellazo.junkyardtriggers.TriggerForBird;
import co.ellazo.junkyardtriggers.TriggerForCodger;
import co.ellazo.junkyardtriggers.TriggerForGopher;
import co.ellazo.junkyardtriggers.TriggerForLuiz;
import co.ellazo.junkyardtriggers.TriggerForMax;
import co.ellazo.junkyardtriggers.TriggerForRufus;
import co.ellazo.junkyardtriggers.TriggerForSnake;
import co.ellazo.junkyardtriggers.TriggerForSquirrel;
import co.ellazo.junkyardtriggers.TriggerForTom;
import co.ellazo.junkyardtriggers.TriggerForTom2;
import co.ellazo.junkyardtriggers.TriggerForTom3;

import java.util.HashMap;

public class TriggerRunner {

	/**
	 * Filled once in the constructor. Keys are lower case, and the lookup is case-sensitive, so
	 * the name passed in must match exactly.
	 */
	HashMap<String, Trigger> tmap = new HashMap<String, Trigger>();

	public TriggerRunner() {
		tmap.put("tom", new TriggerForTom());
		tmap.put("tom2", new TriggerForTom2());
		tmap.put("tom3", new TriggerForTom3());
		tmap.put("rufus", new TriggerForRufus());
		tmap.put("codger", new TriggerForCodger());
		tmap.put("max", new TriggerForMax());
		tmap.put("luiz", new TriggerForLuiz());
		tmap.put("gopher", new TriggerForGopher());
		tmap.put("bird", new TriggerForBird());
		tmap.put("squirrel", new TriggerForSquirrel());
		tmap.put("snake", new TriggerForSnake());
	}

	public boolean hasCompiledTriggers(String name) {
		// The constructor stores no null values, so a null result means the name has no entry.
		return tmap.get(name) != null;
	}

	public void runTriggers(String name, imObject obj) {
		Trigger t = tmap.get(name);
		
		if(t != null) {
			t.runTriggers(obj);
		}
	}
	
	public void runPollingTriggers(String name, imObject obj) {
		Trigger t = tmap.get(name);
		
		if(t != null) {
			t.runPollingTriggers(obj);
		}
	}
}
