/*
 * Runs one game object's rule set each tick as two fixed chains of condition-and-action rules.
 * runTriggers handles movement, pickups, the catnip and spot power states, escape and level end;
 * runPollingTriggers handles chasing, evasion, achievements and an idle-time flashing sequence.
 * Every rule reads and writes state held on the target: its state string, string-valued vars,
 * alignment, speed, collision and proximity, plus the map's score, lives, music and vars. Rules
 * also raise imEvent notifications. Before each rule the chain checks
 * target.isContinueProcessing(), so a rule that calls setContinueProcessing(false) skips every
 * later rule in that chain. Later rules see the writes of earlier ones, so the order is part of
 * the behaviour.
 */
package co.ellazo.junkyardtriggers;

import co.ellazo.junkyard.P;
import co.ellazo.junkyard.Trigger;
import co.ellazo.junkyard.imEvent;
import co.ellazo.junkyard.imObject;
import co.ellazo.junkyard.imParamArray;

/**
 * Holds no fields of its own. All state, including the counters that make timed effects last
 * across ticks, lives in the target's vars or the map's vars, so nothing carries over between
 * calls inside this class.
 */
public class TriggerForTom3 implements Trigger {

    /**
     * Runs the event rules in a fixed priority order, and each nested if re-reads the continue
     * flag. The chain therefore stops right after any rule that clears it: the catnip pickups
     * other than the first one, both 1up rules, pile entry and exit opening. Rules that end a
     * state mostly run ahead of rules that start one, so a state can end and a new one begin in
     * the same call.
     */
    @Override
  public void runTriggers(imObject target) {

      // The flag is checked before the very first rule too, so if it is already false on entry no
      // event rule runs at all.
      if (target.isContinueProcessing()) {
          // State normal->frustrated
          triggerBecomeFrustrated(target);
          // BecomeFrustrated needs getFrustrated() true and BecomeCalm needs it false, so as long
          // as that getter gives the same answer both times, at most one of the pair changes state
          // per call.
          if (target.isContinueProcessing()) {
              // State frustrated->normal
              triggerBecomeCalm(target);
              // The treasure choice runs first for an object with no destination. The wander
              // choice after it acts only if getDestination() still reports false.
              if (target.isContinueProcessing()) {
                  // Demomode: treasure
                  triggerDemoWanderTreasure(target);
                  // Both demo rules do nothing outside demo mode, so in normal play the chain
                  // passes straight through them.
                  if (target.isContinueProcessing()) {
                      // Demomode: gofree
                      triggerDemoWander(target);
                      if (target.isContinueProcessing()) {
                          // Event: {npc} start
                          triggerStart(target);
                          if (target.isContinueProcessing()) {
                              // Hailmary point
                              triggerHailmary(target);
                              // Hungry needs isHungry() true and NotHungry needs it false, so
                              // within one call the two never undo each other's write to the
                              // whimper var.
                              if (target.isContinueProcessing()) {
                                  // Event: {npc} hungry
                                  triggerHungry(target);
                                  if (target.isContinueProcessing()) {
                                      // Not hungry
                                      triggerNotHungry(target);
                                      // Chasing (proximity below 4) runs before eating (below
                                      // 0.9), so a gophoid close enough to eat is also followed,
                                      // and chasebird raised, in the same call before it is
                                      // removed.
                                      if (target.isContinueProcessing()) {
                                          // Chase gophoid point: follow proximity
                                          // Event: {npc} chasebird
                                          triggerFollowGophoid(target);
                                          // The eat rule runs on every call while in range, so the
                                          // 250-point award repeats for each gophoid that comes
                                          // within 0.9.
                                          if (target.isContinueProcessing()) {
                                              // On gophoid point: remove gophoid
                                              // Event: {npc} eaten
                                              // Event: {npc} gulp
                                              triggerGophoidClose(target);
                                              // These three rules only restore the saved map
                                              // music; each one acts when its track no longer fits
                                              // the object's state or surroundings.
                                              if (target.isContinueProcessing()) {
                                                  // turn off catnip music
                                                  triggerTurnOffCatnipMusic(target);
                                                  if (target.isContinueProcessing()) {
                                                      // turn off danger music
                                                      triggerTurnOffDanger(target);
                                                      // The spot-based danger restore comes after the
                                                      // distance-based one, so either condition is enough
                                                      // to drop the danger track.
                                                      if (target.isContinueProcessing()) {
                                                          // turn off danger music spot
                                                          triggerTurnOffDangerSpot(target);
                                                          // Teleport does not clear the continue flag, so the
                                                          // pickup rules below still run for the same object
                                                          // in the same call after execTeleport().
                                                          if (target.isContinueProcessing()) {
                                                              // Teleport on
                                                              // Action: {npc} achieve teleport
                                                              triggerTeleportOn(target);
                                                              // Countdown then expiry: with catnip at 2, CatnipOn
                                                              // lowers it to 1 and CatnipOff then sees 1 < 2 in
                                                              // the same call and ends catnip. A fresh value of 20
                                                              // therefore lasts 19 decrements, as long as nothing
                                                              // earlier stops the chain on those calls.
                                                              if (target.isContinueProcessing()) {
                                                                  // count down catnip time
                                                                  triggerCatnipOn(target);
                                                                  // CatnipOff must stay after CatnipOn; in the other
                                                                  // order a counter at 2 would survive one extra call
                                                                  // at 1.
                                                                  if (target.isContinueProcessing()) {
                                                                      // count down catnip off
                                                                      triggerCatnipOff(target);
                                                                      // Coin-based catnip, read from the map powerup var,
                                                                      // is checked before collision-based catnip. The coin
                                                                      // rules clear the continue flag, so on a call where
                                                                      // a catnip coin is spent, a catnip object under the
                                                                      // player is left for a later call.
                                                                      if (target.isContinueProcessing()) {
                                                                          // on catnip coin
                                                                          triggerOnCatnipCoin(target);
                                                                          if (target.isContinueProcessing()) {
                                                                              // already on catnip, new coin
                                                                              triggerReCatnipCoin(target);
                                                                              // The two collision pickups split on firstcatnip:
                                                                              // OnCatnip needs it to be exactly "1", while
                                                                              // OnCatnipFirst needs it to parse below 1.
                                                                              if (target.isContinueProcessing()) {
                                                                                  // on catnip when no catnip (not first time!)
                                                                                  triggerOnCatnip(target);
                                                                                  // OnCatnipFirst is the one catnip pickup that leaves
                                                                                  // the continue flag set. ReCatnip is therefore still
                                                                                  // evaluated after it, with catnip already at 20.
                                                                                  // Whether it matches again depends on what
                                                                                  // getCollision() returns after the removal.
                                                                                  if (target.isContinueProcessing()) {
                                                                                      // on catnip when no catnip first time
                                                                                      triggerOnCatnipFirst(target);
                                                                                      if (target.isContinueProcessing()) {
                                                                                          // already on catnip, new catnip
                                                                                          triggerReCatnip(target);
                                                                                          if (target.isContinueProcessing()) {
                                                                                              // grab 1up (not powerup)
                                                                                              triggerOneUp(target);
                                                                                              // OnSpotCatnipCoin writes the powerup var and the
                                                                                              // catnip counter before OnSpotCoin reads the powerup
                                                                                              // var. Swapping these two changes which rule handles
                                                                                              // a spot coin.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // spot coin when on catnip
                                                                                              triggerOnSpotCatnipCoin(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // spot coin
                                                                                              triggerOnSpotCoin(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // grab 1up coin
                                                                                              triggerOneUpCoin(target);
                                                                                              // CollectCoin, Flute, Umbrella and the flute and
                                                                                              // umbrella coin rules never clear the continue flag,
                                                                                              // so several of them can act in one call.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // grab credit
                                                                                              triggerCollectCoin(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // grab flute
                                                                                              triggerFlute(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // grab umbrella
                                                                                              triggerUmbrella(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // grab coin with flute
                                                                                              triggerFluteCoin(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // grab coin with umbrella
                                                                                              triggerUmbrellaCoin(target);
                                                                                              // Same countdown shape as catnip: a spot timer at 2
                                                                                              // is lowered to 1 and then reset to 0 by SpotOff in
                                                                                              // the same call. A fresh 30 lasts 29 decrements
                                                                                              // unless an earlier rule stops the chain.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // spot count down on (1)
                                                                                              triggerSpotOn(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // spot count down off (2)
                                                                                              triggerSpotOff(target);
                                                                                              // The spot-ending collision rules run before
                                                                                              // OnTreasure. A spot object touching treasure first
                                                                                              // drops back to normal here, and in the same call it
                                                                                              // can then pass OnTreasure's not-spot test.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spot when has treasure
                                                                                              triggerSpotTreasure(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spot, hit exit
                                                                                              triggerSpotExit(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // catnip achievement
                                                                                              triggerCatnipAchievement(target);
                                                                                              // SpotCollision only issues revoke and leaves the
                                                                                              // spot state as it is, so the spot-ending rules
                                                                                              // after it still see spot.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spot hit evil
                                                                                              triggerSpotCollision(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spot when has catnip
                                                                                              triggerSpotCatnip(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spot when has 1up
                                                                                              triggerSpotOneup(target);
                                                                                              // OnSpot and OnSpotCatnip split the spot pickup by
                                                                                              // the catnip counter: below 1 for OnSpot, above 0
                                                                                              // for OnSpotCatnip. For whole-number counters, one
                                                                                              // spot collision is handled by exactly one of them.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spot
                                                                                              triggerOnSpot(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on spotter when on catnip
                                                                                              triggerOnSpotCatnip(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // triggerStartTurn has an empty body, so the check
                                                                                              // that follows sees the same flag as the one before
                                                                                              // it.
                                                                                              triggerStartTurn(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // attacking spot
                                                                                              // Action: {npc} attack
                                                                                              triggerAttacking(target);
                                                                                              // LastEscape needs a state other than spot and
                                                                                              // LastEscapeSpot needs spot. LastEscape sets the
                                                                                              // state to escaped, so LastEscapeSpot cannot match
                                                                                              // after it in the same call.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // exit->escaped
                                                                                              triggerLastEscape(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // spot+exit->exit_achievement
                                                                                              triggerLastEscapeSpot(target);
                                                                                              // OffPile needs no collision at all, while OnPile
                                                                                              // needs a collision with an obstruction, so at most
                                                                                              // one of them fires per call. The pile var is the
                                                                                              // latch between them.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // pick up from pile: off pile
                                                                                              // Event: {npc} pile_off
                                                                                              triggerOffPile(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on pile: turn off danger music
                                                                                              triggerTurnOffDangerPile(target);
                                                                                              // Both autopilot rules need the gophoid farther than
                                                                                              // 3.9, while the chase rule needs it nearer than 4.
                                                                                              // Only in the band between 3.9 and 4 can the chase
                                                                                              // and the autopilot both issue follow commands in
                                                                                              // one call.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // presence of destination
                                                                                              // Event: {npc} input
                                                                                              triggerUserAutoMove(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // presence of destination, frustrated
                                                                                              // Event: {npc} input
                                                                                              triggerUserAutoMoveFrust(target);
                                                                                              // Treasure is eaten after the spot-ending rules and
                                                                                              // the autopilot, so a normal-state object that
                                                                                              // steers and lands on treasure is scored in the same
                                                                                              // call.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // On treasure point: remove treasure
                                                                                              // Event: {npc} treasure
                                                                                              // Event: {npc} omnomnom
                                                                                              triggerOnTreasure(target);
                                                                                              // Entering a pile clears the continue flag, so exit
                                                                                              // opening and the level-end rules wait for a later
                                                                                              // call.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // on pile
                                                                                              // Event: {npc} pile_on
                                                                                              triggerOnPile(target);
                                                                                              // Exit opening clears the continue flag, so LevelWon
                                                                                              // and LevelBonus run only on a later call after the
                                                                                              // exits open.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // open exits when no treasure left
                                                                                              // Event: {npc} exits_opened
                                                                                              triggerNoTreasureNoTrapped(target);
                                                                                              // In this class, only the escape rules above set
                                                                                              // the escaped state that LevelWon needs. A win is
                                                                                              // therefore recorded on the same call as the escape
                                                                                              // when the chain gets this far.
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // game state won
                                                                                              triggerLevelWon(target);
                                                                                              if (target.isContinueProcessing()) {
                                                                                              // level bonus
                                                                                              triggerLevelBonus(target);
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
   * Fires only on the edge from normal to frustrated. Because it needs state normal, a frustrated
   * object whose getFrustrated() stays true does not raise the event again.
   */
  private void triggerBecomeFrustrated(imObject target) {
      if (target.State().equals("normal") && target.getFrustrated()) {
          // State normal->frustrated
          target.setState("frustrated");
          // Event: {npc} frustrated
         new imEvent( target, null, "frustrated", "frustrated", new imParamArray());

      }
  }

  /**
   * An object in any state other than frustrated, such as catnip or spot, is left alone here even
   * when getFrustrated() is false. This rule also issues follow destination along with the state
   * change.
   */
  private void triggerBecomeCalm(imObject target) {
      if (target.State().equals("frustrated") && !target.getFrustrated()) {
          // State frustrated->normal
          target.setState("normal");
          // follow
          target.ExecCommand("follow destination");
          // Event: {npc} calm
         new imEvent( target, null, "calm", "calm", new imParamArray());

      }
  }

  /**
   * Acts only in demo mode and only when getDestination() reports false, leaving the actual choice
   * to the command interpreter.
   */
  private void triggerDemoWanderTreasure(imObject target) {
      if( target.Map().isDemoMode())
      {
          // get treasure if no destination
          if (!target.getDestination()) {
              target.ExecCommand("choose behaviour=treasure");
          }
      }
  }

  /**
   * Demo-mode fallback, reached in the same call after the treasure choice. It acts only if there
   * is still no destination.
   */
  private void triggerDemoWander(imObject target) {
      if( target.Map().isDemoMode())
      {
          // wander if no destination
          if (!target.getDestination()) {
              target.ExecCommand("choose alignment=neutral");
          }
      }
  }

  /**
   * Works as a one-shot latch. Any start value other than the exact string "1" raises start and
   * start2 and then writes "1", so the events repeat only after something else changes the var.
   */
  private void triggerStart(imObject target) {
      if (!target.Vars().getValue("start").equals("1")) {
          //object has just been spawned or reset
          // Event: {npc} start
         new imEvent( target, null, "start", "start", new imParamArray());
         // Event: {npc} start2
        new imEvent( target, null, "start2", "start2", new imParamArray());

          // setup
          target.Vars().setValue("start","1");
      }
  }

  /**
   * When the object is blocked, this calls getDestination() and discards the boolean result, so
   * the call matters only for its effect on the target.
   */
  private void triggerHailmary(imObject target) {
      if (target.isBlocked()) {
          target.getDestination();
      }
  }

  /**
   * Needs three things: the object is hungry, at least one treasure-behaviour object is left, and
   * whimper is not already "1". With no treasure remaining, the event is never raised even while
   * hungry.
   */
  private void triggerHungry(imObject target) {
      if (target.isHungry() && target.countObjects("behaviour=treasure") > 0 && !target.Vars().getValue("whimper").equals("1")) {
          // Event: {npc} hungry
         new imEvent( target, null, "hungry", "hungry", new imParamArray());
          // The latch keeps the hungry event to once per hungry spell; NotHungry sets it back to
          // "0".
          target.Vars().setValue("whimper","1");
      }
  }

  /**
   * Clears the latch only when it was set and hunger has passed, which re-arms the hungry event
   * for the next spell.
   */
  private void triggerNotHungry(imObject target) {
      if (target.Vars().getValue("whimper").equals("1") && !target.isHungry()) {
          target.Vars().setValue("whimper","0");

      }
  }

  /**
   * Chase range is a proximity below 4, and spot state is excluded. While the gophoid stays in
   * range, the rule re-issues follow proximity and re-raises chasebird on every call.
   */
  private void triggerFollowGophoid(imObject target) {
      if (target.proximityOf("behaviour=gophoid") < 4) {
          if (!target.State().equals("spot")) {
              target.ExecCommand("follow proximity");
              // Event: {npc} chasebird
             new imEvent( target, null, "chasebird", "chasebird", new imParamArray());
          }
      }
  }

  /**
   * Eat range is a proximity below 0.9, and spot state is excluded. The eaten object is removed,
   * the target is fed, and the expression adds 250 to the map score.
   */
  private void triggerGophoidClose(imObject target) {
      if (target.proximityOf("behaviour=gophoid") < 0.9) {
          if (!target.State().equals("spot")) {
              // The object removed is whatever target.Proximity() returns, not the result of a new
              // lookup by behaviour.
              target.execRemoveObject(target.Proximity());
              target.execFeed();
              // Event: {npc} eaten
             new imEvent( target, null, "eaten", "eaten", new imParamArray());
              // Event: {npc} gulp
             new imEvent( target, null, "gulp", "gulp", new imParamArray());
              // score object variable
              target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+250")));
              // Event: {npc} score_update
             new imEvent( target, null, "score_update", "score_update", new imParamArray());
          }
      }
  }

  /**
   * Restores the saved track once the object has left catnip state while the catnip track is still
   * playing. The compare is an exact string match, so any other music name leaves the music alone.
   */
  private void triggerTurnOffCatnipMusic(imObject target) {
      // set end music
      // Assertion: (map.music)
      // Assertion: !(object.state)
      if (target.Map().Music().equals("resources.sounds.catnipmusic") && !target.State().equals("catnip")) {
          // oldmusic is the map var the catnip pickups fill with the current track just before
          // they switch to the catnip track.
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
      }
  }

  /**
   * Danger music is restored once proximityOf for evil alignment exceeds 3. At exactly 3 or below,
   * the danger track stays.
   */
  private void triggerTurnOffDanger(imObject target) {
      // set end music
      // Assertion: (map.music)
      if (target.Map().Music().equals("resources.sounds.danger") && target.proximityOf("alignment=evil") > 3) {
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
      }
  }

  /**
   * Spot state alone is enough to drop danger music, whatever the distance to evil objects.
   */
  private void triggerTurnOffDangerSpot(imObject target) {
      // set end music
      // Assertion: (map.music)
      // Assertion: (object.state)
      if (target.Map().Music().equals("resources.sounds.danger") && target.State().equals("spot")) {
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
      }
  }

  /**
   * Checks getCollision() for null before reading its behaviour. Every collision rule below uses
   * the same guard, because the getter can return null when nothing is touched.
   */
  private void triggerTeleportOn(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (teleport)
      if (target.getCollision() != null && target.getCollision().Behaviour().equals("teleport")) {
          // The achievement command is issued before execTeleport(), and flush follows the
          // teleport.
          target.ExecCommand("achieve teleport");
          //teleport the player
          target.execTeleport();
          // flush object
          target.ExecCommand("flush");
      }
  }

  private void triggerCatnipOn(imObject target) {
      // count down catnip time
      // Assertion: (object.state)
      if (target.State().equals("catnip") && P.StrToFloat(target.Vars().getValue("catnip")) > 1) {
          // catnip time
          target.Vars().setValue("catnip",target.EvalExpr("@var.catnip-1"));
      }
  }

  /**
   * Ends catnip when the counter is below 2. It resets the counter to "0", returns to normal,
   * raises paint and state_change, restores oldmusic and sets the normal speed on both axes.
   */
  private void triggerCatnipOff(imObject target) {
      // catnip count down
      // Assertion: (object.state)
      if (target.State().equals("catnip") && P.StrToFloat(target.Vars().getValue("catnip")) < 2) {
          // catnip time
          target.Vars().setValue("catnip","0");
          // not catnip
          target.setState("normal");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // Event: {npc} state_change
         new imEvent( target, null, "state_change", "Manual state change", new imParamArray());
          // set end music
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
          // set moving speed
          target.setIncrementX(P.StrToFloat(target.EvalExpr("0.23")));
          // Speeds used in this class are 0.23 for normal, 0.35 during catnip, and 0.21 when spot
          // replaces catnip. Each constant is passed through EvalExpr and then StrToFloat.
          target.setIncrementY(P.StrToFloat(target.EvalExpr("0.23")));
      }
  }

  /**
   * Coin version of the catnip pickup. It fires when the counter is below 1 and the map powerup
   * var equals catnip in the expression language. It uses up the powerup, starts a 20-tick catnip
   * with 50 points, and clears the continue flag.
   */
  private void triggerOnCatnipCoin(imObject target) {
      // Assertion: !(object.catnip)
      // Assertion: (map.powerup) eq "catnip"
      if (P.StrToFloat(target.Vars().getValue("catnip")) < 1 && target.Eval("map.var.powerup eq \"catnip\"")) {
          // on catnip
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // empty powerups
          target.Map().Vars().setValue("powerup","\"\"");
          // set moving speed
          target.setIncrementX(P.StrToFloat(target.EvalExpr("0.35")));
          // Later in this method, @map.music is saved into oldmusic before the catnip track is
          // set. Reversing those two steps would save the catnip track, and every later restore
          // would leave it playing.
          target.setIncrementY(P.StrToFloat(target.EvalExpr("0.35")));
          // set player vars
          target.Vars().setValue("catnip","20");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+50")));
          // Event: {npc} catnip
         new imEvent( target, null, "catnip", "catnip!", new imParamArray());
          // Event: {npc} catnip2
         new imEvent( target, null, "catnip2", "catnip2", new imParamArray());
          // catnip
          target.setState("catnip");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // set player vars
          target.Map().Vars().setValue("oldmusic",target.EvalExpr("@map.music"));
          // set catnip music
          target.Map().setMusic(target.EvalExpr("resources.sounds.catnipmusic"));
          // Abort set this turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Refresh while catnip is active (counter above 0). It resets the counter to 20 and adds 50
   * points without touching state, speed or music, then clears the continue flag.
   */
  private void triggerReCatnipCoin(imObject target) {
      // Assertion: (object.catnip)
      // Assertion: (map.powerup) eq "catnip"
      if (P.StrToFloat(target.Vars().getValue("catnip")) > 0 && target.Eval("map.var.powerup eq \"catnip\"")) {
          // empty powerups
          target.Map().Vars().setValue("powerup","\"\"");
          // set player vars
          target.Vars().setValue("catnip","20");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+50")));
          // charge catnip
          // Event: {npc} catnip2
         new imEvent( target, null, "catnip2", "catnip!", new imParamArray());
          // Abort set this turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Collision version for a repeat catnip: the counter is below 1, firstcatnip is exactly "1", the
   * collision is named catnip, and the object is not in spot. A spot object touching catnip is
   * handled by the spot-ending rule later in the chain instead.
   */
  private void triggerOnCatnip(imObject target) {
      // Assertion: !(object.catnip)
      // Assertion: (vars.firstcatnip)
      // Assertion: (object.collision)
      // Assertion: !(object.state)
      if (P.StrToFloat(target.Vars().getValue("catnip")) < 1 && target.Vars().getValue("firstcatnip").equals("1") && target.getCollision() != null && target.getCollision().Name().equals("catnip") && !target.State().equals("spot")) {
          // on catnip
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // remove catnip
          target.execRemoveObject(target.getCollision());
          // set moving speed
          target.setIncrementX(P.StrToFloat(target.EvalExpr("0.35")));
          target.setIncrementY(P.StrToFloat(target.EvalExpr("0.35")));
          // set player vars
          target.Vars().setValue("catnip","20");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+50")));
          // Event: {npc} catnip
         new imEvent( target, null, "catnip", "catnip!", new imParamArray());
          // Event: {npc} catnip2
         new imEvent( target, null, "catnip2", "catnip2", new imParamArray());
          // catnip
          target.setState("catnip");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // set player vars
          target.Map().Vars().setValue("oldmusic",target.EvalExpr("@map.music"));
          // set catnip music
          target.Map().setMusic(target.EvalExpr("resources.sounds.catnipmusic"));
          // Abort set this turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * First catnip collision, with firstcatnip parsing below 1. Unlike the other pickups, it raises
   * first_catnip instead of catnip and catnip2, and it does not clear the continue flag.
   */
  private void triggerOnCatnipFirst(imObject target) {
      // Assertion: !(object.catnip)
      // Assertion: !(vars.firstcatnip)
      // Assertion: (object.collision)
      // Assertion: !(object.state)
      if (P.StrToFloat(target.Vars().getValue("catnip")) < 1 && P.StrToFloat(target.Vars().getValue("firstcatnip")) < 1 && target.getCollision() != null && target.getCollision().Name().equals("catnip") && !target.State().equals("spot")) {
          // set player vars
          target.Vars().setValue("catnip","1");
          // on catnip
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // remove catnip
          target.execRemoveObject(target.getCollision());
          // set moving speed
          target.setIncrementX(P.StrToFloat(target.EvalExpr("0.35")));
          target.setIncrementY(P.StrToFloat(target.EvalExpr("0.35")));
          // set player vars
          target.Vars().setValue("catnip","20");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+50")));
          // catnip
          target.setState("catnip");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // set player vars
          target.Map().Vars().setValue("oldmusic",target.EvalExpr("@map.music"));
          // set catnip music
          target.Map().setMusic(target.EvalExpr("resources.sounds.catnipmusic"));
          // Event: {npc} first_catnip
         new imEvent( target, null, "first_catnip", "first_catnip", new imParamArray());
      }
  }

  /**
   * Collision refresh while the catnip counter is above 0. It removes the catnip object, resets
   * the counter to 20, grants re_catnip and adds 50 points, leaving state, speed and music as they
   * are.
   */
  private void triggerReCatnip(imObject target) {
      // Assertion: (object.catnip)
      // Assertion: (object.collision)
      // Assertion: !(object.state)
      if (P.StrToFloat(target.Vars().getValue("catnip")) > 0 && target.getCollision() != null && target.getCollision().Name().equals("catnip") && !target.State().equals("spot")) {
          // remove catnip
          target.execRemoveObject(target.getCollision());
          // set player vars
          target.Vars().setValue("catnip","20");
          target.ExecCommand("achieve re_catnip");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+50")));
          // Event: {npc} catnip2
         new imEvent( target, null, "catnip2", "catnip!", new imParamArray());
          // Abort set this turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Any collision with an object named 1up adds a life and stops the chain, whatever state the
   * object is in.
   */
  private void triggerOneUp(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.getCollision() != null && target.getCollision().Name().equals("1up")) {
          // remove 1up
          target.execRemoveObject(target.getCollision());
          // 1up
          target.Map().setLives(P.StrToInt(target.EvalExpr("@map.lives+1")));
          // Event: {npc} oneup
         new imEvent( target, null, "oneup", "oneup", new imParamArray());
          // Abort 1 turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Spot coin while catnip is active. It first undoes catnip (counter 0, state normal, oldmusic
   * restored, speed 0.21), then applies the same spot setup as OnSpotCoin. state_change is raised
   * for the normal step, although the state becomes spot before the method returns.
   */
  private void triggerOnSpotCatnipCoin(imObject target) {
      // Assertion: (vars.catnip)
      // Assertion: (map.powerup) eq "spot"
      if (P.StrToFloat(target.Vars().getValue("catnip")) > 0 && target.Eval("map.var.powerup eq \"spot\"")) {
          // not catnip
          target.Vars().setValue("catnip","0");
          // not catnip
          target.setState("normal");
          // Event: {npc} state_change
         new imEvent( target, null, "state_change", "Manual state change", new imParamArray());
          // set end music
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
          // 0.21 is below the normal 0.23, and none of the spot-ending rules sets speed, so the
          // object keeps 0.21 after spot ends until another rule changes it.
          target.setIncrementX(P.StrToFloat(target.EvalExpr("0.21")));
          target.setIncrementY(P.StrToFloat(target.EvalExpr("0.21")));
          // empty powerups
          target.Map().Vars().setValue("powerup","\"\"");
          // spot
          target.setState("spot");
          // turn evil
          target.setAlignment("evil");
          //flush object
          target.ExecCommand("flush");
          // Spot timer read by SpotOn and SpotOff. It counts down from 30 to 1 and is then cleared
          // to 0.
          target.Vars().setValue("spot","30");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+200")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // Event: {npc} spot
         new imEvent( target, null, "spot", "spot", new imParamArray());
      }
  }

  /**
   * Spot coin when not on catnip. Unlike the catnip version it does not touch speed, music or the
   * catnip counter, and it leaves the continue flag set.
   */
  private void triggerOnSpotCoin(imObject target) {
      // Assertion: (map.powerup) eq "spot"
      if (target.Eval("map.var.powerup eq \"spot\"")) {
          // empty powerups
          target.Map().Vars().setValue("powerup","\"\"");
          // spot
          target.setState("spot");
          // turn evil
          target.setAlignment("evil");
          //flush object
          target.ExecCommand("flush");
          target.Vars().setValue("spot","30");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+200")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // Event: {npc} spot
         new imEvent( target, null, "spot", "spot", new imParamArray());
      }
  }

  /**
   * Coin version of 1up: it uses up the powerup, adds a life and clears the continue flag, as the
   * collision version does.
   */
  private void triggerOneUpCoin(imObject target) {
      // Assertion: (map.powerup) eq "1up"
      if (target.Eval("map.var.powerup eq \"1up\"")) {
          // empty powerups
          target.Map().Vars().setValue("powerup","\"\"");
          // 1up
          target.Map().setLives(P.StrToInt(target.EvalExpr("@map.lives+1")));
          // Event: {npc} oneup
         new imEvent( target, null, "oneup", "oneup", new imParamArray());
          // Abort 1 turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Removes the coin object and raises insert_coin. The credit increment is a command string
   * handed to the interpreter, not a map setter.
   */
  private void triggerCollectCoin(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.getCollision() != null && target.getCollision().Name().equals("coin")) {
          // remove credit
          target.execRemoveObject(target.getCollision());
          target.ExecCommand("set map.credit @map.credit+1");
          // Event: {npc} insert_coin
         new imEvent( target, null, "insert_coin", "insert_coin", new imParamArray());
      }
  }

  private void triggerFlute(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.getCollision() != null && target.getCollision().Name().equals("flute")) {
          // remove flute
          target.execRemoveObject(target.getCollision());
          target.ExecCommand("achieve sleep");
          // Event: {npc} flute
         new imEvent( target, null, "flute", "flute", new imParamArray());
          target.ExecCommand("sleep alignment=evil @map.sleeptime");
      }
  }

  /**
   * Umbrella pickup: grants the umbrella achievement, adds 2000 points, switches to the silence
   * track and issues skip.
   */
  private void triggerUmbrella(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.getCollision() != null && target.getCollision().Name().equals("umbrella")) {
          // remove umbrella
          target.execRemoveObject(target.getCollision());
          target.ExecCommand("achieve umbrella");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+2000")));
          // set new music
          target.Map().setMusic(target.EvalExpr("\"resources.sounds.silence\""));
          // skip
          target.ExecCommand("skip");
      }
  }

  /**
   * Coin version of the flute: it uses up the powerup and issues the same sleep command, but
   * grants no achievement.
   */
  private void triggerFluteCoin(imObject target) {
      // Assertion: (map.powerup) eq "flute"
      if (target.Eval("map.var.powerup eq \"flute\"")) {
          // collect powerup
          target.Map().Vars().setValue("powerup","\"\"");
          // Event: {npc} flute
         new imEvent( target, null, "flute", "flute", new imParamArray());
          target.ExecCommand("sleep alignment=evil @map.sleeptime");
      }
  }

  /**
   * Coin version of the umbrella: same 2000 points, silence track and skip as the collision
   * version, without the achievement.
   */
  private void triggerUmbrellaCoin(imObject target) {
      // Assertion: (map.powerup) eq "umbrella"
      if (target.Eval("map.var.powerup eq \"umbrella\"")) {
          // collect powerup
          target.Map().Vars().setValue("powerup","\"\"");
          // set new music
          target.Map().setMusic(target.EvalExpr("\"resources.sounds.silence\""));
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+2000")));
          // skip
          target.ExecCommand("skip");
      }
  }

  /**
   * Decrements the spot timer in any state except normal. A timer left above 1 therefore also
   * counts down during catnip, on_pile or escaped.
   */
  private void triggerSpotOn(imObject target) {
      // spot count down
      // Assertion: !(object.state)
      // Assertion: (vars.spot)
      if (!target.State().equals("normal") && P.StrToFloat(target.Vars().getValue("spot")) > 1) {
          // spot timer
          target.Vars().setValue("spot",target.EvalExpr("@var.spot-1"));
      }
  }

  /**
   * For whole-number timers, fires only at exactly 1 (below 2 and above 0). A timer already at 0
   * never triggers the reset again.
   */
  private void triggerSpotOff(imObject target) {
      // spot count down
      // Assertion: !(object.state)
      // Assertion: (vars.spot)
      if (!target.State().equals("normal") && P.StrToFloat(target.Vars().getValue("spot")) < 2 && P.StrToFloat(target.Vars().getValue("spot")) > 0) {
          // not spot
          target.Vars().setValue("spot","0");
          // not spot
          target.setState("normal");
          // not evil
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
      }
  }

  /**
   * Spot ends early when the object touches treasure, and the spot_food achievement is granted.
   * The treasure object is not removed here; that is left to OnTreasure later in the chain.
   */
  private void triggerSpotTreasure(imObject target) {
      // Assertion: (object.state)
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.State().equals("spot") && target.getCollision() != null && target.getCollision().Name().equals("treasure")) {
          // not spot
          target.Vars().setValue("spot","0");
          // not spot
          target.setState("normal");
          // spot food cheev
          target.ExecCommand("achieve spot_food");
          // not evil
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
      }
  }

  /**
   * Spot ends on touching an exit: the timer is cleared, state goes back to normal and alignment
   * back to good.
   */
  private void triggerSpotExit(imObject target) {
      // Assertion: (object.state)
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.State().equals("spot") && target.getCollision() != null && target.getCollision().Name().equals("exit")) {
          // not spot
          target.Vars().setValue("spot","0");
          // not spot
          target.setState("normal");
          // not evil
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
      }
  }

  /**
   * Grants the catnip achievement while in catnip state. hasAchievement gates it, so later catnip
   * spells do not issue the command again.
   */
  private void triggerCatnipAchievement(imObject target) {
      // Assertion: (object.state)
      // Assertion: !(map.achievement) catnip
      if (target.State().equals("catnip") && !target.Map().hasAchievement(target, "catnip")) {
          // grant achievement
          target.ExecCommand("achieve catnip");
      }
  }

  /**
   * In spot state, colliding with an evil-aligned object issues revoke; the state itself is not
   * changed here.
   */
  private void triggerSpotCollision(imObject target) {
      // Assertion: (object.state)
      // Assertion: (object.collision)
      // Assertion: (alignment) evil
      if (target.State().equals("spot") && target.getCollision() != null && target.getCollision().Alignment().equals("evil")) {
          target.ExecCommand("revoke");
      }
  }

  /**
   * Spot ends on touching a catnip object. The catnip pickups exclude spot state, so this is the
   * only rule that reacts to that collision while in spot.
   */
  private void triggerSpotCatnip(imObject target) {
      // Assertion: (object.state)
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.State().equals("spot") && target.getCollision() != null && target.getCollision().Name().equals("catnip")) {
          // not spot
          target.Vars().setValue("spot","0");
          // not spot
          target.setState("normal");
          // not evil
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
      }
  }

  /**
   * Spot ends on touching a 1up, with the same reset steps as the other spot-ending collisions.
   */
  private void triggerSpotOneup(imObject target) {
      // Assertion: (object.state)
      // Assertion: (object.collision)
      // Assertion: (name)
      if (target.State().equals("spot") && target.getCollision() != null && target.getCollision().Name().equals("1up")) {
          // not spot
          target.Vars().setValue("spot","0");
          // not spot
          target.setState("normal");
          // not evil
          target.setAlignment("good");
          //flush object
          target.ExecCommand("flush");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
      }
  }

  /**
   * Spot pickup when not on catnip. It removes the spot object, turns the object evil with a
   * 30-tick timer, adds 200 points, and leaves the continue flag set.
   */
  private void triggerOnSpot(imObject target) {
      // Assertion: !(object.catnip)
      // Assertion: (object.collision)
      // Assertion: (name)
      if (P.StrToFloat(target.Vars().getValue("catnip")) < 1 && target.getCollision() != null && target.getCollision().Name().equals("spot")) {
          // remove spot
          target.execRemoveObject(target.getCollision());
          // spot
          target.setState("spot");
          // turn evil
          target.setAlignment("evil");
          //flush object
          target.ExecCommand("flush");
          target.Vars().setValue("spot","30");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+200")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // Event: {npc} spot
         new imEvent( target, null, "spot", "spot", new imParamArray());
      }
  }

  /**
   * Spot pickup while on catnip. It undoes catnip first (counter 0, state normal, oldmusic
   * restored, speed 0.21) and then applies the spot setup, so the music is restored before spot
   * begins.
   */
  private void triggerOnSpotCatnip(imObject target) {
      // Assertion: (vars.catnip)
      // Assertion: (object.collision)
      // Assertion: (name)
      if (P.StrToFloat(target.Vars().getValue("catnip")) > 0 && target.getCollision() != null && target.getCollision().Name().equals("spot")) {
          // not catnip
          target.Vars().setValue("catnip","0");
          // not catnip
          target.setState("normal");
          // Event: {npc} state_change
         new imEvent( target, null, "state_change", "Manual state change", new imParamArray());
          // set end music
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
          target.setIncrementX(P.StrToFloat(target.EvalExpr("0.21")));
          target.setIncrementY(P.StrToFloat(target.EvalExpr("0.21")));
          // remove spot
          target.execRemoveObject(target.getCollision());
          // spot
          target.setState("spot");
          // turn evil
          target.setAlignment("evil");
          //flush object
          target.ExecCommand("flush");
          target.Vars().setValue("spot","30");
          // Event: {npc} paint
         new imEvent( target, null, "paint", "paint", new imParamArray());
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+200")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // Event: {npc} spot
         new imEvent( target, null, "spot", "spot", new imParamArray());
      }
  }

  private void triggerStartTurn(imObject target) {
  }

  /**
   * While in spot state and Attacking() is true, adds 20 points and issues attack on every call
   * where the condition holds.
   */
  private void triggerAttacking(imObject target) {
      // Assertion: (object.state)
      // Assertion: (attacking)
      if (target.State().equals("spot") && target.Attacking()) {
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+20")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // Attack!
          target.ExecCommand("attack");
      }
  }

  /**
   * Escape through an exit-behaviour object. The test counts open exits anywhere on the map, so it
   * passes whenever at least one exit is open, whether or not the touched exit is that one.
   */
  private void triggerLastEscape(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (exit)
      // Assertion: !(object.state)
      // Assertion: (behaviour=exit,state=open)
      if (target.getCollision() != null && target.getCollision().Behaviour().equals("exit") && !target.State().equals("spot")) {
          if (target.countObjects("behaviour=exit,state=open") > 0) {
              // score object variable
              target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+100")));
              // Event: {npc} score_update
             new imEvent( target, null, "score_update", "score_update", new imParamArray());
              // Event: {npc} moved
             new imEvent( target, null, "moved", "moved", new imParamArray());
              // escaped
              target.setState("escaped");
              // vanish
              target.ExecCommand("vanish");
              // set end music
              target.Map().setMusic(target.EvalExpr("resources.sounds.fanfare"));
              // Event: {npc} last_escaped
             new imEvent( target, null, "last_escaped", "ESCAPE", new imParamArray());
          }
      }
  }

  /**
   * Same as LastEscape but for spot state, with an extra spot_escape achievement before vanish.
   */
  private void triggerLastEscapeSpot(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (exit)
      // Assertion: (object.state)
      // Assertion: (behaviour=exit,state=open)
      if (target.getCollision() != null && target.getCollision().Behaviour().equals("exit") && target.State().equals("spot")) {
          if (target.countObjects("behaviour=exit,state=open") > 0) {
              // score object variable
              target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+100")));
              // Event: {npc} score_update
             new imEvent( target, null, "score_update", "score_update", new imParamArray());
              // Event: {npc} moved
             new imEvent( target, null, "moved", "moved", new imParamArray());
              // escaped
              target.setState("escaped");
              // spot escape cheev
              target.ExecCommand("achieve spot_escape");
              // vanish
              target.ExecCommand("vanish");
              // set end music
              target.Map().setMusic(target.EvalExpr("resources.sounds.fanfare"));
              // Event: {npc} last_escaped
             new imEvent( target, null, "last_escaped", "ESCAPE", new imParamArray());
          }
      }
  }

  /**
   * Leaves the pile when there is no collision at all and the pile latch is "1". It resets the
   * latch and the state so that OnPile can fire again.
   */
  private void triggerOffPile(imObject target) {
      // Assertion: (object.state)
      // Assertion: !(object.collision)
      // Assertion: (vars.pile)
      if (target.State().equals("on_pile") && target.getCollision() == null && target.Vars().getValue("pile").equals("1")) {
          // on_pile set false
          target.Vars().setValue("pile","0");
          // not on pile
          target.setState("normal");
          // Event: {npc} state_change
         new imEvent( target, null, "state_change", "Manual state change", new imParamArray());
          // Event: {npc} pile_off
         new imEvent( target, null, "pile_off", "pile_off", new imParamArray());
      }
  }

  /**
   * On-pile state drops danger music in the same way spot state does, whatever the distance to
   * evil objects.
   */
  private void triggerTurnOffDangerPile(imObject target) {
      // set end music
      // Assertion: (map.music)
      // Assertion: (object.state)
      if (target.Map().Music().equals("resources.sounds.danger") && target.State().equals("on_pile")) {
          target.Map().setMusic(target.EvalExpr("@map.var.oldmusic"));
      }
  }

  /**
   * Autopilot step for a calm object that has a destination and no gophoid within 3.9. It issues
   * follow destination and an info message, and sets the teleport var to "0".
   */
  private void triggerUserAutoMove(imObject target) {
      // Event: {npc} input
      if (target.getDestination() && target.proximityOf("behaviour=gophoid") > 3.9 && !target.getFrustrated()) {
          target.ExecCommand("follow destination");
          // Event: {npc} input
         new imEvent( target, null, "input", "Autopilot input", new imParamArray());
          // The @name, @x and @y placeholders are left for the command interpreter to fill.
          target.ExecCommand("info @name is at @x,@y");
          // don't teleport
          target.Vars().setValue("teleport","0");
      }
  }

  /**
   * Frustrated version of the autopilot: issues follow turn instead of follow destination and is
   * otherwise the same.
   */
  private void triggerUserAutoMoveFrust(imObject target) {
      // Event: {npc} input
      if (target.getDestination() && target.proximityOf("behaviour=gophoid") > 3.9 && target.getFrustrated()) {
          target.ExecCommand("follow turn");
          // Event: {npc} input
         new imEvent( target, null, "input", "Autopilot input", new imParamArray());
          target.ExecCommand("info @name is at @x,@y");
          // don't teleport
          target.Vars().setValue("teleport","0");
      }
  }

  /**
   * Treasure must match on both behaviour and name, and spot objects are excluded. Eating removes
   * the object, feeds the target and adds 50 points.
   */
  private void triggerOnTreasure(imObject target) {
      // Assertion: (object.collision)
      // Assertion: (treasure)
      // Assertion: (name)
      // Assertion: !(object.state)
      if (target.getCollision() != null && target.getCollision().Behaviour().equals("treasure") && target.getCollision().Name().equals("treasure") && !target.State().equals("spot")) {
          // On treasure
          target.execRemoveObject(target.getCollision());
          target.execFeed();
          // Event: {npc} treasure
         new imEvent( target, null, "treasure", "got the loot!", new imParamArray());
          // Event: {npc} omnomnom
         new imEvent( target, null, "omnomnom", "got the loot!", new imParamArray());
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+50")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
      }
  }

  /**
   * Enters on_pile only from normal state, on a collision with an obstruction, and while the latch
   * is not "1". It sets the latch and clears the continue flag.
   */
  private void triggerOnPile(imObject target) {
      // on pile
      // Assertion: (object.state)
      // Assertion: (object.collision)
      // Assertion: (obstruction)
      // Assertion: !(vars.pile)
      if (target.State().equals("normal") && target.getCollision() != null && target.getCollision().Behaviour().equals("obstruction") && !target.Vars().getValue("pile").equals("1")) {
          // OffPile and the pile music rule compare the state with exactly on_pile, so the state
          // this command leaves must equal that string.
          target.ExecCommand("set state on_pile                                ");
          // Event: {npc} state_change
         new imEvent( target, null, "state_change", "Manual state change", new imParamArray());
          // on_pile set true
          target.Vars().setValue("pile","1");
          // Event: {npc} pile_on
         new imEvent( target, null, "pile_on", "pile_on", new imParamArray());
          // Abort set this turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Opens the exits once at least one exit is closed and no treasure-behaviour object remains,
   * then stops the chain. When every exit reports open, the closed count is 0 and the rule stops
   * firing.
   */
  private void triggerNoTreasureNoTrapped(imObject target) {
      // open exits when no treasure left
      // Assertion: (behaviour=exit,state=closed)
      // Assertion: !(behaviour=treasure)
      if (target.countObjects("behaviour=exit,state=closed") != 0 && target.countObjects("behaviour=treasure") == 0) {
          // Sets every exit-behaviour object to open, not only the closed ones, and then raises
          // flash_open_easy on each.
          target.ExecCommand("foreach (behaviour=exit) set state open");
          // flash
          target.ExecCommand("foreach (behaviour=exit) event flash_open_easy");
          // Event: {npc} exits_opened
         new imEvent( target, null, "exits_opened", "Exits are open", new imParamArray());
          // Abort set this turn
          target.setContinueProcessing(false);
      }
  }

  /**
   * Records the win when the object has escaped and at least one exit is open, and adds 100
   * points. It has no latch of its own, so it repeats on each call while both conditions hold.
   */
  private void triggerLevelWon(imObject target) {
      // game state won
      // Assertion: (behaviour=exit,state=open)
      // Assertion: (object.state)
      if (target.countObjects("behaviour=exit,state=open") != 0 && target.State().equals("escaped")) {
          // level won
          target.ExecCommand("set map.gamestate won");
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+100")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // Event: {npc} won
         new imEvent( target, null, "won", "won", new imParamArray());
      }
  }

  /**
   * Pays the level bonus when exactly one neutral-aligned object is counted. bonuspaid is the
   * latch that limits it to once.
   */
  private void triggerLevelBonus(imObject target) {
      // level bonus
      // Assertion: (alignment=neutral) eq 1
      // Assertion: !(vars.bonuspaid)
      if (target.countObjects("alignment=neutral") == 1 && !target.Vars().getValue("bonuspaid").equals("1")) {
          // score object variable
          target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+100")));
          // Event: {npc} score_update
         new imEvent( target, null, "score_update", "score_update", new imParamArray());
          // level bonus
          target.ExecCommand("level_clear");
          // bonus paid
          target.Vars().setValue("bonuspaid","1");
          // Event: {npc} level_bonus
         new imEvent( target, null, "level_bonus", "level_bonus", new imParamArray());
      }
  }

  /**
   * Polling rules run in the same flag-checked chain. None of the polling rules calls
   * setContinueProcessing itself.
   */
  @Override
  public void runPollingTriggers(imObject target) {

      if (target.isContinueProcessing()) {

          // major tom functional start
          pollingTriggerMajorTom(target);
          if (target.isContinueProcessing()) {

              // follow gophoid
              pollingTriggerFollowGophoid(target);
              // The polling chase and eat rules follow the event versions, but they pick the
              // nearest gophoid and also grant caught.
              if (target.isContinueProcessing()) {

                  // On gophoid point: remove gophoid
                  pollingTriggerGophoidClose(target);
                  if (target.isContinueProcessing()) {

                      // evade runaway
                      pollingTriggerEvade(target);
                      // The encounter and milestone achievements are each gated by hasAchievement,
                      // so once one is granted its condition is not tested again.
                      if (target.isContinueProcessing()) {

                          // cheeves: rufus
                          pollingTriggerAchievementRufus(target);
                          if (target.isContinueProcessing()) {

                              // cheeves: codger
                              pollingTriggerAchievementCodger(target);
                              if (target.isContinueProcessing()) {

                                  // cheeves: max
                                  pollingTriggerAchievementMax(target);
                                  if (target.isContinueProcessing()) {

                                      // cheeves: luiz
                                      pollingTriggerAchievementLuiz(target);
                                      if (target.isContinueProcessing()) {

                                          // cheeves: level 50
                                          pollingTriggerLevel50Bonus(target);
                                          if (target.isContinueProcessing()) {

                                              // cheeves: level 100
                                              pollingTriggerLevel100Bonus(target);
                                              if (target.isContinueProcessing()) {

                                                  // cheeves: score 10000
                                                  pollingTriggerScore10000Bonus(target);
                                                  if (target.isContinueProcessing()) {

                                                      // cheeves: score 20000
                                                      pollingTriggerScore20000Bonus(target);
                                                      if (target.isContinueProcessing()) {

                                                          // cheeves: score 30000
                                                          pollingTriggerScore30000Bonus(target);
                                                          if (target.isContinueProcessing()) {

                                                              // cheeves: score 40000
                                                              pollingTriggerScore40000Bonus(target);
                                                              if (target.isContinueProcessing()) {

                                                                  // cheeves: score 50000
                                                                  pollingTriggerScore50000Bonus(target);
                                                                  // The dog-count rules are independent of each other.
                                                                  // With 3 evil objects and none granted yet, two_dogs
                                                                  // and three_dogs are both granted in one pass.
                                                                  if (target.isContinueProcessing()) {

                                                                      // cheeves: 2 dogs
                                                                      pollingTriggerTwoDogs(target);
                                                                      if (target.isContinueProcessing()) {

                                                                          // cheeves: 3 dogs
                                                                          pollingTriggerThreeDogs(target);
                                                                          if (target.isContinueProcessing()) {

                                                                              // cheeves: 4 dogs
                                                                              pollingTriggerFourDogs(target);
                                                                              if (target.isContinueProcessing()) {

                                                                                  // cheeves: 5 dogs
                                                                                  pollingTriggerFiveDogs(target);
                                                                                  if (target.isContinueProcessing()) {

                                                                                      // cheeves: 6 dogs
                                                                                      pollingTriggerSixDogs(target);
                                                                                      if (target.isContinueProcessing()) {

                                                                                          // cheeves: 7 dogs
                                                                                          pollingTriggerSevenDogs(target);
                                                                                          // The remaining rules form the idle-time opening
                                                                                          // sequence: load the lists, flash one category per
                                                                                          // pass, then advance and reset the sequence counter.
                                                                                          if (target.isContinueProcessing()) {

                                                                                              // load sequences
                                                                                              pollingTriggerLoadSequences(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // load sequences
                                                                                              pollingTriggerLoadSequences2(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash tom: opening sequence
                                                                                              pollingTriggerFlashTom(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash piles: opening sequence
                                                                                              pollingTriggerFlashPiles(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash exit: opening sequence 2
                                                                                              pollingTriggerFlashExit(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash pups: opening sequence 3
                                                                                              pollingTriggerFlashPups(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash treasure: opening sequence 4
                                                                                              pollingTriggerFlashTreasure(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash dogs: opening sequence 5
                                                                                              pollingTriggerFlashDogs(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // flash birds: opening sequence 6
                                                                                              pollingTriggerFlashBirds(target);
                                                                                              // IsZero and Check run last, so the flash rules
                                                                                              // above read sequence before it is advanced in the
                                                                                              // same pass.
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // is zero: opening sequence 6.5
                                                                                              pollingTriggerIsZero(target);
                                                                                              if (target.isContinueProcessing()) {

                                                                                              // check: opening sequence 7
                                                                                              pollingTriggerCheck(target);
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
     * Grants tom_3_start the first time this pass runs for the object; after that, the
     * hasAchievement check stops it.
     */
    private void pollingTriggerMajorTom(imObject target) {
        // major tom functional start
        if( !target.Map().hasAchievement(target, "tom_3_start") )
                target.ExecCommand("achieve tom_3_start");
    }


    /**
     * Uses the same range as the event chase rule (below 4, not spot), but picks the nearest
     * gophoid instead of following proximity.
     */
    private void pollingTriggerFollowGophoid(imObject target) {
        // follow gophoid
        // Assertion: !(object.state)
        // Assertion: (object.proximity)
        if (!target.State().equals("spot") && target.proximityOf("behaviour=gophoid") < 4) {
            target.ExecCommand("choosenearest behaviour=gophoid");
            // Event: {npc} chasebird
           new imEvent( target, null, "chasebird", "chasebird", new imParamArray());
        }
    }


    /**
     * Same eat test and 250-point award as the event rule, with the caught achievement issued
     * between the eaten and gulp events.
     */
    private void pollingTriggerGophoidClose(imObject target) {
        // On gophoid point: remove gophoid
        // Assertion: (object.proximity)
        // Assertion: !(object.state)
        if (target.proximityOf("behaviour=gophoid") < 0.9 && !target.State().equals("spot")) {
            // As in the event rule, the removed object is whatever target.Proximity() returns.
            target.execRemoveObject(target.Proximity());
            target.execFeed();
            // Event: {npc} eaten
           new imEvent( target, null, "eaten", "eaten", new imParamArray());
            target.ExecCommand("achieve caught");
            // Event: {npc} gulp
           new imEvent( target, null, "gulp", "gulp", new imParamArray());
            // score object variable
            target.Map().setScore(P.StrToInt(target.EvalExpr("@map.score+250")));
            // Event: {npc} score_update
           new imEvent( target, null, "score_update", "score_update", new imParamArray());
        }
    }


    /**
     * Heads for the nearest trashpile when all of these hold: the object is not already colliding
     * with one, it is not in spot, an evil object is within 3, and proximityOf for
     * behaviour=gophoid is beyond 4.
     */
    private void pollingTriggerEvade(imObject target) {
        // evade runaway
        // Assertion: !(object.collision) trashpile
        // Assertion: (object.proximity)
        // Assertion: (object.proximity)
        // Assertion: !(object.state)
        if (!(target.getCollision() != null && target.getCollision().Name().equals("trashpile"))) {
            if (target.proximityOf("alignment=evil") < 3 && target.proximityOf("behaviour=gophoid") > 4 && !target.State().equals("spot")) {
                target.ExecCommand("choosenearest name=trashpile");
            }
        }
    }


    /**
     * Grants encounter_rufus as soon as any object named rufus exists on the map; no proximity is
     * required.
     */
    private void pollingTriggerAchievementRufus(imObject target) {
        // cheeves: rufus
        // Assertion: !(map.achievement) encounter_rufus
        // Assertion: (rufus)
        if (!target.Map().hasAchievement(target, "encounter_rufus")) {
            if (target.countObjects("name=rufus") > 0) {
                target.ExecCommand("achieve encounter_rufus");
            }
        }
    }


    /**
     * Same map-wide name count as the rufus rule, for codger.
     */
    private void pollingTriggerAchievementCodger(imObject target) {
        // cheeves: codger
        // Assertion: !(map.achievement) encounter_codger
        // Assertion: (codger)
        if (!target.Map().hasAchievement(target, "encounter_codger")) {
            if (target.countObjects("name=codger") > 0) {
                target.ExecCommand("achieve encounter_codger");
            }
        }
    }


    /**
     * Same map-wide name count, for max.
     */
    private void pollingTriggerAchievementMax(imObject target) {
        // cheeves: max
        // Assertion: !(map.achievement) encounter_max
        // Assertion: (max)
        if (!target.Map().hasAchievement(target, "encounter_max")) {
            if (target.countObjects("name=max") > 0) {
                target.ExecCommand("achieve encounter_max");
            }
        }
    }


    /**
     * Same map-wide name count, for luiz.
     */
    private void pollingTriggerAchievementLuiz(imObject target) {
        // cheeves: luiz
        // Assertion: !(map.achievement) encounter_luiz
        // Assertion: (luiz)
        if (!target.Map().hasAchievement(target, "encounter_luiz")) {
            if (target.countObjects("name=luiz") > 0) {

                target.ExecCommand("achieve encounter_luiz");
            }
        }
    }


    /**
     * Compares map.level with the quoted value 50 through the expression evaluator, not in Java.
     */
    private void pollingTriggerLevel50Bonus(imObject target) {
        // cheeves: level 50
        // Assertion: !(map.achievement) level_50_bonus
        // Assertion: (map.level) eq "50"
        if (!target.Map().hasAchievement(target, "level_50_bonus")) {
            if (target.Eval("map.level eq \"50\"")) {
                target.ExecCommand("achieve level_50_bonus");
            }
        }
    }


    /**
     * Same expression test with the quoted value 100.
     */
    private void pollingTriggerLevel100Bonus(imObject target) {
        // cheeves: level 100
        // Assertion: !(map.achievement) level_100_bonus
        // Assertion: (map.level) eq "100"
        if (!target.Map().hasAchievement(target, "level_100_bonus")) {
            if (target.Eval("map.level eq \"100\"")) {
                target.ExecCommand("achieve level_100_bonus");
            }
        }
    }


    /**
     * Score milestones use gt against a quoted number in the expression language. The five
     * thresholds are independent, so a jump past several of them grants them all in one pass.
     */
    private void pollingTriggerScore10000Bonus(imObject target) {
        // cheeves: score 10000
        // Assertion: !(map.achievement) score_10000_bonus
        // Assertion: (map.score) gt "10000"
        if (!target.Map().hasAchievement(target, "score_10000_bonus")) {
            if (target.Eval("map.score gt \"10000\"")) {
                target.ExecCommand("achieve score_10000_bonus");
            }
        }
    }


    private void pollingTriggerScore20000Bonus(imObject target) {
        // cheeves: score 20000
        // Assertion: !(map.achievement) score_20000_bonus
        // Assertion: (map.score) gt "20000"
        if (!target.Map().hasAchievement(target, "score_20000_bonus")) {
            if (target.Eval("map.score gt \"20000\"")) {
                target.ExecCommand("achieve score_20000_bonus");
            }
        }
    }


    private void pollingTriggerScore30000Bonus(imObject target) {
        // cheeves: score 30000
        // Assertion: !(map.achievement) score_30000_bonus
        // Assertion: (map.score) gt "30000"
        if (!target.Map().hasAchievement(target, "score_30000_bonus")) {
            if (target.Eval("map.score gt \"30000\"")) {
                target.ExecCommand("achieve score_30000_bonus");
            }
        }
    }


    private void pollingTriggerScore40000Bonus(imObject target) {
        // cheeves: score 40000
        // Assertion: !(map.achievement) score_40000_bonus
        // Assertion: (map.score) gt "40000"
        if (!target.Map().hasAchievement(target, "score_40000_bonus")) {
            if (target.Eval("map.score gt \"40000\"")) {
                target.ExecCommand("achieve score_40000_bonus");
            }
        }
    }


    private void pollingTriggerScore50000Bonus(imObject target) {
        // cheeves: score 50000
        // Assertion: !(map.achievement) score_50000_bonus
        // Assertion: (map.score) gt "50000"
        if (!target.Map().hasAchievement(target, "score_50000_bonus")) {
            if (target.Eval("map.score gt \"50000\"")) {
                target.ExecCommand("achieve score_50000_bonus");
            }
        }
    }


    /**
     * Dog achievements count evil-aligned objects across the whole map. Each threshold is one less
     * than the number in the name, e.g. more than 1 for two_dogs.
     */
    private void pollingTriggerTwoDogs(imObject target) {
        // cheeves: 2 dogs
        // Assertion: !(map.achievement) two_dogs
        // Assertion: (alignment=evil) gt 1
        if (!target.Map().hasAchievement(target, "two_dogs")) {
            if (target.countObjects("alignment=evil") > 1) {
                target.ExecCommand("achieve two_dogs");
            }
        }
    }


    private void pollingTriggerThreeDogs(imObject target) {
        // cheeves: 3 dogs
        // Assertion: !(map.achievement) three_dogs
        // Assertion: (alignment=evil) gt 2
        if (!target.Map().hasAchievement(target, "three_dogs")) {
            if (target.countObjects("alignment=evil") > 2) {
                target.ExecCommand("achieve three_dogs");
            }
        }
    }


    private void pollingTriggerFourDogs(imObject target) {
        // cheeves: 4 dogs
        // Assertion: !(map.achievement) four_dogs
        // Assertion: (alignment=evil) gt 3
        if (!target.Map().hasAchievement(target, "four_dogs")) {
            if (target.countObjects("alignment=evil") > 3) {
                target.ExecCommand("achieve four_dogs");
            }
        }
    }


    private void pollingTriggerFiveDogs(imObject target) {
        // cheeves: 5 dogs
        // Assertion: !(map.achievement) five_dogs
        // Assertion: (alignment=evil) gt 4
        if (!target.Map().hasAchievement(target, "five_dogs")) {
            if (target.countObjects("alignment=evil") > 4) {
                target.ExecCommand("achieve five_dogs");
            }

        }
    }


    private void pollingTriggerSixDogs(imObject target) {
        // cheeves: 6 dogs
        // Assertion: !(map.achievement) six_dogs
        // Assertion: (alignment=evil) gt 5
        if (!target.Map().hasAchievement(target, "six_dogs")) {
            if (target.countObjects("alignment=evil") > 5) {
                target.ExecCommand("achieve six_dogs");
            }

        }
    }


    private void pollingTriggerSevenDogs(imObject target) {
        // cheeves: 7 dogs
        // Assertion: !(map.achievement) seven_dogs
        // Assertion: (alignment=evil) gt 6
        if (!target.Map().hasAchievement(target, "seven_dogs")) {
            if (target.countObjects("alignment=evil") > 6) {
                target.ExecCommand("achieve seven_dogs");
            }

        }
    }


    /**
     * Fills all six lists and sets sequence to "0" once getIdleTime() is above 10 and every list
     * is empty. Any non-empty list blocks it, so it reloads only after all six have emptied.
     */
    private void pollingTriggerLoadSequences(imObject target) {
        // load sequences
        // Assertion: (map.idletime) gt 10
        // Assertion: !(var.dogs)
        // Assertion: !(var.foods)
        // Assertion: !(var.heroes)
        // Assertion: !(var.exits)
        // Assertion: !(var.powerups)
        // Assertion: !(var.birds)
        if (target.Map().getIdleTime() > 10 && !target.listHasItems("var.dogs") && !target.listHasItems("var.foods") && !target.listHasItems("var.heroes") && !target.listHasItems("var.exits") && !target.listHasItems("var.powerups") && !target.listHasItems("var.birds")) {
            // dogs holds every evil-aligned object, whatever its name.
            target.Vars().setValue("dogs", target.EvalExpr("@listOf(alignment=evil)"));
            target.Vars().setValue("foods", target.EvalExpr("@listOf(behaviour=treasure)"));
            // heroes holds only this object's own id.
            target.Vars().setValue("heroes", target.EvalExpr("@id"));
            // exits lists every object in state open, of any behaviour.
            target.Vars().setValue("exits", target.EvalExpr("@listOf(state=open)"));
            target.Vars().setValue("powerups", target.EvalExpr("@listOf(behaviour=powerup)"));
            target.Vars().setValue("birds", target.EvalExpr("@listOf(behaviour=gophoid)"));
            // Resets the counter so the flash rules, which need sequence to be exactly "0", can
            // act.
            target.Vars().setValue("sequence", "0");
        }
    }


    /**
     * Trash piles load under their own condition, so that list refills whenever it is empty and
     * idle time is above 10, independently of the other six lists.
     */
    private void pollingTriggerLoadSequences2(imObject target) {
        // load sequences

        // Assertion: (map.idletime) gt 10
        // Assertion: !(var.trashes)
        if (target.Map().getIdleTime() > 10 && !target.listHasItems("var.trashes")) {
            // Piles are gathered by behaviour obstruction, the same behaviour OnPile tests on a
            // collision.
            target.Vars().setValue("trashes", target.EvalExpr("@listOf(behaviour=obstruction)"));
        }
    }


    /**
     * The flash rules form a priority ladder. Tom flashes only when exits, powerups, foods and
     * dogs are all empty; exits only when the later three are empty; and so on down to dogs and
     * birds, which need only their own list. For example, with foods and dogs both loaded, only
     * dogs flash, plus birds and piles if loaded.
     */
    private void pollingTriggerFlashTom(imObject target) {
        // flash tom: opening sequence

        // Assertion: (map.idletime) gt 10
        // Assertion: (vars.sequence) eq 0
        // Assertion: (var.heroes)
        // Assertion: !(var.exits)
        // Assertion: !(var.powerups)
        // Assertion: !(var.foods)
        // Assertion: !(var.dogs)
        if (target.Map().getIdleTime() > 10 && target.Vars().getValue("sequence").equals("0") && target.listHasItems("var.heroes") && !target.listHasItems("var.exits") && !target.listHasItems("var.powerups") && !target.listHasItems("var.foods") && !target.listHasItems("var.dogs")) {
            // idlesound is raised only at this step of the ladder.
            target.ExecCommand("forall (var.heroes) event flash");
            // Event: {npc} idlesound
           new imEvent( target, null, "idlesound", "idlesound", new imParamArray());
        }
    }


    /**
     * Piles ignore both the sequence counter and the ladder, so they flash on every pass while
     * idle and loaded, and they use foritem where the others use forall.
     */
    private void pollingTriggerFlashPiles(imObject target) {
        // flash piles: opening sequence

        // Assertion: (map.idletime) gt 10
        // Assertion: (var.trashes)
        if (target.Map().getIdleTime() > 10 && target.listHasItems("var.trashes")) {
            target.ExecCommand("foritem (var.trashes) event flash");
        }
    }


    /**
     * Exits flash when their list is loaded and powerups, foods and dogs are all empty.
     */
    private void pollingTriggerFlashExit(imObject target) {
        // flash exit: opening sequence 2

        // Assertion: (map.idletime) gt 10
        // Assertion: (vars.sequence) eq 0
        // Assertion: (var.exits)
        // Assertion: !(var.powerups)
        // Assertion: !(var.foods)
        // Assertion: !(var.dogs)
        if (target.Map().getIdleTime() > 10 && target.Vars().getValue("sequence").equals("0") && target.listHasItems("var.exits") && !target.listHasItems("var.powerups") && !target.listHasItems("var.foods") && !target.listHasItems("var.dogs")) {
            target.ExecCommand("forall (var.exits) event flash");
        }
    }


    /**
     * Powerups flash when loaded and foods and dogs are empty.
     */
    private void pollingTriggerFlashPups(imObject target) {
        // flash pups: opening sequence 3

        // Assertion: (map.idletime) gt 10
        // Assertion: (vars.sequence) eq 0
        // Assertion: (var.powerups)
        // Assertion: !(var.foods)
        // Assertion: !(var.dogs)
        if (target.Map().getIdleTime() > 10 && target.Vars().getValue("sequence").equals("0") && target.listHasItems("var.powerups") && !target.listHasItems("var.foods") && !target.listHasItems("var.dogs")) {
            target.ExecCommand("forall (var.powerups) event flash");
        }
    }


    /**
     * Treasure flashes when loaded and dogs are empty.
     */
    private void pollingTriggerFlashTreasure(imObject target) {
        // flash treasure: opening sequence 4

        // Assertion: (map.idletime) gt 10
        // Assertion: (vars.sequence) eq 0
        // Assertion: (var.foods)
        // Assertion: !(var.dogs)
        if (target.Map().getIdleTime() > 10 && target.Vars().getValue("sequence").equals("0") && target.listHasItems("var.foods") && !target.listHasItems("var.dogs")) {
            target.ExecCommand("forall (var.foods) event flash");
        }
    }


    /**
     * Dogs are at the top of the ladder and need only their own list and sequence "0".
     */
    private void pollingTriggerFlashDogs(imObject target) {
        // flash dogs: opening sequence 5

        // Assertion: (map.idletime) gt 10
        // Assertion: (var.dogs)
        // Assertion: (vars.sequence) eq 0
        if (target.Map().getIdleTime() > 10 && target.listHasItems("var.dogs") && target.Vars().getValue("sequence").equals("0")) {
            target.ExecCommand("forall (var.dogs) event flash");
        }
    }


    /**
     * Birds need only their own list and sequence "0", like dogs.
     */
    private void pollingTriggerFlashBirds(imObject target) {
        // flash birds: opening sequence 6

        // Assertion: (map.idletime) gt 10
        // Assertion: (var.birds)
        // Assertion: (vars.sequence) eq 0
        if (target.Map().getIdleTime() > 10 && target.listHasItems("var.birds") && target.Vars().getValue("sequence").equals("0")) {
            target.ExecCommand("forall (var.birds) event flash");
        }
    }


    /**
     * Advances sequence through the command interpreter whenever the map game state is running,
     * whether or not the map is idle.
     */
    private void pollingTriggerIsZero(imObject target) {
        // is zero: opening sequence 6.5

        // Assertion: (map.gamestate) eq running
        if (target.Map().GameState().equals("running")) {
            target.ExecCommand("set var.sequence @var.sequence + 1");
        }
    }


    /**
     * Trace while running: a pass that starts at 0 lets the flash rules act, IsZero makes it 1 and
     * Check leaves it. The next pass skips the flashes, IsZero makes it 2, and Check writes "0".
     * Flashes therefore fire on alternate passes.
     */
    private void pollingTriggerCheck(imObject target) {
        // check: opening sequence 7

        // Assertion: (vars.sequence) gt 1
        if (P.StrToFloat(target.Vars().getValue("sequence")) > 1) {
            // Writes the literal "0" because the flash rules compare the string exactly, while
            // this check parses it as a number.
            target.Vars().setValue("sequence", "0");
        }
    }
}
