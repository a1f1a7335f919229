/*
 * Models one scripted game object on a 16 by 9 grid: a configuration document (TConfig) supplies
 * its states, moves and triggers, and each ExecuteAction call moves its drawn position (fAX, fAY)
 * a fraction of a square toward its grid square (fX, fY). When a step finishes, ExecuteAction
 * refills the moves, snaps the position to the grid and runs the triggers. Trigger conditions are
 * strings evaluated by Eval and Query, and trigger actions go through ExecCommand, which calls the
 * step methods Up, Down, Left, Right and Wait or the path finder FollowXY. Hunger grows while
 * moving or attacking, and so does tiredness once the object is hungry; tiredness shortens each
 * step and hunger pulls the nearest-object choice toward treasure. Init must run first, because
 * Learn reads every setting from the loaded configuration and creates the logs, variables and
 * destination that the other methods use without null checks.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.Color;

import java.math.BigDecimal;
import java.util.Random;
import java.util.regex.Matcher;

import org.w3c.dom.Node;

public class imObject {
	
	/**
	 * Loaded from "destination_only" in Learn. The step methods refuse to enter a square holding
	 * an object with this flag set unless that square is the mover's own active destination.
	 */
	private boolean destinationOnly = false; //Allow movement along destination route only
	
	/**
	 * Set back to true at the start of runTriggers and runPollingTriggers; the "done" command
	 * clears it, which stops the loop over further triggers once the current trigger's actions
	 * have run.
	 */
	private boolean continueProcessing = true; //Whether to continue processing triggers...

	private String fName = "unknown"; //Unique name of the object
	private String fAlignment = "neutral"; //Alignment of the object
	private String fBehaviour = "mollusc";
	/**
	 * Cache of the last value read by Moves(); it is overwritten on every Moves() call, so
	 * setMoves only lasts until the next read.
	 */
	private int fMoves; //Moves available
	private int fMovesLeft; //Moves left
	/**
	 * Preferred axis for FollowXY, 'h' or 'v'. Learn overwrites this initial value from "movepref"
	 * with a default of 'h', and blocked steps onto destination-only squares flip it.
	 */
	private char fMovePref = 'v';
	/**
	 * One of N, S, E or W; getFacingX and getFacingY derive the square in front from it, and any
	 * other value makes the facing square the object's own square.
	 */
	private char fOrientation = 'N';
	/**
	 * A destination with X or Y of -1 means none. getDestination clears it when the object
	 * arrives, and Learn always creates it, so later code dereferences it without a null check.
	 */
	private imPosition fDestination; //Destination
	private TConfig fConfig; //XML configuration document
	private char fSymbol; //Icon character
	/**
	 * Key into the configuration under "states.<state>"; the moves, visibility, symbol and nearest
	 * criteria are all read per state from there.
	 */
	private String fState = ""; //Object state

	/**
	 * Set by Learn when the configuration has no "triggers" node; ExecuteAction and runTriggers
	 * then return at once, so the object never moves or reacts.
	 */
	boolean inert = false; //Object requires no triggers
	
	/**
	 * Drawn position in fractions of a square. X() and Y() round these values, so during a step
	 * the reported square lags the grid square fX, fY until the drawn position passes the halfway
	 * point.
	 */
	private double fAX; //Amended position
	private double fAY;

	/**
	 * Per-tick step sizes before the map's adjustment factor; IncrementX and IncrementY apply that
	 * factor on every read.
	 */
	private double fIncrementX;
	private double fIncrementY;
	
	private double fMovementMultiplier; // Multiplier for movement increments for size per move

	private double fAttackStrength; // Strength per attack
	private double fAttackMultiplier; // Multiplies attackstrength
	
	private imObject fTarget; //Following target
	/**
	 * Closest object found by the last proximityOf call, reset to null at the start of each such
	 * call; "choosenearest" and the "proximity." prefixes read it.
	 */
	private imObject fProximity; //Nearest proximity object
	private boolean fCurrentPlayer; //Is this the current player?
	private boolean fExists; //Does it exist yet?
	/**
	 * Grid square that the current step is heading to; IX and IY return these raw values, while X
	 * and Y return the rounded drawn position.
	 */
	private int fX; //Position
	private int fY;
	/**
	 * Set by the first "revoke" command in a turn and cleared by StartTurn; while set, FollowXY
	 * swaps its preferred axis and later revokes in the same turn refund no move.
	 */
	private boolean fRevoked;
	private imKeyList fKeys; //Movement keys
	/**
	 * Damage left for destroyable objects. Attack subtracts from it and removes the object once it
	 * falls below 1, and Symbol shows its rounded value as a character.
	 */
	private double fHitCount; //Hit count for destroyable objects
	private boolean fObstruction; //What am I?
	private boolean fDestroyable;
	private boolean fObstructSame; //Affected by same species obstructions
	/**
	 * Squares the object stood on before each step, appended by logMove with consecutive
	 * duplicates skipped; Revoke, Backtrack, Reverse and getSolution read its last or first entry.
	 */
	private imPositionList fMoveLog; //Move log
	private String fNearestCriteria = ""; //Search criteria for nearest
	private imMap fMap; //Main map object
	private int fID; //ID number
	private OGDLDocument fVars; //Variables;
	private Object fResource; //Sprite resource

	/**
	 * Last destroyable object that Attack damaged.
	 */
	private imObject fAttacked;

	private Object fOverlay; //Overlay sprite resource
	/**
	 * Created empty in Learn; the event queries in this class read and write the map's event log
	 * instead.
	 */
	private imStack fEventLog; //Event flag list

	/**
	 * Read from "idle_timeout" and exposed through Query "timeout".
	 */
	private int fIdleTimeout; //Timeout to idle behaviour

	/**
	 * Damage dealt in the current attack. getMoveComplete ends an attack on a destroyable
	 * obstruction once this reaches 1, and it is reset to 0 at the end of each finished move.
	 */
	private double fAttackPoints;
	private double fFrustrationThreshold; // Whether object gets off course and how quickly it gets bored
	private double fFrustrationCount;
	private double fFrustrationReduce; // Amount to reduce count per move
	private String fActivity = "none"; // Current activity
	
	private boolean fAttacking;
	private boolean fDiagonal; // Diagonal movement
	private boolean fTrashStopsFollow; // Stop following when over trash

	/**
	 * Percentage chance, read from "randomness", that FollowXY takes a random step instead of
	 * heading for its goal; it only applies in state "normal".
	 */
	private double fMovementRandomness; //Do I move around a bit?
	
	private TConfig DemoConfig;
	/**
	 * Position in the demo move list or genome; getSolutionMove and "readkey" read the entry at
	 * this index and then advance it.
	 */
	private int DemoIndex;
	private String fDemoFile = "";
	/**
	 * Move string consumed by "readkey" one character per call, starting from the second
	 * character.
	 */
	private String fGenome = ""; //Genome for hero
	
	private long lastMovement = System.currentTimeMillis();
	/**
	 * Counted up at the end of each runTriggers call and set to zero whenever getDestination finds
	 * an unreached destination; isIdle reports a hero idle once it exceeds 1.
	 */
	private long cyclesSinceMoveComplete = 0;
	/**
	 * When true, the step length in ExecuteAction and getMoveComplete is scaled by
	 * getTirednessFactor.
	 */
	private boolean useHungerMod = true;

	//HUNGER
	private double fHungerLevel;
	private double fTirednessLevel; //tiredness drives exhaustion
	private double fHungerTirednessThreshold; //how hungry an object gets before seeking food

	/**
	 * Hunger added per move or attack tick before the map adjustment, with a further enemy
	 * multiplier for non-heroes.
	 */
	private double fHungerIncrement;
	private double fTirednessIncrement;
	private double fTirednessReduction;

	private double fHungerAttractionFactor;
	/**
	 * Subtracted from tiredness each time a finished move or idle tick runs the triggers.
	 */
	private double fRecoveryTirednessDecrement; //Tiredness level will decrement this much per recovery step
 
	private String fHungerNearestCriteria;

	//EXHAUSTION
	private boolean fTransient;
	/**
	 * Nap length in seconds; triggerExhaustionResponse converts it to milliseconds.
	 */
	private double fNapTime; //drops what he's doing for a nap
	private double fPostNapTiredness; //tiredness level he/she naps to
	
	/**
	 * "nap" suspends moves for the nap time; any other value makes the object drop its
	 * destination.
	 */
	private String fExhaustionResponse; //response on exhaustion: nap or rest

	/**
	 * Epoch milliseconds until which isNapping is true and ExecuteAction does nothing.
	 */
	private long fIgnoreMoveUntil = 0;
	
	/**
	 * Square of the teleport the object last arrived on, or -1 when none. teleport() will not fire
	 * again from that pad, and ExecuteAction clears the values once a hero stands elsewhere.
	 */
	private int lastTeleportX = -1;
	private int lastTeleportY = -1;
	/**
	 * Time of the last "sleep" event; ExecuteAction and isIdle raise that event at most once every
	 * 2000 ms while waiting.
	 */
	private long lastSnore = 0;

	/**
	 * Same as Query, so the result is always a string and "(null)" for unknown attributes.
	 */
	public String get(String attr) {
		return Query(attr);
	}
	
	public String Name() {
		String result = fName;
		return result;
	}
	
	public void setName( String v ) {
		fName = v;
	}

	public String Alignment() {
		String result = fAlignment;
		return result;
	}
	
	public void setAlignment( String v ) {
		fAlignment = v;
	}

	
	public String Behaviour() {
		String result = fBehaviour;
		return result;
	}
	
	public void setBehaviour( String v ) {
		fBehaviour = v;
	}

	
	/**
	 * Reads "states.<state>.moves" with a default of "0" and caches it in fMoves. A non-integer
	 * value in the configuration makes StrToInt throw NumberFormatException.
	 */
	public int Moves() {
		String path = "states." + State() + ".moves";
		String def = "0";
		
		int result = StrToInt(Config().getContentWithDefault(path, def));
		
		fMoves = result;
		return result;
	}
		
	public void setMoves( int v ) {
		fMoves = v;
	}
	
	public int MovesLeft() {
		int result = fMovesLeft;
		return result;
	}
	
	public void setMovesLeft( int v ) {
		fMovesLeft = v;
	}

	public char MovePref() {
		char result = fMovePref;
		return result;
	}
	
	public void setMovePref( char v ) {
		fMovePref = v;
	}

	
	public char Orientation() {
		char result = fOrientation;
		return result;
	}
	
	/**
	 * Stores the value as given, without the random choice that setOrientation makes for 'R'.
	 */
	public void setOrientationStubbed( char v ) {
		fOrientation = v;
	}

	
	public TConfig Config() {
		TConfig result = fConfig;
		return result;
	}
	
	public void setConfig( TConfig v ) {
		fConfig = v;
	}

	public void setSymbol( char v ) {
        	fSymbol =v;
        }

	public String State() {
		String result = fState;
		return result;
	}
	
	/**
	 * Writes the state directly, skipping the configuration check, the state_change event, the
	 * moves clamp and the cache clear that setState performs.
	 */
	public void setStateStubbed( String v ) {
		fState = v;
	}

	
	/**
	 * Rounded drawn X, not the grid square. With fAX 3.4 it returns 3, and with 3.5 it returns 4,
	 * because Math.round rounds halves up.
	 */
	public int X() {
		int result = getRoundedX();
		return result;
	}
	
	public void setX( int v ) {
		fX = v;
	}

	public int Y() {
		int result = getRoundedY();
		return result;
	}
	
	public void setY( int v ) {
		fY = v;
	}

	public double AX() {
		return fAX;
	}

	public void setAX( double v ) {
		fAX = v;
	}

	public double AY() {
		return fAY;
	}
	
	public void setAY ( double v) { 
		fAY = v;
	}
	
	/**
	 * The map adjustment factor is applied on every read, so a change to that factor alters the
	 * speed of a step already under way.
	 */
	public double IncrementX() {
        	double result = fIncrementX * Map().adjustmentFactor();
        	return result;
	}

	public void setIncrementX( double v ) {
		fIncrementX = v;
	}

	public double IncrementY() {
        	double result = fIncrementY * Map().adjustmentFactor();
        	return result;
	}

	public void setIncrementY( double v ) {
		fIncrementY = v;
	}

	
	public double MovementMultiplier() {
        	double result = fMovementMultiplier;
        	return result;
	}

	public void setMovementMultiplier( double v ) {
		fMovementMultiplier = v;
	}

	
	public imObject Target() {
        	imObject result = fTarget;
        	return result;
	}

	
	public void setTarget(imObject v) {
		fTarget = v;
	}

	
	public imObject Proximity () {
        	imObject result = fProximity;
        	return result;
	}

	
	public void setProximity( imObject v ) {
		fProximity = v;
	}

	
	public boolean Exists() {
        	boolean result = fExists;
        	return result;
	}

	
	public void setExists( boolean v ) {
		fExists = v;
	}

	
	public imKeyList Keys() {
        	imKeyList result = fKeys;
        	return result;
	}

	
	public void setKeys ( imKeyList v ) {
		fKeys = v;
	}

	public imPositionList  MoveLog() {
        	imPositionList result = fMoveLog;
        	return result;
	}

	
	public void setMoveLog( imPositionList v ) {
		fMoveLog = v;
	}

	//Hit count for destroyable objects
	public double  HitCount() {
        	double result = fHitCount;
        	return result;
	}

	
	public void setHitCount(double v ) {
		fHitCount = v;
	}

	//Impact points
	public double  AttackPoints() {
        	double result = fAttackPoints;
        	return result;
	}

	
	public void setAttackPoints(double v ) {
		fAttackPoints = v;
	}

	public boolean  Obstruction() {
        	boolean result = fObstruction;
        	return result;
	}

	
	public void setObstruction( boolean v ) {
		fObstruction = v;
	}

	public boolean  Destroyable () {
        	boolean result = fDestroyable;
        	return result;
	}

	
	public void setDestroyable ( boolean v ) {
		fDestroyable = v;
	}

	public boolean  ObstructSame() {
        	boolean result = fObstructSame;
        	return result;
	}

	
	public void setObstructSame ( boolean v ) {
		fObstructSame = v;
	}

	public String  NearestCriteria() {
        	String result = fNearestCriteria;
        	return result;
	}

	public void setNearestCriteria( String v ) {
		fNearestCriteria = v;
	}
	
	public OGDLDocument Vars() {

		OGDLDocument result = fVars;
        	return result;
	}
	
	public void setVars( OGDLDocument v ) {
		fVars = v;
	}

	
	public imMap Map() {
        	imMap result = fMap;
        	return result;
	}

	public void setMap(imMap v) {
		fMap = v;
	}
	
	
	public boolean Revoked() {
        	boolean result = fRevoked;
        	return result;
	}

	public void setRevoked(boolean v) {
		fRevoked = v;
    	}
		
	public boolean CurrentPlayer() {
        boolean result = fCurrentPlayer;
        return result;
	}
	
	public void setCurrentPlayer(boolean v) {
		fCurrentPlayer = v;
	}
	
	public Object Resource() {
		Object result = fResource;
        return result;
	}

	public void setResource(Object v) {
		fResource = v;
	}
	
	public Object Overlay() {
		Object result = fOverlay;
        return result;
	}

	public void setOverlay(Object v) {
		fOverlay = v;
	}
	
	
	public imStack EventLog() {
		imStack result = fEventLog;
        return result;
	}
	
	public void setEventLog(imStack v) {
		fEventLog = v;
	}
	
	public int IdleTimeout() {
		int result = fIdleTimeout;
        return result;
	}
	
	public void setIdleTimeout(int v) {
		fIdleTimeout = v;
	}
	
	public boolean Attacking() {
		boolean result = fAttacking;
        return result;
	}
	
	/**
	 * The "check_sprite" event is raised only when the value changes, and it is created before the
	 * field is updated.
	 */
	public void setAttacking(boolean v) {
		if(fAttacking != v) {
            new imEvent(this, null, "check_sprite", "check_sprite", new imParamArray());
		}
		fAttacking = v;
	}
	
	public boolean Diagonal() {
		boolean result = fDiagonal;
        return result;
	}
	
	public void setDiagonal(boolean v) {
		fDiagonal = v;
	}

	public boolean TrashStopsFollow() {
		boolean result = fTrashStopsFollow;
        return result;
	}
	
	public void setTrashStopsFollow(boolean v) {
		fTrashStopsFollow = v;
	}

	public imObject Attacked() {
		imObject result = fAttacked;
        return result;
	}
	
	public void setAttacked(imObject v) {
		fAttacked = v;
	}
	
	public TConfig DemoConfig() {
		TConfig result = DemoConfig;
		return result;
	}
	
	public void setDemoConfig( TConfig v ) {
		DemoConfig = v;
	}

	public int DemoIndex() {
		int result = DemoIndex;
		return result;
	}

	public void setDemoIndex(int v) {
		DemoIndex = v;
	}
	
	public String DemoFile() {
		String result = fDemoFile;
		return result;
	}
	
	public void setDemoFileStubbed( String v ) {
		fDemoFile = v;
	}

	public String Genome() {
		String result = fGenome;
		return result;
	}
	
	public void setGenome( String v ) {
		fGenome = v;
	}
	
	public String Activity() {
		String result = fActivity;
    		return result;
	}
	
	public void setActivity( String v ) {
		fActivity = v;
	}
	
	public double AttackStrength() {
		double result = fAttackStrength * Map().adjustmentFactor();
		return result;
	}
	
	public void setAttackStrength( double v ) {
		fAttackStrength = v;
	}

	public double AttackMultiplier() {
		double result = fAttackMultiplier;
		return result;
	}
	
	public void setAttackMultiplier( double v ) {
		fAttackMultiplier = v;
	}
	
	public double FrustrationThreshold() {
		double result = fFrustrationThreshold;
		return result;
	}
	
	public void setFrustrationThreshold( double v ) {
		fFrustrationThreshold = v;
	}
	
	public double FrustrationCount() {
		double result = fFrustrationCount;
		return result;
	}
	
	public void setFrustrationCount( double v ) {
		fFrustrationCount = v;
	}
	
	public double FrustrationReduce() {
		double result = fFrustrationReduce;
		return result;
	}
	
	public void setFrustrationReduce( double v ) {
		fFrustrationReduce = v;
	}
	
	public imPosition Destination() {
        	imPosition result = fDestination;
        	return result;
	}
	
	public void setDestination(imPosition v) {
		fDestination = v;
	}
	
	
	/**
	 * A threshold of 0 or less disables frustration. With threshold 3, a count of 3 or more
	 * returns true.
	 */
	public boolean getFrustrated() {
		return ((FrustrationThreshold() > 0) & FrustrationCount() >= FrustrationThreshold());
	}

	/**
	 * Values captured at the start of each ExecuteAction call; moved() compares the current values
	 * against them.
	 */
	private double lastAX;
	private double lastAY;
	private double lastAttackPoints;
	
	/**
	 * Truncates toward zero through BigDecimal. Callers only pass ratios of a difference to its
	 * absolute value, so the result is -1 or 1; for example, -0.7 / 0.7 gives -1.
	 */
	public int Trunc(Double x) {
		return new BigDecimal(x.doubleValue()).setScale(0, BigDecimal.ROUND_DOWN).intValue();
	}
	
	//Moves the amended position one step towards the grid position, or runs triggers once the move is complete
	public void ExecuteAction() {
		// Taken before any early return, so moved() reports no change for a tick in which the
		// object waited, napped or was inert.
		lastAX = fAX;
		lastAY = fAY;
		lastAttackPoints = fAttackPoints;

		if(inert == true) return;
		
		// A pause, or a blocked evil object, sets the wait time; nothing else happens until it has
		// passed.
		if(getWaitUntilTime() > System.currentTimeMillis()) {
			long epoch = System.currentTimeMillis();
			
			if(epoch > lastSnore + 2000) {
				lastSnore = epoch;
		        new imEvent(this, null, "sleep", "sleep", new imParamArray());
			}

			return;
		}

		// Napping also skips the completion step below, so moves are not refilled and triggers do
		// not run until the nap ends.
		if(isNapping() == true) {
			return;
		}

		// Forgets the arrival pad once the hero's square differs from it, which allows that pad to
		// send the hero again later.
		if(Behaviour().equals("hero") & lastTeleportX != -1) {
			if( X() != lastTeleportX || Y() != lastTeleportY ) {
				lastTeleportX = -1;
				lastTeleportY = -1;
			}
		}
		
		if(getMoveComplete()) {
			// An exhausted object only runs its exhaustion response: no refill, snap, triggers or
			// tiredness recovery take place on this tick.
			if(isExhausted()) {
				//Natural sleep or take a rest
				triggerExhaustionResponse(); //nap, rest...
			} else {
				
				//Reset moves left to maximum
				setMovesLeft(Moves());
				//Reset position to exact
				setAX( IX() );
				setAY( IY() );
				setX( IX() );
				setY( IY() );
				//Reset attack points to zero
				setAttackPoints(0);
				//Run triggers for object
				runTriggers();
				//Decrease tiredness level
				decreaseTiredness();

				// Measures how long the move took. For evil objects it is capped at 1000 ms, so
				// 1500 becomes 1000. The duration is stored only while getDestination reports an
				// unreached destination, or always for evil objects; the blocked-move branches of
				// Up and its siblings reuse it as the wait time. getDestination also clears a
				// destination that has been reached.
				long now = System.currentTimeMillis();
				long diff = (now - epochMoveStart);
				
				if(Alignment().equals("evil")) {
					if(diff > 1000) {
						diff = 1000;
					}
				}

				//only set the lastms difference on a real change of position... (pace)
				if(getDestination() || Alignment().equals("evil")) {
					msForMove = diff;
					fLastMoveDuration = diff;
					epochMoveStart = now;
				}

			}

		} else {
			// Steps the drawn position toward the grid square by one tick's worth on each axis;
			// getMoveComplete repeats the same arithmetic, so both must change together.
			if(Activity().equals("move")) {
				setAttacking(false);
				  
				int dx, dy;
				
				// Direction sign on this axis. With fX 5 and AX 4.3, the ratio is 0.7 / 0.7, so dx
				// is 1; when AX equals fX the axis does not move.
				if(AX() != fX) {
				  dx = Trunc( (fX - AX()) / Math.abs(fX - AX()) );
				} else {
				  dx = 0;
				}
				
				if(AY() != fY) {
				  dy = Trunc( (fY - AY()) / Math.abs(fY - AY()) );
				} else {
				  dy = 0;
				}
				
				// Step length. With an increment of 0.1, adjustment factor 1, multiplier 1 and
				// tiredness 20, the tiredness factor is 0.8, so the object moves 0.08 of a square
				// per tick.
				double xdiff = ((double) dx) * IncrementX() * MovementMultiplier();
				double ydiff = ((double) dy) * IncrementY() * MovementMultiplier();
				
				//Modify pace for tiredness ...
				if(useHungerMod == true) {
					xdiff *= getTirednessFactor();
					ydiff *= getTirednessFactor();
				}

				// There is no clamp here. The next getMoveComplete call sees a remaining gap no
				// larger than one step and the completion branch snaps the drawn position onto the
				// grid.
				setAX(AX() + xdiff); //Temp averaged X pos
				setAY(AY() + ydiff); //Temp averaged Y pos

				//increase hunger if moving
				increaseHunger();
				//increase tiredness if moving
				increaseTiredness();
			} else if(Activity().equals("attack")) {
				// Attack runs once per tick while the activity stays "attack", adding damage until
				// getMoveComplete ends the attack.
				setAttacking(true);
				Attack();
				//increase hunger if attacking
				increaseHunger();
				//increase tiredness if attacking
				increaseTiredness();
			} else {
				// With no movement or attack in progress, the triggers run on every tick through
				// this branch.
				runTriggers();
				//Decrease tiredness level
				decreaseTiredness();
			}
		}
	}
	
	/**
	 * Maps tiredness 0 to a factor of 1 and tiredness 100 to 0, linearly; tiredness 40 gives 0.6.
	 * Negative results are clamped to 0 so the step never reverses.
	 */
	private double getTirednessFactor() {
		double factor = (100.0 - fTirednessLevel) / 100.0;
		if(factor < 0) {
			factor = 0;
		}
		return factor;
	}
	
	/**
	 * Raw grid square, which can differ from Y() while a step is being drawn.
	 */
	public int IY() {
		return fY;
	}

	public int IX() {
		return fX;
	}

	public void setIX(int ix) {
		fX = ix;
	}

	public void setIY(int iy) {
		fY = iy;
	}
	
	//Do not reset epochMoveStart until we have a different destination to go to
    private long epochMoveStart;
    /**
     * Duration in milliseconds of the last measured move, used as the wait time when an evil
     * object's step is refused.
     */
    private long msForMove;
	private long fLastMoveDuration;
	/**
	 * Epoch milliseconds before which ExecuteAction only raises "sleep" events; set by pause and
	 * by refused evil steps.
	 */
	private long waitUntilTime;

	/**
	 * Returns true when there is nothing in progress. For "move", a move is complete once the
	 * remaining gap on both axes is no larger than this tick's step. For "attack", it is complete
	 * when the facing object is not a destroyable obstruction or the attack points have reached 1,
	 * and in that case the points are reset here.
	 */
	public boolean getMoveComplete() {
		boolean result = true;
		
		if(Activity().equals("move")) {
			int dx, dy;
			
			if(AX() != fX) {
			  dx = Trunc( (fX - AX()) / Math.abs(fX - AX()) );
			} else {
			  dx = 0;
			}
			
			if(AY() != fY) {
			  dy = Trunc( (fY - AY()) / Math.abs(fY - AY()) );
			} else {
			  dy = 0;
			}
			
			double xdiff = ((double) dx) * IncrementX() * MovementMultiplier();
			double ydiff = ((double) dy) * IncrementY() * MovementMultiplier();

			//Modify pace for tiredness ...
			if(useHungerMod == true) {
				xdiff *= getTirednessFactor();
				ydiff *= getTirednessFactor();
			}

			// With a step of 0.08 and a remaining gap of 0.05, the move counts as complete; with a
			// gap of 0.09 one more tick is needed.
			result = (Math.abs(fX - AX()) <= Math.abs(xdiff) && Math.abs(fY - AY()) <= Math.abs(ydiff));

			// Every call that finds a move complete raises a "move_complete" event, including the
			// call made by ExecuteAction on each tick.
			if(result) {
	            new imEvent(this, null, "move_complete", "done", new imParamArray());
			}
		} else if(Activity().equals("attack")) {
			imObject obj = getFacing();
			if((obj != null)) {
                if(obj.Behaviour().equals("obstruction") && obj.Destroyable() == true) {
                  L.d("getMoveComplete() AttackPoints = " + AttackPoints());
                  result = false;
                  // A single Attack can deal more than 1 point; the points are cleared here so the
                  // next attack starts from zero.
                  if(AttackPoints() >= 1) {
                	  setAttackPoints(0);
                	  result = true;
                  }
                }
			}
		}
		return result;
	}
	
	public int getRoundedX() {
		int result = Round(fAX);
		return result;
	}
	
	/**
	 * Half values round upward, so 2.5 gives 3 and -0.5 gives 0.
	 */
	private int Round(double value) {
		int temp = (int) Math.round(value);
		return temp;
	}
	
	
	public int getRoundedY() {
		int result = Round(fAY);
		return result;
	}
	
	/**
	 * An empty value stores the name but leaves any previously loaded demo configuration in place.
	 */
	public void setDemoFile(String value) {
		if(!value.equals("")) {
			DemoConfig = new TConfig();
			DemoConfig.Load(value);
		}
		fDemoFile = value;
	}
	
	/**
	 * Builds a text block for the recorded run: an element named after the object, carrying the
	 * first logged square, and one command line per key pressed. The result is empty when the move
	 * log is empty.
	 */
	public String getSolution() {
		String result = "";
		
		if(fMoveLog.size() == 0) {
			return result;
		}
		
		String indent = "    ";
		
		// The start position is the first entry in the move log, which is the square before the
		// first logged step.
		result = indent + '<' + get("name") + " x='" + IntToStr(fMoveLog.get(0).X()) + "' y='" + IntToStr(fMoveLog.get(0).Y()) + "'>\r\n";
		result = result + indent + indent + "<" + "moves>\r\n";

		if(Keys().size() > 0) {
			//Attack and padding keys are not part of the solution
			for(Object key: Keys().toArray()) {
				imKey k = (imKey) key;
				// Keys 'a' from Attack and ' ' padding are left out; "w" waits are kept.
				if(k.Key() == 'a' || k.Key() == ' ') {
					continue;
				} else {
				result = result + indent + indent + "<command key='" + k.Key() + "' x='" + IntToStr(k.X()) + "' y='" + IntToStr(k.Y()) + "'/>\r\n";
				}
			}
		}
		
		result = result + indent + indent + "</moves>\r\n";
		result = result + indent + "</" + get("name") + ">\r\n";
		
		return result;
	}
	
	/**
	 * Reads the map's shared event log, so events recorded by any object count.
	 */
	public boolean getEventOccurred(String idx) {
		boolean result = Map().fEventLog.Contains(idx);
        return result;
	}
	
	/**
	 * Only records events: a false value does nothing, and an event already present is not pushed
	 * again.
	 */
	public void setEventOccurred(String idx, boolean value) {
		if(value == true && Map().fEventLog.Contains(idx) == false) {
			Map().fEventLog.Push(idx);
		}
	}
	
	/**
	 * Uses rounded positions and counts only the four orthogonal neighbours. A target at (4,4) is
	 * adjacent to an object at (3,4), but not to one at (4,5)... rather, (4,5) from (3,4) is
	 * diagonal and returns false.
	 */
	public boolean isAdjacentTarget() {
		boolean result = false;
		if((Target() == null) == false) {
			if((Math.abs(X() - Target().X()) == 0 && Math.abs(Y() - Target().Y()) == 1) ||
			   (Math.abs(X() - Target().X()) == 1 && Math.abs(Y() - Target().Y()) == 0)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Manhattan distance; (1,1) to (3,4) gives 5.
	 */
	private int Distance(int x, int y, int x2, int y2) {
		return Math.abs(x - x2) + Math.abs(y - y2);
	}
	
	/**
	 * Uses getNearest, which prefers the current target and can switch to food when hungry.
	 */
	public boolean isAdjacentNearest() {
		boolean result = false;
		
		imObject n = getNearest();
		if((n == null) == false) {
			if((Math.abs(X() - n.X()) == 0 && Math.abs(Y() - n.Y()) == 1) ||
			   (Math.abs(X() - n.X()) == 1 && Math.abs(Y() - n.Y()) == 0)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * A destroyable object shows its rounded hit count as a character from '0', so 3.4 shows as
	 * '3'. A "states.<state>.symbol" entry in the configuration overrides this, and only its first
	 * character is used.
	 */
	public char Symbol() {
		char result = fSymbol;
        
        if (Destroyable() == true) {
             result = (char) (Round(HitCount()) + 48);
        }
        
        return(Config().getContentWithDefault("states."+get("state")+".symbol", "" + result).charAt(0));
	}

	/**
	 * Refills the moves for the current state and clears the revoke flag, so the next refused step
	 * in the turn refunds a move again.
	 */
	public void StartTurn() {
		
		setMovesLeft(Moves());
		setRevoked(false);
		
	}
	
	/**
	 * Returns true only while a destination is set and not yet reached, measured with rounded
	 * positions. On arrival it copies the destination into fLastDestination and clears it, so
	 * merely asking can change state. Requires fDestination to exist, which Learn guarantees.
	 */
	public boolean getDestination() {
		boolean result = false;

		if( Destination().X() != -1 && Destination().Y() != -1 ) {
		    if(X() == Destination().X() && Y() == Destination().Y()) {
		        // The copy keeps the reached square after the destination itself is cleared;
		        // isSquareSafeish uses it to allow a hero to step back to the last logged square.
		        fLastDestination = new imPosition();
		        fLastDestination.setX(fDestination.X());
		        fLastDestination.setY(fDestination.Y());
		        fDestination.setX(-1);
		        fDestination.setY(-1);
		    } else {
		        result = true;
		    }
		}
		
		if(result == true) {
			cyclesSinceMoveComplete = 0;
		}
		return result;
	}
	
	//Internal usage only for now...
	public void Follow(imObject obj) {
		// Follows the object's rounded square at the time of the call; a null object means no
		// step.
		if(obj == null) return;
		this.FollowXY(obj.X(), obj.Y());
	}
	
	/**
	 * Chooses the axis with the larger gap, and ties go to the vertical axis. A gap of dx 2 and dy
	 * -2 faces N.
	 */
	public void face(int x, int y) {
		int dx = x - X(), dy = y - Y();
		if(Math.abs(dx) > Math.abs(dy)) {
			if(dx < 0)
				setOrientation('W');
			else
				setOrientation('E');
		} else {
			if(dy < 0)
				setOrientation('N');
			else
				setOrientation('S');
		}
	}

	/**
	 * Last destination reached, or null before the first arrival.
	 */
	private imPosition fLastDestination;
	
	/**
	 * Decides whether a step onto (sx, sy) is acceptable for FollowXY. Neutral objects accept
	 * every square, and evil ones accept every square until they are frustrated. Otherwise,
	 * squares off the board and a hero's previous square are refused, and for good objects trash
	 * piles and teleports are accepted. Next, any square holding another evil object is refused,
	 * and for good objects so is any square within an awake enemy's move count. For example, an
	 * enemy at (5,5) with 2 moves makes (6,6) unsafe, since the distance is 2.
	 */
	public boolean isSquareSafeish(int sx, int sy) {
		boolean result = true;
		
		if (Alignment().equals("neutral")) {
			return result; //neutrals may ignore all squares
		}

		//evil only check squares once frustrated
		if(Alignment().equals("evil")) {
			if(getFrustrated() == false) {
				return result;
			}
		}
		
		// Valid squares run from 1 to 16 across and from 1 to 9 down.
		if(sx < 1 | sx > 16 | sy < 1 | sy > 9) {
			result = false;
			return result;
		}
		
		// A hero may not step straight back onto its last logged square, unless it currently
		// stands on the destination it last reached.
		if(fMoveLog.size() > 0 & Behaviour().equals("hero")) {
			//not the last position as we might just be going back after being revoked
			//not valid if destination = position

			if( (fLastDestination == null) || !( (fLastDestination.X() == X()) & (fLastDestination.Y() == Y()) )) {
				imPosition p = fMoveLog.get(fMoveLog.size()-1);
	
				if(sx == p.X() && sy == p.Y()) {
					result = false;
					return result;
				}
			}
		}
		
		// Good objects treat trash piles and teleports as safe even when enemies are in reach.
		if (Alignment().equals("good")) {
			//trash piles are considered safe
			imObjectArray piles = Map().ObjectsAtPosition(sx, sy, "name=trashpile", this);
			
			if (piles.size() > 0) {
				result = true;
				return result;
			} else {
				//teleport is always considered safe
				piles = Map().ObjectsAtPosition(sx, sy, "name=teleport", this);
				if (piles.size() > 0) {
					result = true;
					return result;
				}
			}
		}
		
		// The loop visits every evil object except this one.
		imObjectArray enemies = Map().MatchingObjects("alignment=evil");
		
		for(int c = 0; c <= enemies.size() - 1; ++c) {
			if(enemies.get(c) != this) {
				int dx = Math.abs(enemies.get(c).X() - sx);
				int dy = Math.abs(enemies.get(c).Y() - sy);
				int d = dx + dy;
				if(d == 0) {
					result = false;
					return result;
				} else {
					//Hero will be killed by moving to a square within the enemy's reach ...
					if(Alignment().equals("good")) {
						// Reach only counts while the map reports no sleep time left, and an enemy
						// in "frenzy" is never counted as reaching.
						if(Map().sleepTimeLeft() == 0) {
							if(d <= enemies.get(c).Moves()) {
								if(enemies.get(c).State().equals("frenzy") == false) { //exception -- will not be killed while enemy in frenzy state
									result = false;
									return result;
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	//Internal usage to solely follow an XY location
    public void FollowXY(int objx, int objy) {
        // Makes at most one step toward (objx, objy) using the direction offsets d.DX and d.DY. It
        // tries the preferred axis, then the other axis, then the perpendicular offsets, and
        // finally the first safe square among left, up, right, down and wait. Every candidate
        // square is checked with isSquareSafeish, and the chosen step method may still refuse the
        // move.
        char key          = ' ';
        char prefdir      = MovePref();
        
        //Attempt random movement if randomness enabled ...
        //This will only work with state normal
        if(fMovementRandomness > 0 && State().equals("normal")) {
            // The random draw is compared with 100 - r, so a randomness of 10 takes the random
            // branch when the draw exceeds 90. Such a step replaces the whole path search for this
            // call.
            int r = P.Trunc(fMovementRandomness);
            int v = P.Random(100);
            if(v > (100-r)) {
                P.writeln("Random movement for " + Name());
                ExecCommand("follow random");
                return;
            }
        }
        
        //Alternate move direction for diagonals ...
		if ((Diagonal() == true)) {
			// Diagonal movers flip the stored preference on every call, so consecutive steps
			// alternate between axes and approximate a diagonal path.
			if (MovePref() == 'v') {
				setMovePref('h');
			} else {
				setMovePref('v');
			}
		}
        
        int          mex           = X();
        int          mey           = Y();

        imDirection d = new imDirection(mex, mey, objx, objy);
        
        // Once a step has been taken this turn, the axis with the larger remaining gap wins. With
        // gaps of x 3 and y 1 the choice is 'h'; equal gaps keep the current preference.
        if(MovesLeft() < Moves()) {
            int yl = Math.abs(objy - mey);
            int xl = Math.abs(objx - mex);
            
            if(yl > xl) prefdir = 'v';
            if(xl > yl) prefdir = 'h';
        }
        
        //Revoked move swaps the preferred direction ...
		if (Revoked() == true) {
			// A refused step earlier in the turn swaps the axis, but only for non-diagonal movers,
			// since diagonal movers already alternate.
			if (!Diagonal()) {
				switch (prefdir) {
				case 'h':
					prefdir = 'v';
					break;
				case 'v':
					prefdir = 'h';
					break;
				}
			}
		}
		
		int nex = mex, ney = mey;

        int hx = 0, hy = 0, vx = 0, vy = 0;
        
        // Candidate squares for one step along each axis; a candidate equal to the current
        // coordinate means the goal is level on that axis, and that axis is skipped.
        hx            = mex + d.DX;
        hy            = mey;
        vx            = mex;
        vy            = mey + d.DY;

        // Each branch requires a non-zero offset on its axis and a safe square. When the preferred
        // axis fails, the same preference falls through to the other axis.
        if (prefdir == 'h' && hx != mex && isSquareSafeish(hx, hy)) {
            if(hx > mex) {
                Right();
            } else {
                Left();
            }
        }
        else if(prefdir=='h' && vy != mey && isSquareSafeish(vx, vy)) {
            if(vy > mey) {
                Down();
            } else {
                Up();
            }
        }
        else if (prefdir == 'v' && vy != mey && isSquareSafeish(vx, vy)) {
            if(vy > mey) {
                Down();
            } else {
                Up();
            }
        }
        else if (prefdir == 'v' && hx != mex && isSquareSafeish(hx, hy)) {
            if(hx > mex) {
                Right();
            } else {
                Left();
            }
        } else {

            //Try orthogonal directions ...
            int y = d.DX;
            // Swapping the offsets gives the perpendicular direction. A goal straight to the right
            // (DX 1, DY 0) makes this pass try moving down by one.
            int x = d.DY;

            hx            = mex + x;
            hy            = mey;
            vx            = mex;
            vy            = mey + y;

            // The preference is reloaded from the stored value, so the turn-based and revoke
            // adjustments made above no longer apply on this pass.
            prefdir = MovePref();
            
            if (prefdir == 'h' && hx != mex && isSquareSafeish(hx, hy)) {
                if(hx > mex) {
                    Right();
                } else {
                    Left();
                }
            }
            else if(prefdir=='h' && vy != mey && isSquareSafeish(vx, vy)) {
                if(vy > mey) {
                    Down();
                } else {
                    Up();
                }
            }
            else if (prefdir == 'v' && vy != mey && isSquareSafeish(vx, vy)) {
                if(vy > mey) {
                    Down();
                } else {
                    Up();
                }
            }
            else if (prefdir == 'v' && hx != mex && isSquareSafeish(hx, hy)) {
                if(hx > mex) {
                    Right();
                } else {
                    Left();
                }
            } else {

                // This is the last resort: the fixed order below decides the step when neither
                // direction pass found a safe square.
                if (prefdir != 'v' || !(hx != mex && isSquareSafeish(hx, hy))) {

                    // The order is left, up, right, down, then wait. The first safe candidate is
                    // used and the method returns, so when none is safe no step method is called.
                    for (int c = 1; c < 6; c=c+1) {
                        switch (c) {
                        case 1: {
                            nex = mex - 1;
                            ney = mey;
                            key = 'l';
                            break;
                          }
                        case 2: {
                            nex = mex;
                            ney = mey - 1;
                            key = 'u';
                            break;
                          }
                        case 3: {
                            nex = mex + 1;
                            ney = mey;
                            key = 'r';
                            break;
                          }
                        case 4: {
                            nex = mex;
                            ney = mey + 1;
                            key = 'd';
                            break;
                          }
                        case 5: {
                            nex = mex;
                            ney = mey;
                            // Wait is tested against the current square.
                            key = 'w';
                            break;
                          }
                        }
                        
                 // Waiting is checked against the current square, so an object standing within an
                 // enemy's reach may find that even waiting is refused.
                 if (isSquareSafeish(nex, ney)) {
                	 switch (key) {
                     case 'd': {
                         Down();
                         return;
                       }
                     case 'l': {
                         Left();
                         return;
                       }
                     case 'r': {
                         Right();
                         return;
                       }
                     case 'u': {
                         Up();
                         return;
                       }
                     case 'w': {
                         Wait();
                         return;
                       }
                     }
                 }
                }
            } else {
                if(hx > mex) {
                    Right();
                } else {
                    Left();
                }
            }
        }
        }
        return;
    }

    /**
     * A state-specific "states.<state>.nearest_criteria" overrides the global "nearest_criteria",
     * and an empty result means any object counts.
     */
    public String getNearestCriteria() {
        String result = Config().getContentWithDefault("states."+get("state")+".nearest_criteria", Config().getContentWithDefault("nearest_criteria", ""));
        return result;
    }

    /**
     * Reads "hungry_nearest_criteria" from the configuration.
     */
    public String getHungryNearestCriteria() {
		String result = Config().getContentWithDefault("hungry_nearest_criteria", "");
    	return result;
    }

    /**
     * Finds the closest treasure by straight-line distance using the fixed criteria
     * "behaviour=treasure". Only objects closer than 500 count, and on a tie the earlier object in
     * the map list wins.
     */
    public imObject getHungryNearest() {
        imObject result = null;
        
		Double maxd = 500.00;
		
        String fHungryNearestCriteria = "behaviour=treasure";
        
        if(fHungryNearestCriteria.equals("")) return result;
        
        for(int c = 0; c <= Map().Objects().size() - 1; c=c+1) {
            imObject o = Map().Objects().get(c);
            if(o != this) {
                if(o.Match(fHungryNearestCriteria) == true) {
                    Double dx = (double) (o.X() - X());
                    Double dy = (double) (o.Y() - Y());
                    Double d = Math.sqrt( (dx * dx) + (dy * dy) );
                    if(d < maxd) {
                        maxd = d;
                        result = o;
                    }
                }
            }
        }

        return result;
    }



    
	/**
	 * A set target always wins. Otherwise the closest object matching the nearest criteria is
	 * used, and a hungry object may switch to food when its hunger-weighted distance favours it.
	 */
	public imObject getNearest() {
		
		imObject n_nearest; //Nearest nonhungry
		if(Target() != null) {
			n_nearest = Target();
		} else {
			n_nearest = getNormalNearest();
			
	        if(isHungry() == true) {
	            imObject h_nearest = getHungryNearest();
	            
	            if(h_nearest != null) {
	                if(n_nearest == null) {
	                  n_nearest = h_nearest;
	                } else {
	                	// Scales hunger above the threshold to 0 to 100. With threshold 50 and
	                	// hunger 75, h_range is 50 and hungry_ratio is 50.
	                	double h_range = (100.0 - getHungerTirednessThreshold());
	                	double hungry_ratio = 100.0 * ((getHungerLevel() - getHungerTirednessThreshold()) / h_range);
	                	
	                	double hungry_d = (double) Math.abs(X() - h_nearest.X()) + (double) Math.abs(Y() - h_nearest.Y());
	                	double nearest_d = (double) Math.abs(X() - n_nearest.X()) + (double) Math.abs(Y() - n_nearest.Y());

	                	// At a hungry_ratio of 100, the distance stays 9000 and food always wins.
	                	// Below that, the normal distance is stretched by 100 / (100 - ratio), so
	                	// a ratio of 50 doubles it.
	                	double revised_nearest_d = 9000.0; //Go for food unless hunger weighting says otherwise
	                	if(hungry_ratio < 100) {
	                		revised_nearest_d = nearest_d * (100 / (100 - hungry_ratio));
	                	}
	                	
	                	// Worked case: a normal object 3 squares away and food 5 squares away at
	                	// ratio 50 gives a revised distance of 6, which is not less than 5, so the
	                	// object goes for food. Equal distances also choose food.
	                	if(!(revised_nearest_d < hungry_d)) { //Go for treasure first ...
	                		new imEvent(this, h_nearest, "hungry_food", "Going for FOOD", null);
	                		n_nearest = h_nearest;
	                	}
	                }
	            }
	        } //ends isHungry()
		}
		//Nearest object
        return n_nearest;
	}
	

	/**
	 * Reloads fNearestCriteria from the configuration on every call, replacing any value set
	 * through setNearestCriteria or SetValue. With empty criteria, every other object is a
	 * candidate; distances are straight-line and must be below 500.
	 */
	public imObject getNormalNearest() {
        imObject result = null;
        
        Double maxd = 500.00;
		
        fNearestCriteria = getNearestCriteria();
        
        for(int c = 0; c <= Map().Objects().size() - 1; c=c+1) {
            imObject o = Map().Objects().get(c);
            if(o != this) {
                if(fNearestCriteria.equals("") == true) { //nearest ...
                    Double dx = (double) (o.X() - X());
                    Double dy = (double) (o.Y() - Y());
                    Double d = Math.sqrt( (dx * dx) + (dy * dy) );
                    // The strict comparison keeps the first of several equally close objects in
                    // map order.
                    if(d < maxd) {
                        maxd = d;
                        result = o;
                    }
                } else {
                    if(o.Match(fNearestCriteria) == true) {
                        Double dx = (double) (o.X() - X());
                        Double dy = (double) (o.Y() - Y());
                        Double d = Math.sqrt( (dx * dx) + (dy * dy) );
                        if(d < maxd) {
                            maxd = d;
                            result = o;
                        }
                    }
                }
            }
        }

        return result;
  }

    
    public boolean isIdle() {
    	boolean result = false;
    	// Called for its side effect: clearing a reached destination and, while one is still
    	// unreached, zeroing the cycle counter.
    	getDestination();
		if (getWaitUntilTime() > System.currentTimeMillis()) {
			long epoch = System.currentTimeMillis();
			if(epoch > lastSnore + 2000) {
				lastSnore = epoch;
		        new imEvent(this, null, "sleep", "sleep", new imParamArray());
			}
			return true;
		}
    	if (Behaviour().equals("hero")) {
    		// Idle means more than one trigger cycle has run without an unreached destination; for
    		// non-heroes only a pending wait makes this true.
    		if (cyclesSinceMoveComplete > 1) {
    			return true;
    		}
    	}
    	
    	return result;
    }
        
    /**
     * Deals one tick of damage to the first other destroyable object on the square this object
     * faces. The damage is strength times multiplier times the tiredness factor: with strength 1,
     * multiplier 1 and tiredness 50 it is 0.5, so it takes two ticks before getMoveComplete ends
     * the attack.
     */
    public void Attack() {
		setAttacking(true);
		setActivity("attack");
		logMove('a', X(), Y(), Orientation());
	    for(int c = 0; c <= Map().Objects().size() - 1; c=c+1) {
	        imObject o = Map().Objects().get(c);
	        if(o != this) {
	            // The facing square depends on the stored orientation, which is why the step
	            // methods set it before an evil object attacks.
	            if( (o.X() == getFacingX()) && (o.Y() == getFacingY()) ) {
	                if(o.Destroyable() == true) {
	                      Double oh = o.HitCount();
	                      setAttacked(o);
	                      // The same amount is taken from the victim and added to this object's
	                      // attack points.
	                      o.setHitCount(o.HitCount() - (AttackStrength() * AttackMultiplier() * getTirednessFactor()));
	                      setAttackPoints(AttackPoints() + (AttackStrength() * AttackMultiplier() * getTirednessFactor()));
	                      L.d("Attackpoints = " + AttackPoints());

	                      // Events fire only when the rounded hit count changes. A drop from 3.0
	                      // to 2.5 stays at 3 and raises no event, while a drop from 2.5 to 2.0
	                      // does.
	                      if(Round(o.HitCount()) != Round(oh)) {
				  new imEvent(this, o, "attack", get("name")+" attacks "+o.get("name")+" (id == "+o.get("id")+")", new imParamArray());
	                          new imEvent(o, this, "attacked", get("name")+" attacks "+o.get("name")+" (id == "+o.get("id")+")", new imParamArray());
	                      }
	                      
	                      // Below 1 the object is removed, the activity returns to "none" and the
	                      // map's pile points go up.
	                      if(o.HitCount() < 1) {
	                    	Map().Remove(o);
	                  		setActivity("none");

	                    	Map().incPilePoints();
	                      }
	                      // Only the first destroyable object on the square is hit; objects on
	                      // that square that are not destroyable are passed over.
	                      break;
	                }
		      }
		    }
	  	
	        }

    }

        
    /**
     * Undoes the last logged step: the object jumps to that square, faces opposite to the
     * orientation stored with it, and the entry is removed. With an empty log nothing happens.
     */
    public void Reverse() {
	    if(fMoveLog.size() > 0) {
	        imPosition p = fMoveLog.get(fMoveLog.size() - 1);
	        setAX(p.X());
	        setAY(p.Y());
	        setX(p.X());
	        setY(p.Y());
	        
	        switch(p.Orientation()) {
		        case 'N': setOrientation('S'); break;
		        case 'S': setOrientation('N'); break;
		        case 'E': setOrientation('W'); break;
		        case 'W': setOrientation('E'); break;
	        }
	        
	        fMoveLog.remove(fMoveLog.size() - 1);
	  }
  }

    /**
     * Needs a non-empty move log. The last entry is read before the current square is logged with
     * key ' ' (so no key is recorded), then both positions jump there and the stored orientation
     * is restored.
     */
    public void Backtrack() {
	  imPosition p = fMoveLog.get(fMoveLog.size() - 1);
	  logMove(' ', X(), Y(), Orientation());
	  setX(p.X());
	  setY(p.Y());
	  setAX(p.X());
	  setAY(p.Y());
	  setOrientation(p.Orientation());
    }

    //Undo last move ...
    public void Revoke() {
        // The step methods log the current square before moving, so this puts the object back
        // where the refused step started; the log entry is kept.
        imPosition p = fMoveLog.get(fMoveLog.size() - 1);
	  setX(p.X());
	  setY(p.Y());
      setAX(p.X());
      setAY(p.Y());

	  setOrientation(p.Orientation());
    }

    /**
     * Strips trailing spaces, tabs, carriage returns and line feeds only.
     */
    private String TrimRight(String string) 
    {
       return string.replaceFirst("[ \t\r\n]*$", "");
    }

    
    private String TrimLeft(String string) 
    {
       return string.replaceFirst("^[ \t\r\n]*", "");
    } 
    
    private String Trim(String string) {
    	return TrimLeft(TrimRight(string));
    }
    

    /**
     * Substring of up to count characters starting at start, cut short at the end of the string.
     * Copy("map.x", 0, 4) gives "map.", and Copy("ab", 0, 7) gives "ab".
     */
    public static String Copy(String str, int start, int count) {
    	return str.substring(start, start + (((start + count) >= P.Length(str)) ? (P.Length(str) - start) : count));
    }

        
    /**
     * Integer.parseInt throws NumberFormatException for empty or non-integer text such as "2.0".
     */
    public int StrToInt(String str) {
    	return Integer.parseInt(str);
    	
    }
    
    /**
     * Removes count characters starting at start. For Delete("event.foo", 0, 6), the head is empty
     * and the pattern is "^" followed by six dots, so the result is "foo".
     */
    public String Delete(String str, int start, int count) {
    	String out;
    	String chunk = Copy(str, start, count);
    	String first = Copy(str, 0, start);
    	String pad = "^";
    	
    	while(pad.length() < (first.length() + chunk.length() + 1)) {
    		pad += ".";
    	}
    	
    	// Builds a regex of dots matching the first start+count characters and replaces them with
    	// the head, taken literally.
    	out = str.replaceFirst(pad, Matcher.quoteReplacement(first));
    	
    	return out;
    }
    
    /**
     * Evaluates a condition string whose tokens are separated by spaces. eq, ne, lt and gt are
     * comparisons; and, or and not combine results; every other token is an operand, and a
     * bracketed group is evaluated recursively into a result. Operands in double quotes are
     * literals, and all others are looked up with Query. Comparisons are applied first, then the
     * boolean operators, each taking operands from the end of the expression.
     */
    public boolean Eval(String expression) {
    	String operand = "";
    	imStack attributes = new imStack(); //String
    	imStack comparitors = new imStack(); //String
    	imStack results = new imStack(); //Boolean
    	imStack bool = new imStack(); //String
    	
    	String s = Trim(expression);
    	
    	// A single bare token such as "hungry" becomes hungry eq "true". With more than one token
    	// no such rewrite happens, so "hungry and blocked" has no comparisons, yields no results
    	// and returns false.
    	if(s.indexOf(' ') == -1 && s.indexOf('(') == -1) {
    		s = s + " eq \"true\"";
    	}
    	
    	boolean err = false;

    	// Worked case: x eq "3" and y gt "2" collects the operands x, "3", y, "2". gt is applied
    	// first and tests y against 2, then eq tests x against 3, and "and" combines the two
    	// results.
    	for(int z=0; z < s.length() & !err; ++z) {
    		switch(s.charAt(z)) {
		    	case ' ': {
			    		if(operand.equals("eq") || operand.equals("ne") || operand.equals("lt") || operand.equals("gt")) {
			    			comparitors.Push(operand);
			    		}
			    		else if(operand.equals("and") || operand.equals("or") || operand.equals("not")) {
			    			bool.Push(operand);
			    		}
			    		else if(operand.equals("") == false) {
			    			attributes.Push(operand);
			    		}
			    		operand = "";
			    	}
		    		break;
		    	// A bracket opens a group only at the start of a token. The scan counts nesting to
		    	// find the matching closing bracket, and z then skips past the group.
		    	case '(': {
		    			if(operand.equals("")) {
		    				int bc = 1;
		    				int c = z;
		    				while(bc > 0 && c < s.length()) {
		    					++c;
		    					if(s.charAt(c) == '(') {
		    						++bc;
		    					}
		    					if(s.charAt(c) == ')') {
		    						--bc;
		    					}
		    				}
		    				
		    				String subexpr = Copy(s, z+1, c-z-1);
		    				results.Push(this.Eval(subexpr));
		    				z = c;
		    			} else {
		    				operand = operand + s.charAt(z);
		    			}
		    		}
		    		break;
		    	default: {
		    			operand = operand + s.charAt(z);
		    		}
		    		break;
    		}
    	}

		// The last token has no trailing space, so it is classified here; a trailing "not" is
		// treated as an operand at this point.
		if(operand.equals("") == false) {
			if(operand.equals("eq") || operand.equals("ne") || operand.equals("lt") || operand.equals("gt")) {
				comparitors.Push(operand);
			}
			else if(operand.equals("and") || operand.equals("or")) {
				bool.Push(operand);
			}
			else {
				attributes.Push(operand);
			}
		}
		
		//Comparisons
		while(comparitors.Count() > 0) {
			// Each comparison needs two operands, and a shortage makes the whole expression false.
			operand = comparitors.Pop();
						
			if(attributes.Count() < 2) {
				return false;
			}
			
			String a2 = attributes.Pop();
			String a1 = attributes.Pop();
			String e1;
			
			// Only the first character is checked for a quote; one character is then removed from
			// each end, so a literal cannot contain spaces.
			if((a1.charAt(0) == '"')) {
				a1 = P.Delete(a1, 0, 1);
				a1 = P.Delete(a1, P.Length(a1)-1, 1);
				e1 = a1;
			} else {
				e1 = Query(a1);
			}
			
			String e2;
			if((a2.charAt(0) == '"')) {
				a2 = P.Delete(a2, 0, 1);
				a2 = P.Delete(a2, P.Length(a2)-1, 1);
				e2 = a2;
			} else {
				e2 = Query(a2);
			}
			
			if(operand.equals("eq")) {
				results.Push(e1.equals(e2)); 
			}
			else if(operand.equals("ne")) {
				results.Push(!e1.equals(e2));
			}
			else if(operand.equals("lt")) {
				// lt and gt parse both sides as doubles, with "(null)" treated as 0; any other
				// non-numeric text throws NumberFormatException.
				if(e1.equals("(null)")) {
					e1 = "0";
				}
				if(e2.equals("(null)")) {
					e2 = "0";
				}
				results.Push(StrToFloat(e1) < StrToFloat(e2));
			}
			else if(operand.equals("gt")) {
				if(e1.equals("(null)")) {
					e1 = "0";
				}
				if(e2.equals("(null)")) {
					e2 = "0";
				}
				results.Push(StrToFloat(e1) > StrToFloat(e2));
			}
		}
		
		//Boolean combinations
		while(bool.Count() > 0) {
			// "not" negates the latest result, and "and" and "or" combine the two latest results.
			operand = bool.Pop();
			if(operand.equals("or") || operand.equals("and")) {
				if(results.Count() < 2) {
					return false;
				}
				boolean r2 = results.PopBoolean();
				boolean r1 = results.PopBoolean();
				if(operand.equals("or")) {
					results.Push((r1 || r2));
				}
				else if(operand.equals("and")) {
					results.Push((r1 && r2));
				}
			}
			if(operand.equals("not")) {
				if(results.Count() < 1) {
					return false;
				}
				results.Push(!results.PopBoolean());
			}
		}
		
		// The result left on top of the stack is returned.
		boolean finalValue = results.PopBoolean();
		
		return finalValue;
    }
    
    public String EvalExpr(String expression) {
    	String operand = "";
    	imStack summands = new imStack(); //String
    	imStack operators = new imStack(); //String
    	
    	String s = Trim(expression);
		
		boolean err = false;

    	for(int z=0; z < s.length() & !err; ++z) {
    		switch(s.charAt(z)) {
		    	// Spaces are dropped rather than splitting tokens, so "@var.count + 1" reads as
		    	// "@var.count" and "1".
		    	case ' ':
		    		break;
		    	case '(': {
		    			if(operand.equals("")) {
		    				int bc = 1;
		    				int c = z;
		    				while(bc > 0 && c < s.length()) {
		    					++c;
		    					if(s.charAt(c) == '(') {
		    						++bc;
		    					}
		    					if(s.charAt(c) == ')') {
		    						--bc;
		    					}
		    				}
		    				String subexpr = Copy(s, z+1, c-z-1);
		    				summands.Push(this.EvalExpr(subexpr));
		    				z = c;
		    			} else {
		    				operand = operand + s.charAt(z);
		    			}
		    		}
		    		break;
		    	case '+': {
					if(operand.equals("") == false) {
						summands.Push(operand);
						operand = "";
					}
					operators.Push("" + s.charAt(z));
		    	}
		    		break;
		    	case '-': {
					if(operand.equals("") == false) {
						summands.Push(operand);
						operand = "";
					}
					operators.Push("" + s.charAt(z));
		    	}
		    		break;
		    	case '*': {
					if(operand.equals("") == false) {
						summands.Push(operand);
						operand = "";
					}
					operators.Push("" + s.charAt(z));
		    	}
		    		break;
		    	case '/': {
					if(operand.equals("") == false) {
						summands.Push(operand);
						operand = "";
					}
					operators.Push("" + s.charAt(z));
		    	}
		    		break;
		    	default: {
		    			operand = operand + s.charAt(z);
		    		}
		    		break;
    		}
    	}

		if(operand.equals("") == false) {
			summands.Push(operand);
		}
		
		String op;
		String s1, s2;

		// A missing operand stops all further operators, and whatever is on top of the stack is
		// returned.
		while(operators.Count() > 0 && !err) {
			op = operators.Pop();
			if(summands.Count() < 2) {
				err = true;
				continue;
			}
			s2 = summands.Pop();
			// References resolve against this object, and "(null)" counts as 0. For example,
			// "@var.count+1" with var.count "2" yields 3.0.
			if(s2.charAt(0) == '@') {
				s2 = PreParse(s2);
			}
			if(s2.equals("(null)")) {
				s2 = "0";
			}
			
			s1 = summands.Pop();
			if(s1.charAt(0) == '@') {
				s1 = PreParse(s1);
			}
			if(s1.equals("(null)")) {
				s1 = "0";
			}
			switch(op.charAt(0)) {
				case '+': {
					summands.Push(StrToFloat(s1) + StrToFloat(s2));
				}
					break;
				case '-': {
					summands.Push(StrToFloat(s1) - StrToFloat(s2));
				}
					break;
				case '*': {
					summands.Push(StrToFloat(s1) * StrToFloat(s2));
				}
					break;
				case '/': {
					summands.Push(StrToFloat(s1) / StrToFloat(s2));
				}
					break;
			}
		}
		
		// Results are pushed as doubles, so numeric answers come back in Double.toString form,
		// such as "3.0".
		return this.PreParse(summands.Pop());
    }
    
    /**
     * Double.parseDouble accepts forms such as "1e3" and throws NumberFormatException on empty or
     * non-numeric text.
     */
    private double StrToFloat(String str) {
    	double res = Double.parseDouble(str);
    	return res;
    }
    
	//Matching utilities
    public boolean Match(String params) {
        // Criteria are name=value pairs separated by ',' or ';', and all of them must match;
        // spaces around '=' are allowed. A pair without a value, or an empty criteria string,
        // makes the whole match false.
        String[] plist = params.split("[,;]");

        params = params + ';';
        boolean r = true;
        for(int c = 0; c < plist.length; ++c) {
            String[] parts = plist[c].split("[ ]*=[ ]*");
            if(parts.length < 2) return false;
            String n = parts[0];
            String v = parts[1];
            // A remaining '@' value is resolved against the object being tested, not the caller;
            // callers that run PreParse first have already resolved it against themselves.
            if(v.charAt(0) == '@') {
                String ov = v.replaceFirst("^[@]", "");
                v = Query(ov);
            }
            // This is a string comparison against Query, so "x=3" compares with IntToStr of the
            // rounded X.
            boolean rr = Query(n).equals(v);
            if(r==true && rr==true) {
                r = true;
            } else {
                r = false;
            }
            if(r == false) return false;
        }
        return r;
    }

    /**
     * Records a key press (unless the key is ' ') and the square it was made from. The square is
     * added only when it differs from the last entry, but the key is always added, so several
     * waits on one square add several keys and only one position.
     */
    public void logMove(char key, int cx, int cy, char o) {
        imPosition p = new imPosition();
        imKey kk = new imKey(' ');

        if(key != ' ') {
            kk.setKey(key);
            kk.setX(cx);
            kk.setY(cy);

            fKeys.add(kk);
        }

        p.setX(cx);
        p.setY(cy);
        p.setOrientation(o);

        boolean recMove = true;

        // Repeated attacks or waits on the same square leave a single entry, which Revoke and
        // Backtrack rely on to find the square before the pending step.
        if(fMoveLog.size() > 0) {
            imPosition pp = fMoveLog.get(fMoveLog.size()-1);
            if(pp.X() == p.X() && pp.Y() == p.Y()) {
                recMove = false;
            }
        }

        if(recMove == true) {
            fMoveLog.add(p);
        }
        }

        /**
         * Tries one step north. Refusal causes are checked in order: a solid obstruction, a
         * destination-only square that is not this object's destination, a destroyable obstruction
         * in the way of an evil object, and a same-alignment occupant when ObstructSame is set. If
         * none applies, the step is committed and the drawn position catches up over the following
         * ticks.
         */
        public void Up() {
		if(MovesLeft() < 1) return;
		
		// The move is spent before the board check, so an attempt to leave the 16 by 9 board costs
		// a move without stepping.
		setMovesLeft(MovesLeft() - 1);
		if(!Behaviour().equals("hero")) {
			setOrientation('N');
		}
		
		int nx = X();
		int ny = Y() - 1;
		
		// The new square is checked against the board range before anything is logged.
		if(ny < 1 || ny > 9 || nx < 1 || nx > 16) return;
		
		// The starting square is logged first, so Revoke can return to it if the step is refused
		// below.
		logMove('u', X(), Y(), Orientation());
		// getTarget also matches obstructions whose destroyable field is false.
		imObject t = getTarget("destroyable=false,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny));
		imObject targ;
		if (t != null) {
			// The "revoke" command moves the object back and refunds the move the first time in a
			// turn; its false result is discarded here.
			ExecCommand("revoke");
			fFrustrationCount++;
		} else if ((targ = getTarget("destination_only=true,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null
				&& (!getDestination() || Destination().X() != nx || Destination().Y() != ny)) {
			// A plain Revoke with no refund; the axis preference flips so that FollowXY tries the
			// other axis next.
			Revoke();
			switch (MovePref()) {
			case 'h':
				fMovePref = 'v';
				break;
			case 'v':
				fMovePref = 'h';
			}
			fFrustrationCount++;
			if (Alignment().equals("evil")) {
				setWaitUntilTime(System.currentTimeMillis() + msForMove);
			}
		} else if (Alignment().equals("evil")
				&& (targ = getTarget("destroyable=true,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null) {
			// The move is refunded and Attack runs in its place; the orientation was already set
			// to N for non-heroes, so the attack hits the square ahead.
			setMovesLeft(MovesLeft() + 1);
			Attack();
		} else if (ObstructSame() && countObjects("alignment=@alignment,ix=" + IntToStr(nx) + ",iy=" + IntToStr(ny)) > 0) {
			if (Alignment().equals("evil")) {
				setWaitUntilTime(System.currentTimeMillis() + msForMove);
			}
			fFrustrationCount++;
		} else {
			// Only the grid square changes here; ExecuteAction draws the object there over the
			// following ticks because the activity is "move".
			setX(nx);
			setY(ny);
			setOrientation('N');
			setActivity("move");
			// Each successful step lowers frustration by the reduce amount, but only while the
			// count is above zero.
			if (FrustrationCount() > 0) {
				setFrustrationCount(FrustrationCount() - FrustrationReduce());
			}
		}
    }

	
        /**
         * Same rules and order as Up, stepping one square south.
         */
        public void Down() {
		if(MovesLeft() < 1) return;
		
		setMovesLeft(MovesLeft() - 1);
		if(!Behaviour().equals("hero")) {
			setOrientation('S');
		}
		
		int nx = X();
		int ny = Y() + 1;
		
		if(ny < 1 || ny > 9 || nx < 1 || nx > 16) return;

		logMove('d', X(), Y(), Orientation());
		imObject t = getTarget("destroyable=false,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny));
		imObject targ;
		if (t != null) {
			ExecCommand("revoke");
			fFrustrationCount++;
		} else if ((targ = getTarget("destination_only=true,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null
				&& (!getDestination() || Destination().X() != nx || Destination().Y() != ny)) {
			Revoke();
			switch (MovePref()) {
			case 'h':
				fMovePref = 'v';
				break;
			case 'v':
				fMovePref = 'h';
			}
			fFrustrationCount++;
			if (Alignment().equals("evil")) {
				setWaitUntilTime(System.currentTimeMillis() + msForMove);
			}
		} else if (Alignment().equals("evil")
				&& (targ = getTarget("destroyable=true,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null) {
			setMovesLeft(MovesLeft() + 1);
			Attack();
		} else if (ObstructSame() && countObjects("alignment=@alignment,ix=" + IntToStr(nx) + ",iy=" + IntToStr(ny)) > 0) {
			if (Alignment().equals("evil")) {
				setWaitUntilTime(System.currentTimeMillis() + msForMove);
			}
			fFrustrationCount++;
		} else {
			setX(nx);
			setY(ny);
			setOrientation('S');
			setActivity("move");
			if (FrustrationCount() > 0) {
				setFrustrationCount(FrustrationCount() - FrustrationReduce());
			}
		}
    }

        /**
         * Same rules and order as Up, stepping one square west.
         */
        public void Left() {
		if(MovesLeft() < 1) return;
		
		setMovesLeft(MovesLeft() - 1);
		if(!Behaviour().equals("hero")) {
			setOrientation('W');
		}
		
		int nx = X() - 1;
		int ny = Y();
		
		if(ny < 1 || ny > 9 || nx < 1 || nx > 16) return;
		logMove('l', X(), Y(), Orientation());
		imObject t = getTarget("destroyable=false,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny));
		imObject targ;
		if (t != null ) {
			ExecCommand("revoke");
			fFrustrationCount++;
		} else if ((targ = getTarget("destination_only=true,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null
				&& (!getDestination() || Destination().X() != nx || Destination().Y() != ny)) {
			Revoke();
			switch (MovePref()) {
			case 'h':
				fMovePref = 'v';
				break;
			case 'v':
				fMovePref = 'h';
			}
			fFrustrationCount++;
			if (Alignment().equals("evil")) {
				setWaitUntilTime(System.currentTimeMillis() + msForMove);
			}
		} else if (Alignment().equals("evil")
				&& (targ = getTarget("destroyable=true,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null) {
			setMovesLeft(MovesLeft() + 1);
			Attack();
		} else if (ObstructSame() && countObjects("alignment=@alignment,ix=" + IntToStr(nx) + ",iy=" + IntToStr(ny)) > 0) {
			if (Alignment().equals("evil")) {
				setWaitUntilTime(System.currentTimeMillis() + msForMove);
			}
			fFrustrationCount++;
		} else {
			setX(nx);
			setY(ny);
			setOrientation('W');
			setActivity("move");
			if (FrustrationCount() > 0) {
				setFrustrationCount(FrustrationCount() - FrustrationReduce());
			}
		}
    }

        /**
         * Same rules and order as Up, stepping one square east, except that a solid obstruction
         * also raises frustration straight to the threshold.
         */
        public void Right() {
		if(MovesLeft() < 1) return;
		
		setMovesLeft(MovesLeft() - 1);
		if(!Behaviour().equals("hero")) {
			setOrientation('E');
		}

		int nx = X() + 1;
		int ny = Y();
		
		if(ny < 1 || ny > 9 || nx < 1 || nx > 16) return;
		logMove('r', X(), Y(), Orientation());

		imObject t = getTarget("destroyable=false,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny));
		imObject targ;
		if (t != null) {
			ExecCommand("revoke");
			fFrustrationCount++;
			// Setting the count to the threshold makes getFrustrated true at once whenever the
			// threshold is above zero.
			setFrustrationCount(FrustrationThreshold());
			} else if ((targ = getTarget("destination_only=true,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null
					&& (!getDestination() || Destination().X() != nx || Destination().Y() != ny)) {
				Revoke();
				switch (MovePref()) {
				case 'h':
					fMovePref = 'v';
					break;
				case 'v':
					fMovePref = 'h';
				}
				fFrustrationCount++;
				if (Alignment().equals("evil")) {
					setWaitUntilTime(System.currentTimeMillis() + msForMove);
				}
			} else if (Alignment().equals("evil")
					&& (targ = getTarget("destroyable=true,behaviour=obstruction,x=" + IntToStr(nx) + ",y=" + IntToStr(ny))) != null) {
				setMovesLeft(MovesLeft() + 1);
				Attack();
		    } else if (ObstructSame() && countObjects("alignment=@alignment,ix=" + IntToStr(nx) + ",iy=" + IntToStr(ny)) > 0) {
				if (Alignment().equals("evil")) {
					setWaitUntilTime(System.currentTimeMillis() + msForMove);
				}
				fFrustrationCount++;
			} else {
		
				setX(nx);
				setY(ny);
				setOrientation('E');
				setActivity("move");
				if (FrustrationCount() > 0) {
					setFrustrationCount(FrustrationCount() - FrustrationReduce());
				}
			}
    }
	
        /**
         * Spends a move and logs a 'w' key without changing position or activity; with no moves
         * left it does nothing.
         */
        public void Wait() {
		if(MovesLeft() < 1) return;
		
		logMove('w', X(), Y(), Orientation());
		setMovesLeft(MovesLeft() - 1);
    }
	
    /**
     * Returns the first object in map order standing on the facing square, or null.
     */
    public imObject getFacing() {
        imObject result = null;

          for(int c = 0; c <= Map().Objects().size() - 1; c=c+1) {
            imObject o = Map().Objects().get(c);
            if( (o.X() == getFacingX()) && (o.Y() == getFacingY()) ) {
                result = o;
                break;
            }
          }
        return result;
    }

    
    /**
     * Rounded X of the square in front; an orientation other than N, S, E or W gives the object's
     * own square.
     */
    public int getFacingX() {
        int result;
        int mx = X();
        int my = Y();

        switch(Orientation()) {
            case 'N': { --my; break; }
            case 'S': { ++my; break; }
            case 'E': { ++mx; break; }
            case 'W': { --mx; break; }
        }
        result = mx;
        return result;
    }

    public int getFacingY() {
        int result;
        int mx = X();
        int my = Y();

          switch(Orientation()) {
            case 'N': { --my; break; }
            case 'S': { ++my; break; }
            case 'E': { ++mx; break; }
            case 'W': { --mx; break; }
          }
        result = my;
        return result;
    }

    /**
     * Reads "default_state", falling back to "normal".
     */
    public String getDefaultState() {
        String result = Config().getContentWithDefault("default_state", "normal");
        return result;
    }
    
    /**
     * Resets the logs, variables and destination, then copies every behaviour setting from the
     * configuration, using the literal defaults shown. It must run after the configuration is
     * loaded, and it sets the inert flag from the presence of a "triggers" node.
     */
    public void Learn() {
	fEventLog = new imStack();
	fVars = new OGDLDocument();
	if (fDestination == null) {	
		fDestination = new imPosition();
	}
	fDestination.setX(-1);
	fDestination.setY(-1);
	  // Frustration starts at zero, and a threshold of "0" leaves frustration disabled.
	  fFrustrationThreshold    = StrToFloat(Config().getContentWithDefault("frustration_threshold", "0"));
      fFrustrationCount = 0;
      fFrustrationReduce       = StrToFloat(Config().getContentWithDefault("frustration_reduce", "0.2"));
	fKeys          = new imKeyList();
	fNearestCriteria = "";
	fMoveLog        = new imPositionList();
	fIdleTimeout = StrToInt(Config().getContentWithDefault("idle_timeout", "0"));

	fMovementRandomness = 0;

    setName(       Config().getContentWithDefault("name", "johndoe"));
    setAlignment(  Config().getContentWithDefault("alignment", "neutral"));
    setBehaviour(  Config().getContentWithDefault("behaviour", "object"));
    // The state is written directly because Moves() on the next line reads the moves for that
    // state.
    fState       = Config().getContentWithDefault(   "default_state","normal");
    setMovesLeft(  Moves());
    // An orientation of "R" picks a random direction through setOrientation.
    setOrientation(Config().getContentWithDefault("orientation", "N").charAt(0));
    // StrToBoolean accepts y, yes, true or 1 in any case; the "no" defaults therefore read as
    // false.
    setDestroyable(StrToBoolean(Config().getContentWithDefault("destroyable", "no")));
    setObstruction(StrToBoolean(Config().getContentWithDefault("obstruction", "no")));
    setObstructSame(StrToBoolean(Config().getContentWithDefault("obstruct_same", "no")));
    setDiagonal(StrToBoolean(Config().getContentWithDefault("diagonal", "false")));
    setTrashStopsFollow(StrToBoolean(Config().getContentWithDefault("trash_stops_follow", "false")));

    setHitCount(StrToFloat(Config().getContentWithDefault("hitcount", "0")));
    
    setMovementRandomness(StrToFloat(Config().getContentWithDefault("randomness", "0")));
    
    setDestinationOnly(StrToBoolean(Config().getContentWithDefault("destination_only", "false")));
    
    setMovePref(   Config().getContentWithDefault("movepref", "h").charAt(0));
    setExists(     true);
    setNearestCriteria(Config().getContentWithDefault("nearest_criteria", ""));
    setIncrementX(StrToFloat(Config().getContentWithDefault("x_increment", "0.1")));
    setIncrementY(StrToFloat(Config().getContentWithDefault("y_increment", "0.1")));
    
    setMovementMultiplier(StrToFloat(Config().getContentWithDefault("movement_multiplier", "1")));

    //Attack-specific properties
    setAttackStrength(StrToFloat(Config().getContentWithDefault("attack_strength", "1")));
    setAttackMultiplier(StrToFloat(Config().getContentWithDefault("attack_multiplier", "1")));
    
    //HUNGER
    setHungerIncrement(StrToFloat(Config().getContentWithDefault("hunger_increment", "0.1")));
    setTirednessIncrement(StrToFloat(Config().getContentWithDefault("tiredness_increment", "0.025")));
    fTirednessReduction = StrToFloat(Config().getContentWithDefault("tiredness_reduction", "0.5"));
    
    setRecoveryTirednessDecrement(StrToFloat(Config().getContentWithDefault("recovery_tiredness_decrement", "0.05")));
    
    setHungerTirednessThreshold(StrToFloat(Config().getContentWithDefault("hunger_tiredness_threshold", "50")));
    setHungerAttractionFactor(StrToFloat(Config().getContentWithDefault("hunger_attraction_factor", "0.1")));

    setNapTime(StrToFloat(Config().getContentWithDefault("nap_time", "10")));
    setPostNapTiredness(StrToFloat(Config().getContentWithDefault("post_nap_tiredness", "30"))); //start @30% tiredness after nap
    
    setExhaustionResponse(Config().getContentWithDefault("exhaustion_response", "nap")); //what to do if he/she gets totally exhausted ...
  
    inert = false;
	// An object with no "triggers" node becomes inert, and ExecuteAction and runTriggers skip it.
	Node triggers = Config().Exists("triggers");
	
	if(triggers == null) {
		inert = true;
		L.d("Object " + Name() + " is inert ...");
	}
	
  }

    private void setRecoveryTirednessDecrement(double d) {
	fRecoveryTirednessDecrement = d;
}

	public void setMovementRandomness(double v) {
		fMovementRandomness = v;
	}
	
	public double MovementRandomness() {
		return fMovementRandomness;
	}

	
	/**
	 * Only y, yes, true or 1 (in any case) give true; every other string, including an empty one,
	 * gives false.
	 */
	private boolean StrToBoolean(String str) {
	      String s = str.toLowerCase();
	      return (s.equals("y") || s.equals("yes") || s.equals("true") || s.equals("1"));
	}

    /**
     * Loads the object's configuration from params and, for a non-empty keyfile, the demo moves
     * from "config/demo/" plus keyfile. It then places the object at (1,1) with hunger and
     * tiredness at zero and calls Learn.
     */
    public void Init(String params, String keyfile) {
	  fConfig= new TConfig();
	  fConfig.Load(params);
	  
	  DemoIndex = 0;
	  // An empty key file leaves DemoConfig as it was, so "readkey" falls back to the genome or
	  // input.
	  if (!keyfile.equals("")) {
		  DemoConfig = new TConfig();
		  DemoConfig.Load("config/demo/" + keyfile);
	  }
	  
	  if(fConfig != null) {
		    // Grid and drawn positions start together, so the first ExecuteAction finds no move in
		    // progress.
		    setX(1);
		    setY(1);
		    setAX(1);
		    setAY(1);
		    fProximity = null;
	
		    setHungerLevel(0);
		    setTirednessLevel(0);
		    
		    Learn();
	  }
    }

        /**
         * Sets a named attribute from script text. Numeric text is parsed and throws
         * NumberFormatException when it is not numeric. Prefixed names pass the remainder to the
         * collision victim, proximity object, target or map, or store it in the object, session or
         * user variables. Unknown names are ignored.
         */
        public void SetValue(String attribute, String value) {
	    
	if(attribute.equals("demofile")) {
		setDemoFile(value);
	}
	else if(attribute.equals("name")) {
		setName(value);
	} 
	else if(attribute.equals("alignment")) {
		setAlignment(value);
	}
	else if(attribute.equals("movesleft")) {
		setMovesLeft(StrToInt(value));
	}
	else if(attribute.equals("timeout")) {
		setIdleTimeout(StrToInt(value));
	}
	else if(attribute.equals("x")) {
		// Only the grid square changes; the drawn position follows on the next tick that finds the
		// move complete, where ExecuteAction snaps it.
		setX(StrToInt(value));
	}
	else if(attribute.equals("y")) {
		setY(StrToInt(value));
	}
	else if(attribute.equals("attack_multiplier")) {
		setAttackMultiplier(StrToFloat(value));
	}	
	else if(attribute.equals("attack_strength")) {
		setAttackStrength(StrToFloat(value));
	}	
	else if(attribute.equals("nearest_criteria")) {
		setNearestCriteria(value);
	}
	else if(attribute.equals("movement_multiplier")) {
		setMovementMultiplier(StrToFloat(value));
	}
	else if(attribute.equals("x_increment")) {
		setIncrementX(StrToFloat(value));
	}
	else if(attribute.equals("y_increment")) {
		setIncrementY(StrToFloat(value));
	}
	else if(attribute.equals("orientation")) {
		setOrientation(value.charAt(0));
	}
	else if(attribute.equals("behaviour")) {
		setBehaviour(value);
	}
	else if(attribute.equals("state")) {
		setState(value);
	}
	else if(attribute.equals("exists")) {
		setExists(StrToBoolean(value));
	}
	else if(attribute.equals("diagonal")) {
		setDiagonal(StrToBoolean(value));
	}
	else if(Copy(attribute,0,7).equals("victim.")) {
		// The remainder after "victim." goes to the object on this object's square; with no such
		// object the value is dropped.
		String s = P.Delete(attribute, 0, 7);
		if(getCollision() != null) {
			getCollision().SetValue(s, value);
		}
	}
	else if(Copy(attribute,0,10).equals("proximity.")) {
		String s = P.Delete(attribute, 0, 10);
		if(Proximity() != null) {
			Proximity().SetValue(s, value);
		}
	}
	else if(Copy(attribute,0,7).equals("target.")) {
		String s = P.Delete(attribute, 0, 7);
		if(Target() != null) {
			Target().SetValue(s, value);
		}
	}
	else if(attribute.equals("target") && value.equals("(null)")) {
		// Only the exact value "(null)" clears the target; "target" with any other value is
		// ignored.
		this.setTarget(null);
	}
	else if(Copy(attribute,0,4).equals("map.")) {
		String s = P.Delete(attribute, 0, 4);
		Map().SetValue(s, value);
	}
	else if(Copy(attribute,0,4).equals("var.")) {
		// Object variables live in the document created by Learn, so they are cleared whenever
		// Learn runs again.
		String s = P.Delete(attribute, 0, 4);
		Vars().setValue(s, value);
	
	}
	else if(Copy(attribute,0,12).equals("session.var.")) {
		String s = P.Delete(attribute, 0, 12);
		Map().getSessionVars().setValue(s, value);
	
	}
	else if(Copy(attribute,0,9).equals("user.var.")) {
		String s = P.Delete(attribute, 0, 9);
		Map().setUserVar(s, value);
	
	}
    }

        
    /**
     * Decimal text, with a leading minus sign for negatives.
     */
    public String IntToStr(int i) {
    	return Integer.toString(i);
    }
    

    //Number of objects sharing this object's name
    public int Kin() {
    	// Counts map objects whose name equals this object's name.
    	int c = Map().ObjectsOfType("name=" + Name(), this).size();
    	return c;
    }

    //Number of enemy objects
    public int Kennel() {
    	int c = Map().ObjectsOfType("behaviour=enemy", null).size();
    	return c;
    }

        /**
         * Returns an attribute as a string, with "(null)" for unknown names or missing related
         * objects. Plain names come first, then the prefixed forms that look into the
         * configuration, the map and related objects, then functional forms such as
         * objects.count(criteria), and finally tuning values and hunger flags.
         */
        public String Query(String attribute) {
        String result = "(null)";
        
        // Booleans are returned as "true" or "false", so conditions in Eval compare them as
        // literal strings.
        if(attribute.equals("name")) result = Name(); 
        else if(attribute.equals("symbol")) result = "" + Symbol();  
        else if(attribute.equals("alignment")) result = Alignment(); 
        else if(attribute.equals("moves")) result = IntToStr(Moves());
        else if(attribute.equals("kin")) result = IntToStr(Kin());
        else if(attribute.equals("kennel")) result = IntToStr(Kennel());
        else if(attribute.equals("movesleft")) result = IntToStr(MovesLeft());
        else if(attribute.equals("x")) result = IntToStr(X());
        else if(attribute.equals("y")) result = IntToStr(Y());
        else if(attribute.equals("ix")) result = IntToStr(IX());
        else if(attribute.equals("iy")) result = IntToStr(IY());
        else if(attribute.equals("facingx")) result = IntToStr(getFacingX());
        else if(attribute.equals("facingy")) result = IntToStr(getFacingY());
        else if(attribute.equals("id")) result = IntToStr(ID());
        else if(attribute.equals("orientation")) result = "" + Orientation();
        else if(attribute.equals("behaviour")) result = Behaviour();
        else if(attribute.equals("state")) result = State();
        else if(attribute.equals("hitcount")) result = IntToStr(Round(HitCount()));
        else if(attribute.equals("timeout")) result = IntToStr(IdleTimeout());
        else if(attribute.equals("blocked")) {
        	result = "false";
        	if(isBlocked() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("collision_imminent")) {
        	result = "false";
        	// Collision uses rounded positions, while an imminent collision uses grid squares of
        	// visible objects.
        	if(getCollisionImminent() != null) {
        		result = "true";
        	}
        }
        else if(attribute.equals("destination_only")) {
        	result = "false";
        	if(isDestinationOnly() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("frustrated")) {
        	result = "false";
        	if(this.getFrustrated() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("collision")) {
        	result = "false";
        	if(getCollision() != null) {
        		result = "true";
        	}
        }
        else if(attribute.equals("diagonal")) {
        	result = "false";
        	if(Diagonal() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("attacking")) {
        	result = "false";
        	if(Attacking() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("adjacenttarget")) {
        	result = "false";
        	if(isAdjacentTarget() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("adjacentnearest")) {
        	result = "false";
        	if(isAdjacentNearest() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("obstructsame")) {
        	result = "false";
        	if(ObstructSame() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("obstruction")) {
        	result = "false";
        	if(Obstruction() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("destroyable")) {
        	result = "false";
        	if(Destroyable() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("visible")) {
        	result = "false";
        	if(getVisible() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("following")) {
        	result = "false";
        	if(getFollowing() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("destination")) {
        	result = "false";
        	if(getDestination() == true) {
        		result = "true";
        	}
        }

        //SELF
        else if(attribute.startsWith("config.")) {
			// "config.name" returns the raw configuration entry, with "(null)" when it is missing.
			String s = attribute.replaceFirst("config.", "");
			result = Config().getContentWithDefault(s, "(null)");
        }
        
        //MAP
        else if(attribute.startsWith("map.")) {
			String s = attribute.replaceFirst("map.", "");
			result = Map().Query(s);
		}
        
        //OBJECTS
        else if(attribute.startsWith("victim.")) {
	  	  String s = attribute.replaceFirst("victim.", "");
	  	  if(getCollision() != null) {
	  		  result = getCollision().Query(s);
          } else {
        	  result = "(null)";
			}
        }
        else if(attribute.startsWith("victim_imminent.")) {
          	  String s = attribute.replaceFirst("victim_imminent.", "");
          	  if(getCollisionImminent() != null) {
          		  result = getCollisionImminent().Query(s);
              } else {
            	  result = "(null)";
      			}
            }
        else if(attribute.startsWith("proximity.")) {
          	  String s = attribute.replaceFirst("proximity.", "");
          	  if(Proximity() != null) {
          		  result = Proximity().Query(s);
              } else {
            	  result = "(null)";
      			}
            }
       else if(attribute.startsWith("nearest.")) {
        	  String s = attribute.replaceFirst("nearest.", "");
        	  // getNearest is called twice, so a hungry object raises its "hungry_food" event
        	  // twice for a single query.
        	  if(getNearest() != null) {
        		  result = getNearest().Query(s);
	          } else {
	        	  result = "(null)";
				}
	      }
        else if(attribute.startsWith("target.")) {
        	  String s = attribute.replaceFirst("target.", "");
        	  if(Target() != null) {
	        	 result = Target().Query(s);
	          } else {
	        	  result = "(null)";
	          }
	      }
	      
        else if(attribute.startsWith("objects.count(")) {
        	  // "objects.count(alignment=evil)" strips 14 characters and the closing bracket, then
        	  // counts the map objects matching "alignment=evil".
        	  String s = P.Delete(attribute, 0, 14);
        	  result = IntToStr(countObjects(P.Delete(s, P.Length(s) - 1, 1)));
		}
		// List of IDs of matching objects
		else if (attribute.startsWith("listOf(")) {
			String s = P.Delete(attribute, 0, 7);
			// Returns the comma-separated IDs of other objects matching the criteria.
			result = collect(P.Delete(s, P.Length(s) - 1, 1));
		}
		// Does a list have items?
		else if (attribute.startsWith("has(")) {
			String s = P.Delete(attribute, 0, 4);
			boolean hasItems = listHasItems(P.Delete(s, P.Length(s) - 1, 1));
			result = "false";
			
			if (hasItems == true) {
				result = "true";
			}
		}
		// Take an item from a list
		else if (attribute.startsWith("get(")) {
			// "get(" removes the first item from the named list as a side effect, so the same
			// query gives a different answer next time.
			String s = P.Delete(attribute, 0, 4);
			result = listGetItem(P.Delete(s, P.Length(s) - 1, 1));
		}
		// Proximity of object matching criteria
		else if (attribute.startsWith("proximity(")) {
			String s = P.Delete(attribute, 0, 10);
			result = IntToStr(proximityOf(P.Delete(s, P.Length(s) - 1, 1)));
		}
        
        //EVENT
        else if(Copy(attribute,0,6).equals("event.")) {
        	// "event.name" is true once any object has recorded that event in the map's log.
        	if(getEventOccurred(Delete(attribute,0,6)) == true) {
        		result = "true";
        	} else {
        		result = "false";
        	}
        }
        
        //OBJECT
        else if(attribute.startsWith("var.")) {
      	  String s = attribute.replaceFirst("var.", "");
      	  // An empty variable reads as "(null)", which listHasItems treats as an empty list.
      	  if(!Vars().getValue(s).equals("")) result = Vars().getValue(s);
      }

	  //ENV
      else if(attribute.startsWith("session.var.")) {
      	  String s = attribute.replaceFirst("session.var.", "");
      	  if(!Map().getSessionVars().getValue(s).equals("")) result = Map().getSessionVars().getValue(s);
	  }
      else if(attribute.startsWith("achievement.")) {
    	  String s = attribute.replaceFirst("achievement.", "");
    	  if(Map().hasAchievement(this, s) == false) {
    		result = "false";
    	  } else {
    		result = "true";
    	  }
      }
      
	  //GLOBAL
      else if(attribute.startsWith("user.var.")) {
      	  String s = attribute.replaceFirst("user.var.", "");
      	  if(!Map().getUserVar(s).equals("")) result = Map().getUserVar(s);
      }
      
        //RUNTIME HELP
        else if(attribute.equals("movement_multiplier")) result = FloatToStr(MovementMultiplier());
        else if(attribute.equals("x_increment")) result = FloatToStr(IncrementX());
        else if(attribute.equals("y_increment")) result = FloatToStr(IncrementY());
        else if(attribute.equals("attack_strength")) result = FloatToStr(AttackStrength());
        else if(attribute.equals("attack_multiplier")) result = FloatToStr(AttackMultiplier());

        else if(attribute.equals("hungry")) {
        	result = "false";
        	if(isHungry() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("napping")) {
        	result = "false";
        	if(isNapping() == true) {
        		result = "true";
        	}
        }
        else if(attribute.equals("exhausted")) {
        	result = "false";
        	if(isExhausted() == true) {
        		result = "true";
        	}
        }
        
        return result;
    }

        
    /**
     * Double.toString form, so 0.1 reads back as "0.1" and 1 as "1.0".
     */
    private String FloatToStr(Double x) {
    	return Double.toString(x);
    }
    

    public int ID() {
    	return fID;
    }
    
    public void setID(int id) {
    	fID = id;
    }

        
    /**
     * Returns the first map object matching the criteria after "@" references are resolved against
     * this object; the object itself can match. "none" always gives null.
     */
    public imObject getTarget(String attr) {
    	imObject result = null;
    	if(!attr.equals("none")) {
    		String s = PreParse(attr);
    		imObjectList p = Map().Objects();
    		for(int i=0; i <= p.size() - 1; ++i) {
    			imObject o = p.get(i);
    			if(o.Match(s)) {
    				result = o;
    				break;
    			}
    		}
    	}
    	return result;
    }
    
    //Replaces each @attribute reference with the value of the queried attribute
    public String PreParse(String attr) {
    	// The reference name runs from '@' to the next ',' or ';' or the end. With this object at
    	// rounded (3,4) and facing N, "x=@x,y=@facingy" becomes "x=3,y=3". A null input gives an
    	// empty string.
    	if(attr == null) return "";
    	int x;
    	String b, m, a;
    	while(attr.indexOf('@') > -1) {
    	        x = attr.indexOf('@');
    		b = Copy(attr, 0, x);
    		attr = P.Delete(attr, 0, x);
    		
    		int i = 0;
    		
    		// Scans to the end of the reference so that the whole name, dots included, is queried.
    		while((i < attr.length()) && (attr.charAt(i)!=',') && (attr.charAt(i) != ';')) {
    			++i;
    		}

    		m = Copy(attr, 0, i);
    		attr = P.Delete(attr, 0, P.Length(m));
    		a = attr;

    		// The value is spliced in place of the reference, and the loop continues while any '@'
    		// remains in the text.
    		m = Query(Copy(m, 1, m.length() - 1));

    		attr = b + m + a;
    	}
    	return attr;
    }
    
    /**
     * Counts the map's matches after "@" references are resolved against this object.
     */
    public int countObjects(String attr) {
    	String s = PreParse(attr);
    	imObjectArray p = Map().MatchingObjects(s);
    	return p.size();
    }

	// List utilities
	public boolean listHasItems(String listname) {
		// A list is any attribute holding comma-separated items, such as "var.queue"; an empty
		// value and "(null)" both mean an empty list.
		String result = this.Query(listname);
		return !(result == null || result.equals("") || result.equals("(null)"));
    }
	
	public void listAddItem(String listname, String item) {
		// Appends an item to a list: an empty list given 7 becomes "7", and then adding 9 gives
		// "7,9".
		String result = this.Query(listname);
		
		// The null handler	
		if (result == null || result.equals("") || result.equals("(null)")) {
			result = "";
		}
		
		// Append my item
		if (result.length() == 0) {
			result = item;
		} else {
			result += "," + item;
		}
		
		this.SetValue(listname, result);
	}
	
	public String listGetItem(String listname) {
		// Removes and returns the first item: "7,9,12" returns "7" and leaves "9,12", while a
		// single "7" leaves an empty string. An empty list returns "(null)" and is not written
		// back.
		String result = this.Query(listname);
		String s;
		
		// Null result
		if (result == null || result.equals("") || result.equals("(null)")) {
			result = "(null)";
			s = result;
		} else {
			String[] parts = result.split(",");
			s = parts[0];
			// Removes the first item together with its comma; with only one item there is no
			// comma, so the line below clears the remainder instead.
			String rest = result.replaceFirst("[^,]+,", "");
			
			// Set rest as comma-separated list
			if (parts.length == 1) {
				rest = "";
			}
			this.SetValue(listname, rest);
		}
		
		return s;
	}
	
	public String collect(String attr) {
		// IDs come in map order, and this object is always left out.
		String result = ""; // Blank list
		
		// Fetch all objects of type, and get IDs
		String s = PreParse(attr);
		imObjectList p = Map().Objects();
		
		for (int i = 0; i <= p.size() - 1; ++i) {
			imObject o = p.get(i);
			if (o != this) {
				if (o.Match(s)) {
					if (result.length() == 0) {
						result = "" + o.ID();
					} else {
						result +=  "," + o.ID();
					}
				}
			}
		}
		
		// Return comma-separated list
		return result;
	}
	
	public int proximityOf(String attr) {
		// Returns the Manhattan distance to the closest object matching the criteria, or 500 when
		// there is none, and stores that object in fProximity. Distances of 500 or more are
		// ignored, and ties keep the first object.
		int result = 500;
		
		fProximity = null;
		String s = PreParse(attr);
		Double ld = 500.0;
		
		imObjectArray p = Map().ObjectsOfType(s, this);
		Double d;
		
		for (imObject o: p) {
			d = (double) Distance(X(), Y(), o.X(), o.Y());
			
			if (d > 1 && d < 2) {
				d = 2.0;
			}
			// The strict comparison keeps the first of several objects at the same distance.
			if (d < ld) {
				fProximity = o;
				ld = d;
				result = this.Round(d);
			}
		}
		
		return result;
		
	}

	/**
	 * Same lookup as Moves but without updating the cached field.
	 */
	public int getMoveCount() {
		int result = StrToInt(Config().getContentWithDefault("states."+State()+".moves", "0"));
		return result;
	}
	
    /**
     * Returns an object on the same rounded square. A non-neutral object is returned at once;
     * otherwise the last neutral object found in the list is returned, or null.
     */
    public imObject getCollision() {
	    imObject result = null;
        imObjectList p = Map().Objects();
        for(int i=0; i <= p.size() - 1; ++i) {
            imObject o = p.get(i);
            if(o != this) {
                if(o.X() == X() && o.Y() == Y()) {
                    if(!o.Alignment().equals("neutral")) return o; 
                    else {
                        result = o;
                    }
                }
            }
        }
        return result;
    } 

    /**
     * Compares grid squares, so an object counts as soon as the other is heading into this
     * object's target square, as long as the other is visible.
     */
    public imObject getCollisionImminent() {
	  imObject result = null;
      imObjectList p = Map().Objects();
      for(int i=0; i <= p.size() - 1; ++i) {
        imObject o = p.get(i);
        if(o != this) {
          if(o.IX() == IX() && o.IY() == IY() && o.getVisible() == true) {
            result = o;
            break;
          }
        }
      }
     return result;
    }

	
	//Boolean interfaces
	public boolean getCollisionState() {
		boolean result = false;
		if(getCollision() != null) {
			result = true;
		}
		return result;
	}

	
	public boolean getCollisionImminentState() {
		boolean result = false;
		if(getCollisionImminent() != null) {
			result = true;
		}
		return result;
	}
	
	
	public boolean getFollowing() {
		boolean result = false;
		if(Target() != null) {
			result = true;
		}
		return result;
	}
	
	
    /**
     * Same as MatchingObjects but leaves this object out.
     */
    public imObjectArray MatchingObjectsNotSelf(String criteria) {
    	String s = PreParse(criteria);
    	imObjectArray result = new imObjectArray();
	
	    for(int c = 0; c <= Map().Objects().size() - 1; ++c) {
	      imObject o = Map().Objects().get(c);
	      if(o != this) {
		      if(o.Match(s)) {
		        result.add(o);
		      }
	      }
	    }
        return result;
    }

	

    /**
     * All matching map objects, this one included, after "@" references are resolved against this
     * object.
     */
    public imObjectArray MatchingObjects(String criteria) {
    	String s = PreParse(criteria);
    	imObjectArray result = new imObjectArray();
	
	    for(int c = 0; c <= Map().Objects().size() - 1; ++c) {
	      imObject o = Map().Objects().get(c);
	      if(o.Match(s)) {
	        result.add(o);
	      }
	    }
        return result;
    }
	
	/**
	 * Returns the key of the demo move at DemoIndex and advances the index; 0 means there is no
	 * demo or no move left. Text nodes between elements are skipped, so an index of 2 picks the
	 * third element.
	 */
	public char getSolutionMove() {
		
		char result = 0;
		
		if(DemoConfig() != null) {
			if(DemoConfig().Exists(get("name") + ".moves") != null) {
				
				Node node = DemoConfig().Exists(get("name") + ".moves");
				Node child = node.getFirstChild();
				int zzz = 0;
				while(child != null) {
					if(child.getNodeName().equals("#text")) {
						child = child.getNextSibling();
						continue;
					}
					if(zzz >= DemoIndex) break;
					++zzz;
					child = child.getNextSibling();
				}
				if(child != null) {
					++DemoIndex;
					// The key is read from the element's first attribute only.
					result = child.getAttributes().item(0).getNodeValue().charAt(0);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Within(2.9995, 3, 0.001) is true, because the difference 0.0005 is within the error.
	 */
	public boolean Within(Double value, int target, Double error) {
		boolean result;
		if(Math.abs(value - target) <= error ) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Adds the increments on every call until the drawn position is within 0.001 of the rounded
	 * position, and only then runs the triggers.
	 */
	public void Act() {
		if(Within(AX(), X(), 0.001) && Within(AY(), Y(), 0.001)) {
			runTriggers(); //Triggers only when a move is complete
		} else {
			setAX(AX() + IncrementX());
			setAY(AY() + IncrementY());
		}
	}
	

    //Executes a single script command; returns false to stop the current action list
    public boolean ExecCommand(String command) {
    	
    	// Only "revoke" returns false, which makes runActions skip the rest of the trigger's
    	// actions.
    	boolean result = true;
    	
    	//Events
		if (Copy(command, 0, 9).equals("replenish")) {
			// Transient objects are handed to the map's generator and removed after the loop, so
			// the map list is not changed while it is being iterated.
			imObjectArray poop = new imObjectArray();

			for (imObject mo : Map().Objects()) {
				if (mo.isTransient()) {
					Map().generator.depositTransient(mo);
					poop.add(mo);
				}
			}
			
			for (imObject mo : poop) {
				Map().Remove(mo);
			}

		}
		
		else if (Copy(command, 0, 4).equals("calm")) {
			setFrustrationCount(0);
		}
		
		else if (Copy(command, 0, 6).equals("vanish")) {
			Map().Remove(this);
		}
		
		else if (Copy(command, 0, 5).equals("flush")) {
			Map().getSearchCache().clear();
		}
		
		else if (Copy(command, 0, 4).equals("done")) {
			setContinueProcessing(false);
		}
		
		else if (Copy(command, 0, 4).equals("skip")) {
			
			// The random bound grows with the map level: level "20" gives 3 + 1 = 4. The level
			// must be integer text, and a result of zero is raised to 1.
			int level = P.Random(
					(int) (3.0 + 0.05 * Integer.parseInt(Map().Level()))
					);
			
			if (level == 0) {
				level = 1;
			}
			
			Map().setSkipCounter(level);
		}
		
		else if (Copy(command, 0, 6).equals("sleep ")) {
			// The form is "sleep <critter> <ms>", where the milliseconds may be an "@" reference.
			command = P.Delete(command, 0, 6);
			String[] part = command.split(" ");
			
			long ms = Long.parseLong(
					PreParse(part[1])
					);
			
			sleepCritter(part[0], ms);
			
		}
		
		else if (Copy(command, 0, 8).equals("achieve ")) {
			command = P.Delete(command, 0, 8);
			
			if (!Map().isDemoMode()) {
				Map().postAchievement(this, command);
			}
		}
		
		// Perform calculation on values
		if (Copy(command, 0, 4).equals("set ")) {
			// Runs after the chain above, so a command matching an earlier prefix still reaches
			// this chain; "skip 3" both sets the map's skip counter and pauses for 3 ms. Example:
			// "set var.count @var.count + 1" stores "3.0" when the count was "2".
			command = P.Delete(command, 0, 4);
			String attr = Copy(command, 0, command.indexOf(' '));
			command = P.Delete(command, 0, attr.length() + 1);
			// The expression is evaluated with EvalExpr, so the result is stored as a decimal
			// string.
			String value = this.EvalExpr(command);
			SetValue(attr, value);
		} else if(Copy(command,0,5).equals("wait ")) {
			// Pauses this object for the given milliseconds, which may be an "@" reference.
			command = P.Delete(command, 0, 5);
			int idx = StrToInt(PreParse(command));
			pause(idx);
		}
		
		else if (Copy(command, 0, 8).equals("hailmary")) {
			
	            // Free squares are those two steps away that hold no evil object and stay on the
	            // board.
	            imPositionList free = getHailMaryDestinations();
	            
	            // With pile points 4.5 and tiredness 20, the chance is 0.5 × 0.8 × 100 = 40, so
	            // the escape succeeds when the draw is below 40. An object that is not blocked has
	            // a chance of 0 and always fails.
	            double chance = chanceOfHailMary();
	            int thresh = (int) Math.round(chance);

            	if (P.Random(100) < thresh && free.size() > 0) {
                		imPosition sq = free.get(P.Random(free.size()));
                		setX(sq.X()); setY(sq.Y()); setAX(sq.X()); setAY(sq.Y());
		                new imEvent(this, null, "hailmary", Name() + " escapes!", new imParamArray());
            	} else {
	                // A failed escape drops the current destination.
	                fDestination.setX(-1);
	                fDestination.setY(-1);
	
	                new imEvent(this, null, "failmary", Name() + " stays trapped!", new imParamArray());
            	}

		}
		
		else if (command.equals("slow")) {
		  // Only raises the "kamikaze_off" event.
		  new imEvent(this, null, "kamikaze_off", Name() + " chills!", new imParamArray());
		}
		
		else if(Copy(command,0,5).equals("skip ")) {
			command = P.Delete(command, 0, 5);
			int idx = StrToInt(PreParse(command));
			pause(idx);
		}
		
		else if(Copy(command,0,5).equals("tint ")) {
			//tint time(ms) blink time(ms) r g b [a]
			
			command = P.Delete(command, 0, 5);
			
			// The form is "tint <ms> <blink ms> r g b [a]". Five values give alpha 1, and "tint
			// 2000 250 1 0 0" tints red for two seconds; any other count is ignored.
			String[] parts = command.split(" ");
			
			if(parts.length == 6) {
				int ms = P.StrToInt(parts[0]);
				int bms = P.StrToInt(parts[1]);

				float r = (float) P.StrToFloat(parts[2]);
				float g = (float) P.StrToFloat(parts[3]);
				float b = (float) P.StrToFloat(parts[4]);
				float a = (float) P.StrToFloat(parts[5]);
				
				tint(ms, bms, new Color(r, g, b, a));
			} else if(parts.length == 5) {
				int ms = P.StrToInt(parts[0]);
				int bms = P.StrToInt(parts[1]);

				float r = (float) P.StrToFloat(parts[2]);
				float g = (float) P.StrToFloat(parts[3]);
				float b = (float) P.StrToFloat(parts[4]);
				float a = 1f;
				
				tint(ms, bms, new Color(r, g, b, a));
			}
		}
		
		else if(Copy(command,0,6).equals("blink ")) {
			// Blinks the sprite for the given milliseconds.
			command = P.Delete(command, 0, 6);
			int idx = StrToInt(PreParse(command));
			blink(idx);
		}
			
		else if(Copy(command,0,7).equals("remove ")) {
			// The argument is queried, not parsed, so "remove target.id" removes the target. The
			// object never removes itself through this command, and only the first object with
			// that ID is affected.
			command = P.Delete(command, 0, 7);
			int idx = StrToInt(Query(command));
			int v = -1;
			for(int c = 0; c <= Map().Objects().size() - 1; ++c) {
	      	  	if ((Map().Objects().get(c).ID() == idx) & (Map().Objects().get(c).ID() != ID())) {
	      	  		v = c;
	      	  		break;
	      	  	}
	        }
			
			if(v >= 0 && v < Map().Objects().size()) {
				imObject o = Map().Objects().get(v);
				execRemoveObject(o);
			}
		}
		
		else if(Copy(command, 0, 8).equals("respawn ")) {
			// Same lookup as "remove", then the object is respawned instead.
			command = P.Delete(command, 0, 8);
			int idx = StrToInt(Query(command));
			int v = -1;
			for(int c = 0; c <= Map().Objects().size() - 1; ++c) {
	      	  	if (Map().Objects().get(c).ID() == idx && Map().Objects().get(c).ID() != ID()) {
	      	  		v = c;
	      	  		break;
	      	  	}
	        }
			
			if(v >= 0 && v < Map().Objects().size()) {
				imObject o = Map().Objects().get(v);
				execRespawnObject(o);
			}
		}

		else if(command.equals("teleport")) {
	      	execTeleport();
	    }
		
		else if(command.equals("feed")) {
			execFeed();
			
		}
		else if(command.equals("backtrack")) {
			
			Backtrack();
		}
		else if(command.equals("revoke")) {
	      	// Moves back to the square before the pending step. The first revoke in a turn also
	      	// raises an event, refunds the move and marks the object revoked.
	      	Revoke();
	      	if(Revoked() == false) {
	      		new imEvent(this, Target(), "revoke", get("name") + " was unable to move in default direction.", new imParamArray());
		        setMovesLeft(MovesLeft() + 1);
		        setRevoked(true);
	      	}
	      	// Stops the remaining actions of the current trigger.
	      	result = false;
	    }
	    else if(command.equals("attack")) {
			setActivity("attack");
	      	Attack();
	    }
	    else if(Copy(command,0,7).equals("target ")) {
	      // The criteria may use "@" references to this object; a target that is not found becomes
	      // null.
	      command = P.Delete(command, 0, 7);
	      setTarget(getTarget(command));

		      //Point object to target ...
		      if (Target() != null) {
			      // Faces along the horizontal offset first and the vertical one only when level,
			      // leaving the orientation unchanged when the target shares the square.
			      imDirection ddd = new imDirection(X(), Y(), Target().X(), Target().Y());
			      
			      if(ddd.DX <  0) setOrientation('W');
			      else if(ddd.DX >  0) setOrientation('E');
			      else if(ddd.DY <  0) setOrientation('N');
			      else if(ddd.DY >  0) setOrientation('S');
		      }
	    }
	    else if(command.equals("follow nearest")) {
	      // getNearest prefers the current target and may choose food when hungry.
	      Follow(getNearest());
	    }
	    else if(command.equals("follow destination")) {
	      // When the map requires the interrupt, the destination is dropped instead of followed.
	      if(!Map().OnIntrRequired(this)) {
	        FollowXY(Destination().X(), Destination().Y()); //we follow the destination which must be set by the triggers
	      } else {
			fDestination.setX(-1);
			fDestination.setY(-1);
	      }
	    }
	    else if(command.equals("follow proximity")) {
	      Follow(Proximity());
	    }
	    else if(command.equals("follow target")) {
	      Follow(Target());
	    }
	    else if(command.equals("follow turn")) {
	      // The turn is relative to the current heading: draws below 33 turn left, above 67 turn
	      // right, and the rest go straight. Facing E, a draw of 10 steps north.
	      int zzz = Random(100);
	      
	      switch(Orientation()) {
	        case 'E': { if(zzz < 33) { Up(); break; } if(zzz > 67) { Down(); break; } Right(); break; }
	        case 'N': { if(zzz < 33) { Left(); break; } if(zzz > 67) { Right(); break; } Up(); break; }
	        case 'S': { if(zzz < 33) { Right(); break; } if(zzz > 67) { Left(); break; } Down(); break; }
	        case 'W': { if(zzz < 33) { Down(); break; } if(zzz > 67) { Up(); break; } Left(); break; }
	      }
	    }
	    else if(command.equals("follow random")) {

	      //if following a target, heads moves towards it
	      //otherwise move in a random direction and then mostly keep the same direction
	      if(Target() != null && (Map().CoinFlip() == "heads")) {
	        Follow(Target());
	      } else {
	          // A random step is taken first, then a second step that keeps the heading about half
	          // the time, so one command can spend two moves.
	          switch(Random(5)) {
	            case 0: Up(); break;
	            case 1: Down(); break;
	            case 2: Left(); break;
	            case 3: Right(); break;
	            case 4: Wait(); break;
	          }

	          // Draws below 25 turn left and above 75 turn right; anything in between continues
	          // straight.
	          int zzz = Random(100);

	          switch(Orientation()) {
	          
	            case 'E': { if(zzz < 25) { Up(); break; } if(zzz > 75) { Down(); break; } Right(); break; }
	            case 'N': { if(zzz < 25) { Left(); break; } if(zzz > 75) { Right(); break; } Up(); break; }
	            case 'S': { if(zzz < 25) { Right(); break; } if(zzz > 75) { Left(); break; } Down(); break; }
	            case 'W': { if(zzz < 25) { Down(); break; } if(zzz > 75) { Up(); break; } Left(); break; }
	          }
	      }
	    }
	    else if(Copy(command,0,7).equals("choose ")) {
	        // Sets the destination to a random matching object's rounded square; no match leaves
	        // the destination unchanged.
	        command = P.Delete(command, 0, 7);
	        imObjectArray arr = MatchingObjects(command);
	        if(arr.size() > 0) {
	          int ridx = P.Random(arr.size());
	          Destination().setX(arr.get(ridx).X());
	          Destination().setY(arr.get(ridx).Y());
	        }
	    }
	    else if(Copy(command,0,14).equals("choosenearest ")) {
	        // Sets the destination only when the closest match is at least one square away, using
	        // the fProximity object that proximityOf just found.
	        command = P.Delete(command, 0, 14);
	        MatchingObjects(command);
	        if(proximityOf(command) > 0 && fProximity != null) {
	          Destination().setX(fProximity.X());
	          Destination().setY(fProximity.Y());
	        }
	    }
	    else if(Copy(command, 0, 6).equals("event ")) {
	      // The form is "event <name> [text]"; without text, the name is used as the text too.
	      command = P.Delete(command, 0, 6);
       	  String attr;
	  	  String value;
	        
		    if(command.indexOf(' ') > -1) {
		    	attr = Copy(command, 0, command.indexOf(' '));
		    	command = P.Delete(command, 0, attr.length() + 1);
		    	value = command;
		    } else {
		      attr = command;
		      value = command;
		    }
		   new imEvent(this, Target(), attr, value, new imParamArray());
	    }
        else if(command.equals("readkey")) {
		  // In demo mode the object picks a random neutral object as its destination whenever it
		  // has none, instead of reading a key.
		  if(Map().isDemoMode()) {
	      	  if(getDestination() == false) {
	      		  imObjectArray obs = MatchingObjects("alignment=neutral");
	      		  if(obs.size() > 0) {
	      			  int oidx = P.Random(obs.size());
		  			  Destination().setX(obs.get(oidx).X());
		  			  Destination().setY(obs.get(oidx).Y());
	        	  }
	  		  }
		    } else if(DemoConfig() != null && DemoConfig().Exists(get("name") + ".moves") != null) {
				
					L.d("YOU ARE TRYING TO MOVE IN DEMO MODE");
					
					// Walks the demo moves in the same way as getSolutionMove and takes the
					// attribute named "key".
					Node child = DemoConfig().Exists(get("name") + ".moves").getFirstChild();
					int zzz = 0;
					while(child != null) {
					  if(child.getNodeName().equals("#text")) {
					    child = child.getNextSibling();
					    continue;
					  }
					  
					  if(zzz >= DemoIndex) break;
					  ++zzz;
					  child = child.getNextSibling();
					}
					if(child != null) {
							++DemoIndex;
							L.d("LOGGED MOVE " + DemoIndex);
					        
					        char ch = ' ';
					        
					        L.d("nodename = " + child.getNodeName() + ", value = " + child.getNodeValue());
					        
					        for(int aidx=0;aidx<=child.getAttributes().getLength();++aidx) {
					        	if(child.getAttributes().item(aidx).getNodeName().equals("key")) {
					        		ch  = child.getAttributes().item(aidx).getNodeValue().charAt(0);
					        		break;
					        	}
					        }
					        
					        L.d("key> " + ch);
					        
					        switch(ch) {
					          case 'd': { Down(); break; }
					          case 'l': { Left(); break; }
					          case 'r': { Right(); break; }
					          case 'u': { Up(); break; }
					          case 'w': { Wait(); break; }
					        }
							
					}
					else {
						ExecCommand("follow random"); //handle move failure
					}
		  		} else if(!Genome().equals("")) {
		  				// The genome is read from its second character onward. With "-udl",
		  				// successive calls step up, down and left, and after that fall back to
		  				// "follow random".
		  				if(DemoIndex < (Genome().length()-1)) {
		  					char ch = Genome().charAt(DemoIndex+1);
		  					++DemoIndex;
		  					switch(ch) {
		  				          case 'd': { Down(); break; }
		  				          case 'l': { Left(); break; }
		  				          case 'r': { Right(); break; }
		  				          case 'u': { Up(); break; }
		  				          case 'w': { Wait(); break; }
		  					}
		  				} else {
							ExecCommand("follow random"); //handle move failure
		  				}
		  		} else if (Map().pInputProc() != null) {
					          // The input handler supplies the key, and keys other than d, l, r, u
					          // and w do nothing.
					          imCommand cmd = Map().pInputProc().readCommand(this);
					
					          switch (cmd.key) {
						          case 'd': { Down(); break; }
						          case 'l': { Left(); break; }
						          case 'r': { Right(); break; }
						          case 'u': { Up(); break; }
						          case 'w': { Wait(); break; }
		
						         }
		  		}
        }
        else if(Copy(command,0,9).equals("foreach (")) {
          // "foreach (alignment=evil) calm" runs "calm" on every matching object, this one
          // included. The two extra characters removed are the closing bracket and the following
          // space.
          command = P.Delete(command, 0, 9);
          String attr = Copy(command, 0, command.indexOf(")"));
          command = P.Delete(command, 0, attr.length() + 2);
          imObjectArray arr = MatchingObjects(attr);
          for(int c = 0; c < arr.size(); ++c) {
            arr.get(c).ExecCommand(command);
          }
        }
		else if(Copy(command,0,9).equals("foritem (")) {
	          // Takes one ID from the named list and runs the command on that object; the list
	          // loses the item even when no object has that ID.
	          command = P.Delete(command, 0, 9);
	          String attr = Copy(command, 0, command.indexOf(")"));
	          command = P.Delete(command, 0, attr.length() + 2);
	          if(listHasItems(attr)) {
	          	String strid = listGetItem(attr);
	          	imObjectArray arr = MatchingObjects("id="+strid);
	            for(int c = 0; c < arr.size(); ++c) {
	              arr.get(c).ExecCommand(command);
	          	} 
	          }
		}
		else if(Copy(command,0,8).equals("forall (")) {
	          // Drains the whole list, running the command once per ID.
	          command = P.Delete(command, 0, 8);
	          String attr = Copy(command, 0, command.indexOf(")"));
	          command = P.Delete(command, 0, attr.length() + 2);
	          while(listHasItems(attr)) {
	          	String strid = listGetItem(attr);
	          	imObjectArray arr = MatchingObjects("id="+strid);
	            for(int c = 0; c < arr.size(); ++c) {
	              arr.get(c).ExecCommand(command);
	          	} 
	          }
		}
	    else if(Copy(command, 0, 8).equals("overlay ")) {
	        // Loads the given text into this object's configuration.
	        command = P.Delete(command, 0, 8);
	        Config().LoadString(command);
	    }
		
		return result;
	}

	/**
	 * For treasure, raises an event carrying the treasure's square before the map respawns it.
	 */
	public void execRespawnObject(imObject o) {
		if(o.Behaviour().equals("treasure")) {
		    imParamArray pp = new imParamArray();
	        pp.add(IntToStr(o.X()));
	        pp.add(IntToStr(o.Y()));
	        
	        new imEvent(this, Target(), "treasure_respawn", get("name") + " respawns treasure.", pp);
		}

		Map().RespawnWithBlink(o);
	}
	
	
	/**
	 * Removing treasure counts as food collected and raises an event carrying its square.
	 */
	public void execRemoveObject(imObject o) {
		if(o.Behaviour().equals("treasure")) {
			Map().incFoodCollected();
		      
		    imParamArray pp = new imParamArray();
	        pp.add(IntToStr(o.X()));
	        pp.add(IntToStr(o.Y()));
	        
	        new imEvent(this, Target(), "treasure_remove", get("name") + " removes treasure.", pp);
		}

		Map().Remove(o);
	}
	
	/**
	 * Feeding lowers tiredness and zeroes hunger, then raises an event carrying the eater's
	 * square.
	 */
	public void execFeed() {
		consumeFood();
			
        imParamArray pp = new imParamArray();
        pp.add(IntToStr(X()));
        pp.add(IntToStr(Y()));
        
        new imEvent(this, Target(), "treasure_eaten", get("name") + " eats treasure.", pp);
	}

	
	/**
	 * The "teleport" event is raised even when no teleport happened.
	 */
	public void execTeleport() {
		teleport();
		  
		imParamArray pp = new imParamArray();
	    new imEvent(this, Target(), "teleport", get("name") + " teleports.", pp);
	}

	
	/**
	 * Sends the object from the teleport pad on its square to a random other pad. This happens in
	 * demo mode, when the object has no unreached destination, or when this pad is its
	 * destination, but never from the pad it last arrived on. Both positions jump together, so
	 * there is no step to draw.
	 */
	public void teleport() {
		imObjectArray oa = Map().ObjectsAtPosition(X(), Y(), "behaviour=teleport", this);
    	
    	if(oa.size() == 0) return;
    	
    	imObject myTeleport = oa.get(0);
    	
    	// Blocks an immediate return trip from the arrival pad until ExecuteAction clears the
    	// values.
    	if(myTeleport.X() == lastTeleportX && myTeleport.Y() == lastTeleportY) return;
    	if(Map().isDemoMode() || !getDestination() || ( Destination().X() == myTeleport.X() && Destination().Y() == myTeleport.Y() )) {
	    	oa = myTeleport.MatchingObjectsNotSelf("behaviour=teleport");
	    	if(oa.size() == 0) return; //only teleport if another exists
	    	// Needs at least one other pad, which the check above guarantees.
	    	int idx = P.Random(oa.size());
	    	
	    	imObject newTeleport = oa.get(idx);
	    	
	    	// Grid and drawn positions are set directly, bypassing the step methods and their
	    	// obstruction checks.
	    	fAX = newTeleport.X();
	    	fAY = newTeleport.Y();
	    	fX = newTeleport.X();
	    	fY = newTeleport.Y();
	    	
	        fDestination.setX(-1);
	        fDestination.setY(-1);
	      
	        // Remembers the arrival pad so that teleport() will not fire again from it while the
	        // object stays there.
	        lastTeleportX = newTeleport.X();
	        lastTeleportY = newTeleport.Y();
	        
	        new imEvent(myTeleport, newTeleport, "teleport_send", "Blah!", new imParamArray());
	        new imEvent(newTeleport, myTeleport, "teleport_receive", "Blah!", new imParamArray());
    	}
	}

	
	/**
	 * Returns 0 to i - 1; nextInt throws IllegalArgumentException when i is not positive.
	 */
	private int Random(int i) {
		Random rg = new Random();
		return rg.nextInt(i);
	}

	
	/**
	 * Runs each element's text under path as a command, first from this object's configuration and
	 * otherwise from the map's. Text nodes are skipped, and the first command that returns false
	 * ends the run.
	 */
	public void runActions(String path) {
        boolean result;
    	Node child;
        Node n = Config().Exists(path);
    	if(n != null) {
        	child = n.getFirstChild();

            while(child != null) {
                if(child.getNodeName().equals("#text")) {
                    child = child.getNextSibling();
                    continue;
                }
                String command = child.getTextContent();
                result = ExecCommand(command);
                if(!result) return;
                child = child.getNextSibling();
            }
    	} else {
        	// Falls back to the map configuration only when the object's own configuration lacks
        	// the path.
        	if(Map().Config().Exists(path) != null) {
        		child = Map().Config().Exists(path).getFirstChild();
                while(child != null) {
                    if(child.getNodeName().equals("#text")) {
                        child = child.getNextSibling();
                        continue;
                    }
                    String command = child.getTextContent();
                    result = ExecCommand(command);
                    if(!result) return;
                    child = child.getNextSibling();
                }
        	}
    	}
	}
	
	/**
	 * Alignment sets the base: evil 10000, good 5000 and others 1000, so an evil object with ID 7
	 * scores 10007.
	 */
	public int getObjectScore() {
		int base = 1000;
		
		if(Alignment().equals("good")) {
			base = 5000;
		} else if(Alignment().equals("evil")) {
			base = 10000;
		}
		
		return ID() + base;
	}



    //Triggers for object ...
    public void runTriggers() {
	  // Runs configured triggers in document order. For each one, a map entry
	  // "trigger_overrides_<name>.<trigger>" replaces the trigger's conditions and actions, all
	  // conditions must pass, and the first failure stops the checks. Compiled triggers registered
	  // with the map take over instead when present, and a visible object whose rounded square
	  // changed raises a "moved" or "autopilot" event afterwards.
	  setContinueProcessing(true);
	  
	  if (inert == true) {
			L.d("================================> Skipping inert object " + Name());
			return;
	  }
	  
	  int ox = X();
	  int oy = Y();
	  Node child;
	  
	  // Attacking and activity are reset so that only actions run in this pass can start a move or
	  // an attack.
	  setAttacking(false);
	  setActivity("none");
	
	  // The configured triggers run only when no compiled triggers exist for this name.
	  Node n = Config().Exists("triggers");
	  //configured triggers
	  if(n != null && !Map().getTriggy().hasCompiledTriggers(Name()) ) {
	        child = n.getFirstChild();
	  
	   	boolean r;
	    while(child != null & continueProcessing == true) {
	      if(child.getNodeName().equals("#text")) {
	        child = child.getNextSibling();
	        continue;
	      }
	      r = true;
	      
	      // The override is looked up by this object's name and the trigger's element name.
	      Node conditions = Map().Config().Exists("trigger_overrides_" + get("name") + "." + child.getNodeName() + ".conditions");
	        
	      if(conditions != null) {
	         Node test = conditions.getFirstChild();
	         // Each condition goes through Eval; the loop ends at the first false one.
	         while(test != null && r) {
	           if(test.getNodeName().equals("#text")) {
	             test = test.getNextSibling();
	             continue;
	           }
	           
	           boolean rr = Eval(test.getTextContent());
	           if(r==true && rr==true) {
	             r = true;
	           } else {
	             r = false;
	           }
	           test = test.getNextSibling();
	         }
	         if(r == true) {
	           runActions("trigger_overrides_" + get("name") + "." + child.getNodeName() + ".actions");
	         }
	      } else {
	          // A trigger with no conditions node never runs its actions.
	          if(Config().Exists("triggers." + child.getNodeName() + ".conditions") != null) {
	           Node test = Config().Exists("triggers." + child.getNodeName() + ".conditions").getFirstChild();
	
	           while(test != null && r) {
	             if(test.getNodeName().equals("#text")) {
	               test = test.getNextSibling();
	               continue;
	             }
	             boolean rr = Eval(test.getTextContent());
	             if(r==true && rr==true) {
	               r = true;
	             } else {
	               r = false;
	             }
	             test = test.getNextSibling();
	           }
	           if(r == true) {
	             runActions("triggers." + child.getNodeName() + ".actions");
	           }
	          }
	      }
	      
	      child = child.getNextSibling();
	    }
	  } 
	  
	  else if (Map().getTriggy().hasCompiledTriggers(Name())) {
		  //compiled triggers
		  Map().getTriggy().runTriggers(Name(), this);
	  } 
	  
	  // The check uses rounded drawn positions, so jumps such as teleports show up here, while
	  // ordinary steps mostly change only the grid square.
	  if( (X() != ox || Y() != oy) && (Map().Running() == true) && (getVisible() == true)) {
		  setActivity("move");
		  if(Map().getAutopilot() == true) {
	          new imEvent(this, null, "autopilot", get("name") + " moved to (" + get("x") + "," + get("y") + ")", new imParamArray());
		  } else {
	          new imEvent(this, null, "moved", get("name") + " moved to (" + get("x") + "," + get("y") + ")", new imParamArray());
		  }
	  }
	  
	  // Counts passes for isIdle; getDestination resets it while a destination is still unreached.
	  cyclesSinceMoveComplete++;
    }
    
    /**
     * Same as runTriggers but for "polling_triggers": there are no overrides, no inert check and
     * no reset of activity, and the "moved" event ignores visibility.
     */
    public void runPollingTriggers() {
	  setContinueProcessing(true);
	  
	  int ox = X();
	  int oy = Y();
	
	  // A missing "polling_triggers" node with no compiled triggers means nothing runs.
	  if(Config().Exists("polling_triggers") != null && !Map().getTriggy().hasCompiledTriggers(Name()) ) {	
		  //configured triggers
	        Node n = Config().Exists("polling_triggers");
	        Node child = n.getFirstChild();
	  
	   	boolean r;
	    while(child != null & continueProcessing == true ) {
	      if(child.getNodeName().equals("#text")) {
	        child = child.getNextSibling();
	        continue;
	      }
	      r = true;
	      
	      if(Config().Exists("polling_triggers." + child.getNodeName() + ".conditions") != null) {
	       Node conditions = Config().Exists("polling_triggers." + child.getNodeName() + ".conditions");
	       Node test = conditions.getFirstChild();
	
	       while(test != null && r) {
	         if(test.getNodeName().equals("#text")) {
	           test = test.getNextSibling();
	           continue;
	         }
	         
	         boolean rr = Eval(test.getTextContent());
	         if(r==true && rr==true) {
	           r = true;
	         } else {
	           r = false;
	         }
	         test = test.getNextSibling();
	       }
	       if(r == true) {
	           runActions("polling_triggers." + child.getNodeName() + ".actions");
	       }
	      }
	      child = child.getNextSibling();
	    }
	  } else if (Map().getTriggy().hasCompiledTriggers(Name())) {

		  //compiled triggers
		  Map().getTriggy().runPollingTriggers(Name(), this);
	  }
	  
	  
	  // Raised whenever the rounded square changed while the map is running.
	  if( (X() != ox || Y() != oy) && (Map().Running() == true)) {
          new imEvent(this, null, "moved", get("name") + " moved to (" + get("x") + "," + get("y") + ")", new imParamArray());
	  }
    }


    /**
     * A state is visible unless its "visible" entry is "no" or "false"; a missing entry means
     * visible.
     */
    public boolean getVisible() {
      boolean result = true;

      String v = Config().getContentWithDefault("states."+State()+".visible", "true");
      if(v.equals("no") || v.equals("false")) {
    	  result = false;
      }

      return result;
    }

        
    //Blocked when every neighbouring square is occupied by evil or off the board
    public boolean isBlocked() {
    	
    	// Board edges count as blocked sides. At (1,1) only the squares south and east need an
    	// evil occupant.
    	imObjectArray n = Map().ObjectsAtPosition(X(), Y() - 1, "alignment=evil", this);
    	imObjectArray s = Map().ObjectsAtPosition(X(), Y() + 1, "alignment=evil", this);
    	imObjectArray w = Map().ObjectsAtPosition(X() - 1, Y(), "alignment=evil", this);
    	imObjectArray e = Map().ObjectsAtPosition(X() + 1, Y(), "alignment=evil", this);
    	
    	return ( (n.size() > 0 || Y() == 1) && (s.size() > 0 || Y() == 9) && (w.size() > 0 || X() == 1) && (e.size() > 0 || X() == 16) );
    }
    
    
    /**
     * Hit count of the first trash pile on this square, or 0 when there is none.
     */
    public double pilePoints() {
    	imObjectArray n = Map().ObjectsAtPosition(X(), Y(), "name=trashpile", this);
    	return (n.size() == 0) ? 0 : n.get(0).HitCount();
    }

    
    /**
     * Percentage chance of escape. Pile points are scaled by 9 and multiplied by the fraction of
     * energy left, so pile 9 at tiredness 0 gives 100.
     */
    public double chanceOfHailMary() {
        double d;
        
        if (isBlocked() == false) {
            d = 0.0;
        } else {
            // Nine pile points count as a full pile.
            double pile_pc = pilePoints() / 9.0;
		double tiredness_pc = (100.0 - fTirednessLevel) / 100.0;
  
            d = (pile_pc * tiredness_pc * 100.0);
        }
		return d;
	}
    
    /**
     * Returns the squares two steps away in each direction, in the order north, south, east, west,
     * that hold no evil object.
     */
    public imPositionList getHailMaryDestinations() {
    	imPositionList pl = new imPositionList();
    	
    	imObjectArray n = Map().ObjectsAtPosition(X(), Y() - 2, "alignment=evil", this);
    	imObjectArray s = Map().ObjectsAtPosition(X(), Y() + 2, "alignment=evil", this);
    	imObjectArray w = Map().ObjectsAtPosition(X() - 2, Y(), "alignment=evil", this);
    	imObjectArray e = Map().ObjectsAtPosition(X() + 2, Y(), "alignment=evil", this);

    	// Y above 2 keeps Y - 2 at least 1, and Y below 8 keeps Y + 2 at most 9.
    	if (n.size() == 0 && Y() > 2) {
    		pl.add(new imPosition(X(), Y()-2));
    	}
    	if (s.size() == 0 && Y() < 8) {
    		pl.add(new imPosition(X(), Y()+2));
    	}
		// Hail mary targets are two squares away; the edge checks keep them on the 16 by 9
		// board.
		if (e.size() == 0 && X() < 15) {
			pl.add(new imPosition(X()+2, Y()));
		}
		if (w.size() == 0 && X() > 2) {
			pl.add(new imPosition(X()-2, Y()));
		}
    	
    	return pl;
    }
        	
    /**
     * Accepts only states that exist in the configuration; unknown names are ignored. A real
     * change raises "state_change" and lowers the moves left to the new state's moves, and the
     * map's search cache is cleared even when the state is unchanged.
     */
    public void setState(String state) {
        Node n = Config().Exists("states." + state);

        if(n != null) {
        	if(!get("state").equals(state)) {
	        	String os = get("state");
	        	fState = state;
	            new imEvent(this, null, "state_change", "old: " + os + ", new: " + state, new imParamArray());
	          
	          // The moves left are only lowered, so a state with more moves does not grant extra
	          // moves this turn.
	          if(Moves() < MovesLeft()) {
	        	  setMovesLeft(Moves());
	          }
        	}
        
        	Map().getSearchCache().clear();
        }
    }

  /**
   * 'R' picks one of N, S, E or W at random; any other value is stored as given.
   */
  public void setOrientation(char value) {
	String ooo = "NSEW";
    fOrientation = (value == 'R' ? ooo.charAt(Random(4)) : value);
  }

public void debug() {

}

  	public boolean isInert() {
		return inert;
	}

	public void setInert(boolean inert) {
		this.inert = inert;
	}

	public double getHungerLevel() {
		return fHungerLevel;
	}

	public void setHungerLevel(double fHungerLevel) {
		this.fHungerLevel = fHungerLevel;
	}
	
	public double getTirednessLevel() {
		return fTirednessLevel;
	}

	public void setTirednessLevel(double fTirednessLevel) {
		this.fTirednessLevel = fTirednessLevel;
	}
	
	public double getHungerTirednessThreshold() {
		return fHungerTirednessThreshold;
	}

	public void setHungerTirednessThreshold(double fHungerTirednessThreshold) {
		this.fHungerTirednessThreshold = fHungerTirednessThreshold;
	}
	
	/**
	 * Scaled by the map adjustment factor on every read.
	 */
	public double getHungerIncrement() {
		return fHungerIncrement * Map().adjustmentFactor();
	}

	public void setHungerIncrement(double fHungerIncrement) {
		this.fHungerIncrement = fHungerIncrement;
	}
	
	public double getTirednessIncrement() {
		return fTirednessIncrement * Map().adjustmentFactor();
	}

	public void setTirednessIncrement(double fTirednessIncrement) {
		this.fTirednessIncrement = fTirednessIncrement;
	}

	private void setHungerAttractionFactor(double d) {
		fHungerAttractionFactor = d;
	}
	
    /**
     * Hunger at or above the threshold counts as hungry; the threshold defaults to 50.
     */
    public boolean isHungry() {
		return fHungerLevel >= fHungerTirednessThreshold;
	}
	
	/**
	 * Tiredness of 50 or more, or a nap still running, counts as exhausted.
	 */
	public boolean isExhausted() {
		return ( fTirednessLevel >= 50.0 || isNapping() );
	}
	
	/**
	 * True until the time set by the nap response has passed.
	 */
	public boolean isNapping() {
		return fIgnoreMoveUntil > System.currentTimeMillis();
	}

	/**
	 * Tiredness rises only while the object is hungry, and never during a nap. Enemies scale the
	 * rise by the map's enemy hunger multiplier, and the level is capped at 100.
	 */
	public void increaseTiredness() {
		if (isNapping() == true) {
			return;
		}
		if (this.isHungry() == true) {
			if (Behaviour().equals("hero")) {
				fTirednessLevel += getTirednessIncrement();
			} else {
				fTirednessLevel += getTirednessIncrement() * Map().getEnemyHungerMult();
			}
		}
		fTirednessLevel = (fTirednessLevel < 100) ? fTirednessLevel : 100;
	}
	
    /**
     * Heroes add the scaled increment and others multiply it by the map's enemy hunger multiplier,
     * with a cap at 100. At 0.1 per tick and an adjustment factor of 1, hunger reaches 50 after
     * 500 move ticks.
     */
    public void increaseHunger() {
		if (Behaviour().equals("hero")) {
			fHungerLevel += getHungerIncrement();
		} else {
			fHungerLevel += getHungerIncrement() * Map().getEnemyHungerMult();
		}
		fHungerLevel = (fHungerLevel < 100) ? fHungerLevel : 100;
    }

    /**
     * Removes a fraction of the current tiredness: with the default 0.5, tiredness 60 falls to 30,
     * and hunger drops to 0.
     */
    public void consumeFood() {
	    fTirednessLevel -= (fTirednessLevel * fTirednessReduction);
	    fHungerLevel = 0;
    }

    public double getNapTime() {
		return fNapTime;
	}

	public void setNapTime(double fNapTime) {
		this.fNapTime = fNapTime;
	}
	
	public double getPostNapTiredness() {
		return fPostNapTiredness;
	}

	public void setPostNapTiredness(double fPostNapTiredness) {
		this.fPostNapTiredness = fPostNapTiredness;
	}

    /**
     * Non-heroes recover at the map's enemy recovery rate, and the level never drops below 0.
     */
    public void decreaseTiredness() {
		if (Behaviour().equals("hero")) {
			fTirednessLevel -= fRecoveryTirednessDecrement;
		} else {
			fTirednessLevel -= fRecoveryTirednessDecrement * Map().getEnemyRecoveryMult();
		}
		fTirednessLevel = (fTirednessLevel > 0) ? fTirednessLevel : 0;
    }
    
    
	public String getExhaustionResponse() {
		return fExhaustionResponse;
	}

	public void setExhaustionResponse(String fExhaustionResponse) {
		this.fExhaustionResponse = fExhaustionResponse;
	}
	
    /**
     * A "nap" response suspends all moves for the nap time (10 seconds become 10000 ms) and sets
     * tiredness to the post-nap level, scaled for non-heroes by the map's recovery multiplier. Any
     * other response raises "rest" and drops the destination, leaving tiredness unchanged.
     */
    public void triggerExhaustionResponse() {
    	
    	if(fExhaustionResponse.equals("nap") == true) {
    		
        	new imEvent(this, null, "nap", Name() + " takes a nap as they are exhausted...", null);
        	
        	//Ignore movement until the nap is over
			fIgnoreMoveUntil = System.currentTimeMillis() + Math.round(fNapTime * 1000);
			
			// With the default post-nap level of 30, the object is no longer exhausted once the
			// nap ends, since exhaustion starts at 50.
			if (Behaviour().equals("hero")) {
				setTirednessLevel(fPostNapTiredness);
			} else {
				setTirednessLevel(fPostNapTiredness * Map().getEnemyRecoveryMult());
			}
      	      
    	} else { //rest: drop the current destination
			
    		new imEvent(this, null, "rest", Name() + " takes a rest as they are exhausted...", null);
 		
			// Without a destination, FollowXY toward the destination is not driven any further
			// until the triggers choose a new one.
			fDestination.setX(-1);
			fDestination.setY(-1);
		}
    }
    
	public String getHungerNearestCriteria() {
		return fHungerNearestCriteria;
	}

	public void setHungerNearestCriteria(String fHungerNearestCriteria) {
		this.fHungerNearestCriteria = fHungerNearestCriteria;
	}
	
	//Suspend actions until the given time has passed ...
	public void pause(long ms) {
		// ExecuteAction does nothing but raise "sleep" events until the given time has passed.
		setWaitUntilTime(System.currentTimeMillis() + ms);
	}
	
	//Blink sprite
	public void blink(long ms) {
		// The resource must be a sprite of this type or null; the blink period is fixed at 500 ms.
		imGDXSprite spr = (imGDXSprite) Resource();
		if(spr != null) {
			spr.setBlinkUntil(System.currentTimeMillis() + ms);
			spr.setBlinkMS(500);
		}
	}
	
	//Tint sprite
	public void tint(long ms, long blink, Color tintColor) {
		// Tints until the given time, alternating at the blink period.
		imGDXSprite spr = (imGDXSprite) Resource();
		if(spr != null) {
			spr.setTintUntil(System.currentTimeMillis() + ms);
			spr.setTintColor(tintColor);
			spr.setTintBlinkMS(blink);
		}
	}

	/**
	 * The value is set by ExecuteAction from the measured move time and is used as the wait for
	 * refused evil steps.
	 */
	public long getMsForMove() {
		return msForMove;
	}

	public void setMsForMove(long msForMove) {
		this.msForMove = msForMove;
	}

	public void setTransient(boolean b) {
		fTransient = b;
	}
	
	public boolean isTransient() {
		return fTransient;
	}
	
	public double getLastAX() {
		return lastAX;
	}
	
	public void setLastAX(double lastAX) {
		this.lastAX = lastAX;
	}
	
	public double getLastAY() {
		return lastAY;
	}
	
	public void setLastAY(double lastAY) {
		this.lastAY = lastAY;
	}

	/**
	 * True when the drawn position or the attack points changed since the start of the last
	 * ExecuteAction call.
	 */
	public boolean moved() {
		return (AX() != getLastAX() || AY() != getLastAY() || AttackPoints() != getLastAttackPoints());
	}

	public double getLastAttackPoints() {
		return lastAttackPoints;
	}

	public void setLastAttackPoints(double lastAttackPoints) {
		this.lastAttackPoints = lastAttackPoints;
	}

	public boolean isContinueProcessing() {
		return continueProcessing;
	}

	public void setContinueProcessing(boolean continueProcessing) {
		this.continueProcessing = continueProcessing;
	}

	public long getWaitUntilTime() {
		return waitUntilTime;
	}

	public void setWaitUntilTime(long waitUntilTime) {
		this.waitUntilTime = waitUntilTime;
	}
	
	/**
	 * Passes the critter name and milliseconds to the map's sleepEnemies.
	 */
	public void sleepCritter(String critter, long ms) {
		Map().sleepEnemies(critter, ms);
	}
	
	public boolean isDestinationOnly() {
		return destinationOnly;
	}

	public void setDestinationOnly(boolean destinationOnly) {
		this.destinationOnly = destinationOnly;
	}
}
