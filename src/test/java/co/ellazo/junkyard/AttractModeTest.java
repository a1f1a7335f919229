/*
 * Checks the attract mode: the demo plays by itself with music, its overlays cycle, the menu
 * starts games at a chosen difficulty, and BACK or five idle minutes lead to the closing advert.
 * Tests read private controller state by reflection. They shorten an overlay's time on screen by
 * moving its start back by its duration, so they need not wait it out.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.texts;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import device.Device;

import com.badlogic.gdx.audio.Music;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttractModeTest {
	/**
	 * A snapshot of the name and x,y of each non-inert object; two snapshots that differ show that
	 * something moved.
	 */
	static String positions(imMap map) {
		StringBuilder b = new StringBuilder();
		for (imObject o : map.Objects())
			if (!o.isInert())
				b.append(o.Name()).append(o.X()).append(',').append(o.Y()).append(' ');
		return b.toString();
	}

	/**
	 * getDeclaredField finds only fields declared in JunkyardController itself, not in its
	 * superclasses.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = JunkyardController.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Ends the current overlay's time on screen, as if its duration had passed. */
	static void durationPasses(JunkyardController c) {
		// With the start moved back by the full duration, the next frame sees the overlay's time
		// as used up.
		c.overlayDisplayedAt -= c.overlayDisplayDuration;
	}

	@Test
	public void demoPlaysByItselfWithMusicAndCyclingScreens() throws Exception {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		// The ambient track plays over the welcome overlay; the game music only plays once the
		// demo is running.
		assertTrue(c.getAmbient().isPlaying());
		assertEquals("first", c.overlayName);
		assertTrue(texts(device).contains("welcome"));

		until(device, GameStatus.PLAYING, 200);
		assertTrue(((Music) field(c, "music")).isPlaying());
		String before = positions(c.getWorld());
		device.frames(60);
		assertEquals(GameStatus.PLAYING, c.status);
		assertNotEquals(before, positions(c.getWorld()));

		// One shortened overlay per frame shows the cycle order: first, scores, menu, then back to
		// first.
		durationPasses(c);
		device.frame();
		assertEquals("scores", c.overlayName);
		assertTrue(texts(device).contains("lvl 100"));
		durationPasses(c);
		device.frame();
		assertEquals("menu", c.overlayName);
		durationPasses(c);
		device.frame();
		assertEquals("first", c.overlayName);

		// MENU jumps straight to the menu, whose difficulty buttons and quit each show their tag
		// as their text.
		device.key(KeyEvent.KEYCODE_MENU);
		assertEquals("menu", c.overlayName);
		for (String tag : new String[] { "easy", "normal", "hard", "quit" })
			assertTrue(tag, texts(device).contains(tag + "=" + tag));
	}

	@Test
	public void easyStartsAGameThroughTheLevelStartSequence() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		imGDXMap map = c.getWorld();
		assertFalse(map.isDemoMode());
		assertEquals("easy", map.getDifficulty());
		// Easy plays at a multiplier of 1.0 and starts at offset 0; the HUD shows no powerup
		// button while there is no credit.
		assertEquals(1.0, map.getScoreMultiplier(), 0.001);
		assertEquals(0, map.getLevelOffset());
		String shown = texts(device);
		for (String tag : new String[] { "pause=", "musictoggle=", "retry=", "score=score 0", "lives=lives 3", "level=level 1" })
			assertTrue(tag, shown.contains(tag));
		assertFalse(shown.contains("powerup="));
	}

	@Test
	public void hardAppliesItsScoreMultiplierAndLevelOffset() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "hard");
		assertEquals(2.0, c.getWorld().getScoreMultiplier(), 0.001);
		assertEquals(10, c.getWorld().getLevelOffset());
	}

	@Test
	public void aTapBesideTheButtonsShowsTheStartMenuAgain() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		until(device, GameStatus.PLAYING, 200);
		// Left alone, the menu times out back to the first overlay; a tap on the title brings the
		// menu back while the demo keeps running.
		device.key(KeyEvent.KEYCODE_MENU);
		durationPasses(c);
		device.frame();
		assertEquals("first", c.overlayName);
		tapTag(device, "title");
		assertEquals("menu", c.overlayName);
		assertTrue(c.getWorld().isDemoMode());
	}

	@Test
	public void backInTheDemoShowsTheAdvertWhoseLinkOpensTheBrowserThenTheGameCloses() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		until(device, GameStatus.PLAYING, 200);
		// BACK in the demo sets the EXIT status and shows the advert.
		device.key(KeyEvent.KEYCODE_BACK);
		device.frame();
		assertEquals(GameStatus.EXIT, c.status);
		assertTrue(texts(device).contains("thanks for playing"));
		// The demo's screens keep their time, but none replaces the advert while it is held.
		durationPasses(c);
		device.frame();
		assertTrue(texts(device).contains("thanks for playing"));

		tapTag(device, "ad:example.org/x");
		Intent view = shadowOf(device.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/x", view.getDataString());

		// About 150 frames after the advert, the activity closes.
		device.frames(150);
		assertTrue(device.activity.isFinishing());
	}

	@Test
	public void fiveIdleMinutesInTheDemoQuitToTheAdvert() throws Exception {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		until(device, GameStatus.PLAYING, 200);
		Field lastGameEnd = JunkyardController.class.getDeclaredField("lastGameEnd");
		lastGameEnd.setAccessible(true);
		// 5 * 60 * 1000 + 1 = 300001 ms since the last game puts the demo just past its idle
		// limit; ending the overlay lets the controller act within a few frames.
		lastGameEnd.setLong(c, System.currentTimeMillis() - 5 * 60 * 1000 - 1);
		durationPasses(c);
		until(device, GameStatus.EXIT, 5);
		device.frames(5);
		assertTrue(texts(device).contains("thanks for playing"));
	}
}
