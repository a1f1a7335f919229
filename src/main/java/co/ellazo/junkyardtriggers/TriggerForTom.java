/*
 * Runs a fixed, ordered list of rule checks against one game object each time runTriggers or
 * runPollingTriggers is called. The rules change the object's state, variables, speed and
 * alignment, change the map's score, lives and music, and raise named events. They share state
 * through the object's state string, its Vars() entries (catnip, spot, whimper, pile, start,
 * bonuspaid, sequence and the idle lists), and the map's Vars() entries powerup and oldmusic. Both
 * runners test isContinueProcessing() before every rule, so a rule that calls
 * setContinueProcessing(false) skips every rule after it in that pass. Order matters: earlier
 * rules settle state that later rules read in the same pass, and timed effects count down one step
 * per pass.
 */
package co.ellazo.junkyardtriggers;

import co.ellazo.junkyard.P;
import co.ellazo.junkyard.Trigger;
import co.ellazo.junkyard.imEvent;
import co.ellazo.junkyard.imObject;
import co.ellazo.junkyard.imParamArray;

/**
 * Declares no fields, so everything the rules read or write lives on the imObject and its map.
 */
public class TriggerForTom implements Trigger {
	/**
	 * Applies the event rules in a fixed order, rechecking the continue flag before each one. In
	 * this class the flag is cleared by the catnip pickups and refills, both 1up pickups, pile
	 * entry and exit opening. Moving a call changes which rules that cuts off. For example, a
	 * catnip pickup stops the countdown, spot, escape and win rules for that pass.
	 */
	public void runTriggers(imObject obj) {
		if (obj.isContinueProcessing()) {
			// The frustration rules run first so every later rule in the pass sees the normal or
			// frustrated state they settle.
			triggerBecomeFrustrated(obj);
			if (obj.isContinueProcessing()) {
				triggerBecomeCalm(obj);
				if (obj.isContinueProcessing()) {
					// DemoWanderTreasure runs before DemoWander, and the second rule rechecks
					// getDestination. It therefore issues its own choose command only if the first
					// still left the object with no destination.
					triggerDemoWanderTreasure(obj);
					if (obj.isContinueProcessing()) {
						triggerDemoWander(obj);
						if (obj.isContinueProcessing()) {
							triggerStart(obj);
							if (obj.isContinueProcessing()) {
								triggerHailmary(obj);
								if (obj.isContinueProcessing()) {
									triggerHungry(obj);
									if (obj.isContinueProcessing()) {
										triggerNotHungry(obj);
										if (obj.isContinueProcessing()) {
											triggerFollowGophoid(obj);
											if (obj.isContinueProcessing()) {
												triggerGophoidClose(obj);
												if (obj.isContinueProcessing()) {
													triggerTurnOffDanger(obj);
													if (obj.isContinueProcessing()) {
														triggerTurnOffCatnipMusic(obj);
														if (obj.isContinueProcessing()) {
															triggerTurnOffDangerSpot(obj);
															if (obj.isContinueProcessing()) {
																triggerTeleportOn(obj);
																if (obj.isContinueProcessing()) {
																	// CatnipOn decrements before CatnipOff tests, so the
																	// final tick and the shutdown happen in one pass.
																	// From catnip 20, nineteen passes take it down to 1,
																	// and CatnipOff ends catnip in that nineteenth pass.
																	triggerCatnipOn(obj);
																	if (obj.isContinueProcessing()) {
																		triggerCatnipOff(obj);
																		if (obj.isContinueProcessing()) {
																			triggerOnCatnipCoin(obj);
																			if (obj.isContinueProcessing()) {
																				triggerReCatnipCoin(obj);
																				if (obj.isContinueProcessing()) {
																					triggerOnCatnip(obj);
																					if (obj.isContinueProcessing()) {
																						triggerOnCatnipFirst(obj);
																						if (obj.isContinueProcessing()) {
																							triggerReCatnip(obj);
																							if (obj.isContinueProcessing()) {
																								triggerOneUp(obj);
																								if (obj.isContinueProcessing()) {
// OnSpotCatnipCoin must run before OnSpotCoin, because it first tears down an active catnip effect
// before entering spot. It also overwrites map.var.powerup before OnSpotCoin reads it.
triggerOnSpotCatnipCoin(obj);
if (obj.isContinueProcessing()) {
triggerOnSpotCoin(obj);
if (obj.isContinueProcessing()) {
triggerOneUpCoin(obj);
if (obj.isContinueProcessing()) {
triggerCollectCoin(obj);
if (obj.isContinueProcessing()) {
triggerFlute(obj);
if (obj.isContinueProcessing()) {
triggerUmbrella(obj);
if (obj.isContinueProcessing()) {
triggerFluteCoin(obj);
if (obj.isContinueProcessing()) {
triggerUmbrellaCoin(obj);
if (obj.isContinueProcessing()) {
// The spot countdown uses the same decrement-then-test pairing as catnip: SpotOn ticks, then
// SpotOff ends it when it reaches 1.
triggerSpotOn(obj);
if (obj.isContinueProcessing()) {
triggerSpotOff(obj);
if (obj.isContinueProcessing()) {
triggerSpotTreasure(obj);
if (obj.isContinueProcessing()) {
triggerSpotExit(obj);
if (obj.isContinueProcessing()) {
triggerCatnipAchievement(obj);
if (obj.isContinueProcessing()) {
triggerSpotCollision(obj);
if (obj.isContinueProcessing()) {
triggerSpotCatnip(obj);
if (obj.isContinueProcessing()) {
triggerSpotOneup(obj);
if (obj.isContinueProcessing()) {
triggerOnSpot(obj);
if (obj.isContinueProcessing()) {
triggerOnSpotCatnip(obj);
if (obj.isContinueProcessing()) {
triggerStartTurn(obj);
if (obj.isContinueProcessing()) {
triggerAttacking(obj);
if (obj.isContinueProcessing()) {
// The escape rules set state escaped before LevelWon runs later in the chain, so escaping and
// winning can both happen in the same pass.
triggerLastEscape(obj);
if (obj.isContinueProcessing()) {
triggerLastEscapeSpot(obj);
if (obj.isContinueProcessing()) {
triggerOffPile(obj);
if (obj.isContinueProcessing()) {
triggerTurnOffDangerPile(obj);
if (obj.isContinueProcessing()) {
triggerUserAutoMove(obj);
if (obj.isContinueProcessing()) {
triggerUserAutoMoveFrust(obj);
if (obj.isContinueProcessing()) {
triggerOnTreasure(obj);
if (obj.isContinueProcessing()) {
triggerOnPile(obj);
if (obj.isContinueProcessing()) {
// When this rule opens the exits it clears the continue flag, so LevelWon and LevelBonus do not
// run in that pass.
triggerNoTreasureNoTrapped(obj);
if (obj.isContinueProcessing()) {
triggerLevelWon(obj);
if (obj.isContinueProcessing()) {
triggerLevelBonus(obj);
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
}
}
}
}
/**
 * Moves only from normal to frustrated, so catnip, spot, on_pile and escaped states are never
 * turned into frustrated here.
 */
private void triggerBecomeFrustrated(imObject obj) {
if (obj.State().equals("normal")) {
if (obj.getFrustrated()) {
obj.setState("frustrated");
new imEvent(obj,null,"frustrated","frustrated",new imParamArray());
}
}
}
/**
 * Reverses the rule above once getFrustrated() is false and reissues follow destination. This
 * restores the movement that triggerUserAutoMoveFrust replaces with follow turn.
 */
private void triggerBecomeCalm(imObject obj) {
if (obj.State().equals("frustrated")) {
if (!obj.getFrustrated()) {
obj.setState("normal");
obj.ExecCommand("follow destination");
new imEvent(obj,null,"calm","calm",new imParamArray());
}
}
}
private void triggerDemoWanderTreasure(imObject obj) {
if (obj.Map().isDemoMode()) {
if (!obj.getDestination()) {
obj.ExecCommand("choose behaviour=treasure");
}
}
}
private void triggerDemoWander(imObject obj) {
if (obj.Map().isDemoMode()) {
if (!obj.getDestination()) {
obj.ExecCommand("choose alignment=neutral");
}
}
}
/**
 * Fires start and start2 once per object. The start var is set to "1" after the events, and any
 * other value lets the pair fire again.
 */
private void triggerStart(imObject obj) {
if (!obj.Vars().getValue("start").equals("1")) {
new imEvent(obj,null,"start","start",new imParamArray());
new imEvent(obj,null,"start2","start2",new imParamArray());
obj.Vars().setValue("start","1");
}
}
private void triggerHailmary(imObject obj) {
if (obj.isBlocked()) {
obj.getDestination();
}
}
/**
 * Raises hungry only while at least one treasure object remains. The whimper latch limits it to
 * once per hungry spell instead of every pass.
 */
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
/**
 * Clears the whimper latch once the object is no longer hungry, so the next hungry spell can raise
 * the event again.
 */
private void triggerNotHungry(imObject obj) {
if (obj.Vars().getValue("whimper").equals("1")) {
if (!obj.isHungry()) {
obj.Vars().setValue("whimper","0");
}
}
}
/**
 * While any gophoid is closer than 4 and the object is not in spot state, switches to follow
 * proximity. This runs every pass while in range, so chasebird is raised repeatedly.
 */
private void triggerFollowGophoid(imObject obj) {
if (obj.proximityOf("behaviour=gophoid")<4) {
if (!obj.State().equals("spot")) {
obj.ExecCommand("follow proximity");
new imEvent(obj,null,"chasebird","chasebird",new imParamArray());
}
}
}
/**
 * Below 0.9 the object "catches" the nearby gophoid by removing whatever Proximity() returns, then
 * feeds and awards 250. Spot state blocks this, matching the chase rule above.
 */
private void triggerGophoidClose(imObject obj) {
if (obj.proximityOf("behaviour=gophoid")<0.9) {
if (!obj.State().equals("spot")) {
obj.execRemoveObject(obj.Proximity());
obj.execFeed();
new imEvent(obj,null,"eaten","eaten",new imParamArray());
obj.ExecCommand("achieve caught");
new imEvent(obj,null,"gulp","gulp",new imParamArray());
// The new score is built by evaluating expression text against the current score. For example,
// 1000 yields "1250" here. Every score and lives change in this class uses the same pattern.
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+250")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
}
}
}
/**
 * Restores the saved track once the danger music is playing and the nearest evil object is more
 * than 3 away. The track is read from map var oldmusic, which the catnip pickups write before
 * switching music.
 */
private void triggerTurnOffDanger(imObject obj) {
if (obj.Map().Music().equals("resources.sounds.danger")) {
if (obj.proximityOf("alignment=evil")>3) {
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
}
}
}
/**
 * Restores oldmusic whenever the catnip track is still playing but the state has left catnip, for
 * example after a spot pickup ended catnip.
 */
private void triggerTurnOffCatnipMusic(imObject obj) {
if (obj.Map().Music().equals("resources.sounds.catnipmusic")) {
if (!obj.State().equals("catnip")) {
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
}
}
}
private void triggerTurnOffDangerSpot(imObject obj) {
if (obj.Map().Music().equals("resources.sounds.danger")) {
if (obj.State().equals("spot")) {
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
}
}
}
/**
 * A collision is matched here by Behaviour(), not Name(), so any object with teleport behaviour
 * triggers it.
 */
private void triggerTeleportOn(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Behaviour().equals("teleport")) {
obj.ExecCommand("achieve teleport");
obj.execTeleport();
obj.ExecCommand("flush");
}
}
}
private void triggerCatnipOn(imObject obj) {
if (obj.State().equals("catnip")) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))>1) {
obj.Vars().setValue("catnip",obj.EvalExpr("@var.catnip-1"));
}
}
}
/**
 * Fires when the counter is below 2, which after whole-number ticks means 1. It zeroes the
 * counter, returns to normal and restores the saved music. It also drops both speed increments
 * from the 0.35 used during catnip back to 0.21.
 */
private void triggerCatnipOff(imObject obj) {
if (obj.State().equals("catnip")) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))<2) {
obj.Vars().setValue("catnip","0");
obj.setState("normal");
new imEvent(obj,null,"paint","paint",new imParamArray());
new imEvent(obj,null,"state_change","Manual state change",new imParamArray());
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.21")));
obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.21")));
}
}
}
/**
 * Starts catnip from a collected powerup coin only when no catnip is active (counter below 1).
 * Clearing map powerup keeps the coin from being used twice. Clearing the continue flag stops
 * CatnipOn from ticking the fresh count of 20 in this pass.
 */
private void triggerOnCatnipCoin(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))<1) {
if (obj.Eval("map.var.powerup eq \"catnip\"")) {
obj.setAlignment("good");
obj.ExecCommand("flush");
obj.Map().Vars().setValue("powerup","\"\"");
obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.35")));
obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.35")));
obj.Vars().setValue("catnip","20");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));
new imEvent(obj,null,"catnip","catnip!",new imParamArray());
new imEvent(obj,null,"catnip2","catnip2",new imParamArray());
obj.setState("catnip");
new imEvent(obj,null,"paint","paint",new imParamArray());
// oldmusic must be saved before setMusic switches tracks. Otherwise the catnip track itself would
// be saved and later "restored" by the music rules.
obj.Map().Vars().setValue("oldmusic",obj.EvalExpr("@map.music"));
obj.Map().setMusic(obj.EvalExpr("resources.sounds.catnipmusic"));
obj.setContinueProcessing(false);
}
}
}
/**
 * While catnip is already active, a catnip powerup only refills the counter to 20 and adds 50.
 * State, speed and music are already set, so they are left alone.
 */
private void triggerReCatnipCoin(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))>0) {
if (obj.Eval("map.var.powerup eq \"catnip\"")) {
obj.Map().Vars().setValue("powerup","\"\"");
obj.Vars().setValue("catnip","20");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));
new imEvent(obj,null,"catnip2","catnip!",new imParamArray());
obj.setContinueProcessing(false);
}
}
}
/**
 * Handles touching an object named catnip once firstcatnip is "1", outside spot state. The touched
 * object is removed and the same catnip start as the coin version follows.
 */
private void triggerOnCatnip(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))<1) {
if (obj.Vars().getValue("firstcatnip").equals("1")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("catnip")) {
if (!obj.State().equals("spot")) {
obj.setAlignment("good");
obj.ExecCommand("flush");
obj.execRemoveObject(obj.getCollision());
obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.35")));
obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.35")));
obj.Vars().setValue("catnip","20");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));
new imEvent(obj,null,"catnip","catnip!",new imParamArray());
new imEvent(obj,null,"catnip2","catnip2",new imParamArray());
obj.setState("catnip");
new imEvent(obj,null,"paint","paint",new imParamArray());
obj.Map().Vars().setValue("oldmusic",obj.EvalExpr("@map.music"));
obj.Map().setMusic(obj.EvalExpr("resources.sounds.catnipmusic"));
obj.setContinueProcessing(false);
}
}
}
}
}
}
/**
 * Handles the first catnip touch while firstcatnip is below 1. It raises first_catnip instead of
 * catnip and catnip2, and it does not clear the continue flag, so later rules in this pass already
 * see catnip 20.
 */
private void triggerOnCatnipFirst(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))<1) {
if (P.StrToFloat(obj.Vars().getValue("firstcatnip"))<1) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("catnip")) {
if (!obj.State().equals("spot")) {
obj.Vars().setValue("catnip","1");
obj.setAlignment("good");
obj.ExecCommand("flush");
obj.execRemoveObject(obj.getCollision());
obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.35")));
obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.35")));
obj.Vars().setValue("catnip","20");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));
obj.setState("catnip");
new imEvent(obj,null,"paint","paint",new imParamArray());
obj.Map().Vars().setValue("oldmusic",obj.EvalExpr("@map.music"));
obj.Map().setMusic(obj.EvalExpr("resources.sounds.catnipmusic"));
new imEvent(obj,null,"first_catnip","first_catnip",new imParamArray());
}
}
}
}
}
}
/**
 * Touching catnip while it is active removes the object, refills to 20, grants re_catnip and adds
 * 50. State and music are not changed.
 */
private void triggerReCatnip(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))>0) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("catnip")) {
if (!obj.State().equals("spot")) {
obj.execRemoveObject(obj.getCollision());
obj.Vars().setValue("catnip","20");
obj.ExecCommand("achieve re_catnip");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));
new imEvent(obj,null,"catnip2","catnip!",new imParamArray());
obj.setContinueProcessing(false);
}
}
}
}
}
/**
 * Touching an object named 1up removes it and adds a life, for example lives 3 becomes 4. It then
 * ends the pass.
 */
private void triggerOneUp(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("1up")) {
obj.execRemoveObject(obj.getCollision());
obj.Map().setLives(P.StrToInt(obj.EvalExpr("@map.lives+1")));
new imEvent(obj,null,"oneup","oneup",new imParamArray());
obj.setContinueProcessing(false);
}
}
}
/**
 * Takes a spot powerup while catnip is active. It first undoes catnip (counter 0, speed 0.21,
 * music restored, state_change raised while normal), then enters spot with counter 30, alignment
 * evil and 200 points.
 */
private void triggerOnSpotCatnipCoin(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))>0) {
if (obj.Eval("map.var.powerup eq \"spot\"")) {
obj.Vars().setValue("catnip","0");
obj.setState("normal");
new imEvent(obj,null,"state_change","Manual state change",new imParamArray());
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.21")));
obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.21")));
obj.Map().Vars().setValue("powerup","\"\"");
// The state goes to normal and then to spot within one call. Only the normal step raises
// state_change, and the spot step raises paint and spot.
obj.setState("spot");
obj.setAlignment("evil");
obj.ExecCommand("flush");
obj.Vars().setValue("spot","30");
new imEvent(obj,null,"paint","paint",new imParamArray());
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"spot","spot",new imParamArray());
}
}
}
/**
 * Enters spot from a spot powerup with the same counter, alignment and score as the touch version,
 * but without removing a collided object.
 */
private void triggerOnSpotCoin(imObject obj) {
if (obj.Eval("map.var.powerup eq \"spot\"")) {
obj.Map().Vars().setValue("powerup","\"\"");
obj.setState("spot");
obj.setAlignment("evil");
obj.ExecCommand("flush");
obj.Vars().setValue("spot","30");
new imEvent(obj,null,"paint","paint",new imParamArray());
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"spot","spot",new imParamArray());
}
}
/**
 * Coin version of 1up: lives go up by one and the pass ends.
 */
private void triggerOneUpCoin(imObject obj) {
if (obj.Eval("map.var.powerup eq \"1up\"")) {
obj.Map().Vars().setValue("powerup","\"\"");
obj.Map().setLives(P.StrToInt(obj.EvalExpr("@map.lives+1")));
new imEvent(obj,null,"oneup","oneup",new imParamArray());
obj.setContinueProcessing(false);
}
}
/**
 * Touching a coin removes it and raises map.credit by one through command text rather than a
 * setter.
 */
private void triggerCollectCoin(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("coin")) {
obj.execRemoveObject(obj.getCollision());
obj.ExecCommand("set map.credit @map.credit+1");
new imEvent(obj,null,"insert_coin","insert_coin",new imParamArray());
}
}
}
private void triggerFlute(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("flute")) {
obj.execRemoveObject(obj.getCollision());
obj.ExecCommand("achieve sleep");
new imEvent(obj,null,"flute","flute",new imParamArray());
obj.ExecCommand("sleep alignment=evil @map.sleeptime");
}
}
}
/**
 * Removes the umbrella, adds 2000, switches to the silence track and issues skip.
 */
private void triggerUmbrella(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("umbrella")) {
obj.execRemoveObject(obj.getCollision());
obj.ExecCommand("achieve umbrella");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+2000")));
obj.Map().setMusic(obj.EvalExpr("\"resources.sounds.silence\""));
obj.ExecCommand("skip");
}
}
}
/**
 * Coin version of the flute: same sleep command, but no achievement and nothing is removed.
 */
private void triggerFluteCoin(imObject obj) {
if (obj.Eval("map.var.powerup eq \"flute\"")) {
obj.Map().Vars().setValue("powerup","\"\"");
new imEvent(obj,null,"flute","flute",new imParamArray());
obj.ExecCommand("sleep alignment=evil @map.sleeptime");
}
}
/**
 * Coin version of the umbrella: same 2000 points, silence and skip, without the achievement.
 */
private void triggerUmbrellaCoin(imObject obj) {
if (obj.Eval("map.var.powerup eq \"umbrella\"")) {
obj.Map().Vars().setValue("powerup","\"\"");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+2000")));
obj.Map().setMusic(obj.EvalExpr("\"resources.sounds.silence\""));
obj.ExecCommand("skip");
}
}
/**
 * Tests "not normal" rather than "spot", so the spot counter also ticks in any other non-normal
 * state while it stays above 1.
 */
private void triggerSpotOn(imObject obj) {
if (!obj.State().equals("normal")) {
if (P.StrToFloat(obj.Vars().getValue("spot"))>1) {
obj.Vars().setValue("spot",obj.EvalExpr("@var.spot-1"));
}
}
}
/**
 * Fires only when 0 < spot < 2, which after whole-number ticks means 1. From 30, twenty-nine
 * passes reach 1 and end spot. The lower bound matters because a state such as catnip with spot 0
 * would otherwise be forced back to normal every pass.
 */
private void triggerSpotOff(imObject obj) {
if (!obj.State().equals("normal")) {
if (P.StrToFloat(obj.Vars().getValue("spot"))<2) {
if (P.StrToFloat(obj.Vars().getValue("spot"))>0) {
obj.Vars().setValue("spot","0");
obj.setState("normal");
obj.setAlignment("good");
obj.ExecCommand("flush");
new imEvent(obj,null,"paint","paint",new imParamArray());
}
}
}
}
/**
 * Spot ends early on touching treasure. Zeroing the counter keeps SpotOn and SpotOff idle
 * afterwards.
 */
private void triggerSpotTreasure(imObject obj) {
if (obj.State().equals("spot")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("treasure")) {
obj.Vars().setValue("spot","0");
obj.setState("normal");
obj.ExecCommand("achieve spot_food");
obj.setAlignment("good");
obj.ExecCommand("flush");
new imEvent(obj,null,"paint","paint",new imParamArray());
}
}
}
}
/**
 * Touching an exit while in spot state also ends spot, resetting the counter, state and alignment
 * as the treasure case does.
 */
private void triggerSpotExit(imObject obj) {
if (obj.State().equals("spot")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("exit")) {
obj.Vars().setValue("spot","0");
obj.setState("normal");
obj.setAlignment("good");
obj.ExecCommand("flush");
new imEvent(obj,null,"paint","paint",new imParamArray());
}
}
}
}
/**
 * Grants the catnip achievement on the first pass spent in catnip state. hasAchievement keeps it
 * from repeating.
 */
private void triggerCatnipAchievement(imObject obj) {
if (obj.State().equals("catnip")) {
if (!obj.Map().hasAchievement(obj,"catnip")) {
obj.ExecCommand("achieve catnip");
}
}
}
/**
 * In spot state, touching any evil-aligned object issues revoke.
 */
private void triggerSpotCollision(imObject obj) {
if (obj.State().equals("spot")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Alignment().equals("evil")) {
obj.ExecCommand("revoke");
}
}
}
}
/**
 * Touching catnip while in spot state drops spot back to normal and good alignment. The catnip
 * rules that run earlier skip spot state.
 */
private void triggerSpotCatnip(imObject obj) {
if (obj.State().equals("spot")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("catnip")) {
obj.Vars().setValue("spot","0");
obj.setState("normal");
obj.setAlignment("good");
obj.ExecCommand("flush");
new imEvent(obj,null,"paint","paint",new imParamArray());
}
}
}
}
/**
 * Touching 1up while in spot state ends spot the same way. triggerOneUp runs earlier and removes
 * the object first.
 */
private void triggerSpotOneup(imObject obj) {
if (obj.State().equals("spot")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("1up")) {
obj.Vars().setValue("spot","0");
obj.setState("normal");
obj.setAlignment("good");
obj.ExecCommand("flush");
new imEvent(obj,null,"paint","paint",new imParamArray());
}
}
}
}
/**
 * Touching an object named spot while catnip is inactive removes it, enters spot for 30 ticks with
 * evil alignment, and adds 200.
 */
private void triggerOnSpot(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))<1) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("spot")) {
obj.execRemoveObject(obj.getCollision());
obj.setState("spot");
obj.setAlignment("evil");
obj.ExecCommand("flush");
obj.Vars().setValue("spot","30");
new imEvent(obj,null,"paint","paint",new imParamArray());
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"spot","spot",new imParamArray());
}
}
}
}
/**
 * Counterpart to the rule above for when catnip is active. It tears catnip down (counter, speed,
 * music) before removing the object and entering spot with the same values.
 */
private void triggerOnSpotCatnip(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("catnip"))>0) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Name().equals("spot")) {
obj.Vars().setValue("catnip","0");
obj.setState("normal");
new imEvent(obj,null,"state_change","Manual state change",new imParamArray());
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.21")));
obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.21")));
obj.execRemoveObject(obj.getCollision());
obj.setState("spot");
obj.setAlignment("evil");
obj.ExecCommand("flush");
obj.Vars().setValue("spot","30");
new imEvent(obj,null,"paint","paint",new imParamArray());
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"spot","spot",new imParamArray());
}
}
}
}
private void triggerStartTurn(imObject obj) {
}
/**
 * Each pass spent attacking in spot state adds 20 and reissues attack.
 */
private void triggerAttacking(imObject obj) {
if (obj.State().equals("spot")) {
if (obj.Attacking()) {
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+20")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
obj.ExecCommand("attack");
}
}
}
/**
 * Escape through an exit-behaviour object needs at least one open exit and applies outside spot
 * state. It adds 100, sets escaped, vanishes and plays the fanfare.
 */
private void triggerLastEscape(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Behaviour().equals("exit")) {
if (!obj.State().equals("spot")) {
if (obj.countObjects("behaviour=exit,state=open")>0) {
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"moved","moved",new imParamArray());
obj.setState("escaped");
obj.ExecCommand("vanish");
obj.Map().setMusic(obj.EvalExpr("resources.sounds.fanfare"));
new imEvent(obj,null,"last_escaped","ESCAPE",new imParamArray());
}
}
}
}
}
/**
 * Spot-state twin of the escape rule above. It also grants spot_escape, so the escape is handled
 * exactly once whichever state the object is in.
 */
private void triggerLastEscapeSpot(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Behaviour().equals("exit")) {
if (obj.State().equals("spot")) {
if (obj.countObjects("behaviour=exit,state=open")>0) {
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"moved","moved",new imParamArray());
obj.setState("escaped");
obj.ExecCommand("achieve spot_escape");
obj.ExecCommand("vanish");
obj.Map().setMusic(obj.EvalExpr("resources.sounds.fanfare"));
new imEvent(obj,null,"last_escaped","ESCAPE",new imParamArray());
}
}
}
}
}
/**
 * Leaves on_pile only when nothing is touched and the pile latch is set. It clears the latch so
 * triggerOnPile can fire again later.
 */
private void triggerOffPile(imObject obj) {
if (obj.State().equals("on_pile")) {
if (obj.getCollision()==null) {
if (obj.Vars().getValue("pile").equals("1")) {
obj.Vars().setValue("pile","0");
obj.setState("normal");
new imEvent(obj,null,"state_change","Manual state change",new imParamArray());
new imEvent(obj,null,"pile_off","pile_off",new imParamArray());
}
}
}
}
/**
 * While on a pile, the danger track is swapped back for the saved music.
 */
private void triggerTurnOffDangerPile(imObject obj) {
if (obj.Map().Music().equals("resources.sounds.danger")) {
if (obj.State().equals("on_pile")) {
obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));
}
}
}
/**
 * Autopilot for the calm case. With a destination and no gophoid within 3.9 it follows the
 * destination, logs its position and resets the teleport var. Distances between 3.9 and 4 satisfy
 * both this rule and triggerFollowGophoid.
 */
private void triggerUserAutoMove(imObject obj) {
if (obj.getDestination()) {
if (obj.proximityOf("behaviour=gophoid")>3.9) {
if (!obj.getFrustrated()) {
obj.ExecCommand("follow destination");
new imEvent(obj,null,"input","Autopilot input",new imParamArray());
obj.ExecCommand("info @name is at @x,@y");
obj.Vars().setValue("teleport","0");
}
}
}
}
/**
 * Frustrated twin of the autopilot rule: identical checks, but it issues follow turn instead of
 * follow destination.
 */
private void triggerUserAutoMoveFrust(imObject obj) {
if (obj.getDestination()) {
if (obj.proximityOf("behaviour=gophoid")>3.9) {
if (obj.getFrustrated()) {
obj.ExecCommand("follow turn");
new imEvent(obj,null,"input","Autopilot input",new imParamArray());
obj.ExecCommand("info @name is at @x,@y");
obj.Vars().setValue("teleport","0");
}
}
}
}
/**
 * Eats an object only if both its behaviour and its name are treasure, and never in spot state. It
 * removes the object, feeds and adds 50.
 */
private void triggerOnTreasure(imObject obj) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Behaviour().equals("treasure")) {
if (obj.getCollision().Name().equals("treasure")) {
if (!obj.State().equals("spot")) {
obj.execRemoveObject(obj.getCollision());
obj.execFeed();
new imEvent(obj,null,"treasure","got the loot!",new imParamArray());
new imEvent(obj,null,"omnomnom","got the loot!",new imParamArray());
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
}
}
}
}
}
/**
 * From normal state, touching an obstruction enters on_pile and sets the pile latch so it does not
 * re-fire. It then ends the pass.
 */
private void triggerOnPile(imObject obj) {
if (obj.State().equals("normal")) {
if (obj.getCollision()!=null) {
if (obj.getCollision().Behaviour().equals("obstruction")) {
if (!obj.Vars().getValue("pile").equals("1")) {
obj.ExecCommand("set state on_pile                                ");
new imEvent(obj,null,"state_change","Manual state change",new imParamArray());
obj.Vars().setValue("pile","1");
new imEvent(obj,null,"pile_on","pile_on",new imParamArray());
obj.setContinueProcessing(false);
}
}
}
}
}
/**
 * Once closed exits exist and no treasure remains, opens every exit and flashes it. After that no
 * closed exits remain, so this does not repeat.
 */
private void triggerNoTreasureNoTrapped(imObject obj) {
if (obj.countObjects("behaviour=exit,state=closed")!=0) {
if (obj.countObjects("behaviour=treasure")==0) {
obj.ExecCommand("foreach (behaviour=exit) set state open");
obj.ExecCommand("foreach (behaviour=exit) event flash_open_easy");
new imEvent(obj,null,"exits_opened","Exits are open",new imParamArray());
obj.setContinueProcessing(false);
}
}
}
/**
 * An escaped object with any open exit sets gamestate to won and adds 100. In the same pass as an
 * escape, 1000 becomes 1200 (escape 100, then win 100).
 */
private void triggerLevelWon(imObject obj) {
if (obj.countObjects("behaviour=exit,state=open")!=0) {
if (obj.State().equals("escaped")) {
obj.ExecCommand("set map.gamestate won");
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
new imEvent(obj,null,"won","won",new imParamArray());
}
}
}
/**
 * Pays 100 and issues level_clear when exactly one neutral-aligned object is counted. The
 * bonuspaid latch limits this to once.
 */
private void triggerLevelBonus(imObject obj) {
if (obj.countObjects("alignment=neutral")==1) {
if (!obj.Vars().getValue("bonuspaid").equals("1")) {
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
obj.ExecCommand("level_clear");
obj.Vars().setValue("bonuspaid","1");
new imEvent(obj,null,"level_bonus","level_bonus",new imParamArray());
}
}
}
/**
 * Runs the polling rules with the same flag check. None of the polling rules clears the flag
 * themselves, so they all run unless it was already false on entry.
 */
public void runPollingTriggers(imObject obj) {
if (obj.isContinueProcessing()) {
pollingTriggerFollowGophoid(obj);
if (obj.isContinueProcessing()) {
pollingTriggerGophoidClose(obj);
if (obj.isContinueProcessing()) {
pollingTriggerEvade(obj);
if (obj.isContinueProcessing()) {
pollingTriggerAchievementRufus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerAchievementCodger(obj);
if (obj.isContinueProcessing()) {
pollingTriggerAchievementMax(obj);
if (obj.isContinueProcessing()) {
pollingTriggerAchievementLuiz(obj);
if (obj.isContinueProcessing()) {
pollingTriggerLevel50Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerLevel100Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerScore10000Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerScore20000Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerScore30000Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerScore40000Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerScore50000Bonus(obj);
if (obj.isContinueProcessing()) {
pollingTriggerTwoDogs(obj);
if (obj.isContinueProcessing()) {
pollingTriggerThreeDogs(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFourDogs(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFiveDogs(obj);
if (obj.isContinueProcessing()) {
pollingTriggerSixDogs(obj);
if (obj.isContinueProcessing()) {
pollingTriggerSevenDogs(obj);
if (obj.isContinueProcessing()) {
// Lists are loaded before the flash rules read them. triggerIsZero and triggerCheck run last, so
// every flash rule in a pass sees the sequence value before it advances.
pollingTriggerLoadSequences(obj);
if (obj.isContinueProcessing()) {
pollingTriggerLoadSequences2(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashTom(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashPiles(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashExit(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashPups(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashTreasure(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashDogs(obj);
if (obj.isContinueProcessing()) {
pollingTriggerFlashBirds(obj);
if (obj.isContinueProcessing()) {
pollingTriggerIsZero(obj);
if (obj.isContinueProcessing()) {
pollingTriggerCheck(obj);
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
}
}
/**
 * Polling form of the chase: outside spot state, choosenearest picks the nearest gophoid within 4
 * and raises chasebird.
 */
private void pollingTriggerFollowGophoid(imObject obj) {
if (!obj.State().equals("spot")) {
if (obj.proximityOf("behaviour=gophoid")<4) {
obj.ExecCommand("choosenearest behaviour=gophoid");
new imEvent(obj,null,"chasebird","chasebird",new imParamArray());
}
}
}
/**
 * Polling form of the catch. It removes, feeds and adds 250 like triggerGophoidClose, but grants
 * no caught achievement.
 */
private void pollingTriggerGophoidClose(imObject obj) {
if (obj.proximityOf("behaviour=gophoid")<0.9) {
if (!obj.State().equals("spot")) {
obj.execRemoveObject(obj.Proximity());
obj.execFeed();
new imEvent(obj,null,"eaten","eaten",new imParamArray());
new imEvent(obj,null,"gulp","gulp",new imParamArray());
obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+250")));
new imEvent(obj,null,"score_update","score_update",new imParamArray());
}
}
}
private void pollingTriggerEvade(imObject obj) {
// The null test comes first so the || short-circuits and Name() is never called without a
// collision. No collision counts as "not on a trashpile".
if (obj.getCollision()==null||!obj.getCollision().Name().equals("trashpile")) {
if (obj.proximityOf("alignment=evil")<3) {
if (obj.proximityOf("behaviour=gophoid")>4) {
if (!obj.State().equals("spot")) {
obj.ExecCommand("choosenearest name=trashpile");
}
}
}
}
}
/**
 * Grants an encounter achievement once any object with this name exists. The next three rules
 * repeat the pattern for other names.
 */
private void pollingTriggerAchievementRufus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"encounter_rufus")) {
if (obj.countObjects("name=rufus")>0) {
obj.ExecCommand("achieve encounter_rufus");
}
}
}
private void pollingTriggerAchievementCodger(imObject obj) {
if (!obj.Map().hasAchievement(obj,"encounter_codger")) {
if (obj.countObjects("name=codger")>0) {
obj.ExecCommand("achieve encounter_codger");
}
}
}
private void pollingTriggerAchievementMax(imObject obj) {
if (!obj.Map().hasAchievement(obj,"encounter_max")) {
if (obj.countObjects("name=max")>0) {
obj.ExecCommand("achieve encounter_max");
}
}
}
private void pollingTriggerAchievementLuiz(imObject obj) {
if (!obj.Map().hasAchievement(obj,"encounter_luiz")) {
if (obj.countObjects("name=luiz")>0) {
obj.ExecCommand("achieve encounter_luiz");
}
}
}
/**
 * Grants a one-time achievement when map.level matches the text; the next rule does the same for
 * level 100.
 */
private void pollingTriggerLevel50Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"level_50_bonus")) {
if (obj.Eval("map.level eq \"50\"")) {
obj.ExecCommand("achieve level_50_bonus");
}
}
}
private void pollingTriggerLevel100Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"level_100_bonus")) {
if (obj.Eval("map.level eq \"100\"")) {
obj.ExecCommand("achieve level_100_bonus");
}
}
}
/**
 * The score thresholds are checked every pass and none ends the chain. A score that crosses
 * several at once is checked against all of them in the same pass.
 */
private void pollingTriggerScore10000Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"score_10000_bonus")) {
if (obj.Eval("map.score gt \"10000\"")) {
obj.ExecCommand("achieve score_10000_bonus");
}
}
}
private void pollingTriggerScore20000Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"score_20000_bonus")) {
if (obj.Eval("map.score gt \"20000\"")) {
obj.ExecCommand("achieve score_20000_bonus");
}
}
}
private void pollingTriggerScore30000Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"score_30000_bonus")) {
if (obj.Eval("map.score gt \"30000\"")) {
obj.ExecCommand("achieve score_30000_bonus");
}
}
}
private void pollingTriggerScore40000Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"score_40000_bonus")) {
if (obj.Eval("map.score gt \"40000\"")) {
obj.ExecCommand("achieve score_40000_bonus");
}
}
}
private void pollingTriggerScore50000Bonus(imObject obj) {
if (!obj.Map().hasAchievement(obj,"score_50000_bonus")) {
if (obj.Eval("map.score gt \"50000\"")) {
obj.ExecCommand("achieve score_50000_bonus");
}
}
}
/**
 * A count above 1 means at least two evil objects, and the later rules use n-1 the same way. Three
 * evil objects grant two_dogs and three_dogs in one pass.
 */
private void pollingTriggerTwoDogs(imObject obj) {
if (!obj.Map().hasAchievement(obj,"two_dogs")) {
if (obj.countObjects("alignment=evil")>1) {
obj.ExecCommand("achieve two_dogs");
}
}
}
private void pollingTriggerThreeDogs(imObject obj) {
if (!obj.Map().hasAchievement(obj,"three_dogs")) {
if (obj.countObjects("alignment=evil")>2) {
obj.ExecCommand("achieve three_dogs");
}
}
}
private void pollingTriggerFourDogs(imObject obj) {
if (!obj.Map().hasAchievement(obj,"four_dogs")) {
if (obj.countObjects("alignment=evil")>3) {
obj.ExecCommand("achieve four_dogs");
}
}
}
private void pollingTriggerFiveDogs(imObject obj) {
if (!obj.Map().hasAchievement(obj,"five_dogs")) {
if (obj.countObjects("alignment=evil")>4) {
obj.ExecCommand("achieve five_dogs");
}
}
}
private void pollingTriggerSixDogs(imObject obj) {
if (!obj.Map().hasAchievement(obj,"six_dogs")) {
if (obj.countObjects("alignment=evil")>5) {
obj.ExecCommand("achieve six_dogs");
}
}
}
private void pollingTriggerSevenDogs(imObject obj) {
if (!obj.Map().hasAchievement(obj,"seven_dogs")) {
if (obj.countObjects("alignment=evil")>6) {
obj.ExecCommand("achieve seven_dogs");
}
}
}
/**
 * After more than 10 of idle time, and only when all six idle lists are empty, refills them from
 * the current objects and resets sequence to 0. heroes holds only this object's own id.
 */
private void pollingTriggerLoadSequences(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (!obj.listHasItems("var.dogs")) {
if (!obj.listHasItems("var.foods")) {
if (!obj.listHasItems("var.heroes")) {
if (!obj.listHasItems("var.exits")) {
if (!obj.listHasItems("var.powerups")) {
if (!obj.listHasItems("var.birds")) {
obj.Vars().setValue("dogs",obj.EvalExpr("@listOf(alignment=evil)"));
obj.Vars().setValue("foods",obj.EvalExpr("@listOf(behaviour=treasure)"));
obj.Vars().setValue("heroes",obj.EvalExpr("@id"));
obj.Vars().setValue("exits",obj.EvalExpr("@listOf(state=open)"));
obj.Vars().setValue("powerups",obj.EvalExpr("@listOf(behaviour=powerup)"));
obj.Vars().setValue("birds",obj.EvalExpr("@listOf(behaviour=gophoid)"));
obj.Vars().setValue("sequence","0");
}
}
}
}
}
}
}
}
/**
 * The trash list is refilled on its own whenever it is empty, regardless of the other six lists.
 */
private void pollingTriggerLoadSequences2(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (!obj.listHasItems("var.trashes")) {
obj.Vars().setValue("trashes",obj.EvalExpr("@listOf(behaviour=obstruction)"));
}
}
}
/**
 * Flash rules follow a priority: dogs, then foods, powerups, exits and finally heroes. Each group
 * flashes only while every higher group's list is empty. Birds and trash piles sit outside this
 * ordering.
 */
private void pollingTriggerFlashTom(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.Vars().getValue("sequence").equals("0")) {
if (obj.listHasItems("var.heroes")) {
if (!obj.listHasItems("var.exits")) {
if (!obj.listHasItems("var.powerups")) {
if (!obj.listHasItems("var.foods")) {
if (!obj.listHasItems("var.dogs")) {
obj.ExecCommand("forall (var.heroes) event flash");
new imEvent(obj,null,"idlesound","idlesound",new imParamArray());
}
}
}
}
}
}
}
}
/**
 * Trash piles flash on every idle pass. There is no sequence check, and the command is foritem
 * instead of forall.
 */
private void pollingTriggerFlashPiles(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.listHasItems("var.trashes")) {
obj.ExecCommand("foritem (var.trashes) event flash");
}
}
}
/**
 * Exits flash only when the powerup, food and dog lists are all empty and sequence is 0.
 */
private void pollingTriggerFlashExit(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.Vars().getValue("sequence").equals("0")) {
if (obj.listHasItems("var.exits")) {
if (!obj.listHasItems("var.powerups")) {
if (!obj.listHasItems("var.foods")) {
if (!obj.listHasItems("var.dogs")) {
obj.ExecCommand("forall (var.exits) event flash");
}
}
}
}
}
}
}
/**
 * Powerups flash only when the food and dog lists are empty and sequence is 0.
 */
private void pollingTriggerFlashPups(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.Vars().getValue("sequence").equals("0")) {
if (obj.listHasItems("var.powerups")) {
if (!obj.listHasItems("var.foods")) {
if (!obj.listHasItems("var.dogs")) {
obj.ExecCommand("forall (var.powerups) event flash");
}
}
}
}
}
}
/**
 * Foods flash only while the dog list is empty and sequence is 0.
 */
private void pollingTriggerFlashTreasure(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.Vars().getValue("sequence").equals("0")) {
if (obj.listHasItems("var.foods")) {
if (!obj.listHasItems("var.dogs")) {
obj.ExecCommand("forall (var.foods) event flash");
}
}
}
}
}
/**
 * Dogs have top priority and need only a non-empty list and sequence 0.
 */
private void pollingTriggerFlashDogs(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.listHasItems("var.dogs")) {
if (obj.Vars().getValue("sequence").equals("0")) {
obj.ExecCommand("forall (var.dogs) event flash");
}
}
}
}
/**
 * Birds use the same checks as dogs and can flash in the same pass as any other group.
 */
private void pollingTriggerFlashBirds(imObject obj) {
if (obj.Map().getIdleTime()>10) {
if (obj.listHasItems("var.birds")) {
if (obj.Vars().getValue("sequence").equals("0")) {
obj.ExecCommand("forall (var.birds) event flash");
}
}
}
}
/**
 * Advances sequence by one on every pass while the map is running.
 */
private void pollingTriggerIsZero(imObject obj) {
if (obj.Map().GameState().equals("running")) {
obj.ExecCommand("set var.sequence @var.sequence + 1");
}
}
/**
 * Resets sequence once it rises above 1, which gives a two-pass cycle when starting from 0. Pass
 * one: flash rules see "0", then it becomes 1 and stays. Pass two: no flash, it becomes 2, then it
 * resets to 0.
 */
private void pollingTriggerCheck(imObject obj) {
if (P.StrToFloat(obj.Vars().getValue("sequence"))>1) {
obj.Vars().setValue("sequence","0");
}
}
}
