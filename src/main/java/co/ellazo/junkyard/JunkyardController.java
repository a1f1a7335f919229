/*
 * Runs the game's screen flow as a state machine. Each call to checkState, once nextStateCheck has
 * passed, runs the handler for the current status; the handler does its work and sets the next
 * status, and often the next check time. After the asset checks it starts a demo. A real level
 * begins with zoom, achievement, token, end-stage and countdown overlays before PLAYING; in
 * standard mode losing goes through CAUGHT to a rewind, a reload or game over, and game over
 * returns to the demo. Overlays are XML nodes in TConfig files whose child elements
 * renderUICommand runs by type, while world events reach imEventHandler and run their configured
 * actions through an action queue. The controller also manages libGDX music and ambient tracks,
 * and saves and restores a game in progress through user variables prefixed inprogress.game.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * As an imEventResponder it receives world events in imEventHandler, and world.ProcessTimeSlice is
 * given this instance during play.
 */
public class JunkyardController implements imEventResponder {
	
	/**
	 * checkState has a branch for every value except PREPAREDEMO, RECYCLE, HISCORE and HELP; while
	 * status holds one of those four, checkState runs nothing.
	 */
	public enum GameStatus {
			ASSETCHECK, PREPAREDEMO, ELSEWHERE, VIDEO, PLAYING, PAUSED, CAUGHT, VICTORIUS, RECYCLE, REWIND, GAMEOVER, GAMEOVERWON, RESTART, PROMPT, HISCORE, CHECKPRESCREEN, PRESCREEN, PREPLAY, HELP, LC_ENDSTAGE, LS_ZOOM, LS_ACHIEVEMENTS, LS_TOKENS, LS_ENDSTAGE, LS_READY, LS_SET, LS_SET2, LS_GO, LS_SET3, COMPLETED, SKIP, QUITAD, EXIT	}
	
	/**
	 * Score at the start of the current level. gameInit zeroes it, and it is taken after any win
	 * bonus in handleStateVictorius and on resume. initReverse, a failed level and
	 * handleStateRestart put the world score back to it. saveGame stores it rather than the live
	 * score, so a resumed game restarts the level from its opening score.
	 */
	private int SOLScore;
	/**
	 * One-slot store for saveCurrentStatus and loadPreviousStatus; requestInput fills it before
	 * switching to PROMPT, and a second save overwrites the first.
	 */
	private GameStatus savedStatus;
	/**
	 * When true, handleStatePlaying runs a batch of time slices per check (more in kamikaze mode);
	 * when false it runs one slice per check.
	 */
	private boolean allAtOnce = true;
	
	/**
	 * Epoch milliseconds before which checkState runs no handler. Zero, or any past time, lets the
	 * next call proceed; handlers and waitstate or hold actions push it forward to pace the screen
	 * flow.
	 */
	private long nextStateCheck = 0;
	
	imGDXMap world;
	GameScreen gamescreen;
	
	/**
	 * Overlay configurations. ui and ach are reloaded by gameInit; zcfg, boss, endstage and
	 * complete are loaded lazily, the first time a handler finds them with no layers.
	 */
	public TConfig ui = new TConfig();
	public TConfig ach = new TConfig();
	public TConfig zcfg = new TConfig();
	public TConfig boss = new TConfig();
	public TConfig endstage = new TConfig();
	public TConfig complete = new TConfig();
	
	/**
	 * Score record built at game over; imEventHandler adds the typed player name to it when the
	 * hiscore.player input is posted.
	 */
	private imGameScore lasthi;
	
	/**
	 * Text-entry state for requestInput: inputString is shown with indicateCursor appended, and
	 * inputVariable becomes the message of the input_posted event that doneInput constructs.
	 */
	public String inputString = "";
	public String inputPrompt = "Enter value: ";
	public String inputVariable = "value";
	public long inputMaxLength = 100;
	public String indicateCursor = "";
	/**
	 * Holds the values imEventHandler reads for posted input, looked up by the same key as the
	 * event message (goto.level, hiscore.player).
	 */
	public OGDLDocument input = new OGDLDocument();
	
	/**
	 * Current link in an overlay chain of ui.<name> nodes; the chain advances once the current
	 * time reaches overlayDisplayedAt + overlayDisplayDuration.
	 */
	public String overlayName = "init";
	public long overlayDisplayedAt = 0;
	public long overlayDisplayDuration = 1000;
	/**
	 * Persisted through setMusicOn as the user variable music.enabled.
	 */
	public boolean musicOn = true;
	private Music music;
	/**
	 * currentMusic is the key of the playing track (a config resource key, or a file path after
	 * doVideoMusic), and "" once stopped; doMusicChange restarts only when the requested key
	 * differs. oldMusic keeps the world's track key from before a video so handleStateVideo can
	 * switch back.
	 */
	private String currentMusic, oldMusic;
	/**
	 * Both come from the interface config in gameInit; attempts is the per-level limit that
	 * handleStateCaught compares with world.Attempts().
	 */
	private int lives;
	private int attempts;
	/**
	 * Position in assetList during the asset check; initAssetCheck also uses it briefly as a fill
	 * counter before resetting it.
	 */
	private int assetIndex;
	private int tokensAwarded = 0;
	/**
	 * Keeps handleStateLSZoom from rendering its overlay more than once per zoom; cleared when the
	 * zoom completes.
	 */
	private boolean displayedZoomOverlay = false;
	/**
	 * Set in handleStatePreplay once get_ready has been shown, so the ready message fires once and
	 * the readytime wait can start.
	 */
	private boolean beeped;
	private boolean useAltRate = true;
	
	JunkyardRenderer renderer;
	private long lastRedrawMS = 100;
	
	/**
	 * Queue of event actions; a wait action delays its processing, not the state machine.
	 */
	private imEventActionQueue actionQueue = new imEventActionQueue();
	
	/**
	 * 5 * 60 * 1000 = 300000 ms. In demo mode, once this long has passed since lastGameEnd while
	 * PLAYING, checkDemoOverlay switches to the quit advert.
	 */
	private long maxDemoTime = 5 * 60 * 1000;
	/**
	 * Refreshed on every checked tick of real play and by prepareDemo, so the demo timeout counts
	 * from the end of the last real game.
	 */
	private long lastGameEnd = System.currentTimeMillis();
	private boolean kamikazeMode;
	
	/**
	 * Game time of the last endurance survival bonus; the bonus is added once whenever
	 * getGameTime() differs from it.
	 */
	private long lastSBonus;

	/**
	 * Highlights waiting for their time; checkDescriptiveOverlays fires and removes them, and
	 * handleStatePreplay will not start play while any remain.
	 */
	public ArrayList<Hilight> labels = new ArrayList<>();
	public GameStatus status = GameStatus.PLAYING;
	/**
	 * Epoch ms at which the current level's intro began; Hilight offsets and the readytime wait
	 * are measured from it.
	 */
	private long levelStart;
	
	/**
	 * zoomInSteps = 6000 / 40 = 150, so initDescriptiveMessages fades in with an increment of 1 /
	 * (150 * 0.6) = 1/90 per step.
	 */
	long zoomtime = 6000;
	private long readytime = 4000;
	private long preplaytime = zoomtime + readytime;
	int zoomInSteps = (int) (zoomtime / 40L);
	private Music ambient;
	/**
	 * Epoch ms the intro video overlay was last shown. 0 makes the next demo check show it at
	 * once; setting it to now at game over delays it a full timeBetweenIntros (2 * 60 * 1000 =
	 * 120000 ms).
	 */
	long lastIntroTime = 0;
	private long timeBetweenIntros = 2 * 60 * 1000;
	/**
	 * AmbientVolume is the ambient track's normal level and AmbientMusicVolume its lowered level
	 * while music plays; doAmbientChange sets them to the configured volume and half of it.
	 */
	private float AmbientVolume = 0.05f;
	private float AmbientMusicVolume = 0.025f;
	/**
	 * The files chosen for checking, and the validator that checks each one.
	 */
	private String[] assetList;
	private AssetValidator assetValidator;
	/**
	 * Resource key of the ambient track playing, or "" after doAmbientStop.
	 */
	private Object currentAmbient;

	/**
	 * Music stays on unless the stored music.enabled value is exactly "false"; a missing value
	 * keeps the default. initAssetCheck runs last and sets status to ASSETCHECK, replacing the
	 * PLAYING initial value, so the first due checks validate assets before the demo is prepared.
	 */
	public JunkyardController(imGDXMap world, GameScreen gs, JunkyardRenderer renderer) {
		this.world = world;
		this.gamescreen = gs;
		this.renderer = renderer;
		this.renderer.setController(this);
		String v = this.world.getUserVarReal("music.enabled");
		if (v != null && v.equals("false")) setMusicOn(false);
		initAssetCheck();
		
	}
	
	/**
	 * Zeroing both times makes the next overlay check see the chain as expired. That check does
	 * not render ui.<name> itself: it reads that node's next attribute and renders the node it
	 * names.
	 */
	public void setOverlay(String name) {  // Force a new overlay
		overlayName = name;
		overlayDisplayedAt = 0;
		overlayDisplayDuration = 0;
	}

	/**
	 * Fills the first six of size slots with fixed files and the rest with random picks from arr,
	 * which may repeat. size must be at least 6 or the fixed assignments overflow the array. With
	 * size 12, six fixed and six random files are checked.
	 */
	public String[] getRandomChecksumFiles(String[] arr, int size) {
		String[] poo = new String[size];
		poo[0] = "config/characters/tom.xml";
		poo[1] = "config/interface.xml";
		poo[2] = "config/levgen.xml";
		poo[3] = "config/global.xml";
		poo[4] = "sprites/64x64/tom1.png"; 
		poo[5] = "sounds/pile8.ogg";
		for (int i = 6; i < size; i++) {
			int idx = P.Random(arr.length);
			poo[i] = arr[idx];
		}
		return poo;
	}
	
	/**
	 * Validates one asset per call, since assetOk consumes one entry. With twelve entries, twelve
	 * checks pass before the thirteenth finds none left and prepares the demo. Any failed asset
	 * exits the application. Resetting lastIntroTime to 0 lets the first demo overlay check show
	 * the intro video straight away when music is on.
	 */
	public void handleStateAssetCheck() {
		if (assetsToCheck() == 0) {
			prepareDemo();
			lastIntroTime = 0;
			checkDemoOverlay();
			world.setSessionVars(new OGDLDocument());  // throw them away
		} else {
			boolean r = assetOk();
			if (!r) Gdx.app.exit();  // Exit the game
		}
	}
	
	/**
	 * Reached after a failed level. In real play it waits for the renderer's zoom, in demo mode it
	 * moves on at once, and then it continues the between-level flow at LS_ENDSTAGE.
	 */
	public void handleStateElsewhere() {
		if (world.isDemoMode() || renderer.zoomComplete()) {
			status = GameStatus.LS_ENDSTAGE;
			nextStateCheck = 0;
		}
	}

	/**
	 * Both overlays are rendered in this one call. The 3000 ms delay keeps the result on screen
	 * before the EXIT branch calls Gdx.app.exit(), unless a waitstate action in the second overlay
	 * sets nextStateCheck again.
	 */
	public void handleStateQuitAd() {
		renderUIOverlay(ui, "ui.advert");
		nextStateCheck = System.currentTimeMillis() + 3000;
		renderUIOverlay(ui, "ui.advertquit");
		status = GameStatus.EXIT;
	}

	public void handleStateExit() {
		Gdx.app.exit();
	}

	/**
	 * Outside demo mode status stays COMPLETED, so the difficulty-named overlay from complete.xml
	 * is rendered on every due check until one of its actions, such as gameover or restart,
	 * changes status.
	 */
	public void handleStateCompleted() {
		if (isDemoMode()) {
			status = GameStatus.VICTORIUS;
			nextStateCheck = 0;
		} else {
			if (complete.getLayerCount() == 0) complete.Load("config/complete.xml");
			renderUIOverlay(complete, world.getDifficulty());
		}
	}

	/**
	 * Entered from initDescriptiveMessages while the skip counter is positive on a non-boss level.
	 * Each pass decrements the counter and goes through VICTORIUS, which leads to the next level's
	 * initDescriptiveMessages and back here. For example, a counter of 3 skips three levels,
	 * unless a boss level ends the run: a boss level starts normally and the counter is then set
	 * to 0.
	 */
	public void handleStateSkip() {
		doMusicStop();
		world.setSkipCounter(world.getSkipCounter() -1);
		renderer.lookStandard();
		status = GameStatus.VICTORIUS;
		world.setClock(0);
		renderUIOverlay(ui, "messages.level_skip");
	}
	
	/**
	 * Non-boss levels go straight to VICTORIUS. On a boss level the bonus is (food × food_mult +
	 * pile points × pile_mult − lives lost × life_mult) / x, with integer division and a floor of
	 * 0; all values come from endstage.xml and default to 1. Example: x = 2, 10 food, 30 pile
	 * points and 2 lives lost give 38 / 2 = 19 coins. An x of 0 throws ArithmeticException.
	 */
	public void handleStateLevelComplete() {
		if (isDemoMode()) {
			status = GameStatus.VICTORIUS;
			nextStateCheck = 0;
		} else {
			if (!world.generator.isBossLevel()) {
				status = GameStatus.VICTORIUS;
				nextStateCheck = 0;
			} else {
				if (endstage.getLayerCount() == 0) endstage.Load("config/endstage.xml");
				int x = P.StrToInt(endstage.getContentWithDefault("x", "1"));
				int foodMult = P.StrToInt(endstage.getContentWithDefault("food_mult", "1"));
				int pileMult = P.StrToInt(endstage.getContentWithDefault("pile_mult", "1"));
				int lifeMult = P.StrToInt(endstage.getContentWithDefault("life_mult", "1"));
				int bonus = world.getStageFoodCollected() * foodMult + world.getStagePilePoints() * pileMult - world.getStageLivesLost() * lifeMult;
				int val = bonus/x;
				if (val < 0) val = 0;
				world.setPowerupCredit(world.getPowerupCredit() + val);
				tokensAwarded = val;
				nextStateCheck = 0;
				// Rendered before resetStageCounters so the overlay's @foodpoints, @trashpoints,
				// @lifepoints and @award texts show this stage's values.
				renderUIOverlay(endstage, "screen");
				// Level 120 leads to COMPLETED instead of the next level.
				if (gamescreen.getLevel() == 120) {
					status = GameStatus.COMPLETED;
				} else {
					status = GameStatus.VICTORIUS;
				}
				world.resetStageCounters();
			}
		}
	}

		/**
		 * Renders one overlay when the zoom starts and then waits for the renderer to finish
		 * zooming. In standard mode it walks the element children of months, skipping whitespace
		 * #text nodes, and renders the first whose inclusive level_lo..level_hi range holds the
		 * level; level_lo 13 and level_hi 24 match levels 13 through 24. Missing bounds default to
		 * 0, so such an entry matches only level 0. Other modes render the node named after the
		 * mode.
		 */
		public void handleStateLSZoom() {
			
			// On completion the achievement step starts with a fresh coin tally, and the fade
			// increment is set to 0.1 for the steps that follow.
			if (renderer.zoomComplete()) {				
				status = GameStatus.LS_ACHIEVEMENTS;
				nextStateCheck = 0;
				tokensAwarded = 0;
				displayedZoomOverlay = false;
				renderer.setFadeIncrement(0.1f);
				
			} else if (!displayedZoomOverlay) {
					
					if (zcfg.getLayerCount() == 0) zcfg.Load("config/zoom.xml");
					displayedZoomOverlay = true;
					if (world.getMode().equals("standard")) {						
						Node nn = zcfg.Exists("months");
						if (nn != null) {
							Node c = nn.getFirstChild();
							boolean match = false;
							while (c != null && !match) {
								if (!c.getNodeName().equals("#text")) {
									int ll = P.StrToInt(zcfg.getAttributeWithDefault("months." + c.getNodeName(), "level_lo", "0"));
									int lh = P.StrToInt(zcfg.getAttributeWithDefault("months." + c.getNodeName(), "level_hi", "0"));
									if (gamescreen.getLevel() >= ll && gamescreen.getLevel() <= lh) {
										renderUIOverlay(zcfg, "months." + c.getNodeName());
										return;
									}
								}							
								c = c.getNextSibling();
							}
						}
						
					} else {	
						renderUIOverlay(zcfg, world.getMode());
					}				
					
				}
				
			}
					
	/**
	 * Shows one cached achievement per due check, removing it from the front of the cache, and
	 * moves on once the cache is empty. Names with no entry in achievement.xml are dropped with no
	 * overlay or coins. Each shown achievement adds its coins attribute (default 1) to
	 * tokensAwarded, and counts toward the achievement total unless its hiscore attribute is
	 * false.
	 */
	public void handleStateLSAchievements() {
		if (world.isDemoMode()) {
			status = GameStatus.LS_ENDSTAGE;
			nextStateCheck = 0;
		} else {
			if (world.getAchievementCache().size() == 0) {
				status = GameStatus.LS_TOKENS;
				nextStateCheck = 0;
			} else {
				if (ach.getLayerCount() == 0) ach.Load("config/achievement.xml");
				String s = world.getAchievementCache().remove(0);
				Node nn = ach.Exists(s);
				if (nn != null) {
					renderUIOverlay(ach, s);
					int tokens = P.StrToInt(ach.getAttributeWithDefault(s, "coins", "1"));
					tokensAwarded += tokens;
					boolean ac = P.StrToBoolean(ach.getAttributeWithDefault(s, "hiscore", "true"));
					if (ac) world.setAchievementCount(world.getAchievementCount() + 1);
				}
			}
		}
	}
	
	public void handleStateLSTokens() {
		if (world.isDemoMode() || tokensAwarded == 0) {
			status = GameStatus.LS_ENDSTAGE;
			if (!world.getMode().equals("standard")) status = GameStatus.LS_GO;	
			nextStateCheck = 0;
		} else {
			if (ach.getLayerCount() == 0) ach.Load("config/achievement.xml");
			renderUIOverlay(ach, "award_screen");
			status = GameStatus.LS_ENDSTAGE;
			if (!world.getMode().equals("standard")) status = GameStatus.LS_GO;	
			world.setPowerupCredit(world.getPowerupCredit() + tokensAwarded);
			tokensAwarded = 0;
		}
	}
	
	/**
	 * The difficulty picks where the countdown begins: LS_READY by default, LS_SET for "normal"
	 * and LS_SET2 for "hard", so harder games show fewer countdown messages. On a boss level the
	 * boss.xml node named by generator.getBiggestDog() is shown first.
	 */
	public void handleStateLSEndStage() {
		if (world.isDemoMode() || !world.generator.isBossLevel()) {
			status = GameStatus.LS_READY;
			if (world.getDifficulty().equals("normal")) status = GameStatus.LS_SET;
			if (world.getDifficulty().equals("hard")) status = GameStatus.LS_SET2;
			nextStateCheck = 0;
		} else {
			if (boss.getLayerCount() == 0) boss.Load("config/boss.xml");
			nextStateCheck = 0;
			String dog = world.generator.getBiggestDog();
			renderUIOverlay(boss, dog);
			status = GameStatus.LS_READY;
			if (world.getDifficulty().equals("normal")) status = GameStatus.LS_SET;
			if (world.getDifficulty().equals("hard")) status = GameStatus.LS_SET2;
		}
	}
	
	/**
	 * READY, SET, SET2, SET3 and GO each render one message per check. Outside demo mode these
	 * handlers leave nextStateCheck alone, so the pace comes from waitstate actions in the message
	 * overlays. Demo mode clears the wait and runs through at once.
	 */
	public void handleStateLSReady() {
		if (world.isDemoMode()) {
			status = GameStatus.LS_SET;
			nextStateCheck = 0;
		} else {
			renderUIOverlay(ui, "messages.level_ready");
			status = GameStatus.LS_SET;
		}
	}
	
	public void handleStateLSSet() {
		if (world.isDemoMode()) {
			status = GameStatus.LS_SET2;
			nextStateCheck = 0;
		} else {
			renderUIOverlay(ui, "messages.level_set");
			status = GameStatus.LS_SET2;
		}
	}
	
	public void handleStateLSSet2() {
		if (world.isDemoMode()) {
			status = GameStatus.LS_SET3;
			nextStateCheck = 0;
		} else {
			renderUIOverlay(ui, "messages.level_set2");
			status = GameStatus.LS_SET3;
		}
	}
	
	public void handleStateLSSet3() {
		if (world.isDemoMode()) {
			status = GameStatus.LS_GO;
			nextStateCheck = 0;
		} else {
			renderUIOverlay(ui, "messages.level_set3");
			status = GameStatus.LS_GO;
		}
	}
	
	/**
	 * Play starts here, with the clock, the world's music track, the control buttons and the
	 * mode's message.
	 */
	public void handleStateLSGo() {
		if (world.isDemoMode()) {
			status = GameStatus.PLAYING;
			nextStateCheck = 0;
		} else {
			renderUIOverlay(ui, "messages.level_go");
			renderUIOverlay(ui, "messages.game_start");
			status = GameStatus.PLAYING;
			world.startClock();
			doMusicChange(world.Config(), world.Music());
			renderInGameControls();
			renderUIOverlay(ui, "messages." + world.getMode());
		}
	}
	
	/**
	 * Looks up prescreen.level<level> in the ui config and returns its start attribute; level 5
	 * reads prescreen.level5. An absent node or attribute gives "". The ui config must already
	 * have been loaded by gameInit.
	 */
	public String getPreScreen(int level) {
		Node n = ui.Exists("prescreen.level" + Integer.toString(level));
		return n == null ? "" : attr(n, "start");
	}
	
	/**
	 * checkState's PRESCREEN branch only clears beeped, so this method is what advances the
	 * prescreen chain. Outside PRESCREEN it clears the overlay state so a later chain starts
	 * fresh. When the current overlay has expired it reads its next attribute; an empty next ends
	 * the chain, clears both UI layers and starts the level intro through initDescriptiveMessages.
	 * Each overlay's duration defaults to 5000 ms.
	 */
	public void checkPreScreenOverlay() {
		if (isDemoMode()) return;
		if (status != GameStatus.PRESCREEN) {
			overlayDisplayDuration = 0;
			overlayDisplayedAt = 0;
			overlayName = "";
			return;
		}
		long epoch = System.currentTimeMillis();
		// handleStateCheckPreScreen stores the start name with a zero duration, so the first call
		// here is already due. The start node serves only as a link: the node its next names is
		// the first one rendered.
		if (epoch >= overlayDisplayedAt + overlayDisplayDuration) {
			Node overlayNode = ui.Exists("ui." + overlayName);
			if (overlayNode != null) {
				String nextOverlay = attr(overlayNode, "next");
				if (nextOverlay.equals("")) {
					// Switch on game controls
					status = GameStatus.PLAYING;
					overlayDisplayDuration = 0;
					overlayDisplayedAt = 0;
					overlayName = "";			
					doTextClear(renderer.getUi_lower());		
					doTextClear(renderer.getUi());
					renderInGameControls();
					renderInGameOverlay(ui, "messages.game_start");		
					if (world.getMode().equals("standard")) {
						renderInGameOverlay(ui, "messages.countdown");
					} else {
						renderInGameOverlay(ui, "messages.countdown_end");
					}			
					initDescriptiveMessages();
				}
				ui.Exists("ui." + nextOverlay);			
				overlayName = nextOverlay;
				overlayDisplayDuration = P.StrToLong(ui.getAttributeWithDefault("ui." + overlayName, "duration", "5000"));
				overlayDisplayedAt = epoch;
				renderUIOverlay(ui, "ui." + overlayName);
			}
		}
	}
	
	/**
	 * Advances the demo attract sequence whenever the current overlay's time is up, using the same
	 * next-attribute chain as the prescreen overlays; outside demo mode it does nothing.
	 */
	public void checkDemoOverlay() {	
		// The quit advert is held on screen until the game exits; no demo screen replaces it.
		if (isDemoMode() && status != GameStatus.QUITAD && status != GameStatus.EXIT) {
			long epoch = System.currentTimeMillis();
			if (epoch >= overlayDisplayedAt + overlayDisplayDuration) {
				
				// After 300000 ms in demo without real play, and only while PLAYING, the save
				// marker is wiped and the quit advert follows on the next due check.
				if (epoch > lastGameEnd + maxDemoTime && status == GameStatus.PLAYING) {
					wipeGame();
					status = GameStatus.QUITAD;
					setNextStateCheck(0);
					
				} else {
										
					// The intro video overlay repeats at most once per 120000 ms, and only with
					// music on.
					if (epoch >= lastIntroTime + timeBetweenIntros && musicOn) {		
						lastIntroTime = epoch;
						renderUIOverlay(ui, "messages.intro_video");
					}
					Node overlayNode = ui.Exists("ui." + overlayName);
					if (overlayNode != null) {
						String nextOverlay = attr(overlayNode, "next");
						// An empty next loops the demo overlays back to ui.first, so the attract
						// sequence repeats.
						if (nextOverlay.equals("")) nextOverlay = "first";
						ui.Exists("ui." + nextOverlay);			
						overlayName = nextOverlay;
						overlayDisplayDuration = P.StrToLong(ui.getAttributeWithDefault("ui." + overlayName, "duration", "5000"));
						overlayDisplayedAt = epoch;
						renderUIOverlay(ui, "ui." + overlayName);
					}			
				}
			}
		}
		
	}
	
	/**
	 * Copies the validator's asset set into an array in its iteration order, picks twelve files,
	 * and restarts the index so assetsToCheck reports twelve.
	 */
	void initAssetCheck() {
		assetValidator = new AssetValidator();
		Set<String> tmp = assetValidator.getAssetList();
		String[] arr = new String[tmp.size()];
		assetIndex = 0;
		for (String s : tmp) arr[assetIndex++] = s;			
		assetList = getRandomChecksumFiles(arr, 12);
		assetIndex = 0;
		status = GameStatus.ASSETCHECK;
	}
		
	private int assetsToCheck() {
		return assetList.length - assetIndex;
	}
	
	/**
	 * Post-increments assetIndex so each call consumes one entry; with none left it reports true
	 * without checking.
	 */
	private boolean assetOk() {
		return (assetsToCheck() == 0) ? true : assetValidator.assetValid(assetList[assetIndex++]);
	}

	/**
	 * Order matters: gameInit resets score, lives and level and loads the ui config that
	 * doAmbientChange reads next. The cricket ambient replaces any ambient track, and lastGameEnd
	 * restarts the demo timeout.
	 */
	public void prepareDemo() {
		gameInit();
		doAmbientChange(ui, "resources.sounds.cricket");
		lastGameEnd = System.currentTimeMillis();
		world.reinitVar();
		doMusicChange(world.Config(), world.Music());
	}
	
	/**
	 * Saves the current status, clears both UI layers and builds the on-screen entry: prompt,
	 * centred input text, a blinking cursor, a pointer sprite, backspace and enter sprites and a
	 * keyboard strip, each under a fixed tag so updateInput can find them. Status becomes PROMPT,
	 * whose handler does nothing, so the game waits until input is posted.
	 */
	public void requestInput(String prompt, String varname, String def, int length) {
		saveCurrentStatus();
		doTextClear(renderer.getUi());
		doTextClear(renderer.getUi_lower());		
		inputString = def;
		inputPrompt = prompt;
		inputVariable = varname;
		inputMaxLength = length;
		imLayerStack l = new imLayerStack();
		l.setText(renderer.getFont(), imLayerStack.Align.Top, 1f, 1f, 0.5f, inputPrompt, 0, true);
		l.setTag("__inputprompt__");
		l.setXOffset(1.0f);
		l.setYOffset(0.5f);
		renderer.getUi().put(l.getTag(), l);
		imLayerStack u = new imLayerStack();
		u.setText(renderer.getFont(), imLayerStack.Align.None, 1f, 1f, 0.5f, inputString + indicateCursor, 0, true);
		u.setTag("__userinput__");
		u.setXOffset(1.0f);
		u.setYOffset(0.5f);
		u.setY(7f);
		u.reDimension();
		// Centres the text with its left edge at CAMERA_WIDTH/2 − width/2; the cursor is placed at
		// CAMERA_WIDTH/2 + width/2, just past the right edge. A text 4 units wide spans from
		// centre − 2 to centre + 2.
		u.setX(JunkyardRenderer.CAMERA_WIDTH/2 - u.getWidth()/2);
		renderer.getUi().put(l.getTag(), l);
		renderer.getUi().put(u.getTag(), u);

		imLayerStack h = new imLayerStack();
		imGDXSprite spr = new imGDXSprite(TexMex.getTextureRegion("sprites/64x64/hand1.png"), 0, 0, 2, 2);
		h.setSprite(imLayerStack.Align.None, spr, 0);
		h.setTag("__pointer__");
		h.setXOffset(1.0f);
		h.setYOffset(0.5f);
		h.setX(9- 0.5f);
		h.setY(2f);
		renderer.getUi().put(h.getTag(), h);

		imLayerStack c = new imLayerStack();
		c.setText(renderer.getFont(), imLayerStack.Align.None, 1f, 1f, 0.5f, "^1", 0, true);
		c.setTag("__cursor__");
		c.setBlink(250);
		c.setXOffset(1.0f);
		c.setYOffset(0.5f);
		c.setY(7f);
		c.reDimension();
		c.setX(JunkyardRenderer.CAMERA_WIDTH/2 + u.getWidth()/2);
		renderer.getUi().put(c.getTag(), c);

		imLayerStack b = new imLayerStack();
		spr = new imGDXSprite(TexMex.getTextureRegion("sprites/64x64/redx.png"), 0, 0, 2, 2);
		b.setSprite(imLayerStack.Align.None, spr, 0);
		b.setTag("__backspace__");
		b.setXOffset(1.0f);
		b.setYOffset(0.5f);
		b.setX(4.5f);
		b.setY(2f);
		renderer.getUi().put(b.getTag(), b);
		
		imLayerStack o = new imLayerStack();
		spr = new imGDXSprite(TexMex.getTextureRegion("sprites/64x64/greentick.png"), 0, 0, 2, 2);
		o.setSprite(imLayerStack.Align.None, spr, 0);
		o.setTag("__enter__");
		o.setXOffset(1.0f);
		o.setYOffset(0.5f);
		o.setX(12f);
		o.setY(2f);
		renderer.getUi().put(o.getTag(), o);

		// The key characters shown on the on-screen keyboard, drawn as one text layer in this
		// order.
		String keytext = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.?<>()";	
		imLayerStack k = new imLayerStack();
		k.setText(renderer.getFont(), imLayerStack.Align.Center, 2f, 2f, 1f, keytext, 0, true);
		k.setTag("__keyboard__");
		k.setXOffset(1.0f);
		k.setYOffset(0.5f);
		renderer.getUi().put(k.getTag(), k);
		
		status = GameStatus.PROMPT;

	}

	/**
	 * Re-centres the input text after it changes and moves the cursor to its new right edge. It
	 * expects __cursor__ to exist whenever __userinput__ does, since requestInput creates both.
	 */
	public void updateInput() {
		imLayerStack l = renderer.getUi().get("__userinput__");
		if (l != null) {
			l.setText(inputString + indicateCursor);
			l.reDimension();
			l.setX(JunkyardRenderer.CAMERA_WIDTH/2 - l.getWidth()/2);
			imLayerStack c = renderer.getUi().get("__cursor__");
			c.setX(JunkyardRenderer.CAMERA_WIDTH/2 + l.getWidth()/2);
		}
	}

	/**
	 * Builds an input_posted event from the first world object with inputVariable as its message;
	 * imEventHandler acts on the messages goto.level and hiscore.player.
	 */
	public void doneInput() {
		imParamArray pp = new imParamArray();
		new imEvent(world.Objects().get(0), null, "input_posted", inputVariable, "controller", pp);		
	}

	/**
	 * In demo mode the next demo starts. Otherwise the score is posted; if it beats the score of
	 * the last hiscore entry (a tie does not) the player is asked for a name, and if not, the demo
	 * starts with the gameoverwon overlay chain. The hiscore list must not be empty. Session
	 * variables are discarded either way.
	 */
	private void handleStateGameOverWon() {
		wipeGame();
		if (world.isDemoMode()) {
			world.setDemoMode(true);
			gameInit();
			loadNewLevel();
			status = GameStatus.PLAYING;
		} else {
			// Setting lastIntroTime to now keeps the intro video from playing for 120000 ms after
			// the game ends.
			lastIntroTime = System.currentTimeMillis();
			imGameScore score = new imGameScore("", gamescreen.getLevel(), world.Score(), world.getAchievementCount(), world.getDifficulty());
			lasthi = score;
			gamescreen.getCore().postScore(this, world.Score(), gamescreen.getLevel(), world.getDifficulty());
			if (world.getHiscore().get(world.getHiscore().size() - 1).getScore() < score.getScore()) {
				// Prompt for input
				requestInput("Hi-score!", "hiscore.player", "", 10);
			} else {
				prepareDemo();
				world.setDemoMode(true);
				gameInit();
				loadNewLevel();
				status = GameStatus.PLAYING;
				setOverlay("gameoverwon");
			}
			world.setSessionVars(new OGDLDocument());
		}
	}

	/**
	 * Level "-1" is the marker that hasSavedGame and checkResume treat as no saved game.
	 */
	public void wipeGame() {
		world.setUserVar("inprogress.game.level", "-1");		
	}

	/**
	 * Saves only during real play, that is PLAYING or PAUSED; any other state, or demo mode,
	 * writes the no-save marker instead. The score written is SOLScore, the score at level start,
	 * together with the current map data, so a resumed game replays this level from its opening
	 * score.
	 */
	public void saveGame() {
		imGDXMap map = world;
		if ((status != GameStatus.PLAYING && status != GameStatus.PAUSED) || map.isDemoMode()) {
			map.setUserVar("inprogress.game.level", "-1");
		} else {
			map.setUserVar("inprogress.game.level", map.Level());
			map.setUserVar("inprogress.game.score", P.IntToStr(SOLScore));
			map.setUserVar("inprogress.game.credits", P.IntToStr(map.getPowerupCredit()));
			map.setUserVar("inprogress.game.attempts", P.IntToStr(map.Attempts()));
			map.setUserVar("inprogress.game.lives", P.IntToStr(map.Lives()));
			map.setUserVar("inprogress.game.difficulty", map.getDifficulty());
			map.setUserVar("inprogress.game.offset", P.IntToStr(map.getLevelOffset()));
			map.setUserVar("inprogress.game.achievementcount", P.IntToStr(map.getAchievementCount()));
			map.setUserVar("inprogress.game.scoremult", P.FloatToStr((double) map.getScoreMultiplier()));
			map.setUserVar("inprogress.game.map", map.generator.MapData());
		}
	}

	/**
	 * False both when nothing was ever saved (null) and when the marker is "-1".
	 */
	public boolean hasSavedGame() {
		String ll = world.getUserVarReal("inprogress.game.level");
		return ll != null && !ll.equals("-1");
	}

	public void discardSave() {
		world.setUserVarReal("inprogress.game.level", "-1");
	}

	/**
	 * Restores the saved values and generates the level through loadNewLevel. It then overwrites
	 * the generator's map data with the saved map and loads its modified XML, so the resumed board
	 * is the saved one rather than a fresh one. The level marker is reset to "-1" afterwards, so a
	 * save resumes only once.
	 */
	public void checkResume() {
		String ll = world.getUserVarReal("inprogress.game.level");
		if (ll != null && !ll.equals("-1")) {
			world.setDemoMode(false);
			world.setScore(P.StrToInt(world.getUserVarReal("inprogress.game.score")));
			world.setPowerupCredit(P.StrToInt(world.getUserVarReal("inprogress.game.credits")));
			SOLScore = world.Score();
			gamescreen.setLevel(P.StrToInt(world.getUserVarReal("inprogress.game.level")));
			world.setLevelOffset(P.StrToInt(world.getUserVarReal("inprogress.game.offset")));
			world.setLives(P.StrToInt(world.getUserVarReal("inprogress.game.lives")));
			world.setScoreMultiplier((float) P.StrToFloat(world.getUserVarReal("inprogress.game.scoremult")));
			world.setDifficulty(world.getUserVarReal("inprogress.game.difficulty"));
			loadNewLevel();
			world.generator.setMapData(world.getUserVarReal("inprogress.game.map"));
			world.generator.setModMapData(world.getUserVarReal("inprogress.game.map"));
			world.setAchievementCount(P.StrToInt(world.getUserVarReal("inprogress.game.achievementcount")));
			world.setUserVar("inprogress.game.level", "-1");
			world.Load(world.generator.getModXML());
		}
	}
	
	/**
	 * Same flow as handleStateGameOverWon, except that the demo starts with the gameover overlay
	 * chain.
	 */
	private void handleStateGameOver() {
		wipeGame();
		if (world.isDemoMode()) {
			world.setDemoMode(true);
			gameInit();
			loadNewLevel();
			status = GameStatus.PLAYING;
		} else {
			lastIntroTime = System.currentTimeMillis();
			imGameScore score = new imGameScore("", gamescreen.getLevel(), world.Score(), world.getAchievementCount(), world.getDifficulty());
			lasthi = score;    
			gamescreen.getCore().postScore(this, world.Score(), gamescreen.getLevel(), world.getDifficulty());
			if (world.getHiscore().get(world.getHiscore().size() - 1).getScore() < score.getScore()) {
				// Prompt for input
				requestInput("Hi-score!", "hiscore.player", "", 10);
			} else {
				prepareDemo();
				world.setDemoMode(true);
				gameInit();
				loadNewLevel();
				status = GameStatus.PLAYING;
				setOverlay("gameover");
			}
			world.setSessionVars(new OGDLDocument());
		}
	}

	/**
	 * Re-applies the half-strength fade on each due check while paused.
	 */
	private void handleStatePaused() {
		renderer.setFadeTarget(0.5f);
	}

	/**
	 * With no prescreen for this level, the level loads at once. Otherwise music stops, the UI
	 * clears and PRESCREEN begins with a zero duration, so checkPreScreenOverlay moves on at its
	 * next call.
	 */
	private void handleStateCheckPreScreen() {
		String preScreen = getPreScreen(gamescreen.getLevel());
		if (preScreen == null || preScreen.equals("")) {
			loadNewLevel();
			initDescriptiveMessages();
		} else {
			doMusicStop();
			overlayName = preScreen;
			overlayDisplayedAt = System.currentTimeMillis();
			overlayDisplayDuration = 0;
			doTextClear(renderer.getUi());
			status = GameStatus.PRESCREEN;
		}
	}

	/**
	 * Standard mode advances the level here. Endurance adds bonus_win (default 100) times the
	 * level, so 100 × 4 = 400 at level 4; a non-numeric value throws NumberFormatException.
	 * SOLScore is taken after the bonus, so a later retry restores a score that includes it.
	 */
	private void handleStateVictorius() {
		if (world.getMode().equals("standard")) gamescreen.setLevel(gamescreen.getLevel() + 1);
		if (world.getMode().equals("endurance")) {
			int amt = Integer.parseInt(world.Config().getContentWithDefault("bonus_win", "100")) * gamescreen.getLevel();
			world.setScore(world.Score() + amt);
		}
		SOLScore = world.Score();
		status = GameStatus.CHECKPRESCREEN;
		if (!world.isDemoMode()) gamescreen.getCore().postScore(this, world.Score(), gamescreen.getLevel(), world.getDifficulty());

	}
	
	/**
	 * Rebuilds the control buttons from screens.clear on each call, and does nothing in demo mode.
	 * The powerup button variant follows the credit: below 10 uses screens.powerup, 10 to 99 uses
	 * screens.powerup2 and 100 or more uses screens.powerup3, so 42 credits show powerup2. Help
	 * and exit appear only while paused.
	 */
	public void renderInGameControls() {
		if (isDemoMode()) return;
		
		renderInGameOverlay(ui, "screens.clear");
		
		// Paused or unpaused
		
		if (status == GameStatus.PLAYING || status == GameStatus.PREPLAY) {
			renderInGameOverlay(ui, "screens.pause");
		} else if (status == GameStatus.PAUSED) {
			renderInGameOverlay(ui, "screens.upause");
		}
		
		// Music on or off
		if (status == GameStatus.PLAYING || status == GameStatus.PREPLAY) {
			if (musicOn) {
				renderInGameOverlay(ui, "screens.musicoff");
			} else {
				renderInGameOverlay(ui, "screens.musicon");
			}
			
			// Powerup available
	
				if (world.canBuyPowerup()  && world.getMode().equals("standard") && !world.isDemoMode() && world.GameState().equals("running")) {
					String suffix = "";
					if (world.getPowerupCredit() >= 10) suffix = "2";
					if (world.getPowerupCredit() >= 100) suffix = "3";
					renderInGameOverlay(ui, "screens.powerup" + suffix);
				}
		}
		
		// Retry available
		if (world.hasRetry() && world.getMode().equals("standard")) {
			if (status == GameStatus.PLAYING || status == GameStatus.PREPLAY) renderInGameOverlay(ui, "screens.retry");
			if (status == GameStatus.PAUSED) renderInGameOverlay(ui, "screens.pretry");
		}
		
		if (!world.hasRetry() || !world.getMode().equals("standard")) {
			if (status == GameStatus.PLAYING || status == GameStatus.PREPLAY) renderInGameOverlay(ui, "screens.noretry");
		}
	
		// Help and exit buttons available
		
		if (status == GameStatus.PAUSED) {
			renderInGameOverlay(ui, "screens.help");
			renderInGameOverlay(ui, "screens.exit");
		}

		
		renderInGameOverlay(ui, "messages.game_start");
		
	}
	/**
	 * In standard mode each catch uses an attempt and a life. With no lives left the game is over;
	 * while attempts are within the limit the level rewinds; past the limit the level is
	 * regenerated with the score from its start. With an attempt limit of 3, Attempts going 1→2
	 * and 2→3 both rewind, and 3→4 reloads the level. Endurance reloads the level without touching
	 * lives.
	 */
	private void handleStateCaught() {
		
		world.purgeAchievements();
		renderer.setFadeTarget(0);
		if (world.getMode().equals("standard")) {
			if (!world.isDemoMode()) world.generator.setBonusPiles(world.generator.getBonusPiles() + 5);
			world.setAttempts(world.Attempts() + 1);
			world.setLives(world.Lives() - 1);
			world.incLivesLost();
	
			if (world.Lives() < 1) {
				status = GameStatus.GAMEOVER;
			} else if (world.Attempts() <= attempts) {
				world.Objects().get(0).ExecCommand("replenish");
				status = GameStatus.REWIND;
				initReverse();
				L.d("Engage rewind...");
				renderInGameOverlay(ui, "messages.level_retry");
				renderInGameControls();
	
			} else {
				world.setScore(SOLScore);
				loadNewLevel();
				world.resetRetry();
				renderInGameOverlay(ui, "messages.level_fail");
				setNextStateCheck(System.currentTimeMillis() + 3000);
				// Assigned after loadNewLevel, which goes through initDescriptiveMessages, so this
				// status wins. After 3000 ms and the zoom, the flow resumes at LS_ENDSTAGE,
				// leaving out the zoom overlay and achievement steps.
				status = GameStatus.ELSEWHERE;
	
			}
		} else {
			if (world.getMode().equals("endurance")) {
				world.setScore(world.Score());
				loadNewLevel();
				world.resetRetry();
				setNextStateCheck(System.currentTimeMillis() + 3000);
				// initDescriptiveMessages runs next and chooses the final status.
				status = GameStatus.PREPLAY;
				initDescriptiveMessages();
			}
		}
	}

	/**
	 * Overlays sent through this method are skipped in demo mode, whereas renderUIOverlay renders
	 * in both.
	 */
	private void renderInGameOverlay(TConfig cfg, String text) {
		if (!isDemoMode()) renderUIOverlay(cfg, text);
	}

	/**
	 * Each due check undoes one logged move per object, 75 ms apart, until the world is no longer
	 * rewindable or abortRewind is set. The level is then reloaded from the generator's modified
	 * map and play restarts with its music; if treasure objects remain, the level_set2 message is
	 * shown too.
	 */
	private void handleStateRewind() {
		if (world.isRewindable() && !abortRewind) {
			reverse();
			setNextStateCheck(System.currentTimeMillis() + 75);
		} else {
			abortRewind = false;
			world.Load(world.getGenerator().getModXML());
	  		world.setGameState("running");
	  		status = GameStatus.PLAYING;
	  		world.startLevel();
	  		renderInGameControls();
	  		renderInGameOverlay(ui, "messages.game_start");
			if (world.getMode().equals("standard")) {
				renderInGameOverlay(ui, "messages.countdown");
			} else {
				renderInGameOverlay(ui, "messages.countdown_end");
			}	  					
  			// Music should resume...
  			doMusicChange(world.Config(), world.Music());
  			imObjectArray t = world.MatchingObjects("behaviour=treasure");
   			if (t.size() > 0) renderInGameOverlay(ui, "messages.level_set2");
		}

	}
	
	/**
	 * Public; setting it ends a running rewind at the next due check, where it is cleared again.
	 */
	public boolean abortRewind = false;
	
	/**
	 * Polls every 25 ms until the renderer's video ends, then returns to play and restores the
	 * track saved in oldMusic.
	 */
	private void handleStateVideo() {
		if (!renderer.videoRunning()) {
			status = GameStatus.PLAYING;
			doMusicChange(world.Config(), oldMusic);
		} else {
			setNextStateCheck(System.currentTimeMillis() + 25);
		}
		
	}

	/**
	 * When the world stops running, a win leads to LC_ENDSTAGE on a boss level or VICTORIUS
	 * otherwise, and a loss leads to CAUGHT, each after 8000 ms. While the world runs, this plays
	 * ambient noise when due, applies the mode's timer rules and advances the world by time
	 * slices.
	 */
	private void handleStatePlaying() {

		if (!world.Running()) {
			if (world.GameState().equals("won") && world.generator.isBossLevel()) {
				status = GameStatus.LC_ENDSTAGE;
				setNextStateCheck(System.currentTimeMillis() + 8000);
			} else if (world.GameState().equals("won")) {
				status = GameStatus.VICTORIUS;
				setNextStateCheck(System.currentTimeMillis() + 8000);
			} else if (world.GameState().equals("lost")) {
				status = GameStatus.CAUGHT;
				setNextStateCheck(System.currentTimeMillis() + 8000);
			}
		} else {
			
			if (world.ambientSoundTime()) {
				String res = "resources.sounds.ambient_noise";
				Node nnn = world.Config().Exists(res);
				if (nnn != null) {
					String audiofile = nnn.getTextContent();
					gamescreen.getCore().play(audiofile);
					world.resetAmbient();
				}
			}
			
			// Demo play is dimmed to 0.25. Real play has no fade and keeps lastGameEnd current for
			// the demo timeout.
			if (world.isDemoMode()) {
			    renderer.setFadeTarget(0.25f);
			} else {
			    renderer.setFadeTarget(0);
			    lastGameEnd = System.currentTimeMillis();
			}

			checkDescriptiveOverlays();
			
			if (world.getMode().equals("standard")) renderInGameOverlay(ui, "messages.countdown");
			
			if (world.getMode().equals("foodfrenzy")) {
				renderInGameOverlay(ui, "messages.countdown_end");
				if (world.timeLeft() == 0) {
					status = GameStatus.VICTORIUS;
					setNextStateCheck(System.currentTimeMillis() + 8000);
					imObjectArray oa = world.MatchingObjects("behaviour=hero");
					// Needs at least one hero object, as oa.get(0) is taken without a size check.
					new imEvent(oa.get(0), null, "won_foodfrenzy", "Won!", new imParamArray());
				}
			}
			
			if (world.getMode().equals("endurance")) {
				renderInGameOverlay(ui, "messages.countdown_end");
				// The survival bonus is bonus_survive (default 1) times the level, added once per
				// change in game time, so level 3 adds 3 each time. On winning, bonus_win (default
				// 1000 here) is added now and bonus_win × level again in handleStateVictorius, so
				// a value of 100 at level 2 yields 100 + 200.
				if (world.getGameTime() != lastSBonus) {
					lastSBonus = world.getGameTime();			
					int amt = Integer.parseInt(world.Config().getContentWithDefault("bonus_survive", "1")) * gamescreen.getLevel();
					world.setScore(world.Score() + amt);
				}
				if (world.timeLeft() == 0) {
					status = GameStatus.VICTORIUS;
					setNextStateCheck(System.currentTimeMillis() + 8000);
					int amt = Integer.parseInt(world.Config().getContentWithDefault("bonus_win", "1000"));
					world.setScore(world.Score() + amt);
					imObjectArray oa = world.MatchingObjects("behaviour=hero");
					new imEvent(oa.get(0), null, "score_update", "Won!", new imParamArray());
					new imEvent(oa.get(0), null, "won_endurance", "Won!", new imParamArray());
				}
			}	
						
			// Calls ProcessTimeSlice once per object in the world, so the number of slices run per
			// check grows with the object count. A positive skip counter ends the level as a win.
			if (allAtOnce && !isKamikazeMode()) {
	
				for (int i = 0; i < world.Objects().size(); i++) {											
					world.ProcessTimeSlice(this);
				}
				
				if (world.getSkipCounter() > 0) status = GameStatus.VICTORIUS;
				
				return;
				
			} else if (allAtOnce && isKamikazeMode()) {
	
				// Kamikaze runs up to 10 such rounds. It stops at once when the game stops
				// running, when the hero reports no destination, or when kamikaze mode is turned
				// off during a slice, for example by a kamikaze_off event; stopping also clears
				// the mode.
				imObjectArray oa = world.MatchingObjects("behaviour=hero");
				imObject hero = oa.get(0);
				int i;
				for (int r = 0; r < 10; r++) {
					for (i = 0; i < world.Objects().size(); i++) {
						world.ProcessTimeSlice(this);
						if (!world.GameState().equals("running") || (hero != null && !hero.getDestination()) || !isKamikazeMode()) {
							setKamikazeMode(false);
							if (world.getSkipCounter() > 0) status = GameStatus.VICTORIUS;
							return;
						}
					}				
				}		
				
				if (world.getSkipCounter() > 0) status = GameStatus.VICTORIUS;
				
				return;
				
			} else {
				world.ProcessTimeSlice(this);
				return;
			}
		}

	}
	
	/**
	 * A timed highlight. seconds is added to levelStart, an epoch millisecond value, so it counts
	 * milliseconds: 2000 fires two seconds after the intro starts.
	 */
	public class Hilight {
		private int seconds;
		private String query;
		private String message;
		private int interval;
		private int expiry;
		
		public Hilight(int seconds, String query, String message, int interval, int expiry) {
			this.seconds = seconds;
			this.query = query;
			this.message = message;
			this.interval = interval;
			this.expiry = expiry;
		}
		
	}

	/**
	 * Fires at most one due highlight per call. Removing it and breaking at once ends the for-each
	 * before the list change can raise ConcurrentModificationException.
	 */
	private void checkDescriptiveOverlays() {
		for (Hilight h : labels) {
			if (h.seconds + levelStart <= System.currentTimeMillis()) {
				tagLevelItems(h.query, h.message, h.interval, h.expiry);
				labels.remove(h);
				break;
			}
		}
	}

	/**
	 * Dispatches one overlay action by its type attribute; unknown types are ignored. No sender
	 * exists here, so sender-based actions get null, and varchange does nothing. text_remove and
	 * text_clear act on both UI layers, the u-prefixed forms only on the lower one. For focus,
	 * zoom divides the camera size, so zoom 2 shows half the width and height centred on x, y;
	 * unfocus returns to the whole map.
	 */
	public void renderUICommand(Node action, TConfig cfg) {
    	String type = attr(action, "type");
    	if (type.equals("hilight")) {
    		doHighlight(action);
    	} else if (type.equals("animation")) {
    		doAnimation(action, cfg);
    	} else if (type.equals("sound")) {
    		doSound(action, cfg, null, null);
    	} else if (type.equals("waitstate")) {
    		doWaitUIState(action);
    	} else if (type.equals("wait")) {
    		doWaitUI(action);
    	} else if (type.equals("sprite_overlay")) {
    		doSpriteOverlay(action, null);
    	} else if (type.equals("composite_overlay")) {
    		doCompositeOverlay(action, null);
    	} else if (type.equals("varchange")) {
			doVarChange(action, null);
    	} else if (type.equals("text_set")) {
    		doTextSet(action, null, null, renderer.getUi());
        } else if (type.equals("text_update")) {
    		doTextUpdate(action, null, null, renderer.getUi());
        } else if (type.equals("text_remove")) {
    		doTextRemove(action, renderer.getUi());
    		doTextRemove(action, renderer.getUi_lower());
        } else if (type.equals("text_clear") || type.equals("clear")) {
    		doTextClear(renderer.getUi());
    		doTextClear(renderer.getUi_lower());
        } else if (type.equals("utext_set")) {
    		doTextSet(action, null, null, renderer.getUi_lower());
        } else if (type.equals("utext_update")) {
    		doTextUpdate(action, null, null, renderer.getUi_lower());
        } else if (type.equals("utext_remove")) {
    		doTextRemove(action, renderer.getUi_lower());
        } else if (type.equals("utext_clear") || type.equals("uclear")) {
    		doTextClear(renderer.getUi_lower());
        } else if (type.equals("sprite_set") || type.equals("graphic")) {
      		doGraphic(action, cfg);
      	} else if (type.equals("focus")) {
    		float zoom = Float.parseFloat(nvl(attr(action, "zoom"), "1"));
    		float x = Float.parseFloat(nvl(attr(action, "x"),"1"));
    		float y = Float.parseFloat(nvl(attr(action, "y"),"1"));    		
    		renderer.startPanAndZoom(x,  y, JunkyardRenderer.CAMERA_WIDTH / zoom, JunkyardRenderer.CAMERA_HEIGHT / zoom, 10, false);
    	} else if (type.equals("unfocus")) {
    		renderer.startPanAndZoom(JunkyardRenderer.MAP_CENTER_X, JunkyardRenderer.MAP_CENTER_Y, JunkyardRenderer.CAMERA_WIDTH, JunkyardRenderer.CAMERA_HEIGHT, 10, false);
    	} else if (type.equals("gameover")) {
    		doGameOver(action);
    	} else if (type.equals("gameoverwon")) {
    		doGameOverWon(action);
    	} else if (type.equals("restart")) {
    		doRestartGame(action);
    	}

    }
	
	/**
	 * Missing attributes default to message pickles, query state=normal, when 0 and expiry 0. when
	 * and expiry must be integers, or parseInt throws.
	 */
	private void doHighlight(Node action) {
		String message = nvl(attr(action, "message"), "pickles");
 		String query = nvl(attr(action, "query"), "state=normal");
 		int at = Integer.parseInt(nvl(attr(action, "when"), "0"));
 		int expiry = Integer.parseInt(nvl(attr(action, "expiry"), "0"));
 		Hilight h = new Hilight(at, query, message, 1000, expiry);
 		// A highlight with a when is queued for checkDescriptiveOverlays; the rest show now.
 		if (at > 0) labels.add(h);
 		else tagLevelItems(h.query, h.message, h.interval, h.expiry);		
	}

	
	/**
	 * Delays the state machine by moving nextStateCheck, unlike doWaitUI, which delays the action
	 * queue. The delay attribute is required: an empty value throws NumberFormatException.
	 */
	private void doWaitUIState(Node action) {
		int ms = Integer.parseInt(attr(action, "delay"));
		setNextStateCheck(System.currentTimeMillis() + ms);
	}

	/**
	 * Sets the earliest time the action queue may run again; the state machine keeps running.
	 */
	private void doWaitUI(Node action) {
		int ms = Integer.parseInt(attr(action, "delay"));
		long when = System.currentTimeMillis() + ms;
		getActionQueue().setNextProcessTime(when);
	}

	/**
	 * Renders the children of the named node in document order, skipping whitespace #text nodes; a
	 * missing node renders nothing. Actions such as waitstate or gameover change the controller's
	 * state while the remaining children are still rendered.
	 */
	public void renderUIOverlay(TConfig cfg, String eresource) {
		Node enode = cfg.Exists(eresource);
		if (enode != null) {			
    		Node action = enode.getFirstChild();
    		while (action != null) {
	    		if (action.getNodeName().equals("#text")) {
	    			action = action.getNextSibling();
	    			continue;
	    		}
    			boolean rnd = P.StrToBoolean(nvl(attr(action, "randelem"), "false"));
    			if (rnd) {
    				Node raction = cfg.Exists(eresource);
    				renderUICommand(raction, cfg);
    			} else {
    				renderUICommand(action, cfg);
    			}    				
    			action = action.getNextSibling();
    		}
		} 
		
	}
	
	/**
	 * Handles events from world objects. Achievement events are reported by the part after the
	 * prefix, so achievement_first registers first. Besides the built-in cases, an event with a
	 * sender runs the actions under resources.events.<name> in the sender's config, or in the map
	 * config when the event came from the map, unless that node's exclude expression evaluates
	 * true.
	 */
	@Override
	public void imEventHandler(imEvent event) {
		imObject sender = event.Sender();
		imObject target = event.Target();
		
		if (event.Name().startsWith("achievement_")) {
			String aname = event.Name().replaceFirst("achievement_", "");
			gamescreen.getCore().registerAchievement(this, aname);			
		}
				
		if (event.Name().equals("input")) {
			// Input system			
			
		} else {
			
			if (event.Name().equals("state_change")) {
				world.getSearchCache().refresh();
			} 
			
			if ((event.Name().equals("state_change") || event.Name().equals("check_sprite")) && sender.Resource() != null) {
				imGDXSprite spr = (imGDXSprite) sender.Resource();
				spr.updateSprite();  
			} 
			
			if (event.Name().equals("kamikaze_off")) {
				setKamikazeMode(false);
			}
			
			// In kamikaze mode each completed move costs one clock unit outside standard mode
			// (never below 0) and shortens critter sleep by 667 ms.
			if (event.Name().equals("move_complete") && isKamikazeMode()) {
				if (!world.getMode().equals("standard") && world.getClock() > 0) {
					world.setClock(world.getClock() - 1);
				}
				if (world.getCritterSleepUntil() > System.currentTimeMillis()) {
					world.setCritterSleepUntil(world.getCritterSleepUntil() - 667L);
				}
			} 
			
			if (event.Name().equals("treasure_remove")) {
				doTreasureRemove(event);
			}
			
			if (event.Name().equals("music_change")) {
				doMusicChange(event);
			}

			if (event.Name().equals("insert_coin")) {
				renderInGameControls();
			}

			if (event.Name().equals("input_posted")) {
				// goto.level sets the level one below the target and enters VICTORIUS, whose
				// standard-mode increment lands on the target: 7 becomes 6, then 7. Targets of 1
				// or less are ignored.
				if (event.Message().equals("goto.level")) {
					int lvl = Integer.parseInt(input.getValue("goto.level"));
					if (lvl > 1) {
						gamescreen.setLevel(lvl-1);
						status = GameStatus.VICTORIUS;
					}
				} else if (event.Message().equals("hiscore.player")) {
					// An empty name is replaced by a default, so the check that follows always
					// passes. The entry is added to the trimmed list and saved before a new demo
					// starts.
					if (input.getValue("hiscore.player").equals("")) input.setValue("hiscore.player", "tom");					
					if (!input.getValue("hiscore.player").equals("")) {
						lasthi.setPlayer(input.getValue("hiscore.player"));
						world.getHiscore().addTrimmed(lasthi);
						world.getHiscore().saveToFile();
					}
					prepareDemo();
					world.setDemoMode(true);
					gameInit();
					loadNewLevel();
					status = GameStatus.PLAYING;					
					setOverlay("gameover");				
				}
			}
						
			if (sender != null) {
				
				TConfig cfg = sender.Config();
				if (event.getOrigin().equals("map")) cfg = world.Config();
				String eresource = "resources.events." + event.Name();
				Node enode = cfg.Exists(eresource);

				if (enode != null) {
					String exclude = attr(enode, "exclude");
					if (!exclude.equals("")) {					
						boolean result;
						if (event.getOrigin().equals("map")) {
							result = sender.Map().Eval(exclude);
						} else {
							result = sender.Eval(exclude);
						}
						// A true exclude skips all of this event's configured actions.
						if (result) return;
					}
	
		    		Node action = enode.getFirstChild();
		    		while (action != null) {
			    		if (action.getNodeName().equals("#text")) {
			    			action = action.getNextSibling();
			    			continue;
			    		}	    		
		    			boolean rnd = P.StrToBoolean(nvl(attr(action, "randelem"), "false"));
		    			if (rnd) {
		    				Node raction = cfg.Exists(eresource);
		    				handleAction(raction, event, cfg, sender, target);
		    			} else {
		    				handleAction(action, event, cfg, sender, target);
		    			}
		    			
		    			action = action.getNextSibling();
		    		}
	    		}    		
			} 		
		} 				
	}
	
	
	/**
	 * Stops the current track and plays musicFile looped at the given volume, keeping the world's
	 * track key in oldMusic. currentMusic becomes the file path, which differs from any resource
	 * key, so the next doMusicChange always starts its track. Nothing plays with music off or an
	 * empty file.
	 */
	public void doVideoMusic(String musicFile, float volume) {
		oldMusic = world.Music();
		doMusicStop();
		currentMusic = musicFile;
		if (isMusicOn() && !musicFile.equals("")) {
			if (getAmbient() != null) getAmbient().setVolume(getAmbientMusicVolume());
	        music = Gdx.audio.newMusic(Gdx.files.internal(musicFile));
        	music.setLooping(true);
            music.play();
            music.setVolume(volume);
		}
	}
	
	/**
	 * The resource must exist in cfg. The node's volume (default 0.05) becomes the normal ambient
	 * level, and half of it the level while music plays, so 0.2 gives 0.1. The previous ambient
	 * track is stopped and disposed before the new one starts, so only one plays.
	 */
	private void doAmbientChange(TConfig cfg, String musicResource) {
		Node n = cfg.Exists(musicResource);
		String musicFile = n.getTextContent();
		float vol = (float) P.StrToFloat(nvl(attr(n, "volume"), "0.05"));
		this.setAmbientVolume(vol);
		this.setAmbientMusicVolume(vol * 0.5f);		
		doAmbientStop();
		
		if (!musicFile.equals("")) {
	        setAmbient(Gdx.audio.newMusic(Gdx.files.internal(musicFile)));
	        getAmbient().setLooping(true);
	        getAmbient().play();
	        getAmbient().setVolume(getAmbientVolume());
	        currentAmbient = musicResource;
		}
		
	}
	
	/**
	 * Does nothing while music is off, or when the requested key is already current, so calling it
	 * at every level start does not restart a playing track. loop defaults to true and volume to
	 * 0.3. An empty file stops the music and leaves currentMusic at "". The ambient track is
	 * lowered while music plays.
	 */
	void doMusicChange(TConfig cfg, String musicResource) {
		if (isMusicOn()) {
			String musicFile = cfg.getContent(musicResource);
			boolean looptrack = P.StrToBoolean(cfg.getAttributeWithDefault(musicResource, "loop", "true"));
			float mvolume = (float) P.StrToFloat(cfg.getAttributeWithDefault(musicResource, "volume", "0.3"));
			if (currentMusic == null || !currentMusic.equals(musicResource)) {				
				doMusicStop();			
				if (!musicFile.equals("")) {
					if (getAmbient() != null) getAmbient().setVolume(getAmbientMusicVolume());
			        music = Gdx.audio.newMusic(Gdx.files.internal(musicFile));
		        	music.setLooping(looptrack);
		            music.play();
		            music.setVolume(mvolume);
		            currentMusic = musicResource;
				}
			}
		}
	}
	
	
    /**
     * Music objects hold native resources, so the track is disposed, not just stopped, and the
     * reference is cleared so later calls see no ambient.
     */
    private void doAmbientStop() {
		currentAmbient = "";
		if (getAmbient() != null) {
			getAmbient().stop();
			getAmbient().dispose();
			setAmbient(null);
		}
		
	}

	/**
	 * Clearing currentMusic lets the next doMusicChange start any track. The ambient track returns
	 * to its normal volume because no music plays.
	 */
	void doMusicStop() {
		currentMusic = "";		
		if (music != null) {
			music.stop();
			music.dispose();
			music = null;
		}
		if (getAmbient() != null) getAmbient().setVolume(getAmbientVolume());
		
	}

	/**
	 * The event's first parameter is the resource key, looked up in the sender's map config, so
	 * the event needs a sender. Unlike the other overload, this one lowers the ambient track even
	 * with music off.
	 */
	private void doMusicChange(imEvent event) {
		if (getAmbient() != null) getAmbient().setVolume(getAmbientMusicVolume());
		if (isMusicOn()) {
			String musicResource = event.Params().get(0);
			String musicFile = event.Sender().Map().Config().getContent(musicResource);
			boolean looptrack = P.StrToBoolean(event.Sender().Map().Config().getAttributeWithDefault(musicResource, "loop", "true"));
			float mvolume = (float) P.StrToFloat(event.Sender().Map().Config().getAttributeWithDefault(musicResource, "volume", "0.3"));

			
			if (currentMusic == null || !currentMusic.equals(musicResource)) {				
				doMusicStop();			
				if (!musicFile.equals("")) {
					if (getAmbient() != null) getAmbient().setVolume(getAmbientMusicVolume());
			        music = Gdx.audio.newMusic(Gdx.files.internal(musicFile));
		        	music.setLooping(looptrack);
		            music.play();
		            music.setVolume(mvolume);
		            currentMusic = musicResource;
				}
			}
		}
			
	}

	/**
	 * The event's parameters are a 1-based column x and row y in the generator's modified map
	 * text, and that character becomes '.'; x 3, y 2 changes the third character of the second
	 * line. Later reloads from getModXML, such as after a rewind, then lack the treasure.
	 */
	private void doTreasureRemove(imEvent event) {
		LevelGenerator lg = world.getGenerator();
		if (lg != null) {
			String mapdata = lg.ModMapData();
			TStringList sl = new TStringList();
			sl.setText(mapdata);						
			imParamArray pp = event.Params();
			int x = P.StrToInt(pp.get(0));
			int y = P.StrToInt(pp.get(1));	
			String mapline = sl.get(y - 1);
	        StringBuilder aschars = new StringBuilder(mapline);
	        aschars.setCharAt(x - 1, '.');
	        mapline = aschars.toString();			
			sl.set(y - 1, mapline);
			mapdata = sl.Text();
			lg.setModMapData(mapdata);
		}
		
	}
	
	/**
	 * A missing attribute gives "", so callers apply defaults with nvl.
	 */
	private String attr(Node node, String attrname) {
    	Node aNode = node.getAttributes().getNamedItem(attrname);
    	return aNode == null ? "" : aNode.getNodeValue();
    }
	
	/**
	 * A wait is not queued: it moves the queue's next processing time at once. Every other action
	 * is queued, and the queue is then drained as far as canProcess allows.
	 */
	private void handleAction(Node action, imEvent event, TConfig cfg, imObject sender, imObject target) {
		if (attr(action, "type").equals("wait")) {
			doWaitUI(action);
		} else {
			imEventAction ea = new imEventAction(action, event, cfg, sender, target);
			getActionQueue().add(ea);
		}
		processActionQueue();
	}
	
	/**
	 * Null entries are skipped; each action is executed with this controller.
	 */
	public void processActionQueue() {
		while (getActionQueue().canProcess()) {
			imEventAction ea = getActionQueue().remove();
			if (ea != null) ea.execute(this);
		}		
	}
	
	/**
	 * Executes one event action by type; unknown types are ignored. Text actions are skipped in
	 * demo mode. focus makes the camera follow the sender, look moves it to x, y (defaulting to
	 * the sender's X and negated Y), and unfocus returns the standard view; those defaults need a
	 * sender.
	 */
	public void handleActionQueued(Node action, imEvent event, TConfig cfg, imObject sender, imObject target) {
		String type = attr(action, "type");
		if (type.equals("sound")) {
    		doSound(action, cfg, sender, target);
    	} else if (type.equals("animation")) {
    		doAnimation(action, cfg);
    	} else if (type.equals("fade")) {
    		doFade(action);
    	} else	if (type.equals("wait")) {
    		doWaitUI(action);
    } else if (type.equals("sprite_state") || type.equals("set_state")) {
      		doUpdateSpriteState(action, sender);
    } else if (type.equals("sprite_overlay")) {
      		doSpriteOverlay(action, sender);
      } else if (type.equals("composite_overlay")) {
    		doCompositeOverlay(action, sender);
    	} else if (type.equals("varchange")) {
			doVarChange(action, sender);
		} else if (type.equals("text_set") && !world.isDemoMode()) {
      		doTextSet(action, event, sender, renderer.getUi());
      } else if (type.equals("text_update") && !world.isDemoMode()) {
    		doTextUpdate(action, event, sender, renderer.getUi());
      } else if (type.equals("text_remove") && !world.isDemoMode()) {
    		doTextRemove(action, renderer.getUi());
    	} else if (type.equals("text_clear") && !world.isDemoMode()) {
    		doTextClear(renderer.getUi());
      	} else if (type.equals("utext_set") && !world.isDemoMode()) {
      		doTextSet(action, event, sender, renderer.getUi_lower());
      } else if (type.equals("utext_update") && !world.isDemoMode()) {
    		doTextUpdate(action, event, sender, renderer.getUi_lower());
      } else if (type.equals("utext_remove") && !world.isDemoMode()) {
    		doTextRemove(action, renderer.getUi_lower());
    	} else if (type.equals("utext_clear") && !world.isDemoMode()) {
    		doTextClear(renderer.getUi_lower());
      	} else if (type.equals("sprite_set")) {
      		doGraphic(action, cfg);
      	} else if (type.equals("focus")) {
    		Float.parseFloat(nvl(attr(action, "zoom"), "2"));
    		float x = Float.parseFloat(nvl(attr(action, "x"),Float.toString(sender.X())));
    		float y = Float.parseFloat(nvl(attr(action, "y"),Float.toString(-sender.Y())));    		
    		Vector2 pv = new Vector2(x, y);    		
    		renderer.lookAtFluid(sender);    		
    	} else if (type.equals("unfocus")) {
    		renderer.lookStandard();
    	} else if (type.equals("hold")) {
    		doHoldUI(action);
    	} else if (type.equals("look")) {
    		float x = Float.parseFloat(nvl(attr(action, "x"),Float.toString(sender.X())));
    		float y = Float.parseFloat(nvl(attr(action, "y"),Float.toString(-sender.Y())));    		
    		Vector2 pos = new Vector2(x,y);
    		renderer.lookAtFluid(pos);    		
      	} else if (type.equals("blink")) {
      		doBlink(action, sender);
      	} else if (type.equals("tint")) {
      		doTint(action, sender);
      	} else if (type.equals("pause")) {
      		doPause(action, sender);
      	} else if (type.equals("stop_music")) {
      		doMusicStop();
      	}
	}
	
	/**
	 * Acts only when delay is given. The step is the distance to the target spread over delay /
	 * 1000 × FPS frames: going from 1 to 0 over 2000 ms at 30 FPS gives 60 frames of about 0.0167.
	 * A delay under one frame gives 0 frames and a float division result of Infinity, or NaN when
	 * already at the target.
	 */
	private void doFade(Node action) {
		float target = (float) P.StrToFloat(nvl(attr(action, "target"), "0f"));
		float f = (float) P.StrToFloat(nvl(attr(action, "increment"), "0f"));
		long delay = P.StrToInt(nvl(attr(action, "delay"), "-1"));
		if (delay != -1)  {
			float diff = Math.abs(renderer.getFadeLevel() - target);
			long frames = (long) (delay / 1000f * GameScreen.FPS);
			diff = diff / frames; 
			renderer.setFadeTarget(target);
			renderer.setFadeIncrement(diff);
		}				
	}

	/**
	 * Converts positions given on an 800 × 450 pixel layout to 18 × 10 units, and flips y from
	 * top-down to bottom-up, measuring to the sprite's bottom edge. Example: x 400, y 0, w 80, h
	 * 45 give nx 9, nw 1.8, nh 1 and ny 10 − 1 = 9.
	 */
	private void doSpriteSet(Node action, TConfig cfg) {
		String resource = attr(action, "resource");
		String id = nvl(attr(action, "id"), resource + UUID.randomUUID().toString());		
		long expiry = Long.parseLong(nvl(attr(action, "expiry"),"0"));
		long delay = Long.parseLong(nvl(attr(action, "delay"),"0"));
		float x = Float.parseFloat(nvl(attr(action, "x"),"0"));
		float y = Float.parseFloat(nvl(attr(action, "y"),"0"));
		float w = Float.parseFloat(nvl(attr(action, "w"),"1"));
		float h = Float.parseFloat(nvl(attr(action, "h"),"1"));
		float nw = w / 800f * 18f;
		float nh = h / 450f * 10f;
 		float nx = x / 800f * 18f;
		float ny = (450 - y) / 450f * 10f;
		ny -= nh;		
 		imGDXSprite spr = new imGDXSprite(cfg, resource, 0, 0, nw, nh);
		spr.setInterval_ms(delay);
		spr.expiry_ms = expiry;
		spr.visible = true;
		imLayerStack l = new imLayerStack();		
		l.setTag(id);    			
		l.setSprite(nx, ny, spr, expiry);
		l.setXOffset(1.0f);
		l.setYOffset(0.5f);
		L.d("Adding UI layer " + id + " at x = " + nx + ", y = " + ny);
		renderer.getUi().put(id, l);				
	}

	/**
	 * Reads the frame sequence from the node named by resource, with path defaulting to
	 * sprites/animation, ext to jpg and fps to 8. A music attribute overrides audio. The action
	 * queue then pauses for (1000 / fps) × frames ms, so 125 × 40 = 5000 ms, and later actions
	 * wait for the video to end. Nothing happens with 0 frames; fps 0 throws ArithmeticException.
	 */
	private void doAnimation(Node action, TConfig cfg) {
		String resource = attr(action, "resource");
		Node n = cfg.Exists(resource);
		if (n != null) {
			String base = attr(n,"base");
			String path = nvl(attr(n,"path"), "sprites/animation");
			String ext = nvl(attr(n,"ext"), "jpg");
			int fps = Integer.parseInt(nvl(attr(n,"fps"), "8"));		
			int frames = Integer.parseInt(nvl(attr(n,"frames"), "0"));
			String music = nvl(attr(n,"music"), "");
			String audio = nvl(attr(n,"audio"), "");
			if (music.length() > 0) audio = "";	
			float volume = (float) P.StrToFloat(nvl(attr(n,"volume"), "0.3"));
					
			if (base != null && frames > 0) {
				oldMusic = world.Music();
				renderer.startVideo(path, base, ext, frames, fps, audio, music, volume, status);
				long msPerFrame = 1000 / fps; 
				long ms = msPerFrame * frames;
				getActionQueue().setNextProcessTime(System.currentTimeMillis() + ms);
			}
		}
		
	}

	/**
	 * Uses the same coordinate conversion as doSpriteSet. With an align value the sprite is placed
	 * by alignment, and the computed x and y serve only the log line. Without an id, each call
	 * adds a new layer under a random key; with one, it replaces the layer of that id.
	 */
	private void doGraphic(Node action, TConfig cfg) {
		String resource = attr(action, "resource");
		String id = nvl(attr(action, "id"), resource + UUID.randomUUID().toString());		
		long expiry = Long.parseLong(nvl(attr(action, "expiry"),"0"));
		long delay = Long.parseLong(nvl(attr(action, "delay"),"0"));
		float x = Float.parseFloat(nvl(attr(action, "x"),"0"));
		float y = Float.parseFloat(nvl(attr(action, "y"),"0"));
		float w = Float.parseFloat(nvl(attr(action, "w"),"1"));
		float h = Float.parseFloat(nvl(attr(action, "h"),"1"));
		imLayerStack.Align align = textToAlign(attr(action, "align"));
		float nw = w / 800f * 18f;
		float nh = h / 450f * 10f;
 		float nx = x / 800f * 18f;
		float ny = (450 - y) / 450f * 10f;
		ny -= nh;		
 		imGDXSprite spr = new imGDXSprite(cfg, resource, 0, 0, nw, nh);
		spr.setInterval_ms(delay);
		spr.expiry_ms = expiry;
		spr.visible = true;
		imLayerStack l = new imLayerStack();		
		if (align == imLayerStack.Align.None) {
			l.setTag(id);    			
			l.setSprite(nx, ny, spr, expiry);
			l.setXOffset(1.0f);
			l.setYOffset(0.5f);
			L.d("Adding UI layer " + id + " at x = " + nx + ", y = " + ny);
		} else {
			l.setTag(id);    					
			l.setSprite(align, spr, expiry);
			l.setXOffset(1.0f);
			l.setYOffset(0.5f);
			L.d("Adding UI layer " + id + " at x = " + nx + ", y = " + ny);
		} 
		renderer.getUi().put(id, l);				
	}

	/**
	 * Pauses the state machine for delay ms and has the renderer hold the camera for the same
	 * time.
	 */
	private void doHoldUI(Node action) {
		int ms = Integer.parseInt(attr(action, "delay"));
		setNextStateCheck(System.currentTimeMillis() + ms);
		renderer.lookHold(ms);
	}

	void doTextClear(imUIParts ui) {
		ui.clear();
	}
	
	/**
	 * Only sets status; checkState carries out the game over at its next due call.
	 */
	private void doGameOver(Node action) {
		status = GameStatus.GAMEOVER;
	}

	private void doGameOverWon(Node action) {
		status = GameStatus.GAMEOVERWON;		
	}

	/**
	 * The level attribute names the difficulty (default hard). The game restarts at level 1 with
	 * no bonus piles, and CHECKPRESCREEN lets the prescreen flow run before play.
	 */
	private void doRestartGame(Node action) {
		String id = nvl(attr(action, "level"), "hard");
		world.setDifficulty(id);
		status = GameStatus.CHECKPRESCREEN;
		world.getGenerator().setBonusPiles(0);
		gamescreen.setLevel(1);
		world.getGenerator().GenerateGame(gamescreen.getLevel(), world.getLevelOffset());
		world.Load(world.getGenerator().getModXML());
		renderer.refreshBackdrops();
	}
	
	/**
	 * An empty id clears the whole layer, and a missing layer is ignored. Removal synchronises on
	 * the layer map object.
	 */
	private void doTextRemove(Node action, imUIParts ui) {
		String id = attr(action, "id");
		if (!id.equals("")) {			
			imLayerStack l = ui.get(id);
			if (l != null) {
				synchronized(ui) {
					ui.remove(id);					
				}
			}
		} else {
			doTextClear(ui);
		}
	}
	
	private void doTextUpdate(Node action, imEvent event, imObject sender, imUIParts ui) {
		String message = attr(action, "message");
		if (P.Pos("@scorelist", message) > -1) message = message.replaceAll("@scorelist", world.getScoreList());
		if (P.Pos("@score", message) > -1) message = message.replaceAll("@score", world.Query("score"));
		if (P.Pos("@lives", message) > -1) message = message.replaceAll("@lives", world.Query("lives"));
		if (P.Pos("@level", message) > -1) {
			if (world.getMode().equals("standard")) {
				message = message.replaceAll("@level", Integer.toString(gamescreen.getLevel()));
			} else {
				message = message.replaceAll("@level", "");
			}
		}
		if (P.Pos("@timeleft", message) > -1) message = message.replaceAll("@timeleft", world.Query("timeleft"));
		if (P.Pos("@award", message) > -1) message = message.replaceAll("@award", Integer.toString(tokensAwarded));
		if (P.Pos("@foodpoints", message) > -1) message = message.replaceAll("@foodpoints",  Integer.toString(world.getStageFoodCollected()));
		if (P.Pos("@trashpoints", message) > -1) message = message.replaceAll("@trashpoints",  Integer.toString(world.getStagePilePoints()));
		if (P.Pos("@lifepoints", message) > -1) message = message.replaceAll("@lifepoints",  Integer.toString(world.getStageLivesLost()));
		if (P.Pos("@credit", message) > -1) message = message.replaceAll("@credit", Integer.toString(world.getPowerupCredit()));	
		
		if (P.Pos("@proximity.name", message) > -1) {
			String name = "thingy";
			if (sender != null) name = sender.Query("proximity.name");
			message = message.replaceAll("@proximity.name", name);
		}
		
		while (P.Pos("@br", message) > -1) {
			message = message.replaceAll("@br", "\n");
		}
		if (event != null && sender != null) {
			if (event.getOrigin().equals("map")) message = sender.Map().PreParse(message);
			else if (event.getOrigin().equals("object")) message = sender.PreParse(message);
		}
		
		String id = nvl(attr(action, "id"), UUID.randomUUID().toString());		
		imLayerStack l = ui.get(id);
		if (l != null) {			
			l.setText(message);
		}

	}

	/**
	 * Builds a new text layer from the same placeholder substitutions as doTextUpdate. size is
	 * required and halved, so size 2 gives 1.0; align none places the text at x, y. Wobble is
	 * turned off at 15 FPS or less.
	 */
	private void doTextSet(Node action, imEvent event, imObject sender, imUIParts ui) {

		String message = attr(action, "message");
		if (P.Pos("@scorelist", message) > -1) message = message.replaceAll("@scorelist", world.getScoreList());
		if (P.Pos("@score", message) > -1) message = message.replaceAll("@score", world.Query("score"));
		if (P.Pos("@lives", message) > -1) message = message.replaceAll("@lives", world.Query("lives"));
		if (P.Pos("@level", message) > -1) {
			if (world.getMode().equals("standard")) {
				message = message.replaceAll("@level", Integer.toString(gamescreen.getLevel()));
			} else {
				message = message.replaceAll("@level", "");
			}
		}
		if (P.Pos("@timeleft", message) > -1) message = message.replaceAll("@timeleft", world.Query("timeleft"));
		if (P.Pos("@award", message) > -1) message = message.replaceAll("@award", Integer.toString(tokensAwarded));
		if (P.Pos("@foodpoints", message) > -1) message = message.replaceAll("@foodpoints",  Integer.toString(world.getStageFoodCollected()));
		if (P.Pos("@trashpoints", message) > -1) message = message.replaceAll("@trashpoints",  Integer.toString(world.getStagePilePoints()));
		if (P.Pos("@lifepoints", message) > -1) message = message.replaceAll("@lifepoints",  Integer.toString(world.getStageLivesLost()));
		if (P.Pos("@credit", message) > -1) message = message.replaceAll("@credit", Integer.toString(world.getPowerupCredit()));	
		if (P.Pos("@proximity.name", message) > -1) {
			String name = "thingy";
			if (sender != null) name = sender.Query("proximity.name");
			message = message.replaceAll("@proximity.name", name);
		}
		while (P.Pos("@br", message) > -1) {
			message = message.replaceAll("@br", "\n");
		}

		if (event != null && sender != null) {
			if (event.getOrigin().equals("map")) message = sender.Map().PreParse(message);
			else if (event.getOrigin().equals("object")) message = sender.PreParse(message);
		}
		
		String id = nvl(attr(action, "id"), UUID.randomUUID().toString());		
		imLayerStack.Align align = textToAlign(attr(action, "align"));
		float size = 0.5f * Float.parseFloat(attr(action, "size"));
		float x = Float.parseFloat(nvl(attr(action, "x"),"0"));
		float y = Float.parseFloat(nvl(attr(action, "y"),"0"));
		long expiry = Long.parseLong(nvl(attr(action, "expiry"),"0"));
		long blink = Long.parseLong(nvl(attr(action, "blink"),"0"));
		float kerning = Float.parseFloat(nvl(attr(action, "kerning"),"0.5"));
		float opacity = Float.parseFloat(nvl(attr(action, "opacity"),"1.0"));
		boolean wobble = P.StrToBoolean(nvl(attr(action, "wobble"), "true"));
		if (GameScreen.FPS <= 15) wobble = false;
		imLayerStack l = new imLayerStack();
		l.setOpacity(opacity);
		if (align == imLayerStack.Align.None) {
			l.setText(renderer.getFont(), x, y, size, size, kerning, message, expiry, wobble);
		} else {
			l.setText(renderer.getFont(), align, size, size, kerning, message, expiry, wobble);
		}
		l.setBlink(blink);
		l.setTag(id);	
		l.setXOffset(1.0f);
		l.setYOffset(0.5f);

		imLayerStack old = ui.get(id);
		// An unchanged "timeleft" text is not replaced
		if (old == null || !id.equals("timeleft") || old.getText().equals("") || !old.getText().equals(message)) {
			ui.put(id, l);
		}
	}
	
	/**
	 * Sets a variable on the sender. From renderUICommand the sender is always null, so there it
	 * does nothing.
	 */
	private void doVarChange(Node action, imObject sender) {
		if (sender != null) {
			String variable = attr(action, "variable");
			String value = attr(action, "value");
			sender.SetValue(variable, value);
		}
	}

	/**
	 * Adds the sender's overlay sprite plus one more per child element, each at the sender's
	 * sprite position, bounds and orientation and lasting delay × frames ms, so 50 × 8 = 400 ms. A
	 * child with from="collision" loads from the collided object's config when there is one.
	 * frames and delay are required, and a sender is needed.
	 */
	private void doCompositeOverlay(Node action, imObject sender) {
		String resource = attr(action, "resource");
		long frames = Long.parseLong(attr(action, "frames"));
		long delay = Long.parseLong(attr(action, "delay"));
		boolean once = P.StrToBoolean(nvl(attr(action, "once"), "false"));
		imGDXSprite spr = new imGDXSprite(null, "NSEW", "sprites", "noexit", "png", 1, false, true, false, false, once);
		spr.loadFromResource(sender.Config(), resource);
		spr.expiry_ms = delay * frames;
		spr.created_ms = System.currentTimeMillis();
		spr.Orientation = sender.Orientation();				
		spr.position.x = ((imGDXSprite) sender.Resource()).position.x;
		spr.position.y = ((imGDXSprite) sender.Resource()).position.y;
		L.d("Overlay x = " + spr.position.x + ", y = " + spr.position.y);
		spr.bounds = ((imGDXSprite) sender.Resource()).bounds;
		spr.visible = true;
		spr.setInterval_ms(delay);			
		// The key joins the base name, frame count and position in hex, so a new overlay with the
		// same sprite at the same spot replaces the old one instead of stacking.
		String sprkey = spr.base + Integer.toHexString(spr.frameCount) + "x" + Float.toHexString(spr.position.x) + "y" + Float.toHexString(spr.position.y);
		synchronized (renderer.overlays) {			
			renderer.overlays.put(sprkey, spr);
		}

		Node c = action.getFirstChild();
		while (c != null) {
			if (c.getNodeName().equals("#text")) {
				c = c.getNextSibling();
				continue;
			}
			String muxresource = attr(c, "resource");
			String from = attr(c, "from");
			TConfig cfg1 = sender.Config();
			if (from.equals("collision") && sender.getCollision() != null) cfg1 = sender.getCollision().Config();
			imGDXSprite spr1 = new imGDXSprite(null, "NSEW", "sprites", "noexit", "png", 1, false, true, false, false, once);
			spr1.loadFromResource(cfg1, muxresource);
			spr1.expiry_ms = delay * frames;
			spr1.created_ms = System.currentTimeMillis();
			spr1.Orientation = sender.Orientation();				
			spr1.position.x = ((imGDXSprite) sender.Resource()).position.x;
			spr1.position.y = ((imGDXSprite) sender.Resource()).position.y;
			spr1.bounds = ((imGDXSprite) sender.Resource()).bounds;
			spr1.visible = true;
			spr1.setInterval_ms(delay);			
			String sprkey1 = spr1.base + Integer.toHexString(spr1.frameCount) + "x" + Float.toHexString(spr1.position.x) + "y" + Float.toHexString(spr1.position.y);
			synchronized (renderer.overlays) {			
				renderer.overlays.put(sprkey1, spr1);
			}
			c = c.getNextSibling();
		}		
	}
	
	/**
	 * Places a single overlay on the sender, optionally following it at offset ox, oy. With
	 * orientation collision.facing the sprite faces opposite to the collided object, so a collider
	 * facing E gives W; this needs a collision object.
	 */
	private void doSpriteOverlay(Node action, imObject sender) {
		
		String resource = attr(action, "resource");
		long frames = Long.parseLong(attr(action, "frames"));
		long delay = Long.parseLong(attr(action, "delay"));
		long ox = Long.parseLong(nvl(attr(action, "ox"), "0"));
		long oy = Long.parseLong(nvl(attr(action, "oy"), "0"));
		boolean once = P.StrToBoolean(nvl(attr(action, "once"), "false"));
		imGDXSprite spr = new imGDXSprite(null, "NSEW", "sprites", "noexit", "png", 1, false, true, false, false, once);
		spr.loadFromResource(sender.Config(), resource);
		spr.expiry_ms = delay * frames;
		spr.created_ms = System.currentTimeMillis();
		spr.Orientation = sender.Orientation();				
		
		boolean follow = P.StrToBoolean(nvl(attr(action, "follow"), "false"));
		spr.setFollow(follow);
		spr.setFollowX(ox);
		spr.setFollowY(oy);
		spr.setFollowTarget(sender);
		
		// Flip orientation of sprite if facing collision direction
		String o = attr(action, "orientation"); 
		if (o.equals("collision.facing")) {
			imObject c = sender.getCollision();
			switch (c.Orientation()) {
				case 'E':
					spr.setOrientation('W');
					break;
				case 'W':
					spr.setOrientation('E');
					break;
				case 'N':
					spr.setOrientation('S');
					break;
				case 'S':
					spr.setOrientation('N');
					break;
			}						
		}			
		
		spr.position.x = ((imGDXSprite) sender.Resource()).position.x;
		spr.position.y = ((imGDXSprite) sender.Resource()).position.y;
		L.d("Overlay x = " + spr.position.x + ", y = " + spr.position.y);
		spr.bounds = ((imGDXSprite) sender.Resource()).bounds;
		spr.visible = true;
		spr.setInterval_ms(delay);			
		String sprkey = spr.base + Integer.toHexString(spr.frameCount) + "x" + Float.toHexString(spr.position.x) + "y" + Float.toHexString(spr.position.y);
		synchronized (renderer.overlays) {			
			renderer.overlays.put(sprkey, spr);
		}
	}
	
	/**
	 * Case-insensitive: off, no and false hide the sprite; on, yes and true show it; other values
	 * change nothing.
	 */
	private void doUpdateSpriteState(Node action, imObject sender) {
		String visible = attr(action, "visible").toLowerCase();
		imGDXSprite spr = (imGDXSprite) sender.Resource();
		if (visible.equals("off") || visible.equals("no") || visible.equals("false")) {
			spr.visible = false;
		} else if (visible.equals("on") || visible.equals("yes") || visible.equals("true")) {
			spr.visible = true;
		}		
	}

	/**
	 * expiry is required and passed to the sender; with no sender there is no effect.
	 */
	private void doPause(Node action, imObject sender) {
		int delay = Integer.parseInt(attr(action, "expiry"));
		if (sender != null) sender.pause(delay);
	}

	/**
	 * Same rules as doPause: expiry is required, and there is no effect without a sender.
	 */
	private void doBlink(Node action, imObject sender) {
		int delay = Integer.parseInt(attr(action, "expiry"));
		if (sender != null) sender.blink(delay);
	}

	/**
	 * Colour components default to 1.0, opaque white. The target sender tints the sender;
	 * destination tints the objects at its destination in state normal, or the exit-behaviour
	 * objects there if there are none.
	 */
	private void doTint(Node action, imObject sender) {
		long delay = Integer.parseInt(attr(action, "expiry"));
		long blink = Integer.parseInt(nvl(attr(action, "blink"), "0"));
		float r = Float.parseFloat(nvl(attr(action, "r"),"1.0"));
		float g = Float.parseFloat(nvl(attr(action, "g"),"1.0"));
		float b = Float.parseFloat(nvl(attr(action, "b"),"1.0"));
		float a = Float.parseFloat(nvl(attr(action, "a"),"1.0"));
 		String dest = nvl(attr(action, "target"),"sender");
		if (dest.equals("sender") && sender != null) sender.tint(delay, blink, new Color(r,g,b,a));
		if (dest.equals("destination") && sender != null) {
			imObjectArray arr = sender.Map().ObjectsAtPosition(sender.Destination().X(), sender.Destination().Y(), "state=normal", null);
			if (arr.size() == 0) arr = sender.Map().ObjectsAtPosition(sender.Destination().X(), sender.Destination().Y(), "behaviour=exit", null);
			for (imObject o : arr) o.tint(delay, blink, new Color(r,g,b,a));
		}
	}
	
	/**
	 * With indexed set, the resource key gets a hit count appended: the sender's, or for
	 * target.hitcount the target's. A key ending in hit with a count of 3 looks up hit3. block
	 * (default -1) goes to isSoundAvailable, and an empty file plays nothing.
	 */
	private void doSound(Node action, TConfig cfg, imObject sender, imObject target) {
		String resource = attr(action, "resource");    		    		
		String indexed = nvl(attr(action, "indexed"), "no");
		String index = attr(action, "index");
		long block = P.StrToLong(nvl(attr(action, "block"), "-1"));
		if (!indexed.equals("no")) {
			if (index.equals("hitcount")) {
				resource += P.Round(sender.HitCount());
			} else if (index.equals("target.hitcount") && target != null) {
				resource += P.Round(target.HitCount());
			}
			L.d("======= SOUND: " + resource);
		}
		String audiofile = cfg.getContentWithDefault(resource, "");
		if (!audiofile.equals("") && gamescreen.getCore().isSoundAvailable(audiofile, block)) {
		    gamescreen.getCore().play(audiofile);
		}
	}

	// General convenience functions
	public String nvl(String value, String def) {
		// Treats null and "" alike, returning def for both.
		return (value == null || value.equals("")) ? def : value;
	}
	
	/**
	 * Case-insensitive; "" or any other text gives None, which callers treat as absolute x, y
	 * placement.
	 */
	public imLayerStack.Align textToAlign(String s) {
		imLayerStack.Align a = imLayerStack.Align.None;
		String s1 = s.toLowerCase();
    	if (s1.equals("top"))  a = imLayerStack.Align.Top;
    	else if (s1.equals("topleft"))  a = imLayerStack.Align.TopLeft;
    	else if (s1.equals("topright"))  a = imLayerStack.Align.TopRight;
    	else if (s1.equals("bottom"))  a = imLayerStack.Align.Bottom;
    	else if (s1.equals("bottomleft"))  a = imLayerStack.Align.BottomLeft;
    	else if (s1.equals("bottomright"))  a = imLayerStack.Align.BottomRight;
    	else if (s1.equals("left"))  a = imLayerStack.Align.Left;
    	else if (s1.equals("right"))  a = imLayerStack.Align.Right;
    	else if (s1.equals("center"))  a = imLayerStack.Align.Center;
		return a;
	}

	/**
	 * Prepares a rewind: objects return to their default state with visible sprites, the camera
	 * returns to the standard view, and the score returns to SOLScore.
	 */
	public void initReverse() {
		for (imObject obj : world.Objects()) {
			obj.setState(obj.getDefaultState());
			((imGDXSprite) obj.Resource()).visible = true;
		}
		renderer.lookStandard();
		world.setScore(SOLScore);
	}

	/**
	 * One rewind step: each object with logged moves undoes one, and the world's protagonist is
	 * updated from it.
	 */
	public void reverse() {
		for (imObject obj : world.Objects()) {
			if (obj.MoveLog().size() > 0) {
				obj.Reverse();
				world.updateProtagonist(obj);
			}
		}
	}

	public imGDXMap getWorld() {
		return world;
	}

	public void setWorld(imGDXMap world) {
		this.world = world;
	}

	public GameScreen getGamescreen() {
		return gamescreen;
	}

	public void setGamescreen(GameScreen gamescreen) {
		this.gamescreen = gamescreen;
	}

	public JunkyardRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(JunkyardRenderer renderer) {
		this.renderer = renderer;
	}
	
	/**
	 * Runs at most one handler per call, chosen by status, and only once nextStateCheck has
	 * passed. VICTORIUS and GAMEOVER clear the world's retry first.
	 */
	public void checkState() {
		// Check if any external states are ready to be processed
		long epoch = System.currentTimeMillis();
		if (epoch >= getNextStateCheck()) {
			
			if (status == GameStatus.GAMEOVERWON) {
				handleStateGameOverWon();
			} else if (status == GameStatus.ELSEWHERE) {
				handleStateElsewhere();
			} else if (status == GameStatus.ASSETCHECK) {
				handleStateAssetCheck();
			} else if (status == GameStatus.VIDEO) {
				handleStateVideo();
			} else 	if (status == GameStatus.PLAYING) {
				handleStatePlaying(); 
			} else 	if (status == GameStatus.PREPLAY) {
				handleStatePreplay(); 			
			} else 	if (status == GameStatus.PAUSED) {
				handleStatePaused(); 			
		    } else if (status == GameStatus.REWIND) {
		    	handleStateRewind();
		    } else if (status == GameStatus.CAUGHT) {
		    	handleStateCaught();
		    } else if (status == GameStatus.VICTORIUS) {
		    	world.resetRetry();
		    	handleStateVictorius();
		    } else if (status == GameStatus.GAMEOVER) {
		    	world.resetRetry();
		    	handleStateGameOver();    		    			
		    } else if (status == GameStatus.RESTART) {
		    	handleStateRestart();    	
		    } else if (status == GameStatus.PROMPT) {
		    	handleStatePrompt();    	
		    } else if (status == GameStatus.CHECKPRESCREEN) {
		    	handleStateCheckPreScreen(); 
		    } else if (status == GameStatus.PRESCREEN) {
		    	handleStatePreScreen(); 
		    } else if (status == GameStatus.LS_ZOOM) {
		    	handleStateLSZoom();
		    } else if (status == GameStatus.LS_ACHIEVEMENTS) {
		    	handleStateLSAchievements();
		    } else if (status == GameStatus.LS_TOKENS) {
		    	handleStateLSTokens();
		    } else if (status == GameStatus.LC_ENDSTAGE) {
		    	handleStateLevelComplete();
		    } else if (status == GameStatus.LS_ENDSTAGE) {
		    	handleStateLSEndStage();
		    } else if (status == GameStatus.LS_READY) {
		    	handleStateLSReady();
		    } else if (status == GameStatus.LS_SET) {
		    	handleStateLSSet();
		    } else if (status == GameStatus.LS_SET2) {
		    	handleStateLSSet2();
		    } else if (status == GameStatus.LS_SET3) {
		    	handleStateLSSet3();
		    } else if (status == GameStatus.LS_GO) {
		    	handleStateLSGo();
		    } else if (status == GameStatus.COMPLETED) {
		    	handleStateCompleted();
		    } else if (status == GameStatus.SKIP) {
		    	handleStateSkip();
		    } else if (status == GameStatus.QUITAD) {
		    	handleStateQuitAd();
		    } else if (status == GameStatus.EXIT) {
		    	handleStateExit();
		    }
		}
		
	}

	/**
	 * Runs on every call, since nextStateCheck is cleared. In standard mode, after the zoom,
	 * get_ready is shown once and levelStart restarts; play begins when readytime (4000 ms) has
	 * passed and no highlights are pending. Other modes start play as soon as the zoom ends. Until
	 * then, due highlights fire.
	 */
	private void handleStatePreplay() {
		long epoch = System.currentTimeMillis();
		setNextStateCheck(0);
		
		if (renderer.zoomComplete() && !beeped) {
			if (world.getMode().equals("standard")) {
				levelStart = System.currentTimeMillis();
				renderInGameOverlay(ui, "messages.get_ready");
				beeped = true;					
			} else {
		        renderInGameOverlay(ui, "messages." + world.getMode());
		        renderInGameControls();
		        renderInGameOverlay(ui, "messages.game_start");
				if (world.getMode().equals("standard")) {
					renderInGameOverlay(ui, "messages.countdown");
				} else {
					renderInGameOverlay(ui, "messages.countdown_end");
				}			
		        status = GameStatus.PLAYING;
		        world.startClock();
		        beeped = false;
			    doMusicChange(world.Config(), world.Music());    						
			}
		} else if (epoch - levelStart > readytime && labels.size() == 0 && beeped) {
	        renderInGameControls();
	        renderInGameOverlay(ui, "messages.game_start");
			if (world.getMode().equals("standard")) {
				renderInGameOverlay(ui, "messages.countdown");
			} else {
				renderInGameOverlay(ui, "messages.countdown_end");
			}			
			status = GameStatus.PLAYING;
			world.startClock();
			beeped = false;
		    doMusicChange(world.Config(), world.Music());    						
		} else {
			checkDescriptiveOverlays();
		}

	}	
	
	/**
	 * The prescreen chain is advanced by checkPreScreenOverlay; this only resets beeped for the
	 * next preplay.
	 */
	private void handleStatePreScreen() {
		beeped = false;
	}

	public void saveCurrentStatus() {
		savedStatus = status;		
	}

	public void loadPreviousStatus() {
		this.status = savedStatus;		
	}

	/**
	 * Nothing to do here: status stays PROMPT until posted input starts a new flow.
	 */
	private void handleStatePrompt() {
		
	}
	
	/**
	 * Rebuilds the current level with the same level offset and restores SOLScore, with retries
	 * reset and music stopped. It ends through initDescriptiveMessages, which sets the final
	 * status.
	 */
	private void handleStateRestart() {
		world.purgeAchievements();
		renderer.refreshBackdrops();
		world.setScore(SOLScore);
		world.setRetries(0);
		world.setMusic("");
		doTextClear(renderer.getUi());
		renderInGameControls();
		renderInGameOverlay(ui, "messages.game_start");
		if (world.getMode().equals("standard")) {
			renderInGameOverlay(ui, "messages.countdown");
		} else {
			renderInGameOverlay(ui, "messages.countdown_end");
		}			
		world.getGenerator().GenerateGame(gamescreen.getLevel(), world.getLevelOffset());
		world.Load(world.getGenerator().getModXML());
		doMusicStop();
	    world.setGameState("running");
	    world.setAttempts(1);
	    setNextStateCheck(System.currentTimeMillis() + 0);
	    renderer.lookStandard();
	    renderInGameControls();
	    renderInGameOverlay(ui, "messages.game_start");
		if (world.getMode().equals("standard")) {
			renderInGameOverlay(ui, "messages.countdown");
		} else {
			renderInGameOverlay(ui, "messages.countdown_end");
		}		
	    world.startLevel();
	    status = GameStatus.PREPLAY;
	    initDescriptiveMessages();
	}
	
	/**
	 * Sets the world's level from the game screen. Real play generates and loads the level, resets
	 * attempts and retry, starts the ambient track and lets initDescriptiveMessages pick the next
	 * status, so the PLAYING set here is temporary. Demo play loads demo layout P.Random(30) + 1
	 * with 9 lives and stays PLAYING, with the first check 3000 ms later.
	 */
	public void loadNewLevel() {
		world.setLevel(Integer.toString(gamescreen.getLevel()));

		if (!isDemoMode()) {
			renderer.refreshBackdrops();
			status = GameStatus.PLAYING;
			doTextClear(renderer.getUi());
			renderInGameControls();
			renderInGameOverlay(ui, "messages.game_start");
			if (world.getMode().equals("standard")) {
				renderInGameOverlay(ui, "messages.countdown");
			} else {
				renderInGameOverlay(ui, "messages.countdown_end");
			}			
			world.getGenerator().GenerateGame(gamescreen.getLevel(), world.getLevelOffset());	
			world.Load(world.getGenerator().getModXML());
			world.setGameState("running");
			world.setAttempts(1);
			setNextStateCheck(System.currentTimeMillis() + 0);
			world.resetRetry();
			renderer.lookStandard();
			renderInGameControls();
			renderInGameOverlay(ui, "messages.game_start");
			if (world.getMode().equals("standard")) {
				renderInGameOverlay(ui, "messages.countdown");
			} else {
				renderInGameOverlay(ui, "messages.countdown_end");
			}			
			world.startLevel();	
			doAmbientChange(ui, "resources.sounds.ambient");
			initDescriptiveMessages();		
		} else {
			renderer.refreshBackdrops();
			world.getGenerator().GenerateDemo(P.Random(30) + 1, 0);
			world.Load(world.getGenerator().getModXML());
			status = GameStatus.PLAYING;
			world.setGameState("running");
			world.setAttempts(1);
			world.setLives(9);
		    world.startLevel();
			world.resetRetry();
			setNextStateCheck(System.currentTimeMillis() + 3000);
			renderer.lookStandard();
		}
	}
	
	/**
	 * Starts the level intro. In demo mode it goes to PREPLAY with the far-to-standard camera
	 * effect. A positive skip counter on a non-boss level gives SKIP. Otherwise it goes to LS_ZOOM
	 * with the skip counter cleared and a fade from 1 to 0 in steps of 1/90.
	 */
	private void initDescriptiveMessages() {
		levelStart = System.currentTimeMillis();
		status = GameStatus.PREPLAY;
		if (world.isDemoMode()) {
			status = GameStatus.PREPLAY;
			renderer.lookFar();  
			renderer.lookStandardSlowMo();  // Look one-time effect from far-away 
			setNextStateCheck(0);
		} else if (world.getSkipCounter() > 0 && !world.generator.isBossLevel()) {
			status = GameStatus.SKIP;			
		} else {
			renderer.lookFar();  
			renderer.lookStandardSlowMo();  // Look one-time effect from far-away 
			setNextStateCheck(0);
			world.setSkipCounter(0);
			status = GameStatus.LS_ZOOM;
			renderer.setFadeLevel(1f);
			renderer.setFadeTarget(0);
			renderer.setFadeIncrement(1f/(zoomInSteps * 0.6f));
		}
	}

	/**
	 * Every call uses the key describe, so a new text replaces the previous one.
	 */
	private void createTextOverlay(String message, int expiry) {
    	imLayerStack l = new imLayerStack();
    	imLayerStack.Align align = imLayerStack.Align.Top;
        l.setText(renderer.getFont(), align, 1f, 1f, 0.5f, message, expiry, true);
        l.setBlink(-1);
   		l.setTag("describe");
   		l.setXOffset(1.0f);
   		l.setYOffset(0.5f);
        renderer.getUi().put("describe", l);
	}

	/**
	 * Raises a hilight event for each matching object. The text overlay is recreated per object
	 * under the same key, so one copy shows; with no match, no text appears.
	 */
	private void tagLevelItems(String query, String message, int interval, int expiry) {
		imObjectArray things = world.ObjectsOfType(query, null);
		for (imObject obj : things) {
			new imEvent(obj, null, "hilight", "hilight", new imParamArray());
			createTextOverlay(message, expiry);
		}		
	}

	/**
	 * Reloads the interface and achievement configs on each call, so the ui config is ready for
	 * everything after it. lives and attempts come from variables.lives and variables.attempts
	 * (default 3); score, credit and achievements are zeroed and the level is set to 1.
	 */
	public void gameInit() {

		status = GameStatus.PLAYING;
		SOLScore = 0;
    	ui.Load("config/interface.xml");
    	ach.Load("config/achievement.xml");
		renderInGameOverlay(ui, "messages.level_start");
		lives = Integer.parseInt(ui.getContentWithDefault("variables.lives", "3"));
		attempts = Integer.parseInt(ui.getContentWithDefault("variables.attempts", "3"));
		world.setLives(lives);
		gamescreen.setLevel(1);
 		world.setAttempts(1);
		world.setScore(0);
		world.setPowerupCredit(0);
		world.setAchievementCount(0);
		renderInGameControls();
		renderInGameOverlay(ui, "messages.game_start");
		if (world.getMode().equals("standard")) {
			renderInGameOverlay(ui, "messages.countdown");
		} else {
			renderInGameOverlay(ui, "messages.countdown_end");
		}
	}

	/**
	 * Removes every active sprite overlay.
	 */
	public void dumpOverlays() {
		renderer.overlays.clear();
    }

    public void toggleMusic() {
    	setMusicOn(!isMusicOn());
    }

	/**
	 * Reads the game screen's flag, which is separate from world.isDemoMode(), the flag many
	 * handlers check instead.
	 */
	public boolean isDemoMode() {
		return getGamescreen().isDemoMode();
	}	

	public imEventActionQueue getActionQueue() {
		return actionQueue;
	}

	public void setActionQueue(imEventActionQueue actionQueue) {
		this.actionQueue = actionQueue;
	}

	public long getNextStateCheck() {
		return nextStateCheck;
	}

	public void setNextStateCheck(long nextStateCheck) {
		this.nextStateCheck = nextStateCheck;
	}	

	public boolean isMusicOn() {
		return musicOn;
	}

	/**
	 * Starts the world's configured track or stops the music, then stores the setting as
	 * music.enabled.
	 */
	public void setMusicOn(boolean musicOn) {
		this.musicOn = musicOn;
		if (this.musicOn) {
			doMusicChange(world.Config(), world.Music());
		} else {
			doMusicStop();
		}
		if (isMusicOn()) {
			world.setUserVar("music.enabled", "true");
		} else {		
			world.setUserVar("music.enabled", "false");
		}
	}

	public void stopAllSounds() {
		doMusicStop();
		getGamescreen().getCore().stopAllSounds();		
	}

	/**
	 * setKamikaze and setKamikazeMode set the same flag.
	 */
	public void setKamikaze(boolean b) {
		this.kamikazeMode = b;		
	}

	public boolean isKamikazeMode() {
		return kamikazeMode;
	}

	public void setKamikazeMode(boolean kamikazeMode) {
		this.kamikazeMode = kamikazeMode;
	}

	public Music getAmbient() {
		return ambient;
	}

	public void setAmbient(Music ambient) {
		this.ambient = ambient;
	}

	public float getAmbientMusicVolume() {
		return AmbientMusicVolume;
	}

	public void setAmbientMusicVolume(float ambientMusicVolume) {
		AmbientMusicVolume = ambientMusicVolume;
	}

	public float getAmbientVolume() {
		return AmbientVolume;
	}

	public void setAmbientVolume(float ambientVolume) {
		AmbientVolume = ambientVolume;
	}

	/**
	 * Percentage of the chosen files checked so far, so 3 of 12 gives 25.
	 */
	public int getAssetCheckPercent() {
		return P.Trunc(100.0 * assetIndex / assetList.length);
	}

}
