/*
 * Runs small levels drawn as rows of characters on a started game and checks the rules of play:
 * eating, exits, piles, hail-mary jumps, level triggers, critters, powerups, catnip and the UI
 * text commands. level wraps the rows in the game's XML level format and loads them; find and put
 * locate and place objects; play waits for the start screen to release control; walk sets Tom's
 * destination and renders frames until a condition holds. dueNow and started drive the generator's
 * transients, so a critter can be brought onto the board at a chosen moment and its expiry read
 * back.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.count;
import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import device.Device;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5: a level played on the running game. Each test starts a game, then loads a small level in
 * the game's own level format through imMap.Load (as the game does for generated and demo levels),
 * steers Tom as a tap does (setDestination) and renders frames.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLevelTest {
	/** Loads a 16x9 level map; the generator's critters and powerups for the level are dropped. */
	public static imGDXMap level(Device device, String... rows) {
		imGDXMap map = device.screen().getController().getWorld();
		// The transients are reset before Load, so the level holds only the objects drawn in the
		// rows.
		map.getGenerator().initTransients();
		// The rows sit in CDATA so the dots and letters are not parsed as XML; the leading and
		// trailing newlines keep the first and last rows on lines of their own.
		map.Load("<config><level><title>test</title><map><![CDATA[\n" + String.join("\n", rows) + "\n]]></map></level></config>");
		return map;
	}

	public static imObject find(imMap map, String name) {
		for (imObject o : map.Objects())
			if (o.Name().equals(name))
				return o;
		return null;
	}

	/** Places an object on a square as imMap.Respawn does. */
	public static void put(imObject o, int x, int y) {
		o.setAX(x);
		o.setAY(y);
		o.setX(x);
		o.setY(y);
	}

	/** Starts an easy game and renders frames until its start screen has let play begin. */
	static JunkyardController play(Device device) {
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		// The loop waits on wall-clock time against the controller's next state check and has no
		// frame cap.
		while (System.currentTimeMillis() < c.getNextStateCheck())
			device.frame();
		return c;
	}

	/** Walks Tom to a square; renders frames until the condition holds. */
	static void walk(Device device, imObject tom, int x, int y, BooleanSupplier done) {
		tom.setDestination(new imPosition(x, y));
		// The loop stops after 60 frames, and the message names the target square if the condition
		// never held.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
			device.frame();
		assertTrue("walking to " + x + "," + y, done.getAsBoolean());
	}

	/** Tom at 3,5 and food at 15,9 and 16,9. */
	static imGDXMap yardWithTom(Device device) {
		return level(device,
				"................",
				"................",
				"................",
				"................",
				"..T.............",
				"................",
				"................",
				"................",
				"..............ZZ");
	}

	/** Makes the critter the generator's transient due now, with the next frame as its time. */
	static void dueNow(imGDXMap map, imObject critter) {
		map.startClock();
		// Key 0L is the earliest possible time, and setting nextTransient to 0 makes it due on the
		// very next frame.
		map.getGenerator().getTransients().put(0L, critter);
		map.nextTransient = 0;
	}

	/** Renders frames until the critter's rules have given it an expiry other than the one given. */
	static long started(Device device, imObject critter, String before) {
		// The critter's rules write a new expires value when it starts, so a change from before
		// marks the start.
		for (int i = 0; i < 100 && critter.Vars().getValue("expires").equals(before); i++)
			device.frame();
		assertTrue(critter.Map().Objects().contains(critter));
		return Long.parseLong(critter.Vars().getValue("expires"));
	}

	@Test
	public void tomEatsTheTreasureTheExitsOpenAndEscapingWinsTheLevel() {
		Device device = BehindCheck.start();
		JunkyardController c = play(device);
		imGDXMap map = level(device,
				"....X...........",
				"................",
				"................",
				"................",
				"..TZZ...........",
				"................",
				"................",
				"................",
				"................");
		imObject tom = find(map, "tom"), exit = find(map, "exit");
		tom.setTirednessLevel(20);
		// The first treasure scores 50 and halves Tom's tiredness from 20; the exit stays closed
		// while treasure is left.
		walk(device, tom, 4, 5, () -> count(map, "treasure") == 1);
		assertEquals(50, map.Score());
		assertTrue("eating takes half the tiredness", tom.getTirednessLevel() < 15);
		assertEquals("closed", exit.State());
		walk(device, tom, 5, 5, () -> count(map, "treasure") == 0);
		assertEquals(100, map.Score());
		// Eating the last treasure brings the score to 100 and opens the exit.
		assertEquals("open", exit.State());

		walk(device, tom, 5, 1, () -> c.status == GameStatus.VICTORIUS);
		assertEquals("won", map.GameState());
		assertEquals("escaped", tom.State());
		assertEquals(0, count(map, "hero"));
		assertEquals("resources.sounds.fanfare", map.Music());
		// level bonus (the exit is the only neutral object left) 100, escape 100, win 100
		assertEquals(400, map.Score());
	}

	@Test
	public void aDogDigsThroughThePileTomHidesOnAndCatchesHimThere() {
		Device device = BehindCheck.start();
		JunkyardController c = play(device);
		imGDXMap map = level(device,
				"................",
				"................",
				"................",
				"................",
				"..T3....R.......",
				"................",
				"................",
				"................",
				"...............Z");
		imObject tom = find(map, "tom"), dog = find(map, "rufus"), pile = find(map, "trashpile");
		// Tom's state turns to on_pile once he reaches the trash pile at 4,5.
		walk(device, tom, 4, 5, () -> tom.State().equals("on_pile"));
		boolean dug = false;
		for (int i = 0; i < 200 && c.status == GameStatus.PLAYING; i++) {
			device.frame();
			// While the pile exists the dog never stands on its square; dug records that the pile
			// was removed.
			if (map.Objects().contains(pile))
				assertFalse("the dog stands on the pile", dog.X() == 4 && dog.Y() == 5);
			else
				dug = true;
			// the danger music is not started while Tom hides on a pile
			assertEquals("resources.sounds.music1", map.Music());
		}
		assertTrue(dug);
		assertEquals(GameStatus.CAUGHT, c.status);
		assertEquals("lost", map.GameState());
		// The catch happens with the dog on Tom's square.
		assertEquals(tom.X() + "," + tom.Y(), dog.X() + "," + dog.Y());
	}

	@Test
	public void tomBoxedInOnAPileInACornerEscapesByHailMaryOntoTheBoard() {
		imGDXMap map = level(BehindCheck.start(), "9R..............", "C...............", "....T...........");
		imObject tom = find(map, "tom");
		// Squares are counted from 1: at 1,1 is the 9, with R to its right and C below it.
		put(tom, 1, 1);
		tom.setTirednessLevel(0);
		assertEquals("true", tom.Query("blocked"));
		String to = "";
		for (imPosition p : tom.getHailMaryDestinations())
			to += p.X() + "," + p.Y() + " ";
		// The only landing squares are 1,3 and 3,1, each two squares past one of the blockers.
		assertEquals("1,3 3,1 ", to);
		tom.ExecCommand("hailmary");
		assertTrue(to.contains(tom.X() + "," + tom.Y() + " "));
	}

	@Test
	public void aLevelsTriggersSetItsVariablesAndRunCommandsOnMatchingObjects() {
		imGDXMap map = BehindCheck.start().screen().getController().getWorld();
		// The trigger runs as the level loads and at each turn's start, while var.n is below 1.
		map.Load("<config><triggers><t><conditions><c>var.n lt \"1\"</c><c>var.n ne \"$1\"</c></conditions><actions>"
				+ "<a>set var.n @var.n+1.5</a><a>foreach (name=rufus) vanish</a></actions></t></triggers>"
				+ "<level><map><![CDATA[\n..T....R........\n]]></map></level></config>");
		assertNull(find(map, "rufus"));
		map.StartTurn();
		// After the first run n is 1.5, so the lt condition fails at StartTurn and n stays 1.5
		// instead of reaching 3.
		assertEquals("1.5", map.Vars().getValue("n"));
	}

	@Test
	public void aCritterAppearsTomCatchesItForPointsAndAnotherVanishesAfterItsLifetime() {
		Device device = BehindCheck.start();
		play(device);
		imGDXMap map = yardWithTom(device);
		imObject tom = find(map, "tom");
		LevelGenerator gen = map.getGenerator();
		// A lifetime of 60 seconds keeps the gopher from expiring before Tom catches it.
		gen.setGopherDurationMin(60000);
		gen.setGopherDurationMax(60000);
		imObject gopher = new imObject();
		gopher.Init("config/characters/gopher.xml", "");
		dueNow(map, gopher);
		device.frame();
		assertSame(gopher, find(map, "gopher"));
		// Placed at 5,5, the gopher is two squares from Tom at 3,5, and catching it scores 250.
		put(gopher, 5, 5);
		for (int i = 0; i < 60 && map.Objects().contains(gopher); i++)
			device.frame();
		assertFalse(map.Objects().contains(gopher));
		assertEquals(gopher.X() + "," + gopher.Y(), tom.X() + "," + tom.Y());
		assertEquals(250, map.Score());
		assertTrue(map.hasAchievement(tom, "caught"));

		gen.setGopherDurationMin(2000);
		gen.setGopherDurationMax(2000);
		imObject other = new imObject();
		other.Init("config/characters/gopher.xml", "");
		dueNow(map, other);
		long appeared = System.currentTimeMillis();
		device.frame();
		assertSame(other, find(map, "gopher"));
		// At 14,2 the critter is far from Tom, so only its 2000 ms lifetime can remove it; the
		// loop allows up to 10 seconds.
		put(other, 14, 2);
		while (map.Objects().contains(other) && System.currentTimeMillis() - appeared < 10000)
			device.frame();
		assertFalse(map.Objects().contains(other));
		assertTrue(System.currentTimeMillis() - appeared >= 2000);
		// An expiry adds no points, so the score stays at 250.
		assertEquals(250, map.Score());
	}

	@Test
	public void aCritterPutBackAfterACatchComesBackWithAFreshLifetime() throws Exception {
		Device device = BehindCheck.start();
		play(device);
		imGDXMap map = yardWithTom(device);
		LevelGenerator gen = map.getGenerator();
		gen.setGopherDurationMin(1000);
		gen.setGopherDurationMax(1000);
		imObject bird = new imObject();
		bird.Init("config/characters/bird.xml", "");
		dueNow(map, bird);
		String first = Long.toString(started(device, bird, ""));
		int id = bird.ID();

		// Tom is caught: the controller has the transients put back; the first lifetime runs out.
		map.Objects().get(0).ExecCommand("replenish");
		assertFalse(map.Objects().contains(bird));
		assertTrue(gen.getTransients().containsValue(bird));
		// Sleeping 1100 ms lets the first 1000 ms lifetime pass before the critter is queued
		// again.
		Thread.sleep(1100);
		gen.setGopherDurationMin(60000);
		gen.setGopherDurationMax(60000);
		// The queue is cleared so the bird is the only transient due.
		gen.getTransients().clear();
		dueNow(map, bird);
		long again = started(device, bird, first);
		assertEquals("the same ID comes round", id, bird.ID());
		// The fresh lifetime of 60000 ms puts the new expiry more than 50 seconds ahead.
		assertTrue(again > System.currentTimeMillis() + 50000);
	}

	@Test
	public void powerupsPickedUpOrBoughtWithACoinDoWhatTomsRulesSay() {
		Device device = BehindCheck.start();
		JunkyardController c = play(device);
		String[] rows = {
				"................",
				"................",
				"................",
				"............Q...",
				"..T?............",
				"................",
				"................",
				"................",
				"..............RZ" };
		imGDXMap map = null;
		imObject tom = null, dog = null;
		// coins are picked up by each difficulty's Tom (tom2, tom3, tom) and the credit is shown
		for (String pick : new String[] { "N", "S", "F", "H", "Q", "O normal", "O hard", "O easy" }) {
			char item = pick.charAt(0);
			// Each coin pass sets the difficulty first, so the coin is picked up by that
			// difficulty's Tom.
			if (item == 'O')
				c.getWorld().setDifficulty(pick.substring(2));
			String[] r = rows.clone();
			// The ? square becomes the item letter under test.
			r[4] = r[4].replace('?', item);
			map = level(device, r);
			tom = map.MatchingObjects("behaviour=hero").get(0);
			dog = find(map, "rufus");
			int score = map.Score(), lives = map.Lives(), credit = map.getPowerupCredit(), things = map.Objects().size();
			imGDXMap m = map;
			imObject t = tom;
			// A step is done once an object has gone, meaning something was picked up, or once Tom
			// is past x=4, as when the Q moves him to 13,4.
			walk(device, tom, 4, 5, () -> m.Objects().size() < things || t.X() > 4);
			switch (item) {
			case 'N':
				assertEquals("catnip", tom.State());
				assertEquals(score + 50, map.Score());
				assertEquals("resources.sounds.catnipmusic", map.Music());
				// Dividing by adjustmentFactor gives Tom's catnip speed per move as 0.35.
				assertEquals(0.35, tom.IncrementX() / map.adjustmentFactor(), 1e-9);
				break;
			case 'S':
				assertEquals("spot", tom.State());
				assertEquals("evil", tom.Alignment());
				assertEquals(score + 200, map.Score());
				break;
			case 'F':
				// The F item makes the dog wait more than one second and starts the sleep time.
				assertTrue(dog.getWaitUntilTime() > System.currentTimeMillis() + 1000);
				assertTrue(map.sleepTimeLeft() > 0);
				break;
			case 'H':
				assertEquals(lives + 1, map.Lives());
				break;
			case 'Q':
				assertEquals("13,4", tom.X() + "," + tom.Y());
				break;
			case 'O':
				assertEquals(pick, credit + 1, map.getPowerupCredit());
				String shown = texts(device);
				assertTrue(pick, shown.contains("powerup=") && shown.matches("(?s).*credit=\\D*" + (credit + 1) + "\n.*"));
				break;
			}
		}

		// a tap on the powerup button buys one and Tom's rules apply it at once
		int score = map.Score(), lives = map.Lives();
		tapTag(device, "powerup");
		device.frame();
		assertEquals(2, map.getPowerupCredit());
		boolean[] effects = {
				tom.State().equals("catnip") && map.Score() == score + 50,
				tom.State().equals("spot") && map.Score() == score + 200,
				dog.getWaitUntilTime() > System.currentTimeMillis(),
				map.Lives() == lives + 1,
				map.getSkipCounter() > 0 && map.Score() == score + 2000 };
		int seen = 0;
		for (boolean e : effects)
			seen += e ? 1 : 0;
		assertEquals(1, seen);

		// the umbrella: Tom steps onto it (its rule runs when his move ends)
		rows[4] = "..TU............";
		map = level(device, rows);
		tom = find(map, "tom");
		int before = map.Score();
		map.setSkipCounter(0);
		put(tom, 4, 5);
		// put moves Tom without a move ending, so his triggers are run by hand.
		tom.runTriggers();
		assertNull(find(map, "umbrella"));
		assertEquals(before + 2000, map.Score());
		assertTrue(map.Music().contains("resources.sounds.silence"));
		assertTrue(map.getSkipCounter() > 0);
	}

	@Test
	public void tomsFirstCatnipIsLatchedAndTheNextOneStartsARunAsWell() {
		Device device = BehindCheck.start();
		play(device);
		String empty = "................";
		imGDXMap map = level(device, empty, empty, empty, empty, "..TN.N..........", empty, empty, empty, empty);
		imObject tom = find(map, "tom");
		put(tom, 4, 5);
		tom.runTriggers();
		assertEquals("catnip", tom.State());
		// The first catnip sets the firstcatnip latch to "1".
		assertEquals("1", tom.Vars().getValue("firstcatnip"));

		// Clearing the catnip variable and the state shows that the second N starts a catnip run
		// as well, after which no catnip is left on the board.
		tom.Vars().setValue("catnip", "0");
		tom.setState("normal");
		put(tom, 6, 5);
		tom.runTriggers();
		assertEquals("catnip", tom.State());
		assertNull(find(map, "catnip"));
	}

	@Test
	public void aTextSetWithoutWobbleKeepsItWhenItsMessageIsUpdated() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		// A text set with wobble false and then updated with a new message must keep every sprite
		// without wobble.
		c.renderUICommand(DOMCache.getStringXMLDocument(
				"<s type=\"text_set\" id=\"t\" message=\"score 1\" size=\"1\" wobble=\"false\"/>").getDocumentElement(), c.ui);
		c.renderUICommand(DOMCache.getStringXMLDocument(
				"<u type=\"text_update\" id=\"t\" message=\"score 2\"/>").getDocumentElement(), c.ui);
		imLayerStack t = device.screen().getRenderer().getUi().get("t");
		assertEquals("score 2", t.getText());
		for (imGDXSprite s : t.values())
			assertFalse(s.isWobble());
	}
}
