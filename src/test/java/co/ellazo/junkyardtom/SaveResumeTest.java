/*
 * Checks saving on pause and resuming from the menu. A game left mid-level is stored, and the next
 * start offers resumemenu. Its resume tag restores level, score, credits, lives, achievements,
 * difficulty and layout, and leaves no save behind. The demo writes no save, and choosing new from
 * resumemenu discards the existing one. Each BehindCheck.start acts as the next launch of the app.
 */
package co.ellazo.junkyardtom;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import co.ellazo.junkyard.BehindCheck;
import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.JunkyardController.GameStatus;
import co.ellazo.junkyard.imGDXMap;
import co.ellazo.junkyard.imObject;
import device.Device;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveResumeTest {
	/** The trash piles of a map text as column,row:hits (both from 1). */
	static Set<String> piles(String layout) {
		// Both piles methods return sorted, duplicate-free sets, so a layout text and a loaded map
		// compare directly.
		Set<String> s = new TreeSet<>();
		// \R matches any line break, so both \r\n and \n endings split into rows.
		String[] rows = layout.split("\\R");
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				if (Character.isDigit(rows[y].charAt(x)))
					s.add((x + 1) + "," + (y + 1) + ":" + rows[y].charAt(x));
		return s;
	}

	/** The trash piles on the map as column,row:hits. */
	static Set<String> piles(imGDXMap map) {
		Set<String> s = new TreeSet<>();
		for (imObject o : map.Objects())
			if (o.Behaviour().equals("obstruction"))
				s.add(o.X() + "," + o.Y() + ":" + (int) o.HitCount());
		return s;
	}

	static void pause(Device device) {
		// Pausing is the step that stores a game in progress for the next start.
		device.whileRendering(() -> device.lifecycle.pause());
	}

	@Test
	public void leavingMidGameSavesItAndTheNextStartMenuResumesItOnce() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "hard");
		imGDXMap map = c.getWorld();
		map.setScore(300);
		// Forcing a win moves play to VICTORIUS, and the tap that follows starts level 2.
		map.setGameState("won");
		until(device, GameStatus.VICTORIUS, 40);
		device.tap(400, 225);
		until(device, GameStatus.PLAYING, 600);
		// Level 2 began at 600 (300 at hard's multiplier of 2); play goes on from there.
		map.setScore(map.Score() + 50);
		map.setPowerupCredit(7);
		map.setLives(2);
		map.setAchievementCount(3);
		// The layout is captured before pausing, so it can be compared with the resumed
		// generator's.
		String layout = map.getGenerator().MapData();
		pause(device);

		Device again = BehindCheck.start();
		JunkyardController c2 = again.screen().getController();
		until(again, GameStatus.PLAYING, 200);
		// With a save present, the menu key opens resumemenu instead of menu.
		again.key(KeyEvent.KEYCODE_MENU);
		assertEquals("resumemenu", c2.overlayName);
		tapTag(again, "resume");
		again.frames(3);
		imGDXMap map2 = c2.getWorld();
		assertFalse(map2.isDemoMode());
		assertEquals(2, c2.getGamescreen().getLevel());
		// The extra 50 points are not restored: the resumed score is the 600 that level 2 began
		// with.
		assertEquals(600, map2.Score());
		assertEquals(7, map2.getPowerupCredit());
		assertEquals(2, map2.Lives());
		assertEquals(3, map2.getAchievementCount());
		assertEquals("hard", map2.getDifficulty());
		assertEquals(2.0, map2.getScoreMultiplier(), 0.001);
		assertEquals(10, map2.getLevelOffset());
		assertEquals(layout, map2.getGenerator().MapData());
		assertEquals(piles(layout), piles(map2));
		// Resuming consumes the save, so it is offered only once.
		assertFalse(c2.hasSavedGame());
	}

	@Test
	public void theDemoSavesNothingAndNewDiscardsTheSave() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		until(device, GameStatus.PLAYING, 200);
		pause(device);
		device.lifecycle.resume();
		device.key(KeyEvent.KEYCODE_MENU);
		assertEquals("menu", c.overlayName);
		// Starts an easy game from the menu. The pause that follows saves it.
		tapTag(device, "easy");
		until(device, GameStatus.PLAYING, 600);
		pause(device);

		// Leaving the demo keeps the saved game; new game throws it away.
		Device again = BehindCheck.start();
		JunkyardController c2 = again.screen().getController();
		until(again, GameStatus.PLAYING, 200);
		// Pausing the demo opened by this launch leaves the earlier save in place, so resumemenu
		// still appears.
		pause(again);
		again.lifecycle.resume();
		again.key(KeyEvent.KEYCODE_MENU);
		assertEquals("resumemenu", c2.overlayName);
		// Choosing new drops the save and shows the ordinary menu over the demo.
		tapTag(again, "new");
		assertEquals("menu", c2.overlayName);
		assertTrue(c2.getWorld().isDemoMode());
		assertFalse(c2.hasSavedGame());
	}
}
