/*
 * Plays through level transitions on a simulated device: winning a level, the level-start status
 * sequence, boss levels every tenth level with their end-stage coin bonus, bonus levels on a
 * clock, the umbrella's level skip, and the end after level 120. path records each distinct status
 * the controller passes and appends each frame's on-screen texts to the shared shown buffer, which
 * each test clears before the part it inspects. play renders frames while the status stays
 * PLAYING, and win forces a win and then taps past the hold. Tests set the screen's level before
 * winning so that the level which follows is the one under test.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static co.ellazo.junkyard.BehindCheck.texts;
import static co.ellazo.junkyard.BehindCheck.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.ellazo.junkyard.JunkyardController.GameStatus;
import device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
	/** Every text shown on the way, one screen a line. */
	static StringBuilder shown = new StringBuilder();

	/** Renders frames until the status is reached; returns the statuses passed, the first included. */
	static List<GameStatus> path(Device device, GameStatus status, int maxFrames) {
		JunkyardController c = device.screen().getController();
		// The list starts with the current status, and only changes are added, so a status that
		// lasts many frames appears once.
		List<GameStatus> seen = new ArrayList<>(Arrays.asList(c.status));
		for (int i = 0; i < maxFrames && c.status != status; i++) {
			device.frame();
			if (c.status != seen.get(seen.size() - 1))
				seen.add(c.status);
			// Newlines become '|' so each frame's texts fill one line of shown, which keeps checks
			// such as "boss dog|...|bossart=" within a single screen.
			shown.append(texts(device).replace('\n', '|')).append('\n');
		}
		// Fails the test if maxFrames ran out before the status was reached.
		assertEquals(status, c.status);
		return seen;
	}

	/** Renders frames while play goes on (the go screen holds the first checks). */
	static void play(Device device) {
		JunkyardController c = device.screen().getController();
		// The loop is capped at 100 frames, so a level that never ends cannot hang the test.
		for (int i = 0; i < 100 && c.status == GameStatus.PLAYING; i++)
			device.frame();
	}

	/** Tom escapes: the level is won and, once the win is on screen, a tap skips the hold. */
	static void win(Device device) {
		device.screen().getController().getWorld().setGameState("won");
		play(device);
		device.tap(400, 225);
	}

	@Test
	public void winningALevelLeadsToTheNextThroughTheLevelStartSequence() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		imGDXMap map = c.getWorld();
		map.setScore(400);

		map.setGameState("won");
		play(device);
		// The extra frames let the win screen settle; the level stays 1 until the tap.
		device.frames(5);
		assertEquals(GameStatus.VICTORIUS, c.status);
		assertEquals(1, device.screen().getLevel());
		// The tap on the win screen is what advances the screen's level from 1 to 2, before the
		// start sequence begins.
		device.tap(400, 225);
		assertEquals(2, device.screen().getLevel());
		// Clearing here leaves only the texts of the level-start sequence in shown.
		shown.setLength(0);
		List<GameStatus> seen = path(device, GameStatus.PLAYING, 600);
		assertEquals(Arrays.asList(GameStatus.CHECKPRESCREEN, GameStatus.LS_ZOOM, GameStatus.LS_ACHIEVEMENTS,
				GameStatus.LS_TOKENS, GameStatus.LS_ENDSTAGE, GameStatus.LS_READY, GameStatus.LS_SET,
				GameStatus.LS_SET2, GameStatus.LS_SET3, GameStatus.LS_GO, GameStatus.PLAYING), seen);
		for (String s : new String[] { "banner=january", "banner=tap near things to walk there", "banner=ready" })
			assertTrue(s, shown.toString().contains(s));
		// The boss banner belongs to boss levels only, and level 2 is not one.
		assertFalse(shown.toString().contains("boss dog"));
		assertEquals("2", map.Level());
		assertEquals("standard", map.getMode());
		assertEquals("running", map.GameState());
		String hud = texts(device);
		// The score of 400 set on level 1 carries into level 2's HUD.
		assertTrue(hud, hud.contains("level=level 2") && hud.contains("score=score 400") && hud.contains("banner=go!"));
	}

	@Test
	public void everyTenthLevelIsABossLevelThatEndsWithTheEndStageCoins() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "hard");
		imGDXMap map = c.getWorld();
		// Winning from level 9 leads to level 10, the first boss level.
		device.screen().setLevel(9);
		win(device);
		shown.setLength(0);
		path(device, GameStatus.PLAYING, 600);
		assertEquals(10, device.screen().getLevel());
		assertTrue(map.generator.isBossLevel());
		// The boss banner is followed on the same screen by the generator's biggest dog and its
		// art.
		assertTrue(shown.toString(), shown.toString().contains("banner=boss dog|" + map.generator.getBiggestDog() + "|bossart="));

		// Food eaten, piles dug away and lives lost over the stage.
		for (int i = 0; i < 25; i++)
			map.incFoodCollected();
		for (int i = 0; i < 7; i++)
			map.incPilePoints();
		map.incLivesLost();
		map.incLivesLost();
		int credit = map.getPowerupCredit();
		map.setGameState("won");
		play(device);
		assertEquals(GameStatus.LC_ENDSTAGE, c.status);
		int food = map.getStageFoodCollected(), piles = map.getStagePilePoints(), lost = map.getStageLivesLost();
		// Coins are derived as (food + piles - lost) / 10 with integer division; for example 25 +
		// 7 - 2 = 30 gives 3, and a total of 39 would still give 3.
		int coins = (food + piles - lost) / 10;
		assertTrue(coins >= 3);
		device.tap(400, 225);
		// The tap on LC_ENDSTAGE shows the bonus breakdown, adds the coins to the powerup credit
		// and resets all three stage counters to 0.
		assertEquals(GameStatus.VICTORIUS, c.status);
		assertTrue(texts(device), texts(device).contains("banner=boss level bonus\nfood " + food + "\ntrash " + piles
				+ "\nlives lost " + lost + "\ncoins " + coins + "\n"));
		assertEquals(credit + coins, map.getPowerupCredit());
		assertEquals(0, map.getStageFoodCollected() + map.getStagePilePoints() + map.getStageLivesLost());

		device.tap(400, 225);
		// The next tap starts level 11, which is not a boss level.
		path(device, GameStatus.LS_ZOOM, 10);
		assertEquals(11, device.screen().getLevel());
		assertFalse(map.generator.isBossLevel());
	}

	@Test
	public void aBonusLevelRunsOnItsClockAndItsEndCountsAsAWin() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "easy");
		imGDXMap map = c.getWorld();
		// Winning from level 5 makes the next level a bonus level, shown as level 6.
		device.screen().setLevel(5);
		win(device);
		shown.setLength(0);
		List<GameStatus> seen = path(device, GameStatus.PLAYING, 300);
		String mode = map.getMode();
		assertTrue(mode, mode.equals("foodfrenzy") || mode.equals("endurance"));
		assertEquals(6, device.screen().getLevel());
		// No boss or ready screens: straight from the zoom to go.
		assertEquals(Arrays.asList(GameStatus.CHECKPRESCREEN, GameStatus.LS_ZOOM, GameStatus.LS_ACHIEVEMENTS,
				GameStatus.LS_TOKENS, GameStatus.LS_GO, GameStatus.PLAYING), seen);
		assertTrue(shown.toString(), shown.toString().contains(mode.equals("endurance") ? "banner=endurance" : "banner=food frenzy"));
		// Its clock: level 6 times clock_mod 1 plus clock_base 30 seconds.
		assertEquals(36, map.getClock());
		String hud = texts(device);
		// The HUD shows the remaining time and leaves the level number empty on a bonus level.
		assertTrue(hud, hud.contains("timeleft=time 36") && hud.contains("level=level \n"));
		assertTrue(hud, hud.contains(mode.equals("endurance") ? "hint=stay alive until time runs out" : "hint=eat all you can in time"));

		int score = map.Score();
		// A clock at 0 ends the bonus level, and the game treats that end as a win.
		map.setClock(0);
		play(device);
		assertEquals(GameStatus.VICTORIUS, c.status);
		// In endurance mode, surviving to the end adds at least 3000 points before the tap.
		if (mode.equals("endurance"))
			assertTrue(map.Score() >= score + 3000);
		score = map.Score();
		device.tap(400, 225);
		// The bonus came before level 6, which now follows as a standard level.
		assertEquals(mode.equals("endurance") ? score + 3000 * 6 : score, map.Score());
		path(device, GameStatus.LS_ZOOM, 10);
		assertEquals(6, device.screen().getLevel());
		assertEquals("standard", map.getMode());
	}

	@Test
	public void theUmbrellaSkipsLevelsUntilABossLevel() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "hard");
		imGDXMap map = c.getWorld();
		device.screen().setLevel(8);
		int score = map.Score();
		// A coin bought the umbrella.
		map.SetValue("var.powerup", "umbrella");
		// Setting the umbrella powerup applies it: the score grows by 2000 times the score
		// multiplier, and the skip counter becomes at least 1.
		until(device, GameStatus.VICTORIUS, 200);
		assertEquals(score + Math.round(2000 * map.getScoreMultiplier()), map.Score());
		assertTrue(map.getSkipCounter() >= 1);

		// More levels to skip than there are before the boss level.
		map.setSkipCounter(3);
		shown.setLength(0);
		List<GameStatus> seen = path(device, GameStatus.LS_ZOOM, 200);
		// Only one SKIP is seen, because the skipping stops at level 10.
		assertEquals(1, seen.stream().filter(s -> s == GameStatus.SKIP).count());
		assertTrue(shown.toString(), shown.toString().contains("banner=level skipped"));
		assertEquals(10, device.screen().getLevel());
		assertTrue(map.generator.isBossLevel());
		// Skips left over when the boss level is reached are dropped, so the counter ends at 0.
		assertEquals(0, map.getSkipCounter());
	}

	@Test
	public void finishingLevel120ShowsTheCompletionScreenAndReturnsToTheAttractMode() {
		Device device = BehindCheck.start();
		JunkyardController c = device.screen().getController();
		newGame(device, "hard");
		imGDXMap map = c.getWorld();
		// Winning from level 119 starts level 120, which is a boss level.
		device.screen().setLevel(119);
		win(device);
		path(device, GameStatus.PLAYING, 600);
		assertEquals(120, device.screen().getLevel());
		assertTrue(map.generator.isBossLevel());

		// More lives lost than food and piles: the end-stage bonus does not go below nothing.
		for (int i = 0; i < 50; i++)
			map.incLivesLost();
		int credit = map.getPowerupCredit();
		win(device);
		// Winning level 120 goes to COMPLETED instead of VICTORIUS.
		assertEquals(GameStatus.COMPLETED, c.status);
		// The bonus shows 0 coins and the credit is unchanged.
		assertTrue(texts(device), texts(device).contains("coins 0\n"));
		assertEquals(credit, map.getPowerupCredit());

		// COMPLETED leads to GAMEOVERWON, and from there to the demo, where the game-won text
		// appears.
		path(device, GameStatus.GAMEOVERWON, 300);
		assertTrue(texts(device), texts(device).contains("banner=all 120 levels done\nwellplayed=well played\n"));
		path(device, GameStatus.PLAYING, 300);
		device.frames(2);
		assertTrue(map.isDemoMode());
		assertTrue(texts(device), texts(device).contains("gamewon=you beat every level"));
	}
}
