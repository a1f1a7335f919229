/*
 * Follows the loss of a life: a dog catches Tom, the CAUGHT screen waits for a tap, REWIND undoes
 * the moves in each object's move log one frame at a time, and play resumes from the level's
 * starting squares. squares lists the hero and enemy positions, so a rewound board can be compared
 * with its start, and chaser picks the enemy with the longest move log. The second test shows that
 * a tap aborts the rewind, and that once the attempts are used up the game goes to ELSEWHERE,
 * which reloads the level with the score back at its starting value.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.texts;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import device.Device;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoseLifeTest {
	/** Where Tom and the dogs stand. */
	static String squares(imMap map) {
		StringBuilder b = new StringBuilder();
		for (imObject o : map.Objects())
			if (o.Behaviour().equals("hero") || o.Behaviour().equals("enemy"))
				b.append(o.Name()).append(o.X()).append(',').append(o.Y()).append(' ');
		return b.toString();
	}

	/** The dog that walked the longest way. */
	static imObject chaser(imMap map) {
		imObject dog = null;
		for (imObject o : map.Objects())
			if (o.Behaviour().equals("enemy") && (dog == null || o.MoveLog().size() > dog.MoveLog().size()))
				dog = o;
		return dog;
	}

	static void tap(Device device) {
		device.tap(400, 225);
	}

	@Test
	public void aDogReachingTomCostsALifeTheLevelRewindsMoveByMoveAndPlayResumes() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		imGDXMap map = c.getWorld();
		String start = squares(map);
		// The 150 is set after the level started, so the rewind must reset the score to the
		// level's starting value of 0.
		map.setScore(150);

		until(device, GameStatus.CAUGHT, 1500);
		assertEquals("lost", map.GameState());
		imObject dog = null;
		for (imObject o : map.Objects())
			if (o.Behaviour().equals("enemy") && o.proximityOf("behaviour=hero,alignment=good") < 0.9)
				dog = o;
		assertNotNull(dog);
		// Five more frames show that CAUGHT holds until a tap, and the life is not yet taken.
		device.frames(5);
		assertEquals(GameStatus.CAUGHT, c.status);
		assertEquals(3, map.Lives());

		// The tap takes the life (3 becomes 2) and starts the rewind.
		tap(device);
		assertEquals(GameStatus.REWIND, c.status);
		assertEquals(2, map.Lives());
		assertEquals(0, map.Score());
		String shown = texts(device);
		assertTrue(shown, shown.contains("banner=rewind\ntap to skip"));
		assertTrue(shown, shown.contains("lives=lives 2"));
		int left = dog.MoveLog().size();
		for (int i = 0; i < 300 && c.status == GameStatus.REWIND; i++) {
			device.frame();
			// Each frame undoes at most one of the dog's logged moves.
			assertTrue(left - dog.MoveLog().size() <= 1);
			left = dog.MoveLog().size();
		}
		assertEquals(GameStatus.PLAYING, c.status);
		assertEquals(0, left);
		assertEquals("running", map.GameState());
		// After the full rewind, every hero and dog is back on its starting square.
		assertEquals(start, squares(map));
		assertTrue(texts(device).contains("lives=lives 2"));

		// The last life: the game is over and the attract mode shows the game-over screen.
		map.setLives(1);
		map.setGameState("lost");
		until(device, GameStatus.CAUGHT, 100);
		tap(device);
		device.frames(3);
		assertTrue(map.isDemoMode());
		assertEquals(GameStatus.PLAYING, c.status);
		assertTrue(texts(device), texts(device).contains("gameover=game over"));
	}

	@Test
	public void aTapAbortsTheRewindAndWithNoAttemptsLeftTheLevelReloadsAtItsStartingScore() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		imGDXMap map = c.getWorld();
		map.setLives(5);

		// A dog runs eight squares, then it catches Tom (if none has yet).
		for (int i = 0; i < 300 && c.status == GameStatus.PLAYING && chaser(map).MoveLog().size() < 8; i++)
			device.frame();
		// If no dog caught Tom within the frame limit, the test forces the loss.
		if (c.status == GameStatus.PLAYING)
			map.setGameState("lost");
		until(device, GameStatus.CAUGHT, 100);
		tap(device);
		assertEquals(GameStatus.REWIND, c.status);
		// A copy of the object list is taken so the move logs can still be checked after the
		// rewind ends.
		ArrayList<imObject> rewinding = new ArrayList<>(map.Objects());
		tap(device);
		until(device, GameStatus.PLAYING, 5);
		int notUndone = 0;
		for (imObject o : rewinding)
			notUndone += o.MoveLog().size();
		// Aborting leaves some logged moves not undone, yet play resumes at once.
		assertTrue(notUndone > 0);
		assertEquals("running", map.GameState());
		// The first catch costs a life, taking 5 down to 4.
		assertEquals(4, map.Lives());

		map.setGameState("lost");
		until(device, GameStatus.CAUGHT, 100);
		tap(device);
		assertEquals(GameStatus.REWIND, c.status);
		until(device, GameStatus.PLAYING, 300);
		assertEquals(3, map.Attempts());

		// Attempts used up with lives left: a fresh level at the score it began with.
		map.setScore(300);
		map.setGameState("lost");
		until(device, GameStatus.CAUGHT, 100);
		tap(device);
		// After the third catch the attempts are used up: lives go from 3 to 2, the 300 is dropped
		// back to the level's starting 0, attempts reset to 1, and the fresh level cannot be
		// rewound.
		assertEquals(GameStatus.ELSEWHERE, c.status);
		assertEquals(2, map.Lives());
		assertEquals(0, map.Score());
		assertEquals(1, map.Attempts());
		assertEquals("running", map.GameState());
		assertFalse(map.isRewindable());
		assertTrue(texts(device), texts(device).contains("banner=out of tries\nthe level starts again"));
		// The level-start sequence goes on from the ready screens.
		until(device, GameStatus.LS_READY, 200);
		assertEquals(1, device.screen().getLevel());
		assertTrue(texts(device), texts(device).contains("lives=lives 2"));
	}
}
