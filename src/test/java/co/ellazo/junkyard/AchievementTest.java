/*
 * Checks achievements end to end by driving the game frame by frame: earning them in play, showing
 * them and their coins between levels, carrying their count into the high-score table, keeping
 * permanent and temporary flags apart, and posting them through a score poster. Each test starts
 * from BehindCheck.start and steps the device until the controller reaches a status. It then reads
 * the flags back from the "user" preferences and the high-score entry from the "hiscore"
 * preferences.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.tapTag;
import static co.ellazo.junkyard.BehindCheck.texts;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import co.ellazo.junkyardtom.JunkyardTom;
import device.Device;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
	/** A score poster that records what it is sent. */
	static class Poster implements imScorePoster {
		boolean can;
		List<String> sent = new ArrayList<>();

		public void postScore(int score, int level, String difficulty) {
			sent.add(score + "/" + level + "/" + difficulty);
		}

		public void postAchievement(String ac) {
			sent.add(ac);
		}

		public boolean canSubmit() {
			return can;
		}
	}

	/**
	 * libGDX gives "" for a key never written, which lets a test tell an achievement never
	 * recorded apart from one reset to "false".
	 */
	static String user(String key) {
		return Gdx.app.getPreferences("user").getString(key);
	}

	/** Runs frames until the status, each state check's hold passing at once. */
	static void holdsPass(Device device, GameStatus status, int maxFrames) {
		JunkyardController c = device.screen().getController();
		// Stops as soon as the status is reached; the assertion below fails if maxFrames run out
		// first.
		for (int i = 0; i < maxFrames && c.status != status; i++) {
			c.setNextStateCheck(0);
			device.frame();
		}
		assertEquals(status, c.status);
	}

	static imObject tom(imMap map) {
		return map.MatchingObjects("behaviour=hero").get(0);
	}

	@Test
	public void achievementsOfAWonLevelAreShownBeforeTheNextWithTheirCoinsAndCountOnTheHiScoreBar() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		newGame(device, "easy");
		// Tom's rules post encounter_<dog> for the dogs on the map (temporary achievements).
		for (int i = 0; i < 200 && map.getAchievementCache().isEmpty(); i++)
			device.frame();
		// A copy, so the expected list stays fixed while the map's cache changes; each name must
		// also be flagged under achievement.temp.<name>.
		List<String> earned = new ArrayList<>(map.getAchievementCache());
		assertFalse(earned.isEmpty());
		for (String name : earned)
			assertEquals(name, "true", user("achievement.temp." + name));

		// Forcing "won" ends the level; the tap at the centre of the 800x450 surface leaves the
		// victory screen for the between-level sequence, which opens with the achievement banners.
		map.setGameState("won");
		until(device, GameStatus.VICTORIUS, 100);
		device.tap(400, 225);
		until(device, GameStatus.LS_ACHIEVEMENTS, 300);
		for (int i = 0; i < 20 && !texts(device).contains("banner=achievement"); i++)
			device.frame();
		assertTrue(texts(device).contains("banner=achievement"));
		// Allows up to ten frames per achievement to reach the token screen; two more frames let
		// its text render, so with 3 earned the banner reads "you earned 3" and 3 coins are
		// credited.
		holdsPass(device, GameStatus.LS_TOKENS, 10 * earned.size());
		device.frames(2);
		assertTrue(texts(device).contains("banner=you earned " + earned.size()));
		holdsPass(device, GameStatus.PLAYING, 100);
		assertEquals(earned.size(), map.getPowerupCredit());
		assertEquals(earned.size(), map.getAchievementCount());

		// The last life lost with a score on the table: the entry carries the count.
		map.setScore(50000);
		map.setLives(1);
		map.setGameState("lost");
		holdsPass(device, GameStatus.CAUGHT, 5);
		device.tap(400, 225);
		until(device, GameStatus.PROMPT, 10);
		device.type('\n');
		Preferences hi = Gdx.app.getPreferences("hiscore");
		assertEquals("tom", hi.getString("scores.1.player"));
		assertEquals(earned.size(), hi.getInteger("scores.1.ac"));
		// The first line of the score bar carries one "^!" per achievement; the -1 limit keeps
		// trailing empty pieces, so 2 achievements split into 3 pieces.
		String bar = map.getScoreList().split("\n")[0];
		assertEquals(earned.size(), bar.split("\\^!", -1).length - 1);
	}

	@Test
	public void permanentAndTemporaryAchievementsAreKeptApartAndOnlyTheTemporaryOnesResetOnANewGame() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		until(device, GameStatus.PLAYING, 200);
		// The demo records nothing.
		tom(map).ExecCommand("achieve umbrella");
		// Not "false": nothing was ever written for this key.
		assertEquals("", user("achievement.temp.umbrella"));

		newGame(device, "easy");
		// umbrella is stored as temporary and unlock_house_cat as permanent; an unknown name is
		// left out of the cache.
		tom(map).ExecCommand("achieve umbrella");
		tom(map).ExecCommand("achieve unlock_house_cat");
		tom(map).ExecCommand("achieve nosuch");
		assertEquals("true", user("achievement.temp.umbrella"));
		assertEquals("true", user("achievement.perm.unlock_house_cat"));
		assertFalse(map.getAchievementCache().contains("nosuch"));
		assertTrue(tom(map).Eval("achievement.umbrella eq \"true\""));

		// Leaving through pause and exit and starting again resets only the temporary flags to
		// "false".
		tapTag(device, "pause");
		tapTag(device, "exit");
		newGame(device, "normal");
		assertEquals("false", user("achievement.temp.umbrella"));
		assertEquals("true", user("achievement.perm.unlock_house_cat"));

		// A life lost takes back what was earned in the level.
		tom(map).ExecCommand("achieve sleep");
		map.setGameState("lost");
		until(device, GameStatus.CAUGHT, 100);
		device.tap(400, 225);
		assertEquals("false", user("achievement.temp.sleep"));
		assertFalse(map.getAchievementCache().contains("sleep"));
	}

	@Test
	public void achievementEventsAreStoredAndPostedWithScoresOnlyToAPosterThatCanSubmit() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		JunkyardTom core = device.screen().getCore();
		newGame(device, "easy");
		imObject tom = tom(map);
		// The activity sets no score poster: stored, posted nowhere.
		new imEvent(tom, null, "achievement_catnip", "", new imParamArray());
		assertEquals("true", user("achievement.catnip"));
		assertTrue(core.hasAchievement(c, "catnip"));
		assertFalse(core.hasAchievement(c, "sleep"));

		Poster poster = new Poster();
		core.setScoreProvider(poster);
		// A poster that cannot submit still lets the flag be stored, but receives nothing; once
		// can is true, only teleport reaches it, since the unknown name is neither stored nor
		// posted.
		new imEvent(tom, null, "achievement_sleep", "", new imParamArray());
		assertTrue(core.hasAchievement(c, "sleep"));
		poster.can = true;
		new imEvent(tom, null, "achievement_teleport", "", new imParamArray());
		new imEvent(tom, null, "achievement_nosuch", "", new imParamArray());
		assertEquals("", user("achievement.nosuch"));
		assertEquals("[teleport]", poster.sent.toString());

		map.setScore(700);
		map.setGameState("won");
		until(device, GameStatus.VICTORIUS, 100);
		// Dismissing the victory screen posts the score after the earlier achievement, in the
		// poster's score/level/difficulty form.
		device.tap(400, 225);
		assertEquals("[teleport, 700/2/easy]", poster.sent.toString());
	}
}
