/*
 * Runs the dogs' and critters' triggers on small layouts built with PlayLevelTest.level. Objects
 * are moved with put between passes, and state, game state, music and variables are checked after
 * each pass. Dogs are tried in turn by symbol. Each pass makes its object the current player
 * first, so the order of the pass calls is the order in which the rules run.
 */
package co.ellazo.junkyardtriggers;

import static co.ellazo.junkyard.PlayLevelTest.find;
import static co.ellazo.junkyard.PlayLevelTest.level;
import static co.ellazo.junkyard.PlayLevelTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.ellazo.junkyard.BehindCheck;
import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.LevelGenerator;
import co.ellazo.junkyard.imGDXMap;
import co.ellazo.junkyard.imObject;
import device.Device;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dogs' and critters' rules (TRIGGERS.md), one pass at a time: a pass is what imMap gives an
 * object when its step ends (imObject.runTriggers), with the object as the map's current player.
 */
@RunWith(RobolectricTestRunner.class)
public class DogAndCritterRulesTest {
	/**
	 * Each name's first letter, upper-cased, is its symbol in a layout; rufus, for example, is R.
	 */
	static final String[] DOGS = { "rufus", "codger", "max", "luiz" };
	static final String[] CRITTERS = { "gopher", "bird", "squirrel", "snake" };

	static void pass(imGDXMap map, imObject o) {
		map.setCurrentPlayer(o);
		o.runTriggers();
	}

	/** Tom at 3,5, the dog at 8,5, food at 14,5 and 15,9, a pile at 3,7. */
	static imGDXMap yard(Device device, String dog) {
		// Rows run from y 1 to 9 and columns from 1. So "..T...." puts Tom at 3,5, the dog symbol
		// lands in column 8 and Z lands in column 14.
		return level(device,
				"................",
				"................",
				"................",
				"................",
				"..T...." + dog + ".....Z..",
				"................",
				"..3.............",
				"................",
				"..............Z.");
	}

	@Test
	public void everyDogCatchesTomOnItsSquareButNotInAFrenzyNorWhenTomIsSpot() {
		Device device = BehindCheck.start();
		for (String name : DOGS) {
			String symbol = "" + Character.toUpperCase(name.charAt(0));
			imGDXMap map = yard(device, symbol);
			imObject tom = find(map, "tom"), dog = find(map, name);
			// Hunger 100 sends the dog into a frenzy on this pass. A frenzied dog moved onto Tom's
			// square leaves the game running.
			dog.setHungerLevel(100);
			pass(map, dog);
			assertEquals(name, "frenzy", dog.State());
			put(dog, 3, 5);
			pass(map, dog);
			assertEquals(name, "running", map.GameState());

			// Each case starts from a fresh yard, so earlier moves and states do not carry over.
			map = yard(device, symbol);
			tom = find(map, "tom");
			dog = find(map, name);
			// The spot powerup takes effect on Tom's own pass, which sets his state to spot.
			map.SetValue("var.powerup", "spot");
			pass(map, tom);
			assertEquals("spot", tom.State());
			put(dog, 3, 5);
			pass(map, dog);
			assertEquals(name, "running", map.GameState());

			map = yard(device, symbol);
			dog = find(map, name);
			put(dog, 3, 5);
			pass(map, dog);
			assertEquals(name, "lost", map.GameState());
			// No keys remain queued after the catching pass.
			assertEquals("the pass ends with the catch", 0, dog.Keys().size());

			// away from Tom the dog gives chase: one step towards him
			map = yard(device, symbol);
			dog = find(map, name);
			pass(map, dog);
			// With Tom west of the dog at 8,5, one step brings it to column 7.
			assertEquals(name, 7, dog.IX());
			assertEquals("1", dog.Vars().getValue("start"));
		}
	}

	@Test
	public void aHungryDogGoesForFoodInAFrenzyEatsItAndTheFoodMovesElsewhere() {
		Device device = BehindCheck.start();
		imGDXMap map = yard(device, "M");
		imObject dog = find(map, "max"), food = find(map, "treasure");
		// In the frenzy the dog steps east to 9: towards the food at 14,5, away from Tom at 3,5.
		// It also sets whimper to 1.
		dog.setHungerLevel(100);
		pass(map, dog);
		assertEquals("frenzy", dog.State());
		assertEquals("1", dog.Vars().getValue("whimper"));
		assertEquals("towards the food, away from Tom", 9, dog.IX());

		// On the food's square the dog eats. Its hunger ends and its state returns to normal. The
		// same food object is moved rather than removed, so there are still two treasures.
		put(dog, food.X(), food.Y());
		pass(map, dog);
		assertFalse(dog.isHungry());
		assertEquals("normal", dog.State());
		assertEquals(2, BehindCheck.count(map, "treasure"));
		assertTrue(map.Objects().contains(food));
		assertFalse(food.X() == 14 && food.Y() == 5);
		assertEquals("not counted as Tom's", 0, map.getStageFoodCollected());
		// The pass after eating resets whimper to 0.
		pass(map, dog);
		assertEquals("0", dog.Vars().getValue("whimper"));
	}

	@Test
	public void theDangerMusicStartsWhenADogComesWithinThreeAndTomsRulesTurnItOff() throws Exception {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		// currentMusic holds the name of the track the controller is playing.
		Field playing = JunkyardController.class.getDeclaredField("currentMusic");
		playing.setAccessible(true);
		imGDXMap map = yard(device, "C");
		imObject tom = find(map, "tom"), dog = find(map, "codger");
		// Kamikaze is set first so the test can see the danger rule turn it off.
		c.setKamikazeMode(true);
		// At 7,5 the dog is 4 squares from Tom, so music1 stays on and so does kamikaze.
		put(dog, 7, 5);
		pass(map, dog);
		assertEquals("resources.sounds.music1", map.Music());
		assertTrue(c.isKamikazeMode());
		// At 6,5 the dog is 3 away. Danger starts on both the map and the controller, and the
		// previous track is kept in oldmusic.
		put(dog, 6, 5);
		pass(map, dog);
		assertEquals("resources.sounds.danger", map.Music());
		assertEquals("resources.sounds.danger", playing.get(c));
		assertEquals("resources.sounds.music1", map.Vars().getValue("oldmusic"));
		assertFalse("slow ends the fast-forward", c.isKamikazeMode());

		// Tom's rules: the dog is more than 3 away again
		put(dog, 7, 5);
		// Tom's pass, with the dog 4 away, restores the track kept in oldmusic.
		pass(map, tom);
		assertEquals("resources.sounds.music1", map.Music());
		assertEquals("resources.sounds.music1", playing.get(c));

		// Tom turns spot: no danger while he is spot
		put(dog, 6, 5);
		pass(map, dog);
		map.SetValue("var.powerup", "spot");
		// After Tom's two passes as spot, music1 is back. The dog's pass at 3 away then starts no
		// danger.
		pass(map, tom);
		pass(map, tom);
		assertEquals("resources.sounds.music1", map.Music());
		pass(map, dog);
		assertEquals("resources.sounds.music1", map.Music());

		// Tom on a pile
		map = yard(device, "C");
		tom = find(map, "tom");
		dog = find(map, "codger");
		// At 3,4 the dog is one square above Tom, so its pass starts the danger music.
		put(dog, 3, 4);
		pass(map, dog);
		assertEquals("resources.sounds.danger", map.Music());
		// On the pile at 3,7, Tom's first pass sets on_pile and his second restores music1. A dog
		// one square away at 3,6 then starts no danger.
		put(tom, 3, 7);
		pass(map, tom);
		assertEquals("on_pile", tom.State());
		pass(map, tom);
		assertEquals("resources.sounds.music1", map.Music());
		put(dog, 3, 6);
		pass(map, dog);
		assertEquals("resources.sounds.music1", map.Music());

		// a dog in a frenzy has no eyes for Tom
		map = yard(device, "C");
		dog = find(map, "codger");
		// A frenzied dog one square from Tom leaves music1 playing.
		dog.setHungerLevel(100);
		put(dog, 4, 5);
		pass(map, dog);
		assertEquals("frenzy", dog.State());
		assertEquals("resources.sounds.music1", map.Music());
	}

	@Test
	public void crittersStartMoveAndVanishAfterALifetimeFromTheGenerator() throws Exception {
		Device device = BehindCheck.start();
		imGDXMap map = level(device,
				"................",
				"................",
				"...G..B..Y..V...",
				"................",
				"................",
				"................",
				"..T.............",
				"................",
				"..............ZZ");
		LevelGenerator gen = map.getGenerator();
		// Lifetimes fall between 1000 and 1500 ms, so after the first pass each expires value lies
		// between before+1000 and after+1500.
		gen.setGopherDurationMin(1000);
		gen.setGopherDurationMax(1500);
		long before = System.currentTimeMillis();
		for (String name : CRITTERS)
			pass(map, find(map, name));
		long after = System.currentTimeMillis();
		for (String name : CRITTERS) {
			imObject critter = find(map, name);
			long expires = Long.parseLong(critter.Vars().getValue("expires"));
			assertTrue(name, expires >= before + 1000 && expires <= after + 1500);
			// the gopher stays where it popped up; the others move (or wait) once a pass
			assertEquals(name, name.equals("gopher") ? 0 : 1, critter.Keys().size());
			pass(map, critter);
			// One more pass within the lifetime keeps each critter on the map.
			assertTrue(map.Objects().contains(critter));
		}
		// 1600 ms is longer than the 1500 ms maximum, so on the next passes every critter has
		// expired and none with behaviour gophoid remains.
		Thread.sleep(1600);
		for (String name : CRITTERS)
			pass(map, find(map, name));
		assertEquals(0, BehindCheck.count(map, "gophoid"));
	}
}
