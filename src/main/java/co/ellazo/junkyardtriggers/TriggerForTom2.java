/*
 * Runs the per-pass rules for one game object. Each private method tests a condition on the given
 * imObject and, when it holds, acts on the world: it changes the object's state, alignment, speed
 * and vars, edits the map's score, lives, music and vars, sends text commands through ExecCommand,
 * and creates imEvents. runTriggers and runPollingTriggers call their methods in a fixed nested
 * order and check isContinueProcessing before every call, so a method that calls
 * setContinueProcessing(false) skips every later method in that chain. Methods share state only
 * through these objects, chiefly the vars catnip, spot, pile, whimper and sequence and the map
 * vars powerup and oldmusic, so an earlier method's writes are visible to later ones in the same
 * pass. No method here ever sets continueProcessing back to true.
 */
package co.ellazo.junkyardtriggers;

import co.ellazo.junkyard.P;
import co.ellazo.junkyard.Trigger;
import co.ellazo.junkyard.imEvent;
import co.ellazo.junkyard.imObject;
import co.ellazo.junkyard.imParamArray;

/**
 * Has no fields; every rule reads and writes only the imObject passed in, so one instance can
 * serve any number of objects.
 */
public class TriggerForTom2 implements Trigger {

    /**
     * Runs the event rules from top to bottom, and the order carries meaning. Counters are
     * decremented before their expiry checks, pickups that call setContinueProcessing(false)
     * shield the rules below them, and the escape rules run ahead of the win check so that one
     * pass can both escape and win. Swapping any pair can change which rule sees which state.
     */
    @Override
    public void runTriggers(imObject obj){
        // BecomeFrustrated and BecomeCalm need opposite states and opposite results from
        // getFrustrated(). So if getFrustrated() answers the same both times, at most one of them
        // acts in a pass.
        if (obj.isContinueProcessing()) {triggerBecomeFrustrated(obj);
            if (obj.isContinueProcessing()) {triggerBecomeCalm(obj);
                // The two demo rules share one condition. If the behaviour=treasure choice still
                // leaves getDestination() false, the alignment=neutral choice below also runs in
                // the same pass.
                if (obj.isContinueProcessing()) {triggerDemoWanderTreasure(obj);
                    if (obj.isContinueProcessing()) {triggerDemoWander(obj);
                        if (obj.isContinueProcessing()) {triggerStart(obj);
                            if (obj.isContinueProcessing()) {triggerHailmary(obj);
                                // triggerHungry runs before triggerNotHungry, so a whimper flag
                                // set here stays at 1 for this pass while the object is still
                                // hungry.
                                if (obj.isContinueProcessing()) {triggerHungry(obj);
                                    if (obj.isContinueProcessing()) {triggerNotHungry(obj);
                                        // Worked example: a behaviour=gophoid object is 0.5 away
                                        // and the state is not spot. FollowGophoid fires because
                                        // 0.5 < 4, then GophoidClose fires because 0.5 < 0.9, so
                                        // one pass both starts the chase and eats the target.
                                        if (obj.isContinueProcessing()) {triggerFollowGophoid(obj);
                                            if (obj.isContinueProcessing()) {triggerGophoidClose(obj);
                                                if (obj.isContinueProcessing()) {triggerTurnOffCatnipMusic(obj);
                                                    if (obj.isContinueProcessing()) {triggerTurnOffDanger(obj);
                                                        if (obj.isContinueProcessing()) {triggerTurnOffDangerSpot(obj);
                                                            if (obj.isContinueProcessing()) {triggerTeleportOn(obj);
                                                                // CatnipOn decrements before CatnipOff checks, so a
                                                                // catnip var of 2 drops to 1 and expires in the same
                                                                // pass. Starting from 20, pass n leaves 20 - n, so
                                                                // catnip state ends on the 19th pass.
                                                                if (obj.isContinueProcessing()) {triggerCatnipOn(obj);
                                                                    if (obj.isContinueProcessing()) {triggerCatnipOff(obj);
                                                                        // OnCatnipCoin and OnCatnip call
                                                                        // setContinueProcessing(false) after setting catnip
                                                                        // to 20. As a result, ReCatnipCoin and ReCatnip,
                                                                        // which test catnip > 0, cannot also act on the same
                                                                        // pickup in that pass.
                                                                        if (obj.isContinueProcessing()) {triggerOnCatnipCoin(obj);
                                                                            if (obj.isContinueProcessing()) {triggerReCatnipCoin(obj);
                                                                                if (obj.isContinueProcessing()) {triggerOnCatnip(obj);
                                                                                    if (obj.isContinueProcessing()) {triggerOnCatnipFirst(obj);
                                                                                        if (obj.isContinueProcessing()) {triggerReCatnip(obj);
                                                                                            if (obj.isContinueProcessing()) {triggerOneUp(obj);
                                                                                                // OnSpotCatnipCoin runs before OnSpotCoin. When
                                                                                                // catnip is above 0 it ends catnip and applies the
                                                                                                // spot powerup, and it overwrites map var powerup,
                                                                                                // so OnSpotCoin's eq "spot" test then fails. With
                                                                                                // catnip at 0 only OnSpotCoin acts.
                                                                                                if (obj.isContinueProcessing()) {triggerOnSpotCatnipCoin(obj);
                                                                                                    if (obj.isContinueProcessing()) {triggerOnSpotCoin(obj);
                                                                                                        if (obj.isContinueProcessing()) {triggerOneUpCoin(obj);
                                                                                                            if (obj.isContinueProcessing()) {triggerCollectCoin(obj);
                                                                                                                if (obj.isContinueProcessing()) {triggerFlute(obj);
                                                                                                                    if (obj.isContinueProcessing()) {triggerUmbrella(obj);
                                                                                                                        if (obj.isContinueProcessing()) {triggerFluteCoin(obj);
                                                                                                                            if (obj.isContinueProcessing()) {triggerUmbrellaCoin(obj);
                                                                                                                                // SpotOn decrements before SpotOff checks, mirroring
                                                                                                                                // the catnip pair: pass n leaves 30 - n, so a spot
                                                                                                                                // run started at 30 ends on the 29th pass.
                                                                                                                                if (obj.isContinueProcessing()) {triggerSpotOn(obj);
                                                                                                                                    if (obj.isContinueProcessing()) {triggerSpotOff(obj);
                                                                                                                                        // The Spot collision rules each return a spot-state
                                                                                                                                        // object to normal. They sit below the pickup rules,
                                                                                                                                        // so a pickup that stopped the chain earlier in the
                                                                                                                                        // pass keeps them from running.
                                                                                                                                        if (obj.isContinueProcessing()) {triggerSpotTreasure(obj);
                                                                                                                                            // SpotExit runs well before LastEscapeSpot and moves
                                                                                                                                            // a spot object whose collision is named exit back
                                                                                                                                            // to normal. LastEscapeSpot therefore still sees
                                                                                                                                            // spot state only when the exit-behaviour object has
                                                                                                                                            // another name.
                                                                                                                                            if (obj.isContinueProcessing()) {triggerSpotExit(obj);
                                                                                                                                                if (obj.isContinueProcessing()) {triggerCatnipAchievement(obj);
                                                                                                                                                    if (obj.isContinueProcessing()) {triggerSpotCollision(obj);
                                                                                                                                                        if (obj.isContinueProcessing()) {triggerSpotCatnip(obj);
                                                                                                                                                            if (obj.isContinueProcessing()) {triggerSpotOneup(obj);
                                                                                                                                                                if (obj.isContinueProcessing()) {triggerOnSpot(obj);
                                                                                                                                                                    if (obj.isContinueProcessing()) {triggerOnSpotCatnip(obj);
                                                                                                                                                                        if (obj.isContinueProcessing()) {triggerStartTurn(obj);
                                                                                                                                                                            if (obj.isContinueProcessing()) {triggerAttacking(obj);
                                                                                                                                                                                // LastEscape sets state to escaped before
                                                                                                                                                                                // LastEscapeSpot and LevelWon run. LastEscapeSpot
                                                                                                                                                                                // then no longer sees spot, while LevelWon sees
                                                                                                                                                                                // escaped and can fire in the same pass.
                                                                                                                                                                                if (obj.isContinueProcessing()) {triggerLastEscape(obj);
                                                                                                                                                                                    if (obj.isContinueProcessing()) {triggerLastEscapeSpot(obj);
                                                                                                                                                                                        // OffPile needs no collision and OnPile needs one,
                                                                                                                                                                                        // so the pair never both act in one pass.
                                                                                                                                                                                        if (obj.isContinueProcessing()) {triggerOffPile(obj);
                                                                                                                                                                                            if (obj.isContinueProcessing()) {triggerTurnOffDangerPile(obj);
                                                                                                                                                                                                // UserAutoMove and UserAutoMoveFrust differ only in
                                                                                                                                                                                                // the getFrustrated() test, so at most one of them
                                                                                                                                                                                                // picks the follow mode.
                                                                                                                                                                                                if (obj.isContinueProcessing()) {triggerUserAutoMove(obj);
                                                                                                                                                                                                    if (obj.isContinueProcessing()) {triggerUserAutoMoveFrust(obj);
                                                                                                                                                                                                        if (obj.isContinueProcessing()) {triggerOnTreasure(obj);
                                                                                                                                                                                                            if (obj.isContinueProcessing()) {triggerOnPile(obj);
                                                                                                                                                                                                                // NoTreasureNoTrapped stops the chain after opening
                                                                                                                                                                                                                // the exits, so LevelWon and LevelBonus wait for a
                                                                                                                                                                                                                // later pass.
                                                                                                                                                                                                                if (obj.isContinueProcessing()) {triggerNoTreasureNoTrapped(obj);
                                                                                                                                                                                                                    if (obj.isContinueProcessing()) {triggerLevelWon(obj);
                                                                                                                                                                                                                        if (obj.isContinueProcessing()) {triggerLevelBonus(obj);
                                                                                                                                                                                                                            // END OF CHAIN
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
     * Switches normal to frustrated when getFrustrated() reports it. Objects in any other state,
     * such as catnip or spot, are left alone.
     */
    private void triggerBecomeFrustrated(imObject obj) {
        if (((obj.State().equals("normal"))&& (obj.getFrustrated()))) { obj.setState("frustrated");new imEvent(obj,null,"frustrated","frustrated",new imParamArray());}
    }
    
    /**
     * Reverse of triggerBecomeFrustrated: returns frustrated to normal, re-issues follow
     * destination, then creates the calm event.
     */
    private void triggerBecomeCalm(imObject obj) {
        if (((obj.State().equals("frustrated"))&&(!obj.getFrustrated()))) { obj.setState("normal");obj.ExecCommand("follow destination");new imEvent(obj,null,"calm","calm",new imParamArray());}
    }
    
    /**
     * In demo mode, an object with no destination is handed a choose command. This rule selects by
     * behaviour=treasure, and triggerDemoWander selects by alignment=neutral.
     */
    private void triggerDemoWanderTreasure(imObject obj) {
        if (((obj.Map().isDemoMode())&&(!obj.getDestination()))) { obj.ExecCommand("choose behaviour=treasure");}
    }

    private void triggerDemoWander(imObject obj) {
        if (((obj.Map().isDemoMode())&&(!obj.getDestination()))) { obj.ExecCommand("choose alignment=neutral");}
    }
    
    /**
     * Creates the start and start2 events once. The start var is written as 1 only after both are
     * created, and any other value, including the initial one, lets the rule fire.
     */
    private void triggerStart(imObject obj) {
        if ((!obj.Vars().getValue("start").equals("1"))) { new imEvent(obj,null,"start","start",new imParamArray());new imEvent(obj,null,"start2","start2",new imParamArray());obj.Vars().setValue("start", "1");}
    }
    
    private void triggerHailmary(imObject obj) {
        if (((obj.isBlocked()) && (obj.getDestination()))) { }
    }
    
    /**
     * The whimper var makes hungry a one-shot. It fires only while the object is hungry and at
     * least one behaviour=treasure object is left, then stays quiet until triggerNotHungry clears
     * the flag.
     */
    private void triggerHungry(imObject obj) {
        if ((((obj.isHungry())&&(obj.countObjects("behaviour=treasure")>0))&&(!obj.Vars().getValue("whimper").equals("1")))) { new imEvent(obj,null,"hungry","hungry",new imParamArray());obj.Vars().setValue("whimper", "1");}
    }
    
    /**
     * Rearms triggerHungry by writing 0 once isHungry() turns false. It does nothing while the
     * flag is already something other than 1.
     */
    private void triggerNotHungry(imObject obj) {
        if (((obj.Vars().getValue("whimper").equals("1")) && (!obj.isHungry()))) { obj.Vars().setValue("whimper", "0");}
    }
    
    /**
     * Within 4 of a behaviour=gophoid object and not in spot state, issues follow proximity and
     * creates chasebird. This repeats on every pass the condition holds, not just the first.
     */
    private void triggerFollowGophoid(imObject obj) {
        if (((obj.proximityOf("behaviour=gophoid") < 4)&&(!obj.State().equals("spot")))) { obj.ExecCommand("follow proximity");new imEvent(obj,null,"chasebird","chasebird",new imParamArray());}
    }
    
    /**
     * Below 0.9 the catch happens: removes whatever Proximity() returns, calls execFeed, creates
     * eaten and gulp, and adds 250. The score goes through text: EvalExpr yields the new total as
     * a string and P.StrToInt parses it, so a score of 1000 becomes 1250.
     */
    private void triggerGophoidClose(imObject obj) {
        if (((obj.proximityOf("behaviour=gophoid") < 0.9)&&(!obj.State().equals("spot")))) { obj.execRemoveObject(obj.Proximity());obj.execFeed();new imEvent(obj,null,"eaten","eaten",new imParamArray());new imEvent(obj,null,"gulp","gulp",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+250")));new imEvent(obj,null,"score_update","score_update",new imParamArray());}
    }
    
    /**
     * Restores the track saved in map var oldmusic when the catnip track is still playing but this
     * object has left catnip state. Every path that switches to the catnip track saves oldmusic
     * first.
     */
    private void triggerTurnOffCatnipMusic(imObject obj) {
        if (((obj.Map().Music().equals("resources.sounds.catnipmusic"))&&(!obj.State().equals("catnip")))) { obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));}
    }
    
    /**
     * Drops the danger track back to oldmusic once the nearest alignment=evil object is more than
     * 3 away.
     */
    private void triggerTurnOffDanger(imObject obj) {
        if (((obj.Map().Music().equals("resources.sounds.danger"))&&(obj.proximityOf("alignment=evil")>3))) { obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));}
    }
    
    /**
     * Also restores oldmusic from the danger track as soon as the object is in spot state,
     * whatever the distance.
     */
    private void triggerTurnOffDangerSpot(imObject obj) {
        if (((obj.Map().Music().equals("resources.sounds.danger"))&&(obj.State().equals("spot")))) { obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));}
    }
    
    /**
     * On touching a teleport-behaviour object, records the teleport achievement, moves via
     * execTeleport, then flushes. getCollision() is null-checked before Behaviour() is called, a
     * guard every collision rule repeats.
     */
    private void triggerTeleportOn(imObject obj) {
        if (((obj.getCollision()!=null)&&(obj.getCollision().Behaviour()
                .equals("teleport")))) { obj.ExecCommand("achieve teleport");obj.execTeleport();obj.ExecCommand("flush");}
    }
    
    /**
     * Counts catnip down by one per pass while in catnip state and above 1. The var is stored as
     * text, so the new value comes from EvalExpr and the test parses it with P.StrToFloat.
     */
    private void triggerCatnipOn(imObject obj) {
        if (((obj.State().equals("catnip"))&&(P.StrToFloat(obj.Vars().getValue("catnip"))>1))) { obj.Vars().setValue("catnip", obj.EvalExpr("@var.catnip-1"));}
    }
    
    /**
     * Ends catnip once the var drops below 2: zeroes it, returns to normal, restores oldmusic and
     * sets both movement increments to 0.22 in place of the 0.35 set on entry.
     */
    private void triggerCatnipOff(imObject obj) {
        if (((obj.State().equals("catnip"))&&(P.StrToFloat(obj.Vars().getValue("catnip"))<2))) { obj.Vars().setValue("catnip", "0");obj.setState("normal");new imEvent(obj,null,"paint","paint",new imParamArray());new imEvent(obj,null,"state_change","Manual state change",new imParamArray());obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.22")));obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.22")));}
    }
    
    /**
     * Grants catnip from the map powerup var rather than from a collision, and only when catnip is
     * below 1. oldmusic is saved from the current track before setMusic switches to the catnip
     * track; saved afterwards, it would hold the catnip track and triggerCatnipOff would restore
     * that. Overwriting powerup stops the eq "catnip" test from matching again, and
     * setContinueProcessing(false) ends the pass.
     */
    private void triggerOnCatnipCoin(imObject obj) {
        if (((P.StrToFloat(obj.Vars().getValue("catnip"))<1)&&(obj.Eval("map.var.powerup eq \"catnip\"")))) { obj.setAlignment("good");obj.ExecCommand("flush");obj.Map().Vars().setValue("powerup", "\"\"");obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.35")));obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.35")));obj.Vars().setValue("catnip", "20");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));new imEvent(obj,null,"catnip","catnip!",new imParamArray());new imEvent(obj,null,"catnip2","catnip2",new imParamArray());obj.setState("catnip");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().Vars().setValue("oldmusic", obj.EvalExpr("@map.music"));obj.Map().setMusic(obj.EvalExpr("resources.sounds.catnipmusic"));obj.setContinueProcessing(false);}
    }
    
    /**
     * Refreshes an active catnip run from the powerup var: resets the count to 20 and adds 50, but
     * does not reapply speed, alignment or music. It then stops the pass.
     */
    private void triggerReCatnipCoin(imObject obj) {
        if (((P.StrToFloat(obj.Vars().getValue("catnip"))>0)&&(obj.Eval("map.var.powerup eq \"catnip\"")))) { obj.Map().Vars().setValue("powerup", "\"\"");obj.Vars().setValue("catnip", "20");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));new imEvent(obj,null,"catnip2","catnip!",new imParamArray());obj.setContinueProcessing(false);}
    }
    
    /**
     * Collision form of the catnip grant, used once the firstcatnip var equals 1;
     * triggerOnCatnipFirst covers objects whose firstcatnip parses below 1. Both skip spot state,
     * so catnip touched during spot is dealt with by triggerSpotCatnip instead.
     */
    private void triggerOnCatnip(imObject obj) {
        if (((((P.StrToFloat(obj.Vars().getValue("catnip"))<1)&&(obj.Vars().getValue("firstcatnip").equals("1")))&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("catnip")))&&(!obj.State().equals("spot"))) { obj.setAlignment("good");obj.ExecCommand("flush");obj.execRemoveObject(obj.getCollision());obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.35")));obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.35")));obj.Vars().setValue("catnip", "20");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));new imEvent(obj,null,"catnip","catnip!",new imParamArray());new imEvent(obj,null,"catnip2","catnip2",new imParamArray());obj.setState("catnip");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().Vars().setValue("oldmusic", obj.EvalExpr("@map.music"));obj.Map().setMusic(obj.EvalExpr("resources.sounds.catnipmusic"));obj.setContinueProcessing(false);}
    }
    
    /**
     * First-catnip grant with the same effects as triggerOnCatnip, except that it creates
     * first_catnip instead of the catnip events and does not stop the chain. catnip is written as
     * 1 and then as 20, so only 20 remains.
     */
    private void triggerOnCatnipFirst(imObject obj) {
        if (((((P.StrToFloat(obj.Vars().getValue("catnip"))<1)&&(P.StrToFloat(obj.Vars().getValue("firstcatnip"))<1))&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("catnip")))&&(!obj.State().equals("spot"))) { obj.Vars().setValue("catnip", "1");obj.setAlignment("good");obj.ExecCommand("flush");obj.execRemoveObject(obj.getCollision());obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.35")));obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.35")));obj.Vars().setValue("catnip", "20");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));obj.setState("catnip");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().Vars().setValue("oldmusic", obj.EvalExpr("@map.music"));obj.Map().setMusic(obj.EvalExpr("resources.sounds.catnipmusic"));new imEvent(obj,null,"first_catnip","first_catnip",new imParamArray());}
    }
    
    /**
     * While catnip is already running, touching another catnip object removes it, resets the count
     * to 20, records re_catnip, adds 50 and stops the pass. Speed and music are left as they were.
     */
    private void triggerReCatnip(imObject obj) {
        if ((((P.StrToFloat(obj.Vars().getValue("catnip"))>0)&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("catnip")))&&(!obj.State().equals("spot"))) { obj.execRemoveObject(obj.getCollision());obj.Vars().setValue("catnip", "20");obj.ExecCommand("achieve re_catnip");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));new imEvent(obj,null,"catnip2","catnip!",new imParamArray());obj.setContinueProcessing(false);}
    }
    
    /**
     * Collision with an object named 1up removes it, adds one life through EvalExpr and stops the
     * pass, so no later rule sees this collision.
     */
    private void triggerOneUp(imObject obj) {
        if (((obj.getCollision()!=null)&&(obj.getCollision().Name().equals("1up")))) { obj.execRemoveObject(obj.getCollision());obj.Map().setLives(P.StrToInt(obj.EvalExpr("@map.lives+1")));new imEvent(obj,null,"oneup","oneup",new imParamArray());obj.setContinueProcessing(false);}
    }
    
    /**
     * Spot powerup while catnip runs. It first performs the catnip exit: count 0, normal state,
     * oldmusic back, and increments of 0.21 rather than the 0.22 used by triggerCatnipOff. It then
     * performs the same spot entry as triggerOnSpotCoin. state_change is created between the two
     * setState calls, while the state is normal.
     */
    private void triggerOnSpotCatnipCoin(imObject obj) {
        if (((P.StrToFloat(obj.Vars().getValue("catnip"))>0)&&(obj.Eval("map.var.powerup eq \"spot\"")))) { obj.Vars().setValue("catnip", "0");obj.setState("normal");new imEvent(obj,null,"state_change","Manual state change",new imParamArray());obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.21")));obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.21")));obj.Map().Vars().setValue("powerup", "\"\"");obj.setState("spot");obj.setAlignment("evil");obj.ExecCommand("flush");obj.Vars().setValue("spot", "30");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"spot","spot",new imParamArray());}
    }
    
    /**
     * Spot powerup from the map var: clears powerup, enters spot with evil alignment, sets the
     * spot count to 30 and adds 200. It does not stop the chain, so triggerSpotOn later lowers the
     * count from 30 to 29 before the pass ends.
     */
    private void triggerOnSpotCoin(imObject obj) {
        if (obj.Eval("map.var.powerup eq \"spot\"")) { obj.Map().Vars().setValue("powerup", "\"\"");obj.setState("spot");obj.setAlignment("evil");obj.ExecCommand("flush");obj.Vars().setValue("spot", "30");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"spot","spot",new imParamArray());}
    }
    
    /**
     * Extra life from the powerup var; clears the var and stops the pass.
     */
    private void triggerOneUpCoin(imObject obj) {
        if (obj.Eval("map.var.powerup eq \"1up\"")) { obj.Map().Vars().setValue("powerup", "\"\"");obj.Map().setLives(P.StrToInt(obj.EvalExpr("@map.lives+1")));new imEvent(obj,null,"oneup","oneup",new imParamArray());obj.setContinueProcessing(false);}
    }
    
    /**
     * Coin pickup adds one to map.credit through a set command rather than a setter. Unlike the
     * 1up and catnip pickups, it lets the chain continue.
     */
    private void triggerCollectCoin(imObject obj) {
        if (((obj.getCollision()!=null)&&(obj.getCollision().Name().equals("coin")))) { obj.execRemoveObject(obj.getCollision());obj.ExecCommand("set map.credit @map.credit+1");new imEvent(obj,null,"insert_coin","insert_coin",new imParamArray());}
    }
    
    private void triggerFlute(imObject obj) {
        if (((obj.getCollision()!=null)&&(obj.getCollision().Name().equals("flute")))) { obj.execRemoveObject(obj.getCollision());obj.ExecCommand("achieve sleep");new imEvent(obj,null,"flute","flute",new imParamArray());obj.ExecCommand("sleep alignment=evil @map.sleeptime");}
    }
    
    /**
     * Umbrella pickup removes the item, records its achievement, adds 2000, switches to the
     * silence track and sends skip.
     */
    private void triggerUmbrella(imObject obj) {
        if (((obj.getCollision()!=null)&&(obj.getCollision().Name().equals("umbrella")))) { obj.execRemoveObject(obj.getCollision());obj.ExecCommand("achieve umbrella");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+2000")));obj.Map().setMusic(obj.EvalExpr("\"resources.sounds.silence\""));obj.ExecCommand("skip");}
    }
    
    /**
     * Powerup-var counterpart of triggerFlute, without the achievement.
     */
    private void triggerFluteCoin(imObject obj) {
        if (obj.Eval("map.var.powerup eq \"flute\"")) { obj.Map().Vars().setValue("powerup", "\"\"");new imEvent(obj,null,"flute","flute",new imParamArray());obj.ExecCommand("sleep alignment=evil @map.sleeptime");}
    }
    
    /**
     * Powerup-var counterpart of triggerUmbrella, without the achievement.
     */
    private void triggerUmbrellaCoin(imObject obj) {
        if (obj.Eval("map.var.powerup eq \"umbrella\"")) { obj.Map().Vars().setValue("powerup", "\"\"");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+2000")));obj.Map().setMusic(obj.EvalExpr("\"resources.sounds.silence\""));obj.ExecCommand("skip");}
    }
    
    /**
     * Tests "not normal" rather than "spot", so the spot count also ticks down in catnip,
     * frustrated, on_pile or any other state, as long as it is above 1.
     */
    private void triggerSpotOn(imObject obj) {
        if ((!obj.State().equals("normal"))&&(P.StrToFloat(obj.Vars().getValue("spot"))>1)) { obj.Vars().setValue("spot", obj.EvalExpr("@var.spot-1"));}
    }
    
    /**
     * Fires only for a spot value strictly between 0 and 2, and it resets the var to 0, so it
     * cannot fire again until spot is set anew. It requires only a non-normal state, so an object
     * in catnip with a spot count of 1 is also returned to normal and good alignment here.
     */
    private void triggerSpotOff(imObject obj) {
        if (((!obj.State().equals("normal"))&&(P.StrToFloat(obj.Vars().getValue("spot"))<2))&&(P.StrToFloat(obj.Vars().getValue("spot"))>0)) { obj.Vars().setValue("spot", "0");obj.setState("normal");obj.setAlignment("good");obj.ExecCommand("flush");new imEvent(obj,null,"paint","paint",new imParamArray());}
    }
    
    /**
     * Spot ends early on collision with an object named treasure, with the spot_food achievement.
     * The state becomes normal, so if the object's behaviour is also treasure, triggerOnTreasure
     * later eats it in this same pass.
     */
    private void triggerSpotTreasure(imObject obj) {
        if (((obj.State().equals("spot"))&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("treasure"))) { obj.Vars().setValue("spot", "0");obj.setState("normal");obj.ExecCommand("achieve spot_food");obj.setAlignment("good");obj.ExecCommand("flush");new imEvent(obj,null,"paint","paint",new imParamArray());}
    }
    
    /**
     * Spot ends on collision with an object named exit, returning the object to normal before the
     * escape rules run.
     */
    private void triggerSpotExit(imObject obj) {
        if (((obj.State().equals("spot"))&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("exit"))) { obj.Vars().setValue("spot", "0");obj.setState("normal");obj.setAlignment("good");obj.ExecCommand("flush");new imEvent(obj,null,"paint","paint",new imParamArray());}
    }
    
    /**
     * Records the catnip achievement while in catnip state; the hasAchievement test keeps it from
     * being sent again.
     */
    private void triggerCatnipAchievement(imObject obj) {
        if ((obj.State().equals("catnip"))&&!(obj.Map().hasAchievement(obj, "catnip"))) { obj.ExecCommand("achieve catnip");}
    }
    
    /**
     * In spot state, touching an evil-aligned object sends revoke. Nothing else changes, and later
     * rules may still act on the same collision.
     */
    private void triggerSpotCollision(imObject obj) {
        if (((obj.State().equals("spot"))&&(obj.getCollision()!=null))&&(obj.getCollision().Alignment().equals("evil"))) { obj.ExecCommand("revoke");}
    }
    
    /**
     * Catnip touched during spot ends spot instead of granting catnip, because every catnip grant
     * excludes spot state.
     */
    private void triggerSpotCatnip(imObject obj) {
        if (((obj.State().equals("spot"))&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("catnip"))) { obj.Vars().setValue("spot", "0");obj.setState("normal");obj.setAlignment("good");obj.ExecCommand("flush");new imEvent(obj,null,"paint","paint",new imParamArray());}
    }
    
    /**
     * Same spot exit, for a collision with an object named 1up.
     */
    private void triggerSpotOneup(imObject obj) {
        if (((obj.State().equals("spot"))&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("1up"))) { obj.Vars().setValue("spot", "0");obj.setState("normal");obj.setAlignment("good");obj.ExecCommand("flush");new imEvent(obj,null,"paint","paint",new imParamArray());}
    }
    
    /**
     * Spot pickup by collision when catnip is below 1: removes the pickup, sets spot state and
     * evil alignment, sets the count to 30, adds 200 and creates paint, score_update and spot.
     */
    private void triggerOnSpot(imObject obj) {
        if (((P.StrToFloat(obj.Vars().getValue("catnip"))<1)&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("spot"))) { obj.execRemoveObject(obj.getCollision());obj.setState("spot");obj.setAlignment("evil");obj.ExecCommand("flush");obj.Vars().setValue("spot", "30");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"spot","spot",new imParamArray());}
    }
    
    /**
     * Spot pickup by collision while catnip is above 0: ends catnip first, as
     * triggerOnSpotCatnipCoin does, then removes the pickup and enters spot. A catnip count of 0
     * skips this rule, and 1 or more skips triggerOnSpot.
     */
    private void triggerOnSpotCatnip(imObject obj) {
        if (((P.StrToFloat(obj.Vars().getValue("catnip"))>0)&&(obj.getCollision()!=null))&&(obj.getCollision().Name().equals("spot"))) { obj.Vars().setValue("catnip", "0");obj.setState("normal");new imEvent(obj,null,"state_change","Manual state change",new imParamArray());obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));obj.setIncrementX(P.StrToFloat(obj.EvalExpr("0.21")));obj.setIncrementY(P.StrToFloat(obj.EvalExpr("0.21")));obj.execRemoveObject(obj.getCollision());obj.setState("spot");obj.setAlignment("evil");obj.ExecCommand("flush");obj.Vars().setValue("spot", "30");new imEvent(obj,null,"paint","paint",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+200")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"spot","spot",new imParamArray());}
    }
    
    private void triggerStartTurn(imObject obj) {
    }
    
    /**
     * While in spot state and Attacking() is true, adds 20 and sends attack. The bonus repeats on
     * every pass the condition holds.
     */
    private void triggerAttacking(imObject obj) {
        if (((obj.State().equals("spot"))&&(obj.Attacking()))) { obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+20")));new imEvent(obj,null,"score_update","score_update",new imParamArray());obj.ExecCommand("attack");}
    }
    
    /**
     * Escape through an exit-behaviour object needs at least one exit in state open, which
     * triggerNoTreasureNoTrapped provides. It sets state escaped, vanishes, plays the fanfare and
     * adds 100. triggerLevelWon then adds another 100 in the same pass, so a score of 500 ends the
     * pass at 700.
     */
    private void triggerLastEscape(imObject obj) {
        if ((((obj.getCollision()!=null)&&(obj.getCollision().Behaviour().equals("exit")))&&(!obj.State().equals("spot")))&&(obj.countObjects("behaviour=exit,state=open") > 0)) { obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"moved","moved",new imParamArray());obj.setState("escaped");obj.ExecCommand("vanish");obj.Map().setMusic(obj.EvalExpr("resources.sounds.fanfare"));new imEvent(obj,null,"last_escaped","ESCAPE",new imParamArray());}
    }
    
    /**
     * Spot-state twin of triggerLastEscape that also records spot_escape.
     */
    private void triggerLastEscapeSpot(imObject obj) {
        if ((((obj.getCollision()!=null)&&(obj.getCollision().Behaviour().equals("exit")))&&(obj.State().equals("spot")))&&(obj.countObjects("behaviour=exit,state=open") > 0)) { obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"moved","moved",new imParamArray());obj.setState("escaped");obj.ExecCommand("achieve spot_escape");obj.ExecCommand("vanish");obj.Map().setMusic(obj.EvalExpr("resources.sounds.fanfare"));new imEvent(obj,null,"last_escaped","ESCAPE",new imParamArray());}
    }
    
    /**
     * Leaves the pile once there is no collision and the pile flag is 1; resetting the flag stops
     * this rule from repeating.
     */
    private void triggerOffPile(imObject obj) {
        if (((obj.State().equals("on_pile"))&&(obj.getCollision()==null))&&(obj.Vars().getValue("pile").equals("1"))) { obj.Vars().setValue("pile", "0");obj.setState("normal");new imEvent(obj,null,"state_change","Manual state change",new imParamArray());new imEvent(obj,null,"pile_off","pile_off",new imParamArray());}
    }
    
    /**
     * Restores oldmusic from the danger track while the object is on a pile.
     */
    private void triggerTurnOffDangerPile(imObject obj) {
        if (((obj.Map().Music().equals("resources.sounds.danger"))&&(obj.State().equals("on_pile")))) { obj.Map().setMusic(obj.EvalExpr("@map.var.oldmusic"));}
    }
    
    /**
     * Autopilot when a destination exists, no gophoid is within 3.9 and the object is not
     * frustrated: sends follow destination and an info command, and resets the teleport var to 0.
     * For a distance between 3.9 and 4, triggerFollowGophoid has already sent follow proximity in
     * this pass, so both commands go out, this one last.
     */
    private void triggerUserAutoMove(imObject obj) {
        if (((obj.getDestination())&&(obj.proximityOf("behaviour=gophoid")>3.9))&&(!obj.getFrustrated())) { obj.ExecCommand("follow destination");new imEvent(obj,null,"input","Autopilot input",new imParamArray());obj.ExecCommand("info @name is at @x,@y");obj.Vars().setValue("teleport", "0");}
    }
    
    /**
     * Frustrated variant: identical except that it sends follow turn.
     */
    private void triggerUserAutoMoveFrust(imObject obj) {
        if (((obj.getDestination())&&(obj.proximityOf("behaviour=gophoid")>3.9))&&(obj.getFrustrated())) { obj.ExecCommand("follow turn");new imEvent(obj,null,"input","Autopilot input",new imParamArray());obj.ExecCommand("info @name is at @x,@y");obj.Vars().setValue("teleport", "0");}
    }
    
    /**
     * Requires both behaviour and name to be treasure and a non-spot state. It removes the item,
     * feeds, creates treasure and omnomnom, and adds 50.
     */
    private void triggerOnTreasure(imObject obj) {
        if ((((obj.getCollision()!=null)&&(obj.getCollision().Behaviour().equals("treasure")))&&(obj.getCollision().Name().equals("treasure")))&&(!obj.State().equals("spot"))) { obj.execRemoveObject(obj.getCollision());obj.execFeed();new imEvent(obj,null,"treasure","got the loot!",new imParamArray());new imEvent(obj,null,"omnomnom","got the loot!",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+50")));new imEvent(obj,null,"score_update","score_update",new imParamArray());}
    }
    
    /**
     * Enters a pile only from normal state and only when the pile flag is not 1. The state is set
     * through a set command, and the chain stops, so no later rule in this pass acts.
     */
    private void triggerOnPile(imObject obj) {
        if ((((obj.State().equals("normal"))&&(obj.getCollision()!=null))&&(obj.getCollision().Behaviour().equals("obstruction")))&&(!obj.Vars().getValue("pile").equals("1"))) { obj.ExecCommand("set state on_pile                                ");new imEvent(obj,null,"state_change","Manual state change",new imParamArray());obj.Vars().setValue("pile", "1");new imEvent(obj,null,"pile_on","pile_on",new imParamArray());obj.setContinueProcessing(false);}
    }
    
    /**
     * Opens every behaviour=exit object once no behaviour=treasure objects remain and at least one
     * exit is still closed. The closed-exit count is what keeps this from repeating after the
     * exits open.
     */
    private void triggerNoTreasureNoTrapped(imObject obj) {
        if (((obj.countObjects("behaviour=exit,state=closed")!=0)&&(obj.countObjects("behaviour=treasure")==0))) { obj.ExecCommand("foreach (behaviour=exit) set state open");obj.ExecCommand("foreach (behaviour=exit) event flash_open_easy");new imEvent(obj,null,"exits_opened","Exits are open",new imParamArray());obj.setContinueProcessing(false);}
    }
    
    /**
     * Marks the map won with set map.gamestate when this object has escaped and some exit is open,
     * and adds 100.
     */
    private void triggerLevelWon(imObject obj) {
        if (((obj.countObjects("behaviour=exit,state=open")!=0)&&(obj.State().equals("escaped")))) { obj.ExecCommand("set map.gamestate won");obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));new imEvent(obj,null,"score_update","score_update",new imParamArray());new imEvent(obj,null,"won","won",new imParamArray());}
    }
    
    /**
     * Pays a one-time bonus when exactly one alignment=neutral object remains: adds 100, sends
     * level_clear and sets bonuspaid so later passes skip it. Counts of 0 or 2 and above never
     * trigger it.
     */
    private void triggerLevelBonus(imObject obj) {
        if (((obj.countObjects("alignment=neutral")==1)&&(!obj.Vars().getValue("bonuspaid").equals("1")))) { obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+100")));new imEvent(obj,null,"score_update","score_update",new imParamArray());obj.ExecCommand("level_clear");obj.Vars().setValue("bonuspaid", "1");new imEvent(obj,null,"level_bonus","level_bonus",new imParamArray());}
    }
    
    /**
     * Second chain, for polling rules: achievements, chase and evade choices, and the idle flash
     * sequence. The idle rules depend on their order: lists load first, the flash rules read them
     * while sequence is 0, and IsZero and Check then advance and reset sequence at the end.
     */
    @Override
    public void runPollingTriggers(imObject obj){
        if (obj.isContinueProcessing()) {pollingTriggerPussyCat(obj);
            if (obj.isContinueProcessing()) {pollingTriggerFollowGophoid(obj);
                if (obj.isContinueProcessing()) {pollingTriggerGophoidClose(obj);
                    if (obj.isContinueProcessing()) {pollingTriggerEvade(obj);
                        if (obj.isContinueProcessing()) {pollingTriggerUnlockHouse(obj);
                            if (obj.isContinueProcessing()) {pollingTriggerUnlockTom(obj);
                                if (obj.isContinueProcessing()) {pollingTriggerUnlockTom2(obj);
                                    if (obj.isContinueProcessing()) {pollingTriggerAchievementRufus(obj);
                                        if (obj.isContinueProcessing()) {pollingTriggerAchievementCodger(obj);
                                            if (obj.isContinueProcessing()) {pollingTriggerAchievementMax(obj);
                                                if (obj.isContinueProcessing()) {pollingTriggerAchievementLuiz(obj);
                                                    if (obj.isContinueProcessing()) {pollingTriggerLevel50Bonus(obj);
                                                        if (obj.isContinueProcessing()) {pollingTriggerLevel100Bonus(obj);
                                                            if (obj.isContinueProcessing()) {pollingTriggerScore10000Bonus(obj);
                                                                if (obj.isContinueProcessing()) {pollingTriggerScore20000Bonus(obj);
                                                                    if (obj.isContinueProcessing()) {pollingTriggerScore30000Bonus(obj);
                                                                        if (obj.isContinueProcessing()) {pollingTriggerScore40000Bonus(obj);
                                                                            if (obj.isContinueProcessing()) {pollingTriggerScore50000Bonus(obj);
                                                                                if (obj.isContinueProcessing()) {pollingTriggerTwoDogs(obj);
                                                                                    if (obj.isContinueProcessing()) {pollingTriggerThreeDogs(obj);
                                                                                        if (obj.isContinueProcessing()) {pollingTriggerFourDogs(obj);
                                                                                            if (obj.isContinueProcessing()) {pollingTriggerFiveDogs(obj);
                                                                                                if (obj.isContinueProcessing()) {pollingTriggerSixDogs(obj);
                                                                                                    if (obj.isContinueProcessing()) {pollingTriggerSevenDogs(obj);
                                                                                                        // From here on most rules act only when
                                                                                                        // getIdleTime() exceeds 10; IsZero and Check are the
                                                                                                        // exception.
                                                                                                        if (obj.isContinueProcessing()) {pollingTriggerLoadSequences(obj);
                                                                                                            if (obj.isContinueProcessing()) {pollingTriggerLoadSequences2(obj);
                                                                                                                if (obj.isContinueProcessing()) {pollingTriggerFlashTom(obj);
                                                                                                                    if (obj.isContinueProcessing()) {pollingTriggerFlashPiles(obj);
                                                                                                                        if (obj.isContinueProcessing()) {pollingTriggerFlashExit(obj);
                                                                                                                            if (obj.isContinueProcessing()) {pollingTriggerFlashPups(obj);
                                                                                                                                if (obj.isContinueProcessing()) {pollingTriggerFlashTreasure(obj);
                                                                                                                                    if (obj.isContinueProcessing()) {pollingTriggerFlashDogs(obj);
                                                                                                                                        if (obj.isContinueProcessing()) {pollingTriggerFlashBirds(obj);
                                                                                                                                            // IsZero and Check run last, so the flash rules read
                                                                                                                                            // sequence before it advances. Trace while running:
                                                                                                                                            // at 0 the flashes pass, IsZero writes 1 and Check
                                                                                                                                            // leaves it. On the next pass 1 blocks them, IsZero
                                                                                                                                            // writes 2, and Check resets to 0. Flashes therefore
                                                                                                                                            // fire every other pass.
                                                                                                                                            if (obj.isContinueProcessing()) {pollingTriggerIsZero(obj);
                                                                                                                                                if (obj.isContinueProcessing()) {pollingTriggerCheck(obj);
                                                                                                                                                    // END OF CHAIN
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
     * Records tom_2_start once, on the first polling pass in which it is missing.
     */
    private void pollingTriggerPussyCat(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"tom_2_start"))) { obj.ExecCommand("achieve tom_2_start");}
    }
    
    /**
     * Polling counterpart of triggerFollowGophoid: within 4, it targets the nearest
     * behaviour=gophoid object with choosenearest instead of follow proximity.
     */
    private void pollingTriggerFollowGophoid(imObject obj) {
        if ((!obj.State().equals("spot"))&&(obj.proximityOf("behaviour=gophoid")<4)) { obj.ExecCommand("choosenearest behaviour=gophoid");new imEvent(obj,null,"chasebird","chasebird",new imParamArray());}
    }
    
    /**
     * Same catch as triggerGophoidClose, plus the caught achievement; it also adds 250.
     */
    private void pollingTriggerGophoidClose(imObject obj) {
        if (((obj.proximityOf("behaviour=gophoid")<0.9)&&(!obj.State().equals("spot")))) { obj.execRemoveObject(obj.Proximity());obj.execFeed();obj.ExecCommand("achieve caught");new imEvent(obj,null,"eaten","eaten",new imParamArray());new imEvent(obj,null,"gulp","gulp",new imParamArray());obj.Map().setScore(P.StrToInt(obj.EvalExpr("@map.score+250")));new imEvent(obj,null,"score_update","score_update",new imParamArray());}
    }
    
    /**
     * Heads for the nearest name=trashpile object when all of these hold: an evil object is under
     * 3 away, no behaviour=gophoid object is within 4, the state is not spot, and the object is not
     * already touching a trashpile. The null check is ORed, so a missing collision counts as not
     * on a trashpile.
     */
    private void pollingTriggerEvade(imObject obj) {
        if (((((obj.getCollision()==null)||(!obj.getCollision().Name().equals("trashpile")))&&(obj.proximityOf("alignment=evil") < 3))&&(obj.proximityOf("behaviour=gophoid") > 4))&&(!obj.State().equals("spot"))) { obj.ExecCommand("choosenearest name=trashpile");}
    }
    
    /**
     * Unlock rules compare the map level parsed with P.StrToFloat. On easy, above 15 grants
     * unlock_house_cat and above 30 grants unlock_tom_cat; on normal, above 15 grants
     * unlock_tom_cat. Level 16 on easy, for example, grants only the first.
     */
    private void pollingTriggerUnlockHouse(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"unlock_house_cat"))&&(obj.Map().getDifficulty().equals("easy"))&&(P.StrToFloat(obj.Map().Level())>15)) { obj.ExecCommand("achieve unlock_house_cat");}
    }
    
    private void pollingTriggerUnlockTom(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"unlock_tom_cat"))&&(obj.Map().getDifficulty().equals("easy"))&&(P.StrToFloat(obj.Map().Level())>30)) { obj.ExecCommand("achieve unlock_tom_cat");}
    }
    
    private void pollingTriggerUnlockTom2(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"unlock_tom_cat"))&&(obj.Map().getDifficulty().equals("normal"))&&(P.StrToFloat(obj.Map().Level())>15)) { obj.ExecCommand("achieve unlock_tom_cat");}
    }
    
    /**
     * Encounter achievements: each is recorded once, as soon as at least one object with that name
     * exists.
     */
    private void pollingTriggerAchievementRufus(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"encounter_rufus"))&&(obj.countObjects("name=rufus")>0)) { obj.ExecCommand("achieve encounter_rufus");}
    }

    private void pollingTriggerAchievementCodger(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"encounter_codger"))&&(obj.countObjects("name=codger")>0)) { obj.ExecCommand("achieve encounter_codger");}
    }

    private void pollingTriggerAchievementMax(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"encounter_max"))&&(obj.countObjects("name=max")>0)) { obj.ExecCommand("achieve encounter_max");}
    }

    private void pollingTriggerAchievementLuiz(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"encounter_luiz"))&&(obj.countObjects("name=luiz")>0)) { obj.ExecCommand("achieve encounter_luiz");}
    }

    /**
     * The level rules match a single level with eq, while the score rules below compare with gt.
     * Each is gated by hasAchievement, so it is sent only while missing.
     */
    private void pollingTriggerLevel50Bonus(imObject obj) {
       if ((!obj.Map().hasAchievement(obj,"level_50_bonus"))&&(obj.Eval("map.level eq \"50\""))) { obj.ExecCommand("achieve level_50_bonus");}
    }
    
    private void pollingTriggerLevel100Bonus(imObject obj) {
       if ((!obj.Map().hasAchievement(obj,"level_100_bonus"))&&(obj.Eval("map.level eq \"100\""))) { obj.ExecCommand("achieve level_100_bonus");}
    }
    
    /**
     * Each score threshold is checked on its own, so a score jumping from 9000 to 31000 grants the
     * 10000, 20000 and 30000 achievements in one pass.
     */
    private void pollingTriggerScore10000Bonus(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"score_10000_bonus"))&&(obj.Eval("map.score gt \"10000\""))) { obj.ExecCommand("achieve score_10000_bonus");}
    }

    private void pollingTriggerScore20000Bonus(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"score_20000_bonus"))&&(obj.Eval("map.score gt \"20000\""))) { obj.ExecCommand("achieve score_20000_bonus");}
    }

    private void pollingTriggerScore30000Bonus(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"score_30000_bonus"))&&(obj.Eval("map.score gt \"30000\""))) { obj.ExecCommand("achieve score_30000_bonus");}
    }

    private void pollingTriggerScore40000Bonus(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"score_40000_bonus"))&&(obj.Eval("map.score gt \"40000\""))) { obj.ExecCommand("achieve score_40000_bonus");}
    }

    private void pollingTriggerScore50000Bonus(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"score_50000_bonus"))&&(obj.Eval("map.score gt \"50000\""))) { obj.ExecCommand("achieve score_50000_bonus");}
    }

    /**
     * The dog-count achievements compare the number of alignment=evil objects with thresholds from
     * 1 to 6. With 4 such objects, two_dogs, three_dogs and four_dogs are all granted in the same
     * pass if missing.
     */
    private void pollingTriggerTwoDogs(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"two_dogs"))&&(obj.countObjects("alignment=evil") > 1)) { obj.ExecCommand("achieve two_dogs");}
    }

    private void pollingTriggerThreeDogs(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"three_dogs"))&&(obj.countObjects("alignment=evil") > 2)) { obj.ExecCommand("achieve three_dogs");}
    }

    private void pollingTriggerFourDogs(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"four_dogs"))&&(obj.countObjects("alignment=evil") > 3)) { obj.ExecCommand("achieve four_dogs");}
    }

    private void pollingTriggerFiveDogs(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"five_dogs"))&&(obj.countObjects("alignment=evil") > 4)) { obj.ExecCommand("achieve five_dogs");}
    }

    private void pollingTriggerSixDogs(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"six_dogs"))&&(obj.countObjects("alignment=evil") > 5)) { obj.ExecCommand("achieve six_dogs");}
    }

    private void pollingTriggerSevenDogs(imObject obj) {
        if ((!obj.Map().hasAchievement(obj,"seven_dogs"))&&(obj.countObjects("alignment=evil") > 6)) { obj.ExecCommand("achieve seven_dogs");}
    }

    /**
     * Snapshots six lists into vars only when all of them are empty and the map has been idle for
     * over 10, so a set in progress is never overwritten. heroes holds this object's own id, and
     * sequence is reset to 0 so the flash rules can start.
     */
    private void pollingTriggerLoadSequences(imObject obj) {
        if (((((((obj.Map().getIdleTime() > 10)&&(!obj.listHasItems("var.dogs")))&&(!obj.listHasItems("var.foods")))&&(!obj.listHasItems("var.heroes")))&&(!obj.listHasItems("var.exits")))&&(!obj.listHasItems("var.powerups")))&&(!obj.listHasItems("var.birds"))) { obj.Vars().setValue("dogs", obj.EvalExpr("@listOf(alignment=evil)"));obj.Vars().setValue("foods", obj.EvalExpr("@listOf(behaviour=treasure)"));obj.Vars().setValue("heroes", obj.EvalExpr("@id"));obj.Vars().setValue("exits", obj.EvalExpr("@listOf(state=open)"));obj.Vars().setValue("powerups", obj.EvalExpr("@listOf(behaviour=powerup)"));obj.Vars().setValue("birds", obj.EvalExpr("@listOf(behaviour=gophoid)"));obj.Vars().setValue("sequence", "0");}
    }

    /**
     * trashes loads on its own schedule, needing only the idle time and an empty trashes list.
     */
    private void pollingTriggerLoadSequences2(imObject obj) {
        if (((obj.Map().getIdleTime() > 10)&&(!obj.listHasItems("var.trashes")))) { obj.Vars().setValue("trashes", obj.EvalExpr("@listOf(behaviour=obstruction)"));}
    }

    /**
     * The flash rules form a priority by exclusion. Dogs flash whenever listed, treasure only with
     * no dogs, powerups only with no foods or dogs, exits only with none of those, and this object
     * last, with none of the four. Birds and piles sit outside that order.
     */
    private void pollingTriggerFlashTom(imObject obj) {
        if (((((((obj.Map().getIdleTime() > 10)&&(obj.Vars().getValue("sequence").equals("0")))&&(obj.listHasItems("var.heroes")))&&(!obj.listHasItems("var.exits")))&&(!obj.listHasItems("var.powerups")))&&(!obj.listHasItems("var.foods")))&&(!obj.listHasItems("var.dogs"))) { obj.ExecCommand("forall (var.heroes) event flash");new imEvent(obj,null,"idlesound","idlesound",new imParamArray());}
    }

    /**
     * Pile flashing ignores sequence, uses foritem instead of forall, and fires on every idle pass
     * while trashes has items.
     */
    private void pollingTriggerFlashPiles(imObject obj) {
        if (((obj.Map().getIdleTime() > 10)&&(obj.listHasItems("var.trashes")))) { obj.ExecCommand("foritem (var.trashes) event flash");}
    }

    /**
     * Flashes the open exits only when no powerups, foods or dogs are listed.
     */
    private void pollingTriggerFlashExit(imObject obj) {
        if ((((((obj.Map().getIdleTime() > 10)&&(obj.Vars().getValue("sequence").equals("0")))&&(obj.listHasItems("var.exits")))&&(!obj.listHasItems("var.powerups")))&&(!obj.listHasItems("var.foods")))&&(!obj.listHasItems("var.dogs"))) { obj.ExecCommand("forall (var.exits) event flash");}
    }

    /**
     * Flashes powerups only when no foods or dogs are listed.
     */
    private void pollingTriggerFlashPups(imObject obj) {
        if (((((obj.Map().getIdleTime() > 10)&&(obj.Vars().getValue("sequence").equals("0")))&&(obj.listHasItems("var.powerups")))&&(!obj.listHasItems("var.foods")))&&(!obj.listHasItems("var.dogs"))) { obj.ExecCommand("forall (var.powerups) event flash");}
    }

    /**
     * Flashes treasure only when no dogs are listed.
     */
    private void pollingTriggerFlashTreasure(imObject obj) {
        if ((((obj.Map().getIdleTime() > 10)&&(obj.Vars().getValue("sequence").equals("0")))&&(obj.listHasItems("var.foods")))&&(!obj.listHasItems("var.dogs"))) { obj.ExecCommand("forall (var.foods) event flash");}
    }

    /**
     * Dogs have top priority: only the idle time, a non-empty dogs list and a sequence of 0 are
     * needed.
     */
    private void pollingTriggerFlashDogs(imObject obj) {
        if ((((obj.Map().getIdleTime() > 10)&&(obj.listHasItems("var.dogs")))&&(obj.Vars().getValue("sequence").equals("0")))) { obj.ExecCommand("forall (var.dogs) event flash");}
    }

    /**
     * Birds flash alongside whichever other group is active, since no other list is tested.
     */
    private void pollingTriggerFlashBirds(imObject obj) {
        if ((((obj.Map().getIdleTime() > 10)&&(obj.listHasItems("var.birds")))&&(obj.Vars().getValue("sequence").equals("0")))) { obj.ExecCommand("forall (var.birds) event flash");}
    }

    /**
     * Advances sequence through a set command on every pass while the map game state is running,
     * whether or not the map is idle.
     */
    private void pollingTriggerIsZero(imObject obj) {
        if ((obj.Map().GameState().equals("running"))) { obj.ExecCommand("set var.sequence @var.sequence + 1");}
    }

    /**
     * Resets sequence to 0 once it parses above 1, keeping the cycle to two values. While the game
     * is not running, sequence stays where IsZero left it.
     */
    private void pollingTriggerCheck(imObject obj) {
        if ((P.StrToFloat(obj.Vars().getValue("sequence"))>1)) { obj.Vars().setValue("sequence", "0");}
    }

}
