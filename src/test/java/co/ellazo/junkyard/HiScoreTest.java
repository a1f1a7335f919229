/*
 * Drives hi-score entry on a simulated device: a finished game with a high enough score reaches
 * PROMPT, a name is entered with the on-screen rotating keyboard or with typed keys, and the
 * result is checked in the "hiscore" Preferences, in imHiScoreTable and on the scores overlay.
 * gameEnds forces an immediate end by setting the world's score and writing the controller's
 * status, then renders one frame so the controller acts on it. The second test reuses the same
 * table across its three games, so each step depends on the rows left by the one before.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.texts;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import device.Device;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiScoreTest {
	/** From the demo: a new easy game that ends at once in the given state with the given score. */
	static void gameEnds(Device device, GameStatus end, int score) {
		JunkyardController c = device.screen().getController();
		device.key(KeyEvent.KEYCODE_MENU);
		tapTag(device, "easy");
		c.getWorld().setScore(score);
		// Writing the status directly skips play; the frame that follows moves the game on to
		// PROMPT, or back to the demo when the score does not qualify.
		c.status = end;
		device.frame();
	}

	/**
	 * Formats a table row as "player score", the form the assertions compare against.
	 */
	static String row(imGameScore s) {
		return s.getPlayer() + " " + s.getScore();
	}

	@Test
	public void losingTheLastLifeWithAHiScoreTakesANameFromTheOnScreenKeyboard() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		c.getWorld().setScore(20000);
		c.getWorld().setLives(1);
		c.getWorld().setGameState("lost");
		until(device, GameStatus.CAUGHT, 40);
		// The centre tap moves past the caught screen, and the prompt must appear within five
		// frames.
		device.tap(400, 225);
		until(device, GameStatus.PROMPT, 5);
		assertTrue(texts(device).contains("__inputprompt__=Hi-score!"));

		// V is the key at the centre of the screen; a drag turns the keys one key a 100 pixels.
		device.tap(400, 225);
		device.drag(400, 225, 600, 225, 2);
		// Trace: the first tap enters v, a 200-pixel drag to the right turns the keys two places
		// so the pointer enters t, giving "vt"; after backspace, a 300-pixel drag to the left
		// turns them three places back from t to w, giving "vw".
		tapTag(device, "__pointer__");
		assertEquals("vt", c.inputString);
		tapTag(device, "__backspace__");
		device.drag(400, 225, 100, 225, 3);
		tapTag(device, "__pointer__");
		assertEquals("vw", c.inputString);
		tapTag(device, "__enter__");

		assertTrue(c.getWorld().isDemoMode());
		assertEquals(GameStatus.PLAYING, c.status);
		assertFalse(texts(device).contains("__"));
		Preferences prefs = Gdx.app.getPreferences("hiscore");
		assertEquals("vw", prefs.getString("scores.1.player"));
		assertEquals(20000, prefs.getInteger("scores.1.score"));
		assertEquals("vw 20000", row(new imHiScoreTable().get(0)));
		device.frame();
		assertTrue(texts(device).contains("gameover=game over"));
		// Moving the display start back by one full duration makes the game-over overlay count as
		// expired, so the next frame switches to the "scores" overlay.
		c.overlayDisplayedAt -= c.overlayDisplayDuration;
		device.frame();
		assertEquals("scores", c.overlayName);
		// The row is padded, dotted and ends with the level and the score, shown here for "vw" at
		// 20000.
		assertTrue(texts(device).contains("scoretable=vw         ................... lvl   1 ^6 /  20000\n"));
	}

	@Test
	public void typedNamesAnEmptyNameAndAScoreThatDoesNotBeatTheTable() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		imHiScoreTable table = c.getWorld().getHiscore();
		until(device, GameStatus.PLAYING, 200);

		// Typed keys: backspace, and no more than ten characters.
		gameEnds(device, GameStatus.GAMEOVERWON, 9500);
		assertEquals(GameStatus.PROMPT, c.status);
		device.type('q');
		device.key(KeyEvent.KEYCODE_DEL);
		for (char ch : "catsanddogs".toCharArray())
			device.type(ch);
		device.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(c.getWorld().isDemoMode());
		assertFalse(texts(device).contains("__"));
		// The DEL removed the q, and "catsanddogs" has eleven letters, so the ten-character limit
		// drops the last s; 9500 lands at index 1 and "Earl 500" is the lowest row at index 9.
		assertEquals("catsanddog 9500", row(table.get(1)));
		assertEquals("Earl 500", row(table.get(9)));

		// Enter on an empty name saves "tom"; the lowest score drops out.
		gameEnds(device, GameStatus.GAMEOVER, 600);
		assertEquals(GameStatus.PROMPT, c.status);
		tapTag(device, "__enter__");
		// 600 beats the 500 that was lowest, so "tom" takes the tenth place and is saved as
		// scores.10.
		assertEquals("tom 600", row(table.get(9)));
		assertEquals("tom", Gdx.app.getPreferences("hiscore").getString("scores.10.player"));

		// A score that only equals the lowest goes back to the demo with the game-over screen.
		gameEnds(device, GameStatus.GAMEOVER, 600);
		assertEquals(GameStatus.PLAYING, c.status);
		assertTrue(c.getWorld().isDemoMode());
		device.frame();
		assertTrue(texts(device).contains("gameover=game over"));
		// The table stays at ten rows and the tying 600 is not added.
		assertEquals(10, table.size());
		assertEquals("tom 600", row(table.get(9)));
	}
}
