/*
 * Holds the state of one grid level: its objects, config, score, lives, mode, timers and
 * per-player stores. Load reads the global and level config and turns each recognised character of
 * the level's map text into an object, then sets the grid size, facing, enemy multipliers and turn
 * state. A small script layer lets config nodes read and change that state: Query and SetValue
 * expose named attributes, PreParse expands @name references, Eval tests conditions, EvalExpr does
 * arithmetic, and ExecCommand runs commands. runTriggers and runPollingTriggers pass condition
 * nodes through Eval and send action nodes to ExecCommand. ProcessTimeSlice advances one object
 * per call in round-robin through fIdx, while Process and StartTurn drive a turn-based path built
 * on moves left. Object lookups go through a shared ObjectMatchCache, and achievements and user
 * vars switch between a real store and a demo store by demoMode.
 */
package co.ellazo.junkyard;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;

import org.w3c.dom.Node;

public class imMap implements imEventResponder {
	private imEventProc pEventProc;
	private imInputProc pInputProc;
	private imInterruptProc pIntrProc;
	/**
	 * Object whose slice or turn is being run. ProcessTimeSlice leaves it set after the slice,
	 * while Process clears it to null.
	 */
	private imObject fCurrentPlayer;
	/**
	 * Time a hero last acted in ProcessTimeSlice or an object got a turn in Process. It starts
	 * null, so getIdleTime and the idletime query need one of those calls first.
	 */
	private TDateTime fLastStartTurn;
	/**
	 * Set by Load and startClock; getGameTime counts whole seconds from it.
	 */
	private TDateTime fLevelStart;
	private String fLevel = "1";
	/**
	 * Set by Load from the demo keyfile attribute; while it is non-empty, CheckUpdateScore writes
	 * no high scores.
	 */
	private String fKeyFile = "";
	/**
	 * High-score document. Each Load writes the current one to config/score.dat and then reads
	 * that file back.
	 */
	private OGDLDocument fScoreFile;
	private String fTitle;
	private imEventNotifier fEN;
	private int attempts;
	/**
	 * Chooses between fakeUserVars and userVars for user vars and achievements.
	 */
	private boolean demoMode = false;
	private imHiScoreTable hiscore = new imHiScoreTable();
	private int fLives;
	protected LevelGenerator generator;
	private TriggerRunner triggy = new TriggerRunner();
	/**
	 * Millisecond timestamp of the last polling-trigger run for an idle hero, used to space those
	 * runs at least 250 ms apart.
	 */
	private long lastPoll;
	private ObjectMatchCache searchCache;
	/**
	 * Set by Load from the recovery multipliers in config; 1 until then.
	 */
	float enemyRecoveryMult = 1;
	/**
	 * Frame counter read at the previous completed hero move, so the next sample can count frames
	 * per move.
	 */
	private long lastFrameCount;

	/**
	 * Match criteria from the last sleepEnemies call.
	 */
	private String sleepMatch;
	/**
	 * Epoch milliseconds until which sleeping critters wait; sleepTimeLeft reports the seconds
	 * left.
	 */
	private long critterSleepUntil;

	/**
	 * The notifier is created with this map as its receiver, and the cache is built over this map.
	 * Field initialisers run first, so fObjects already exists when the cache is made.
	 */
	public imMap() {
		setEventReceiver(this);
		setSearchCache(new ObjectMatchCache(this));
	}

	/**
	 * Zeroes the three per-stage counters that the inc methods below raise by one each.
	 */
	public void resetStageCounters() {
		stageFoodCollected = 0;
		stagePilePoints = 0;
		stageLivesLost = 0;
	}
	public void incLivesLost() {
		stageLivesLost++;
	}
	public void incPilePoints() {
		stagePilePoints++;
	}
	public void incFoodCollected() {
		stageFoodCollected++;
	}

	/**
	 * Restarts frame-rate sampling in ProcessTimeSlice: the first 3 samples are skipped and the
	 * next 5 are kept. The array is reallocated, so earlier samples are dropped.
	 */
	public void recalibrate() {
		maxSamples = 5;
		discard = 3;
		sampleCount = 0;
		fps = new float[maxSamples];
	}
	/**
	 * True only while powerup credit is above zero.
	 */
	public boolean canBuyPowerup() {
		return getPowerupCredit()>0;
	}
	
	public String MapData() {
		String result = fMapData;
		return result;
	}
	public void setMapData(String mapData) {
		fMapData = mapData;
	}
	public int Width() {
		int result = fWidth;
		return result;
	}
	
	public boolean hasRetry() {
		return getRetries()>0;
	}
	public void useRetry() {
		setRetries(getRetries()-1);
	}
	/**
	 * Sets retries back to 1, the field's starting value.
	 */
	public void resetRetry() {
		setRetries(1);
	}
	public void setWidth(int width) {
		fWidth = width;
	}
	public int Height() {
		int result = fHeight;
		return result;
	}
	public void setHeight(int height) {
		fHeight = height;
	}
	public imObjectList Objects() {
		imObjectList result = fObjects;
		return result;
	}
	public void setObjects(imObjectList objects) {
		fObjects = objects;
	}
	public String Music() {
		String result = fMusic;
		return result;
	}

	public void updateProtagonist(imObject obj) {
		
	}
	public void setMusicStubbed(String music) {
		fMusic = music;
	}
	public String MapBackground() {
		String result = fMapBackground;
		return result;
	}
	public void setMapBackgroundStubbed(String mapBackground) {
		fMapBackground = mapBackground;
		return;
	}
	public TConfig Config() {
		TConfig result = fConfig;
		return result;
	}
	public void setConfig(TConfig config) {
		fConfig = config;
	}
	public int Idx() {
		int result = fIdx;
		return result;
	}
	public void setIdx(int idx) {
		fIdx = idx;
	}
	public int Lives() {
		int result = fLives;
		return result;
	}
	/**
	 * After storing the value, builds a lives_update event with the first object as its source and
	 * "Lives == n" as its text.
	 */
	public void setLives(int lives) {
		fLives = lives;
		
		new imEvent(
				this.Objects().get(0),
				null,
				"lives_update",
				"Lives == "+IntToStr(lives),
				"map",
				new imParamArray()
		);
		
	}
	public String GameState() {
		String result = fGameState;
		return result;
	}
	public void setGameState(String gameState) {
		fGameState = gameState;
	}
	public imObjectArray PlayerList() {
		imObjectArray result = fPlayerList;
		return result;
	}
	public void setPlayerList(imObjectArray playerList) {
		fPlayerList = playerList;
	}
	public imInputProc pInputProc() {
		imInputProc result = pInputProc;
		return result;
	}
	public void setAttempts(int x) {
		this.attempts = x;
	}
	public int Attempts() {
		return this.attempts;
	}
	/**
	 * True when any object has a non-empty move log; an empty object list gives false.
	 */
	public boolean isRewindable() {
		boolean result = false;
		for (imObject obj:this.Objects())
			result |= obj.MoveLog().size()>0;
		return result;
	}
	public void setGenerator(LevelGenerator gen) {
		this.generator = gen;
		
	}
	public LevelGenerator getGenerator() {
		return generator;
	}
	public void setpInputProc(imInputProc pInputProc) {
		this.pInputProc = pInputProc;
	}
	public imEventProc pEventProc() {
		imEventProc result = pEventProc;
		return result;
	}
	public void setpEventProc(imEventProc pEventProc) {
		this.pEventProc = pEventProc;
	}
	public imInterruptProc pIntrProc() {
		imInterruptProc result = pIntrProc;
		return result;
	}
	public void setpIntrProc(imInterruptProc pIntrProc) {
		this.pIntrProc = pIntrProc;
	}
	public TDateTime LastStartTurn() {
		TDateTime result = fLastStartTurn;
		return result;
	}
	public void setLastStartTurn(TDateTime lastStartTurn) {
		fLastStartTurn = lastStartTurn;
	}
	public TDateTime LevelStart() {
		TDateTime result = fLevelStart;
		return result;
	}
	public void setLevelStart(TDateTime levelStart) {
		fLevelStart = levelStart;
	}
	public void startClock() {
		fLevelStart = new TDateTime();
	}
	public imObject CurrentPlayer() {
		imObject result = fCurrentPlayer;
		return result;
	}
	public void setCurrentPlayer(imObject currentPlayer) {
		fCurrentPlayer = currentPlayer;
	}
	public OGDLDocument Vars() {
		OGDLDocument result = fVars;
		return result;
	}
	public void setVars(OGDLDocument vars) {
		fVars = vars;
	}
	public int Score() {
		int result = fScore;
		return result;

	}
	public void setScoreStubbed(int x) {
		fScore = x;
	}
	public String Level() {
		String result = fLevel;
		return result;
	}
	/**
	 * Moving to level "1" gives a fresh fake user-var document, so demo-mode values restart at the
	 * first level.
	 */
	public void setLevel(String string) {
		
		if (string.equals("1"))
			fakeUserVars = new OGDLDocument();
				
		
		fLevel = string;
	}
	public String KeyFile() {
		String result = fKeyFile;
		return result;
	}
	public void setKeyFile(String string) {
		fKeyFile = string;
	}
	public OGDLDocument ScoreFile() {
		OGDLDocument result = fScoreFile;
		return result;
	}
	public void setScoreFile(OGDLDocument doc) {
		fScoreFile = doc;
	}
	public String Title() {
		String result = fTitle;
		return result;
	}
	public void setTitle(String title) {
		fTitle = title;
	}
	public char NextHeroKey() {
		char result = fNextHeroKey;
		return result;
	}
	public void setNextHeroKey(char fNextHeroKey) {
		this.fNextHeroKey = fNextHeroKey;
	}
	public void Thaw(String directory) {
	}
	public void Freeze(String directory) {
	}
	/**
	 * Reads the keyfile attribute of level.solution, and "" when it is absent.
	 */
	public String getSolutionFile() {
		String result = Config().getAttributeWithDefault("level.solution", "keyfile", "");
		return result;
	}
	public int getSolutionCost() {
		return 0;
	}
	/**
	 * Joins at most 10 entries with newlines and adds no trailing newline; an empty table gives
	 * "".
	 */
	public String getScoreList() {
		int scmax = 10;
		String result = "";
		for (int x=0;x<hiscore.size() && x<scmax;x++) {
			imGameScore score = hiscore.get(x);
			if (x>0)
				result += "\n";
			result += score.toString();
		}
		return result;

	}
	/**
	 * Returns 0 to x-1; Random.nextInt throws IllegalArgumentException unless x is positive.
	 */
	private int Random(int x) {
		Random rg = new Random();
		return rg.nextInt(x);
	}
	private String IntToStr(int x) {
		return Integer.toString(x);
	}
	/**
	 * Only rises are scaled by the score multiplier, rounded; drops are stored as given. Example:
	 * score 100, new value 150, multiplier 1.5 gives diff round(75)=75 and a stored 175. The
	 * high-score check and the score_update event then use the scaled value.
	 */
	public void setScore(int val) {
		
		// Reduce effect based on score multplier.
		if (val > fScore) {
			int diff = Math.round((val-fScore)*this.getScoreMultiplier());
			val = fScore+diff;
		}
		
		fScore = val;
		this.CheckUpdateScore(Level(), Score());
		
		new imEvent(
				this.Objects().get(0),
				null,
				"score_update",
				"Score == "+IntToStr(val),
				"map",
				new imParamArray()
		);
	}
	
	/**
	 * Starts with an opening solution line and appends the solution text of each object matching
	 * alignment=good,behaviour=hero.
	 */
	public String getSolution() {
		
		String result = "<solution>\r\n";
		
		imObjectArray o = MatchingObjects("alignment=good,behaviour=hero");
		for (int z=0;z<o.size();z++) {
			result +=  o.get(z).getSolution();
		}
		
		for (int z=0;z<=o.size();z++) {
			result += "</solution>\r\n";
		}
		
		return result;
		
	}

	private String fMusic = "";
	private String fMapBackground = "";
	/**
	 * Set only by Load from the mode config entry, with "standard" as the default. It is null
	 * before the first Load, so timeLeft and the mode checks need Load to have run.
	 */
	private String fMode;
	
	
	/**
	 * Unlike setMapBackgroundStubbed, this also builds a background_change event with the value as
	 * its only parameter. Its source is the current player, which is null when Load calls this,
	 * because Load clears the current player first.
	 */
	public void setMapBackground(String value) {
		fMapBackground = value;
		
		imParamArray pp = new imParamArray();
		pp.add(value);
		
		new imEvent(
				this.CurrentPlayer(),
				null,
				"background_change",
				"Background has changed",
				pp
		);
		
	}
	/**
	 * Stores the value and builds a music_change event with the value as its parameter. Load sets
	 * fMusic directly, so loading a level raises no such event.
	 */
	public void setMusic(String value) {
		fMusic = value;
		
		imParamArray pp = new imParamArray();
		pp.add(value);
		
		new imEvent(
				this.CurrentPlayer(),
				null,
				"music_change",
				"Music has changed",
				pp
		);
		
	}
	
	public imObjectArray MatchingObjects(String value) {
		
		String s = this.PreParse(value);
		imObjectArray result = getSearchCache().getMatch(s);
		
		return result;
	}
	/**
	 * Strips only spaces, tabs, CR and LF from the end.
	 */
	private String TrimRight(String val) {
		return val.replaceFirst("[ \t\r\n]*$", "");
	}
	private String TrimLeft(String val) {
		return val.replaceFirst("^[ \t\r\n]*", "");
	}
	private String Trim(String val) {
		return this.TrimLeft(this.TrimRight(val));
	}
	/**
	 * Substring of up to len characters, cut short at the end of the string. Example:
	 * Copy("abc",1,5) finds 1+5>=3, so it takes 3-1=2 characters, "bc".
	 */
	public static String Copy(String str, int start, int len) {
		return str.substring(start,start+((start+len>=P.Length(str))?P.Length(str)-start:len));
	}
	public int StrToInt(String str) {
		return P.StrToInt(str);
	}
	public String PreParse(String attr) {
		if (attr != null) {
			// Replace each @name reference with the queried value
			while (attr.indexOf('@')>-1) {
				String before, macro;
				int x;
				x = attr.indexOf('@');
				before = this.Copy(attr,0,x);
				attr = P.Delete(attr,0,x);
				
				int z;
				for (z=0;z<attr.length() && attr.charAt(z)!=',' && attr.charAt(z)!=';';z++);
				macro = this.Copy(attr,0,z);
				attr = P.Delete(attr,0,P.Length(macro));
				
				macro = this.Query(this.Copy(macro, 1, macro.length()-1));				
				
				attr = before+macro+attr;
			}
			return attr;
		} else
			return "";
	}
	/**
	 * Removes len characters at start. It builds a regex of ^ followed by one dot per character up
	 * to start+len and replaces that prefix with the kept first part. Example: Delete("set x
	 * 5",0,4) uses "^...." and an empty first part, giving "x 5". Because . does not match line
	 * terminators, a prefix that holds one does not match and the string comes back unchanged.
	 */
	public String Delete(String str, int start, int len) {
		String chunk = Copy(str, start, len);
		String first = Copy(str, 0, start);
		String pad = "^";
		while (pad.length()<first.length()+chunk.length()+1) {
			pad += ".";
		}

		// Replace the leading start+len characters with the part before start, taken literally
		String out = str.replaceFirst(pad,Matcher.quoteReplacement(first));
		return out;
	}
	
	/**
	 * Both Pos overloads give -1 when the text is not found.
	 */
	public int Pos(char ss, String str) {
		return str.indexOf(ss);
	}
	public int Pos(String ss, String str) {
		return str.indexOf(ss);
	}
	public int Length(String str) {
		return str.length();
	}
	/**
	 * Handles four commands by prefix: "set attr expr", "remove name", "event name text" and
	 * "foreach (criteria) body". Any other text is ignored. The result is true on every path, so
	 * runActions runs all of its commands.
	 */
	public boolean ExecCommand(String command) {
		boolean result = true;
		
		if (this.Copy(command, 0,4).equals("set ")) {
			// After "set " the attribute is the text before the first space, and the rest goes
			// through EvalExpr. Example: "set var.x @var.x+1" stores the old var.x plus one in
			// var.x.
			String s = this.Delete(command, 0, 4);
			String attr = this.Copy(s,0,s.indexOf(' '));
			String value = this.EvalExpr(this.Delete(s, 0, attr.length()+1));
			
			this.SetValue(attr, value);
		} else if (this.Copy(command, 0,7).equals("remove ")) {
			// The rest of the command is passed to Query, so the object id comes from an attribute
			// (for example "remove var.target"). Only the first object with that ID is removed,
			// and the search cache is not touched here, unlike in Remove.
			int idx = this.StrToInt(this.Query(this.Delete(command, 0, 7)));
			int z,v;
			v = -1;
			for (z=0; z<=this.Objects().size()-1; z++) {
				if (this.Objects().get(z).ID()==idx) {
					v = z;
					break;
				}
			}
			if (v >= 0 && v < this.Objects().size())
				this.Objects().remove(v);
		} else if (this.Copy(command, 0,6).equals("event ")) {
			// The event name is the text before the first space and the rest is its description.
			// With no space the whole text serves as both, and the event has no source object.
			String s = this.Delete(command, 0, 6);
			String nm;
			if (this.Pos(' ', s)>-1) {
				nm = this.Copy(s,0,this.Pos(' ', s));
				s = this.Delete(s, 0, (this.Length(nm)+1));
			} else
				nm = s;
			new imEvent(null,null,nm,s,new imParamArray());
		} else if (this.Copy(command,0,9).equals("foreach (")) {
			String body;
			String criteria;
			
			body = this.Delete(command, 0, 9);
			criteria = this.Copy(body, 0, this.Pos(") ", body));
			body = this.Delete(body, 0, (this.Length(criteria)+2));

			imObjectArray matches = this.MatchingObjects(criteria);
			for (int z = 0; z<matches.size(); z++) {
				matches.get(z).ExecCommand(body);
			}
		}
		
				
		return result;
		
	}
	/**
	 * Runs the text of each element child of the node at path, in document order, as a command;
	 * whitespace #text nodes are skipped. A missing path does nothing.
	 */
	public void runActions(String path) {
		Node n = Config().Exists(path);
		if (n != null) {
			Node child = n.getFirstChild();;
			while (child != null) {
				if (child.getNodeName().equals("#text")) { child=child.getNextSibling(); continue; }
				String command = child.getTextContent();
				if(!this.ExecCommand(command)) {
					break;
				}
				child = child.getNextSibling();
			}
		}
		
	}
	/**
	 * For each element under polling_triggers, every condition child must Eval true, and checking
	 * stops at the first false one; then the trigger's actions run. A trigger with no conditions
	 * node runs nothing, while an empty conditions node leaves r true, so its actions run.
	 */
	public void runPollingTriggers() {
		Node n = Config().Exists("polling_triggers");
		if (n != null) {
			Node child = n.getFirstChild();
			while (child != null) {
				if (child.getNodeName().equals("#text")) { child=child.getNextSibling(); continue; }
				boolean r = true;
				Node conditions = Config().Exists("polling_triggers."+child.getNodeName()+".conditions");
				if (conditions!=null) {
					Node test = conditions.getFirstChild();
					while (test != null && r) {
						if (test.getNodeName().equals("#text")) { test=test.getNextSibling(); continue; }
						boolean rr = this.Eval(test.getTextContent());
						if (r && rr)
							r = true;
						else 
							r = false;
						test = test.getNextSibling();
					}
					if (r) {
						this.runActions("polling_triggers."+child.getNodeName()+".actions");
					}
				}
				
				child = child.getNextSibling();
			}
		}
	}
	/**
	 * Same AND-of-conditions scheme as runPollingTriggers, under the triggers node; StartTurn
	 * calls it at the start of each turn.
	 */
	public void runTriggers() {
		Node n = Config().Exists("triggers");
		if (n != null) {
			Node child = n.getFirstChild();
			while (child != null) {
				if (child.getNodeName().equals("#text")) { child=child.getNextSibling(); continue; }
				boolean r = true;
				Node conditions = Config().Exists("triggers."+child.getNodeName()+".conditions");
				if (conditions!=null) {
					Node test = conditions.getFirstChild();
					while (test != null && r) {
						if (test.getNodeName().equals("#text")) { test=test.getNextSibling(); continue; }
						boolean rr = this.Eval(test.getTextContent());
						if (r && rr)
							r = true;
						else 
							r = false;
						test = test.getNextSibling();
					}
					if (r) {
						this.runActions("triggers."+child.getNodeName()+".actions");
					}
				}
				
				child = child.getNextSibling();
			}
		}
	}
	
	/**
	 * Difference of the getTime values divided by 1000 with integer division, so 2999 becomes 2.
	 */
	public long getIdleTime() {
		TDateTime now = new TDateTime();
		long result = (now.getTime()-fLastStartTurn.getTime())/1000L;
		return result;
	}
	public long getGameTime() {
		TDateTime now = new TDateTime();
		long result = (now.getTime()-fLevelStart.getTime())/1000L;
		return result;
	}
	/**
	 * True when any object matches destination=true.
	 */
	public boolean getAutopilot() {
		boolean result = false;
		imObjectArray o = MatchingObjects("destination=true");
		if (this.Length(o)>0)
			result = true;
		return result;
	}
	/**
	 * score, credit and lives parse the value as a double and round it before their setters, so
	 * setScore's multiplier and the events still apply. var.name stores into the level vars. Any
	 * other attribute is ignored.
	 */
	public void SetValue(String attribute, String value) {
		if (attribute.equals("score"))
			setScore(P.Round(P.StrToDouble(value)));
		else if (attribute.equals("credit"))
			setPowerupCredit(P.Round(P.StrToDouble(value)));
		else if (attribute.equals("lives"))
			setLives(P.Round(P.StrToDouble(value)));
		else if (attribute.equals("gamestate"))
			setGameState(value);
		else if (attribute.equals("music"))
			setMusic(value);
		else if (attribute.equals("background"))
			setMapBackground(value);
		else {
			if (this.Copy(attribute, 0,4).equals("var.")) {
				String s = P.Delete(attribute, 0, 4);
				Vars().setValue(s, value);
			}
		}
	}
	/**
	 * Splits on spaces into attribute, comparator and boolean stacks, and evaluates groups in
	 * parentheses recursively into the result stack. Every comparison runs before any boolean
	 * operator, each popping from the right end. In "a eq b and c eq d", "c eq d" is tested first.
	 * Quoted operands cannot hold spaces, because a space always ends a token.
	 */
	public boolean Eval(String expression) {
		String operand = "";
		imStack attributes = new imStack();
		imStack comparitors = new imStack();
		imStack results = new imStack();
		imStack bool = new imStack();
		
		expression = this.Trim(expression);
		
		// A single bare word becomes a test against "true". Example: "running" becomes running eq
		// "true", which holds while the game state is "running".
		if (expression.indexOf(' ')==-1 && expression.indexOf('(')==-1)
			expression += " eq \"true\"";
		
		boolean err = false;
		for (int z = 0; z<expression.length() && !err; z++) {
			switch (expression.charAt(z)) {
			// A space ends the token, which goes on the comparator, boolean or attribute stack by
			// its text; an empty token from repeated spaces is dropped.
			case ' ':
				if (operand.equals("eq") || operand.equals("ne") || operand.equals("lt") || operand.equals("gt")) {
					comparitors.Push(operand);
				} else if (operand.equals("and") || operand.equals("or") || operand.equals("not")) {
					bool.Push(operand);
				} else if (!operand.equals(""))
					attributes.Push(operand);
				operand = "";
				break;
			// A parenthesis opens a group only at the start of a token; inside a token it is kept
			// as text. The scan counts depth to find the matching ')' and z then jumps past it.
			case '(':
				if (operand.equals("")) {
					
					int bc = 1;
					int c = z;
					while (bc > 0 && c<expression.length()) {
						c++;
						if (expression.charAt(c) == '(')
							bc++;
						if (expression.charAt(c) == ')') 
							bc--;
					}
					
					// Takes the text between the parentheses. Example: for "(a eq b)" with z=0 and
					// c=7, Copy(expression,1,6) gives "a eq b".
					String subexpr = this.Copy(expression, z+1, (c-z)-1);
					results.Push(new Boolean(this.Eval(subexpr)));
					
					z=c;
				} else 
					operand += expression.charAt(z);
				break;
			default:
				operand += expression.charAt(z);
				break;
			}
		}
		if (!operand.equals("")) {
			if (operand.equals("eq") || operand.equals("ne") || operand.equals("lt") || operand.equals("gt")) {
				comparitors.Push(operand);
			} else if (operand.equals("and") || operand.equals("or")) {
				bool.Push(operand);
			} else 
				attributes.Push(operand);
			operand = "";
		}

		while (comparitors.Count()>0) {
			operand = comparitors.Pop();
			// A comparator with fewer than two operands makes the whole expression false.
			if (attributes.Count()<2) {
				return false;
			}
			String a2 = attributes.Pop();
			String a1 = attributes.Pop();
			String e1,e2;
			
			// A leading double quote marks a literal that is compared without Query; other
			// operands are looked up by Query.
			if (a1.charAt(0)=='\"') {
				a1 = P.Delete(a1, 0, 1);
				a1 = P.Delete(a1, P.Length(a1)-1, 1);
				e1 = a1;
			} else
				e1 = this.Query(a1);
			
			if (a2.charAt(0)=='\"') {
				a2 = P.Delete(a2, 0, 1);
				a2 = P.Delete(a2, P.Length(a2)-1, 1);
				e2 = a2;
			} else
				e2 = this.Query(a2);
			
			if (operand.equals("eq")) {
				results.Push(new Boolean(e1.equals(e2)));
			} else if (operand.equals("ne")) {
				results.Push(new Boolean(!e1.equals(e2)));
			} else if (operand.equals("lt")) {
				// For lt and gt, a "(null)" value (a missing config. entry) or an empty one (an
				// unset var.) counts as 0, and both sides are parsed as ints, decimals truncated.
				if (e1.equals("(null)"))
					e1 = "0";
				if (e2.equals("(null)"))
					e2 = "0";
				results.Push(new Boolean(
						this.StrToInt(e1)<this.StrToInt(e2)));
			} else if (operand.equals("gt")) {
				if (e1.equals("(null)"))
					e1 = "0";
				if (e2.equals("(null)"))
					e2 = "0";
				results.Push(new Boolean(
						this.StrToInt(e1)>this.StrToInt(e2)));
			} 
		}
		// and/or need two results and not needs one, or the expression is false. Operators apply
		// from the rightmost one leftwards.
		while (bool.Count()>0) {
			operand = bool.Pop();
			if (operand.equals("or") || operand.equals("and")) {
				if (results.Count()<2) 
					return false;
				boolean r2 = results.PopBoolean();
				boolean r1 = results.PopBoolean();
				if (operand.equals("or"))
					results.Push(new Boolean(r1 || r2));
				else if (operand.equals("and"))
					results.Push(new Boolean(r1 && r2));
			}
			if (operand.equals("not")) {
				if (results.Count()<1) 
					return false;
				results.Push(new Boolean(!results.PopBoolean()));
			}
		}
		
		boolean result = results.PopBoolean();
		return result;
	}
	/**
	 * Arithmetic evaluator for "set" values. Spaces are ignored, and operators are applied from
	 * the right end leftwards with no precedence, so "2*3+4" computes 3+4 first and gives 14.
	 * Operands starting with @ are expanded. "(null)" and "" count as 0, and results are doubles
	 * turned into strings.
	 */
	public String EvalExpr(String expression) {
		String operand = "";
		imStack summands = new imStack();
		imStack operators = new imStack();
		
		expression = this.Trim(expression);
		
		boolean err = false;
		for (int z = 0; z<expression.length() && !err; z++) {
			switch (expression.charAt(z)) {
			case ' ':
				break;
			case '(':
				if (operand.equals("")) {
					
					// Same depth scan as in Eval; the group's result string is pushed as one
					// operand.
					int bc = 1;
					int c = z;
					while (bc > 0 && c<expression.length()) {
						c++;
						if (expression.charAt(c) == '(')
							bc++;
						if (expression.charAt(c) == ')') 
							bc--;
					}
					
					String subexpr = this.Copy(expression, z+1, (c-z)-1);
					summands.Push(this.EvalExpr(subexpr));
					
					z=c;
				} else 
					operand += expression.charAt(z);
				break;
			// Any of these four characters ends the current operand and is stacked as an operator.
			case '+':
			case '-':
			case '/':
			case '*':
				if (!operand.equals("")) {
					summands.Push(operand);
					operand = "";
				}
				operators.Push(""+expression.charAt(z));
				break;
			default:
				operand += expression.charAt(z);
				break;
			}
		}
		if (!operand.equals(""))
			summands.Push(operand);
		
		while (operators.Count()>0 && !err) {
			String op = operators.Pop();
			// When an operator lacks two operands, evaluation stops and the top operand left is
			// returned.
			if (summands.Count()<2) {
				err = true;
				continue;
			}
			String s2 = summands.Pop();
			// @ operands are expanded only when an operator uses them; a lone operand is expanded
			// by the final PreParse.
			if (s2.charAt(0) == '@')
				s2 = this.PreParse(s2);
			if (s2.equals("(null)"))
				s2 = "0";
			String s1 = summands.Pop();
			if (s1.charAt(0) == '@')
				s1 = this.PreParse(s1);
			if (s1.equals("(null)"))
				s1 = "0";
			switch (op.charAt(0)) {
			case '+':
				summands.Push(this.StrToFloat(s1)+this.StrToFloat(s2));
				break;
			case '-':
				summands.Push(this.StrToFloat(s1)-this.StrToFloat(s2));
				break;
			case '*':
				summands.Push(this.StrToFloat(s1)*this.StrToFloat(s2));
				break;
			case '/':
				summands.Push(this.StrToFloat(s1)/this.StrToFloat(s2));
				break;
			}
		}
		// The final PreParse also expands a lone @name, so "set var.x @level" copies the level
		// value.
		return this.PreParse(summands.Pop());
	}
	
	private double StrToFloat(String str) {
		return P.StrToFloat(str);
	}
	/**
	 * Number of objects matching behaviour=enemy; the null caller removes nothing.
	 */
	public int Kennel() {
		return this.ObjectsOfType("behaviour=enemy", null).size();
	}
	/**
	 * Only foodfrenzy and endurance count down: Clock minus game seconds, never below 0. Example:
	 * a Clock of 60 at 45 s gives 15, and at 70 s gives 0. Other modes give 0.
	 */
	public int timeLeft() {
		return (this.getMode().equals("foodfrenzy") || this.getMode().equals("endurance")) 
				&& ( this.Clock-(int)this.getGameTime()) > 0 ? 
				this.Clock-(int)this.getGameTime() : 0;
	}
	/**
	 * Whole seconds until critterSleepUntil, and 0 once it has passed.
	 */
	public int sleepTimeLeft() {
		long epoch = System.currentTimeMillis();
		long until = this.critterSleepUntil;
		long diff = (until-epoch)/1000L;
		return (diff>0) ? (int) diff : 0;
	}
	/**
	 * Maps a script attribute name to its string value; an unknown name gives "".
	 */
	public String Query(String attribute) {
		String result = "";
		if (attribute.equals("sleeptime")) 
			result = Integer.toString(this.getGenerator().getSleepTimeMS());
		else if (attribute.equals("scorelist"))
			result = getScoreList();
		else if (attribute.equals("title"))
			result = this.Title();
		else if (attribute.equals("level"))
			result = this.Level();
		else if (attribute.equals("score"))
			result = this.IntToStr(this.Score());
		else if (attribute.equals("kennel"))
			result = this.IntToStr(this.Kennel());
		else if (attribute.equals("solution_cost"))
			result = this.IntToStr(this.getSolutionCost());
		else if (attribute.equals("lives"))
			result = this.IntToStr(this.Lives());
		else if (attribute.equals("credit"))
			result = this.IntToStr(getPowerupCredit());
		else if (attribute.equals("mode"))
			result = this.getMode();
		else if (attribute.equals("timeleft")) {
			// In timed modes this is the countdown. In standard mode it is the enemy sleep
			// seconds, or "" once they are awake.
			if (this.getMode().equals("endurance")) {
				result = Integer.toString(timeLeft());
			} else if (this.getMode().equals("foodfrenzy")) {
				result = Integer.toString(timeLeft());
			} else if (this.getMode().equals("standard")) {
				if (sleepTimeLeft()>0) {
					result = Integer.toString(sleepTimeLeft());
				} else
					result = "";
			} else
				result = "";
		} else if (attribute.equals("gamestate"))
			result = this.GameState();
		else if (attribute.equals("gametime"))
			result = this.IntToStr((int) this.getGameTime());
		else if (attribute.equals("mapdata"))
			result = this.MapData();
		else if (attribute.equals("width"))
			result = this.IntToStr(this.Width());
		else if (attribute.equals("height"))
			result = this.IntToStr(this.Height());
		else if (this.Copy(attribute, 0,7).equals("config.")) {
			// Missing config entries read as "(null)", which Eval and EvalExpr treat as 0 in
			// arithmetic.
			String s = this.Delete(attribute, 0,7);
			result = this.Config().getContentWithDefault(s, "(null)");
		} else if (this.Copy(attribute, 0,4).equals("var.")) {
			// Gives the stored var value only when it is non-empty, otherwise "".
			String s = this.Delete(attribute, 0,4);
			if (!Vars().getValue(s).equals(""))
				result = Vars().getValue(s);
		} else if (attribute.equals("music")) {
			result = this.Music();
		} else if (attribute.equals("background")) {
			result = this.MapBackground();
		} else if (attribute.equals("running")) {
			result = "false";
			if (this.Running())
				result = "true";
		} else if (attribute.equals("demomode")) {
			result = "false";
			if (this.isDemoMode())
				result = "true";
		} else if (attribute.equals("idletime")) {
			result = this.IntToStr((int) this.getIdleTime());
		} else if (attribute.equals("music")) 
			result = this.Music();
		else if (attribute.equals("background"))
			result = this.MapBackground();
		else if (attribute.equals("difficulty"))
			result = this.getDifficulty();
		else if (attribute.equals("coin"))
			result = this.CoinFlip();
		return result;
	}
	/**
	 * True only when the game state is exactly "running".
	 */
	public boolean Running() {
		boolean result = true;
		if (!this.GameState().equals("running"))
			result = false;
		return result;
	}
	/**
	 * Builds a level_start event from the first object and, on boss levels, a second event named
	 * boss_level_start_ followed by the generator's biggest dog. A generator must be set first.
	 */
	public void startLevel() {
		
		new imEvent(
				this.Objects().get(0),
				null,
				"level_start",
				"Level has started!",
				"map",
				new imParamArray()
		);
		
		if (generator.isBossLevel()) {
			new imEvent(
					this.Objects().get(0),
					null,
					"boss_level_start_"+generator.getBiggestDog(),
					"Level has started!",
					"map",
					new imParamArray()
			);
		}
		
	}
	
	/**
	 * Runs one object per call and moves fIdx to the next. An active object (not inert, not idle)
	 * executes its action. An idle, non-inert object loses tiredness, and an idle hero runs its
	 * polling triggers at most every 250 ms. The object is flagged as current player only during
	 * its slice.
	 */
	public void ProcessTimeSlice(JunkyardController cont) {

		imObject o = Objects().get(fIdx);
		o.setCurrentPlayer(true);
		setCurrentPlayer(o);

		if (!o.isInert() && !o.isIdle()) {
			o.ExecuteAction();

			if (o.Behaviour().equals("hero")) {
				fLastStartTurn = new TDateTime();
				
				// Estimate the real frame rate from the frames taken by completed hero moves
				if (o.getMoveComplete() && o.getDestination()) {
					// After discard+maxSamples (3+5=8) counted samples, the 5 kept values are
					// averaged and sent through updateFPS only when the average differs from
					// actualFPS. The count stops there, so each later completed move sends the
					// same average again.
					if (sampleCount>=maxSamples+discard) {
						float t=0;
						for (float f:fps)
							t+=f;
						float r = t/maxSamples;
						if (actualFPS!=r) {
							cont.gamescreen.updateFPS(r);
						}
					} else {
						// Frames shown since the previous completed hero move.
						long nowf = cont.gamescreen.getFrameCount();
						
						long diff = nowf-lastFrameCount;
						lastFrameCount = nowf;
						
						// The first discard samples only advance the counter, though
						// lastFrameCount is still updated so later differences stay correct.
						if (sampleCount<discard) {
							sampleCount++;
						} else 
						if (diff!=0 && sampleCount>=discard && o.getMsForMove()/diff>0 && o.getMsForMove()/diff<60) {
							float mfps = (float) (1000L/(o.getMsForMove()/diff));
							fps[sampleCount-discard] = mfps;
							sampleCount++;
						}
					}
				}
			}
		} else if (!o.isInert() && o.isIdle()) { 
			o.decreaseTiredness();
			if (o.Behaviour().equals("hero")) {
				if ((System.currentTimeMillis()-lastPoll)>250) {
					o.runPollingTriggers();
					lastPoll = System.currentTimeMillis();
				}
			}
		} else
			L.d("Skipping inert or IDLE character "+o.Name());
		 
		// Hook for subclasses; it does nothing here.
		this.updateProtagonist(o);

		setCurrentPlayer(o);
		o.setCurrentPlayer(false);
		
		// Wrapping to 0 ends a full pass over the objects, and checkTransientAvailability runs
		// once per pass.
		fIdx++;
		if (fIdx>=Objects().size()) {
			fIdx = 0;
			this.checkTransientAvailability();
		}
	}
	/**
	 * Hook called at the end of each full pass in ProcessTimeSlice.
	 */
	protected void checkTransientAvailability() {
	}
	/**
	 * Turn-based path. When no object has moves left, a new turn starts first. The object at fIdx
	 * runs its triggers as current player while it has moves; otherwise the index advances, and
	 * going past the end starts a new turn, which resets fIdx.
	 */
	public void Process() {
		if (MovesLeft()==0)
			StartTurn();
		imObject o = Objects().get(fIdx);
		if (o.MovesLeft() > 0) {
			fLastStartTurn = new TDateTime();
			o.setCurrentPlayer(true);
			fCurrentPlayer = o;
			o.runTriggers();
			o.setCurrentPlayer(false);
			this.setCurrentPlayer(null);
		} else {
			fIdx++;
			if (fIdx>=Objects().size())
				this.StartTurn();	
		}
	}
	
	/**
	 * Resets the index, starts a turn for each object, and then runs the map-level triggers.
	 */
	public void StartTurn() {
		fIdx = 0;
		for (int c=0;c<=Objects().size()-1; c++) {
			imObject o = Objects().get(c);
			o.StartTurn();
		}
		this.runTriggers();
	}
	/**
	 * Sum of every object's remaining moves.
	 */
	public int MovesLeft() {
		int result = 0 ;
		for (int c=0;c<=Objects().size()-1; c++) {
			imObject o = Objects().get(c);
			result += o.MovesLeft();
		}
		return result;
	}
	/**
	 * Filters the criteria matches down to those at exactly (X,Y).
	 */
	public imObjectArray ObjectsAtPosition(int X, int Y, String ObjType, imObject Caller) {
		imObjectArray shortList = MatchingObjects(ObjType);
		imObjectArray result = new imObjectArray();
		for (int c=0;c<=shortList.size()-1;c++) {
			imObject o = shortList.get(c);
			if (o.X()==X && o.Y()==Y) {
				result.add(o);
			}
		}
		return result;
	}
	/**
	 * Cache matches for the criteria, with Caller removed when given.
	 */
	public imObjectArray ObjectsOfType(String ObjType, imObject Caller) {
		imObjectArray result = getSearchCache().getMatch(ObjType);
		if (Caller != null)
			result.remove(Caller);
		return result;
	}
	/**
	 * Reads score.<level> from the score file; an empty value counts as 0.
	 */
	public int HighScoreForLevel(String level) {
		String sc = this.fScoreFile.getValue("score."+level);
		if (sc.equals(""))
			sc = "0";
		int result = this.StrToInt(sc);
		return result;
	}
	/**
	 * Stores the score only when no key file is set and it beats the stored best for the level.
	 */
	public void CheckUpdateScore(String level, int score) {
		if (this.KeyFile().equals("") && this.HighScoreForLevel(level) < score)
			fScoreFile.setValue("score."+level,this.IntToStr(score));
	}
	public void PreGenerate() {
		// Override to specify code to run before the map is generated.
	}
	public void PostGenerate() {
		// Override to specify code to run after the map is generated.
	}

	public void sortObjects() {
		this.Objects().sort();
		
	}
	
	/**
	 * Order matters: the timer, cache, level vars, event log and current player are reset first.
	 * The old score file is saved and then reread, and on the first run a new one unlocks 1a.
	 * global.xml loads before the level, so level entries are read on top of it. Text starting
	 * with '<' is level XML, and anything else is a file path.
	 */
	public void Load(String Xml) {
	    this.resetTransientTimer();
		
		getSearchCache().clear();
		
		this.fVars = new OGDLDocument();
		this.fEventLog.Empty();
		this.setCurrentPlayer(null);
		
		if (fScoreFile!=null)
			OGDLDocument.WriteOGDLFile("config/score.dat", fScoreFile);

		File f = new File("config/score.dat");
		if (f.exists())
			fScoreFile = OGDLDocument.ReadOGDLFile("config/score.dat");
		else {
			fScoreFile = new OGDLDocument();
			fScoreFile.setValue("unlocked.1a", "yes");
		}

		fObjects = new imObjectList(this);
		fConfig = new TConfig();
		
		fConfig.Load("config/global.xml");
		
		if (Xml.charAt(0)=='<')
			fConfig.LoadString(Xml);
		else 
			fConfig.Load(Xml);
		
		int r, c, maxc;
		r = 1;
		maxc = 0;
		
		// Clock stays -1 unless the mode is timed; the clock entry then gives the seconds, 60 by
		// default.
		Clock = -1;
		String mode = fConfig.getContentWithDefault("mode", "standard");
		fMode = mode;
		if (this.getMode().equals("foodfrenzy") || this.getMode().equals("endurance")) {
			Clock = Integer.parseInt(this.fConfig.getContentWithDefault("clock", "60"));
		} 
		
		
		String kf = Config().getAttributeWithDefault("demo", "keyfile", "");
		setKeyFile(kf);
		
		String map_txt = "";
		Node j = Config().Exists("level.map");
		if (j != null) {
			// The appended newline makes sure the last map row is processed.
			map_txt = j.getTextContent()+"\n";
		}
		if (!map_txt.equals("")) {
			
			String line = "";
			for (char inch:map_txt.toCharArray()) {
				// CR counts as a line break, so CRLF gives one row followed by a skipped blank
				// line. Spaces and tabs are dropped and take no column.
				if (inch=='\r') inch='\n';
				
				switch (inch) {
					case ' ' :
					case '\t' :
					break;
					case '\n' :
						if (!line.equals("")) {
							// Columns and rows start at 1, and maxc keeps the widest row. A
							// character with no characters.symbol_<ch> entry creates no object but
							// still takes a column.
							c = 1;
							for (char ch:line.toCharArray()) {
								if (c>maxc)
									maxc = c;
								
								
								String charPath = "characters.symbol_"+ch;
								if (this.Config().Exists(charPath)!=null) {
									imObject o = this.Objects().Add();
									// The object's config file is the config attribute, replaced
									// by config_<difficulty> when that is set, for example
									// config_hard.
									String filename = this.Config().getAttribute(charPath, "config");
									String alt = this.Config().getAttributeWithDefault(charPath, "config_"+this.getDifficulty(), "");
									if (!alt.equals(""))
										filename = alt;
									o.Init(filename,kf);
									o.setX(c);
									o.setY(r);
									o.setAX(c);
									o.setAY(r);
									o.setSymbol(ch);
									o.setMap(this);
									o.debug();
									
									// In foodfrenzy each hero gets a catnip object on its own
									// cell.
									if (o.Behaviour().equals("hero") && this.getMode().equals("foodfrenzy")) {
										imObject jj = this.Objects().Add();
										jj.Init("config/characters/catnip.xml",kf);
										jj.setX(c);
										jj.setY(r);
										jj.setAX(c);
										jj.setAY(r);
										jj.setSymbol('N');
										jj.setMap(this);
										jj.debug();
									}
									
									// Exits on an edge face inward: x=1 faces east, x=16 faces
									// west, y=1 faces south.
									if (o.Behaviour().equals("exit")) {
										if (o.X()==1)
											o.setOrientation('E');
										else if (o.X()==16)
											o.setOrientation('W');
										else if (o.Y()==1)
											o.setOrientation('S');
									}
									
									// Override XML is loaded on top of the object's config, and
									// Learn is called after it.
									String o_xml = this.Config().getContentWithDefault("characters.symbol_"+ch+"_override", "");
									if (!o_xml.equals("")) {
										o.Config().LoadString(o_xml);
										o.Learn();
									}

									// Non-neutral objects face toward cell (8,4) along the axis
									// with the larger distance, with ties going horizontal.
									// Example: at (2,7) dx=6 beats dy=3, so the sign of DX picks W
									// or E.
									if (!o.Alignment().equals("neutral")) {
										int dx = Math.abs(8-o.X());
										if (Math.abs(4-o.Y())>dx) {
											if (new imDirection(o.X(), o.Y(), 8, 4).DY<0)
												o.setOrientation('N');
											else
												o.setOrientation('S');
										} else {
											if (new imDirection(o.X(), o.Y(), 8, 4).DX<0)
												o.setOrientation('W');
											else
												o.setOrientation('E');
										}
									}
									
									// Any per-symbol script runs as actions on the object after
									// its setup.
									if (this.Config().Exists("characters.symbol_"+ch+"_script")!= null) {
										o.runActions("characters.symbol_"+ch+"_script");
									}
									
								}								
								c++;
							}
							
							r++;
							line = "";
						}
						
						break;
					default:
						line += inch;
					break;
				}
			}			
						
			// Music is set directly with no event, while the background goes through its setter
			// and builds an event.
			fMusic = Config().getContentWithDefault("level.options.music", "");
			setTitle(Config().getContentWithDefault("level.title", "Unknown"));
			setMapBackground(Config().getContentWithDefault("level.options.background", ""));
			
			// Width is the widest row and height is the number of non-blank rows, since r ends one
			// past the last one.
			this.setWidth(maxc);
			this.setHeight(r-1);
			StartTurn();
				
			this.setGameState("running");
			this.fLevelStart = new TDateTime();
			
			
			// Recovery speed system
			String dognum = Integer.toString(this.Kennel());
			
			float v = (float) (StrToFloat(this.Config().getContentWithDefault("multipliers.recovery."+"num_"+dognum, "-1")));
			if (v==-1)
				v = (float) (StrToFloat(this.Config().getContentWithDefault("multipliers.recovery."+"default", "1")));
			if (!this.getMode().equals("standard"))
				v = (float) (StrToFloat(this.Config().getContentWithDefault("endurance.recovery", "1.0")));
			
			this.setEnemyRecoveryMult(v);
			
			// Hunger uses the same lookup as recovery, under multipliers.hunger and
			// endurance.hunger.
			v = (float) (StrToFloat(this.Config().getContentWithDefault("multipliers.hunger."+"num_"+dognum, "-1")));
			if (v==-1)
				v = (float) (StrToFloat(this.Config().getContentWithDefault("multipliers.hunger."+"default", "1")));
			if (!this.getMode().equals("standard"))
				v = (float) (StrToFloat(this.Config().getContentWithDefault("endurance.hunger", "1.0")));
			
			this.setEnemyHungerMult(v);
			
			// Sorted after all objects are added, so the round-robin order of fIdx follows the
			// sort.
			this.sortObjects();
	
		}
		
	}
	
	public String getMode() {
		return this.fMode;
	}
	
	/**
	 * The next transient is due no earlier than one second from now.
	 */
	protected void resetTransientTimer() {
	    this.nextTransient = System.currentTimeMillis()+(1000L);        

	}
	
	
	/**
	 * Text of the config node at that path, or "".
	 */
	public String GetResourceAsString(String resource) {
		String result = "";
		Node n = Config().Exists(resource);
		if (n!=null)
			result = n.getTextContent();
		return result;
	}
	/**
	 * Values 0 to 49 give tails and 50 to 99 give heads, so the odds are even.
	 */
	public String CoinFlip() {
		String result;
		if (Random(100)>=50)
			result = "heads";
		else
			result = "tails";
		return result;
	}

	
	public imEventNotifier dispatcher() {
		return fEN;
	}

	/**
	 * Map events are only logged here.
	 */
	@Override
	public void imEventHandler(imEvent event) {

		L.d("MAP Received event: "+event.Name());

	}
	/**
	 * Replaces the notifier, so later dispatches go to the new receiver.
	 */
	public void setEventReceiver(imEventResponder er) {
		fEN = new imEventNotifier(er);
	}


	public void Dump() {
	}
	/**
	 * Builds a CRLF-ended row for each grid row with '.' for empty cells. A later check overwrites
	 * an earlier one, so a visible good object shows over evil, and evil over neutral. Only the
	 * first object in each list is looked at.
	 */
	public void DumpPretty() {
		fMapData = "";
		for (int r=1; r<=this.Height(); r++) {
			for (int c=1;c<=this.Width(); c++) {
				char ch='.';
				imObjectArray evil = ObjectsAtPosition(c,r,"alignment=evil", null);
				imObjectArray good = this.ObjectsAtPosition(c,r,"alignment=good", null);
				imObjectArray neutral = ObjectsAtPosition(c,r,"alignment=neutral", null);
				if (Length(neutral)>0 && neutral.get(0).getVisible() && neutral.get(0).Behaviour().equals("treasure"))
					ch = neutral.get(0).Symbol();
				else if (Length(neutral)>0 && neutral.get(0).getVisible() && neutral.get(0).Behaviour().equals("exit"))
					ch = neutral.get(0).Symbol();
				else if (Length(neutral)>0 && neutral.get(0).getVisible() && neutral.get(0).Behaviour().equals("obstruction"))
					ch = neutral.get(0).Symbol();
				else if (Length(neutral)>0 && neutral.get(0).getVisible())
					ch = neutral.get(0).Symbol();
				if (Length(evil)>0 && evil.get(0).getVisible())
					ch = evil.get(0).Symbol();
				if (Length(good)>0 && good.get(0).getVisible())
					ch = good.get(0).Symbol();
				fMapData += ch;
			}
			fMapData += "\r\n";
		}
	}

	/**
	 * Adds a gopher at cell (2,2), setting both actual and grid coordinates, with no key file.
	 */
	public void spawnTheGopher() {
		imObject gopher = this.Objects().Add();
		gopher.Init("config/characters/gopher.xml", "");
		gopher.setAX(2);
		gopher.setAY(2);
		gopher.setX(2);
		gopher.setY(2);
		
		return;
	}
	
	
	public int Length(imObjectArray x) {
		return x.size();
	}
	/**
	 * Each later check overwrites the cell character, so from lowest to highest the priority is
	 * exit, destroyable, enemy, treasure, good.
	 */
	public void Render() {
		fMapData = "";
		for (int r=1; r<=this.Height(); r++) {
			for (int c=1;c<=this.Width(); c++) {
				char ch='.';
				imObjectArray enemies = ObjectsAtPosition(c,r,"behaviour=enemy", null);
				imObjectArray heros = this.ObjectsAtPosition(c,r,"alignment=good", null);
				imObjectArray trash = this.ObjectsAtPosition(c,r,"destroyable=true", null);
				imObjectArray gold = this.ObjectsAtPosition(c,r,"behaviour=treasure", null);
				imObjectArray xit = this.ObjectsAtPosition(c,r,"behaviour=exit", null);
				if (Length(xit)>0 && xit.get(0).getVisible())
					ch = xit.get(0).Symbol();
				if (Length(trash)>0 && trash.get(0).getVisible())
					ch = trash.get(0).Symbol();
				if (Length(enemies)>0 && enemies.get(0).getVisible())
					ch = enemies.get(0).Symbol();
				if (Length(gold)>0 && gold.get(0).getVisible())
					ch = gold.get(0).Symbol();
				if (Length(heros)>0 && heros.get(0).getVisible())
					ch = heros.get(0).Symbol();
				fMapData += ch;
			}
			fMapData += "\r\n";
		}
	}
	/**
	 * Adds o, and then refreshes the search cache.
	 */
	public void Add(imObject o) {
		Objects().add(o);
		getSearchCache().refresh();
	}
	/**
	 * Finds the object by ID. The cache is cleared even when nothing was removed.
	 */
	public void Remove(imObject o) {
		int c = this.Index(o);
		if (c>=0)
			Objects().remove(c);
		getSearchCache().clear();
	}
	/**
	 * Matches by ID, not by reference; gives -1 when absent.
	 */
	public int Index(imObject o) {
		int result = -1;
		for (int c= 0;c<=Objects().size()-1;c++) {
			imObject p = Objects().get(c);
			if (p.ID()==o.ID()) {
				result = c;
				break;
			}
		}
		return result;
	}
	/**
	 * Scans the object list directly rather than the cache.
	 */
	public imObjectArray protagonists() {
		imObjectArray result = new imObjectArray();
		for (int c=0; c<=Objects().size()-1; c++) {
			imObject o = Objects().get(c);
			if (o.Alignment().equals("good"))
				result.add(o);
		}
		
		return result;
	}
	
	public boolean OnIntrRequired(imObject o) {
		return false;
	}
	public Object OnInputRequired() {
		return null;
	}
	/**
	 * Default input hook; it returns 'w'.
	 */
	public char OnInputRequired(imObject o) {
		return 'w';
	}
	public boolean isDemoMode() {
		return demoMode;
	}
	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}
	public imHiScoreTable getHiscore() {
		return hiscore;
	}
	public void setHiscore(imHiScoreTable hiscore) {
		this.hiscore = hiscore;
	}
	/**
	 * Keeps drawing cells from P.Random values plus 2 until no visible=true object is found there,
	 * then sets both actual and grid coordinates.
	 */
	public void Respawn(imObject o) {
		int nx = P.Random(14)+2;
		int ny = P.Random(7)+2;
		imObjectArray ob = this.ObjectsAtPosition(nx, ny, "visible=true", o);
		while (ob.size()>0) {
			nx = P.Random(14)+2;
			ny = P.Random(7)+2;
			ob = this.ObjectsAtPosition(nx, ny, "visible=true", o);
		}
		
		o.setAX(nx);
		o.setAY(ny);
		o.setX(nx);
		o.setY(ny);
	}
	/**
	 * The resource is cast to imGDXSprite and blinks with a 250 ms period for one second after the
	 * respawn.
	 */
	public void RespawnWithBlink(imObject o) {
		Respawn(o);
		if (o.Resource()!=null) {
			imGDXSprite spr = (imGDXSprite) o.Resource();
			spr.setBlinkMS(250);
			spr.setBlinkUntil(System.currentTimeMillis()+(1000L));			
		}
	}
	public boolean hasGopher() {
		return true;
	}
	public boolean hasTeleports() {
		return true;
	}
	public float getEnemyRecoveryMult() {
		return enemyRecoveryMult;
	}
	public void setEnemyRecoveryMult(float enemyRecoveryMult) {
		this.enemyRecoveryMult = enemyRecoveryMult;
	}
	
	private float enemyHungerMult = 1;
	private int fRetries=1;
	protected long nextTransient = 0L;
	
	public float getEnemyHungerMult() {
		return enemyHungerMult;
	}
	public void setEnemyHungerMult(float enemyHungerMult) {
		this.enemyHungerMult = enemyHungerMult;
	}
	public int getRetries() {
		return fRetries;
	}
	public void setRetries(int fRetries) {
		this.fRetries = fRetries;
	}
	/**
	 * Frame-rate scale against 25 fps; the starting 16 fps gives 25/16 = 1.5625.
	 */
	public float adjustmentFactor() {
		return (float)25/actualFPS;
	}
	public float getActualFPS() {
		return actualFPS;
	}
	public void setActualFPS(float actualFPS) {
		this.actualFPS = actualFPS;
	}
	public imStack fEventLog = new imStack();
	private float actualFPS = (float) 16.00;
	private int skip=2;
	private int maxSamples = 5;
	private int discard = 3;
	private int sampleCount = 0;
	private float[] fps = new float[maxSamples];
	
	public float getScoreMultiplier() {
		return scoreMultiplier;
	}
	public void setScoreMultiplier(float scoreMultiplier) {
		this.scoreMultiplier = scoreMultiplier;
	}
	private float scoreMultiplier=1;
	
	public int getLevelOffset() {
		return levelOffset;
	}
	public void setLevelOffset(int levelOffset) {
		this.levelOffset = levelOffset;
	}
	private int levelOffset=0;
	/**
	 * Reads difficulty.<level>.score and difficulty.<level>.level from the current config, so
	 * Config must be set. Example: "hard" reads difficulty.hard.score, with defaults 1.0 and 0.
	 */
	public void setDifficulty(String level) {
		this.setScoreMultiplier(Float.parseFloat(this.Config().getContentWithDefault("difficulty."+level+".score", "1.0")));
		this.setLevelOffset(Integer.parseInt(this.Config().getContentWithDefault("difficulty."+level+".level", "0")));
		this.fDifficulty = level;
	}
	public String getDifficulty() {
		return this.fDifficulty;
	}
	private String fDifficulty="easy";
	private int fIdx;
	/**
	 * Seconds allowed in timed modes, and -1 otherwise.
	 */
	private int Clock = -1;
	public int getClock() {
		return Clock;
	}
	public void setClock(int clock) {
		Clock = clock;
	}
	/**
	 * Level vars; Load replaces them. The session vars below are left alone by Load.
	 */
	private OGDLDocument fVars = new OGDLDocument();
	private int fScore = 0;
	private OGDLDocument fVarsSession = new OGDLDocument();
	private String fGameState;
	private imObjectArray fPlayerList;
	private char fNextHeroKey;
	
	public OGDLDocument getSessionVars() {
		return fVarsSession;
	}
	public void setSessionVars(OGDLDocument sessionVars) {
		this.fVarsSession = sessionVars;
	}
	
	private imUserVars userVars = new imUserVars(); 
	
	public imUserVars getUserVars() {
		return userVars;
	}
	public void setUserVars(imUserVars vars) {
		userVars = vars;
	}
	/**
	 * In demo mode writes go to the fake document, so real user vars stay untouched.
	 */
	public void setUserVar(String key, String value) {
		if (this.isDemoMode())
			fakeUserVars.setValue(key, value);
		else
			userVars.setValue(key, value);
	}
	public String getUserVar(String key) {
		return isDemoMode() ? fakeUserVars.getValue(key) : userVars.getValue(key);
	}
	
	public String getUserVarFake(String key) {
		return fakeUserVars.getValue(key);
	}
	public void setUserVarFake(String key,String value) {
		fakeUserVars.setValue(key, value);
	}
	public String getUserVarReal(String key) {
		return userVars.getValue(key);
	}
	public void setUserVarReal(String key,String value) {
		userVars.setValue(key,value);
	}
	protected OGDLDocument fakeUserVars = new OGDLDocument();
	/**
	 * Names posted through postAchievement since the last purge.
	 */
	private ArrayList<String> achievementCache = new ArrayList<>();
	/**
	 * On first use, any of the four achievement methods loads achievement.xml into aConfig. The
	 * name's id attribute and permanent attribute build the key achievement.perm.<id> or
	 * achievement.temp.<id>. Only the real store is read, whatever demoMode is, and a name with no
	 * id gives false.
	 */
	public boolean hasRealAchievement(imObject caller, String name) {
		boolean result = false;
		
		if (aConfig == null) {
			aConfig = new TConfig();
			aConfig.Load("config/achievement.xml");
		}
		
		String mappedId = aConfig.getAttributeWithDefault(name, "id", "");
		boolean perm = P.StrToBoolean(aConfig.getAttributeWithDefault(name, "permanent","false"));
		String prefix = "temp";
		if (perm)
			prefix = "perm";
		if (mappedId.length()!=0) {
			String v = getUserVarReal("achievement."+prefix+"."+mappedId);
			if (v!=null && v.equals("true"))
				result = true;
		}
			
		
		return result;
		
	}
	private TConfig aConfig = null;
	/**
	 * Same key scheme as hasRealAchievement, but demo mode reads the fake store.
	 */
	public boolean hasAchievement(imObject caller, String name) {
		boolean result = false;
		
		if (aConfig == null) {
			aConfig = new TConfig();
			aConfig.Load("config/achievement.xml");
		}
		
		String mappedId = aConfig.getAttributeWithDefault(name, "id", "");
		boolean perm = P.StrToBoolean(aConfig.getAttributeWithDefault(name, "permanent","false"));
		String prefix = "temp";
		if (perm)
			prefix = "perm";
		if (mappedId.length()!=0) {
			if (this.isDemoMode()) {
				String v = getUserVarFake("achievement."+prefix+"."+mappedId);
				if (v!=null && v.equals("true"))
					result = true;
			} else {
				String v = getUserVarReal("achievement."+prefix+"."+mappedId);
				if (v!=null && v.equals("true"))
					result = true;
			}
		}
			
		
		return result;
		
	}
	/**
	 * Does nothing in endurance mode. Otherwise it sets the key to "true" only when the
	 * achievement is not already held, and records the name once for purgeAchievements.
	 */
	public void postAchievement(imObject caller, String name) {
		if (this.getMode().equals("endurance"))
			return;
		
		if (aConfig == null) {
			aConfig = new TConfig();
			aConfig.Load("config/achievement.xml");
		}
		
		String mappedId = aConfig.getAttributeWithDefault(name, "id", "");
		boolean perm = P.StrToBoolean(aConfig.getAttributeWithDefault(name, "permanent","false"));
		String prefix = "temp";
		if (perm)
			prefix = "perm";
		if (mappedId.length()!=0 && !this.hasAchievement(caller, name))
			if (this.isDemoMode()) {
				setUserVarFake("achievement."+prefix+"."+mappedId, "true");
				if (!achievementCache.contains(name))
					achievementCache.add(name);
			} else {
				setUserVarReal("achievement."+prefix+"."+mappedId, "true");
				if (!achievementCache.contains(name))
					achievementCache.add(name);
			}
			
	}
	/**
	 * Sets the key to "false" only when hasAchievement is currently true, in the store chosen by
	 * demoMode.
	 */
	public void unpostAchievement(imObject caller, String name) {
		
		if (aConfig == null) {
			aConfig = new TConfig();
			aConfig.Load("config/achievement.xml");
		}
		
		String mappedId = aConfig.getAttributeWithDefault(name, "id", "");
		boolean perm = P.StrToBoolean(aConfig.getAttributeWithDefault(name, "permanent","false"));
		String prefix = "temp";
		if (perm)
			prefix = "perm";
		if (mappedId.length()!=0 && this.hasAchievement(caller, name))
			if (this.isDemoMode())
				setUserVarFake("achievement."+prefix+"."+mappedId, "false");
			else
				setUserVarReal("achievement."+prefix+"."+mappedId, "false");
			
	}
	public TriggerRunner getTriggy() {
		return triggy;
	}
	public void setTriggy(TriggerRunner triggy) {
		this.triggy = triggy;
	}
	public ObjectMatchCache getSearchCache() {
		return searchCache;
	}
	public void setSearchCache(ObjectMatchCache searchCache) {
		this.searchCache = searchCache;
	}
	private int stageFoodCollected = 0;
	private int stagePilePoints = 0;
	private int stageLivesLost = 0;
	
	/**
	 * Each matching object waits until now plus ms. critterSleepUntil drives sleepTimeLeft and the
	 * standard-mode timeleft query.
	 */
	public void sleepEnemies(String critter, long ms) {
		this.sleepMatch = critter;
		this.critterSleepUntil = System.currentTimeMillis()+ms;
		imObjectArray arr = this.MatchingObjects(critter);
		for (imObject o:arr) {
			o.setWaitUntilTime(System.currentTimeMillis()+ms);
		}
	}

	public ArrayList<String> getAchievementCache() {
		return achievementCache;
	}

	public void setAchievementCache(ArrayList<String> achievementCache) {
		this.achievementCache = achievementCache;
	}

	public int getPowerupCredit() {
		return powerupCredit;
	}

	public void setPowerupCredit(int powerupCredit) {
		this.powerupCredit = powerupCredit;
	}

	private int powerupCredit = 0;

	public int getStageFoodCollected() {
		return stageFoodCollected;
	}

	public void setStageFoodCollected(int stageFoodCollected) {
		this.stageFoodCollected = stageFoodCollected;
	}

	public int getStagePilePoints() {
		return stagePilePoints;
	}

	public void setStagePilePoints(int stagePilePoints) {
		this.stagePilePoints = stagePilePoints;
	}

	public int getStageLivesLost() {
		return stageLivesLost;
	}

	public void setStageLivesLost(int stageLivesLost) {
		this.stageLivesLost = stageLivesLost;
	}
	private int skipCounter = 0;

	public int getSkipCounter() {
		return skipCounter;
	}

	public void setSkipCounter(int skipCounter) {
		this.skipCounter = skipCounter;
	}
	public int getAchievementCount() {
		return achievementCount;
	}

	public void setAchievementCount(int achievementCount) {
		this.achievementCount = achievementCount;
	}
	private int achievementCount = 0;

	public long getCritterSleepUntil() {
		return critterSleepUntil;
	}

	/**
	 * Lowers any object's wait time that is later than the new deadline, so a shorter sleep wakes
	 * objects sooner; no wait time is raised.
	 */
	public void setCritterSleepUntil(long critterSleepUntil) {
		this.critterSleepUntil = critterSleepUntil;
		for (imObject o:this.Objects()) {
			if (o.getWaitUntilTime()>critterSleepUntil)
				o.setWaitUntilTime(critterSleepUntil);
		}
			
	}
	/**
	 * Unposts each cached name, taking them from the front, until the cache is empty.
	 */
	public void purgeAchievements() {
		while (this.getAchievementCache().size()>0) {
			String name = this.getAchievementCache().remove(0);
			this.unpostAchievement(null, name);
		}
	}
	/**
	 * Resets real user vars under achievement.temp. to "false"; the fake store is not touched.
	 */
	public void clearTempAchievements() {
		this.userVars.resetPrefix("achievement.temp.", "false");
		return;
	}
	private TConfig fConfig;
	/**
	 * Replaced by a new list on each Load.
	 */
	private imObjectList fObjects = new imObjectList(this);
	/**
	 * 16 by 9 until Load sets the size from the map text.
	 */
	private int fWidth = 16;
	private int fHeight = 9;
	/**
	 * Filled by Render and DumpPretty, and returned by MapData and the mapdata query.
	 */
	private String fMapData = "";
	
}
