/*
 * Checks the in-game controls: pause and resume by button, MENU and BACK, the help screen, exit to
 * the attract mode, the music toggle kept in the user vars, spending a coin on a powerup, and
 * retry. Each test starts from SteeringTest.playing. It inspects the top UI layer's tag=text lines
 * and the controller's private music field, which is null while the music is off.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.texts;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import device.Device;

import com.badlogic.gdx.audio.Music;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	static Music music(JunkyardController c) throws Exception {
		Field f = JunkyardController.class.getDeclaredField("music");
		f.setAccessible(true);
		return (Music) f.get(c);
	}

	/** Whether the top UI layer holds layers with the tags. */
	static void assertShows(Device device, boolean shown, String... tags) {
		// The leading newline makes each tag match only at the start of a line, so "retry" does
		// not match the "noretry=" line.
		String texts = "\n" + texts(device);
		for (String tag : tags)
			assertEquals(texts, shown, texts.contains("\n" + tag + "="));
	}

	/** Paused or playing, with the buttons of that state. */
	static void assertPaused(Device device, boolean paused) {
		JunkyardController c = device.screen().getController();
		assertEquals(paused ? GameStatus.PAUSED : GameStatus.PLAYING, c.status);
		// Paused shows paused, help and exit and hides the music toggle; pause and retry show in
		// both states.
		assertShows(device, paused, "paused", "help", "exit");
		assertShows(device, !paused, "musictoggle");
		assertShows(device, true, "pause", "retry");
	}

	@Test
	public void pauseAndResumeByButtonMenuAndBackWithHelpInBetweenThenExitToTheAttractMode() {
		Device device = SteeringTest.playing();
		JunkyardController c = device.screen().getController();
		JunkyardRenderer r = device.screen().getRenderer();
		assertPaused(device, false);

		tapTag(device, "pause");
		assertPaused(device, true);
		// The screen fades (once the go screen's hold has passed).
		for (int i = 0; i < 30 && r.getFadeLevel() < 0.4f; i++)
			device.frame();
		assertEquals(0.5f, r.getFadeTarget(), 0.001f);
		assertEquals(0.5f, r.getFadeLevel(), 0.1f);
		tapTag(device, "help");
		assertEquals(GameStatus.HELP, c.status);
		// A tap anywhere closes help back to the paused screen; BACK then resumes, and one frame
		// later the fade target returns to 0.
		device.tap(400, 225);
		assertPaused(device, true);
		device.key(KeyEvent.KEYCODE_BACK);
		assertPaused(device, false);
		device.frame();
		assertEquals(0f, r.getFadeTarget(), 0.001f);

		// MENU and the pause button each toggle between paused and playing.
		device.key(KeyEvent.KEYCODE_MENU);
		assertPaused(device, true);
		device.key(KeyEvent.KEYCODE_MENU);
		assertPaused(device, false);
		tapTag(device, "pause");
		assertPaused(device, true);
		tapTag(device, "pause");
		assertPaused(device, false);

		// Exit from the pause screen returns to the demo at its first overlay, with no HUD.
		device.key(KeyEvent.KEYCODE_MENU);
		tapTag(device, "exit");
		assertTrue(c.getWorld().isDemoMode());
		assertEquals(GameStatus.PLAYING, c.status);
		assertEquals("first", c.overlayName);
		assertTrue(texts(device).contains("title=welcome"));
		assertShows(device, false, "pause", "score");
	}

	@Test
	public void backDuringPlayLeavesTheGameAsExitDoes() {
		Device device = SteeringTest.playing();
		JunkyardController c = device.screen().getController();
		device.key(KeyEvent.KEYCODE_BACK);
		assertTrue(c.getWorld().isDemoMode());
		assertEquals("first", c.overlayName);
		assertShows(device, false, "pause", "score");
	}

	@Test
	public void musicToggleRememberedAcrossARestartOfTheActivityAndAPowerupBoughtWithACoin() throws Exception {
		Device device = SteeringTest.playing();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();

		// Music off and on, the choice kept in the user var; off again.
		assertTrue(music(c).isPlaying());
		tapTag(device, "musictoggle");
		// Switching the music off releases the track, so the field becomes null, and stores
		// "false" in the user var.
		assertNull(music(c));
		assertEquals("false", map.getUserVarReal("music.enabled"));
		tapTag(device, "musictoggle");
		assertTrue(music(c).isPlaying());
		assertEquals("true", map.getUserVarReal("music.enabled"));
		tapTag(device, "musictoggle");

		// No coins, no powerup; a coin (as the award screen gives) buys one, which goes to Tom's
		// rules (whichever it is: the umbrella even ends the level).
		assertEquals(0, map.getPowerupCredit());
		assertShows(device, false, "powerup", "credit");
		map.setPowerupCredit(1);
		// The credit was set directly, so the HUD is redrawn here to show the button and the "^$1"
		// credit.
		c.renderInGameControls();
		assertTrue(texts(device).contains("credit=^$1"));
		assertEquals("", map.Vars().getValue("powerup"));
		// The tap spends the coin and sets the map var powerup; with no credit left, the button
		// and the credit hide again.
		tapTag(device, "powerup");
		assertEquals(0, map.getPowerupCredit());
		assertNotEquals("", map.Vars().getValue("powerup"));
		assertShows(device, false, "powerup", "credit");

		// The activity starts again, on the same stored preferences: the music stays off.
		Device again = BehindCheck.start();
		JunkyardController c2 = again.screen().getController();
		assertFalse(c2.isMusicOn());
		assertNull(music(c2));
	}

	@Test
	public void retryStartsTheLevelAgainAtItsStartingScoreOnce() throws Exception {
		Device device = SteeringTest.playing();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		// After retry the level zooms in again with the score back to its starting 0; once play
		// resumes the button shows as noretry, so a level can be retried only once.
		map.setScore(120);
		tapTag(device, "retry");
		until(device, GameStatus.LS_ZOOM, 20);
		assertEquals(0, map.Score());
		until(device, GameStatus.PLAYING, 600);
		assertShows(device, true, "noretry");
		assertShows(device, false, "retry");
		assertTrue(music(c).isPlaying());
	}
}
