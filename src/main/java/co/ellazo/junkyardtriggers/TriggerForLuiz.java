package co.ellazo.junkyardtriggers;

import co.ellazo.junkyard.Trigger;
import co.ellazo.junkyard.imEvent;
import co.ellazo.junkyard.imObject;
import co.ellazo.junkyard.imParamArray;

/**
 * Dog rules, the same for every dog. State lives in obj.State(), obj.Vars() (start, whimper) and
 * map var oldmusic. The only movement command is issued by the last rule.
 */
public class TriggerForLuiz implements Trigger {
	public void runTriggers(imObject obj) {
		if (obj.isContinueProcessing()) {
			triggerStart(obj);
			if (obj.isContinueProcessing()) {
				triggerCaught(obj);
				if (obj.isContinueProcessing()) {
					triggerHungry(obj);
					if (obj.isContinueProcessing()) {
						triggerNotHungry(obj);
						if (obj.isContinueProcessing()) {
							triggerFrenzyOn(obj);
							if (obj.isContinueProcessing()) {
								triggerEat(obj);
								if (obj.isContinueProcessing()) {
									triggerFrenzyOff(obj);
									if (obj.isContinueProcessing()) {
										triggerDanger(obj);
										if (obj.isContinueProcessing()) {
											triggerChase(obj);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void triggerStart(imObject obj) {
		if (!obj.Vars().getValue("start").equals("1")) {
			new imEvent(obj,null,"start","start",new imParamArray());
			obj.Vars().setValue("start","1");
		}
	}

	/**
	 * Tom on the dog's square while the map is running loses the level. A dog in frenzy does not
	 * catch. Stops the pass.
	 */
	private void triggerCaught(imObject obj) {
		if (obj.Map().Running()) {
			if (!obj.State().equals("frenzy")) {
				if (obj.proximityOf("behaviour=hero,alignment=good")<0.9) {
					new imEvent(obj,obj.Proximity(),"caught","caught",new imParamArray());
					obj.ExecCommand("set map.gamestate lost");
					obj.setContinueProcessing(false);
				}
			}
		}
	}

	private void triggerHungry(imObject obj) {
		if (obj.isHungry()) {
			if (obj.countObjects("behaviour=treasure")>0) {
				if (!obj.Vars().getValue("whimper").equals("1")) {
					new imEvent(obj,null,"hungry","hungry",new imParamArray());
					obj.Vars().setValue("whimper","1");
				}
			}
		}
	}

	private void triggerNotHungry(imObject obj) {
		if (obj.Vars().getValue("whimper").equals("1")) {
			if (!obj.isHungry()) {
				obj.Vars().setValue("whimper","0");
			}
		}
	}

	private void triggerFrenzyOn(imObject obj) {
		if (obj.State().equals("normal")) {
			if (obj.isHungry()) {
				if (obj.countObjects("behaviour=treasure")>0) {
					obj.setState("frenzy");
					new imEvent(obj,null,"frenzy","frenzy",new imParamArray());
				}
			}
		}
	}

	/**
	 * Eats the treasure on the dog's square and respawns it elsewhere, so it is not counted as
	 * collected.
	 */
	private void triggerEat(imObject obj) {
		if (obj.isHungry()) {
			if (obj.proximityOf("behaviour=treasure")<0.9) {
				obj.execFeed();
				obj.execRespawnObject(obj.Proximity());
			}
		}
	}

	private void triggerFrenzyOff(imObject obj) {
		if (obj.State().equals("frenzy")) {
			if (!obj.isHungry() || obj.countObjects("behaviour=treasure")==0) {
				obj.setState("normal");
			}
		}
	}

	/**
	 * Tom within 3 squares, and not on a pile or in spot, switches on the danger music (saving the
	 * current track in map var oldmusic) and issues slow. Tom's rules switch it off again.
	 */
	private void triggerDanger(imObject obj) {
		if (!obj.State().equals("frenzy")) {
			if (obj.proximityOf("behaviour=hero,alignment=good")<=3) {
				if (!obj.Map().Music().equals("resources.sounds.danger")) {
					if (!obj.Map().Music().equals("resources.sounds.catnipmusic")) {
						if (!obj.Proximity().State().equals("on_pile")) {
							if (!obj.Proximity().State().equals("spot")) {
								obj.Map().Vars().setValue("oldmusic",obj.EvalExpr("@map.music"));
								obj.Map().setMusic(obj.EvalExpr("resources.sounds.danger"));
								obj.ExecCommand("slow");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the nearest target (Tom, or food when hungry), or wanders when there is none.
	 */
	private void triggerChase(imObject obj) {
		if (obj.getNormalNearest()!=null || (obj.isHungry() && obj.countObjects("behaviour=treasure")>0)) {
			obj.ExecCommand("follow nearest");
		} else {
			obj.ExecCommand("follow random");
		}
	}

	public void runPollingTriggers(imObject obj) {
	}
}
