/*
 * Checks sound and music through the activity's MediaPlayer-backed sound cache and the
 * controller's music field. Private fields are read by reflection, and player states are read
 * through Robolectric shadows. game() starts an easy game and renders, for at most 200 frames,
 * until the map has a current player. Sounds are triggered by constructing imEvent objects between
 * sender and target, then inspected by file name in the cache.
 */
package co.ellazo.junkyardtom;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import co.ellazo.junkyard.BehindCheck;
import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.JunkyardController.GameStatus;
import co.ellazo.junkyard.imEvent;
import co.ellazo.junkyard.imGDXMap;
import co.ellazo.junkyard.imGDXSound;
import co.ellazo.junkyard.imObject;
import co.ellazo.junkyard.imParamArray;
import device.Device;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	static Object field(Class<?> c, Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself, so c must be the class that
		// declares name.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static State state(imGDXSound snd) throws Exception {
		// The sound's private mp player is read by reflection so its shadow can report the player
		// state.
		return shadowOf((MediaPlayer) field(imGDXSoundDroid.class, snd, "mp")).getState();
	}

	static Music music(JunkyardController c) throws Exception {
		return (Music) field(JunkyardController.class, c, "music");
	}

	static imObject first(imGDXMap map, String criteria) {
		return map.MatchingObjects(criteria).get(0);
	}

	static void send(imObject sender, imObject target, String event) {
		// Only the constructor call is needed: the assertions that follow rely on it delivering
		// the event.
		new imEvent(sender, target, event, event, new imParamArray());
	}

	/** An easy game in play, with the map's current player set as after a time slice. */
	static Device game() {
		Device device = BehindCheck.start();
		newGame(device, "easy");
		imGDXMap map = device.screen().getController().getWorld();
		// Gives up after 200 frames even if no player has been set.
		for (int i = 0; i < 200 && map.CurrentPlayer() == null; i++)
			device.frame();
		return device;
	}

	@Test
	public void eventSoundsPlayThroughTheActivitysMediaPlayersAndATapAfterTheLevelStopsThem() throws Exception {
		Device device = game();
		JunkyardTomActivity act = device.activity;
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		// Tom's start event (tom.xml) meows through the activity's sound cache.
		imGDXSound meow = act.getIfExists("sounds/catmeow1.wav");
		assertNotNull(meow);
		assertEquals(State.STARTED, state(meow));

		// Indexed sounds: a pile's own hit count, and a digging dog's target's hit count.
		imObject pile = first(map, "behaviour=obstruction");
		imObject tom = first(map, "behaviour=hero");
		imObject dog = first(map, "behaviour=enemy");
		// Hit count 4 selects pile4.wav, so the index comes from the pile's own count.
		pile.setHitCount(4);
		send(pile, tom, "attacked");
		assertTrue(act.getIfExists("sounds/trash/pile4.wav").isPlaying());
		pile.setHitCount(2);
		// Here the dog sends and the pile is the target. The file comes from the dog's config
		// entry pile2, which matches the target's count of 2.
		send(dog, pile, "attack");
		assertTrue(act.getIfExists(dog.Config().getContent("resources.sounds.pile2")).isPlaying());

		map.setGameState("won");
		until(device, GameStatus.VICTORIUS, 5);
		// The tap after victory stops playing sounds and clears the music.
		device.tap(400, 225);
		imGDXSound pile4 = act.getIfExists("sounds/trash/pile4.wav");
		assertFalse(pile4.isPlaying());
		assertNull(music(c));
		// A stopped sound starts again when played at a volume (a start without a new prepare fails).
		shadowOf((MediaPlayer) field(imGDXSoundDroid.class, pile4, "mp")).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		pile4.play(0.5f);
		assertEquals(State.STARTED, state(pile4));
	}

	@Test
	public void aBlockedSoundWaitsOutItsBlockAndAnExpiredOneIsPurgedOnTheNextPlay() throws Exception {
		Device device = game();
		JunkyardTomActivity act = device.activity;
		imObject tom = first(device.screen().getController().getWorld(), "behaviour=hero");
		// idlesound has block="5000" in tom.xml.
		send(tom, null, "idlesound");
		imGDXSound idle = act.getIfExists("sounds/idle.wav");
		assertTrue(idle.isPlaying());
		act.stopAll();
		send(tom, null, "idlesound");
		// After stopAll, the 5000 ms block stops the same event from playing again.
		assertFalse(idle.isPlaying());
		// Backdating the play by 5001 ms puts it past the block, so the same cached sound plays
		// again.
		idle.setCreated_ms(System.currentTimeMillis() - 5001);
		send(tom, null, "idlesound");
		assertTrue(idle.isPlaying());
		assertSame(idle, act.getIfExists("sounds/idle.wav"));

		// Still playing 10 s after its last play: expired. The next play disposes it.
		idle.setCreated_ms(System.currentTimeMillis() - 10001);
		// This play of another event purges the expired idle sound and releases its player, which
		// ends in END.
		send(tom, null, "accept");
		assertNull(act.getIfExists("sounds/idle.wav"));
		assertEquals(State.END, state(idle));
		assertNotNull(act.getIfExists("sounds/accept.wav"));
		// A sound still playing is not restarted: a second player plays it alongside.
		imGDXSound accept = act.getIfExists("sounds/accept.wav");
		// accept.wav is still playing, so a second player is cached under the name while the first
		// keeps playing.
		send(tom, null, "accept");
		assertNotSame(accept, act.getIfExists("sounds/accept.wav"));
		assertTrue(accept.isPlaying());
	}

	@Test
	public void levelMusicAndAmbientLoopAtTheirVolumesAndTheMusicToggleStopsAndRestartsTheMusic() throws Exception {
		Device device = game();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		Music level = music(c);
		assertTrue(level.isPlaying() && level.isLooping());
		assertTrue(c.getAmbient().isPlaying() && c.getAmbient().isLooping());
		// Each track has its own volume: 0.3 for music1 and 0.4 for danger.
		map.setMusic("resources.sounds.music1");
		assertEquals(0.3f, music(c).getVolume(), 0.001f);
		map.setMusic("resources.sounds.danger");
		assertEquals(0.4f, music(c).getVolume(), 0.001f);
		// fanfare plays once without looping, and silence leaves no music player at all.
		map.setMusic("resources.sounds.fanfare");
		assertTrue(music(c).isPlaying());
		assertFalse(music(c).isLooping());
		map.setMusic("resources.sounds.silence");
		assertNull(music(c));

		map.setMusic("resources.sounds.music1");
		level = music(c);
		// Turning music off stops the current track, clears the field and stores
		// music.enabled=false in the user preferences. Later setMusic calls then start nothing.
		tapTag(device, "musictoggle");
		assertNull(music(c));
		assertFalse(level.isPlaying());
		assertEquals("false", Gdx.app.getPreferences("user").getString("music.enabled"));
		map.setMusic("resources.sounds.music1");
		assertNull(music(c));
		// Turning it back on stores true and starts the music last set.
		tapTag(device, "musictoggle");
		assertEquals("true", Gdx.app.getPreferences("user").getString("music.enabled"));
		assertTrue(music(c).isPlaying());
	}
}
