/*
 * Checks game content through the running app. Every character config under config/characters/
 * must declare a sprite for each state not marked invisible. A layout the trial run loses must
 * fail evaluation. Each difficulty must load exactly one hero with that difficulty's name, and
 * reloading a level must give back the same objects. Each test boots a Device at 800x450, directly
 * or through BehindCheck.start, before it reads assets or the world.
 */
package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import device.Device;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class WorldContentTest {
	@Test
	public void everyCharacterHasASpriteForEachVisibleState() {
		// Brings the app up so that the asset list and config loading below run against a live
		// backend.
		new Device().surfaceReady(800, 450);
		int files = 0;
		for (String file : new AssetValidator().getAssetList()) {
			if (!file.startsWith("config/characters/"))
				continue;
			files++;
			TConfig t = new TConfig();
			assertTrue(file, t.Load(file));
			Node states = t.Exists("states");
			assertNotNull(file, states);
			for (Node s = states.getFirstChild(); s != null; s = s.getNextSibling()) {
				// Whitespace between elements shows up as #text nodes, which are not states.
				if (s.getNodeName().equals("#text"))
					continue;
				// A state counts as visible unless its visible entry is "no" or "false". A missing
				// entry defaults to "yes".
				String visible = t.getContentWithDefault("states." + s.getNodeName() + ".visible", "yes");
				if (!visible.equals("no") && !visible.equals("false"))
					assertNotNull(file + " " + s.getNodeName(), t.Exists("states." + s.getNodeName() + ".sprite"));
			}
		}
		// Fixes the number of character files, so adding or removing one fails here until this
		// count changes.
		assertEquals(30, files);
	}

	@Test
	public void trialRunsPlayTheLevelTheGeneratorHoldsAndALevelTheyLoseIsRejected() {
		LevelGenerator gen = BehindCheck.start().screen().getController().getWorld().getGenerator();
		gen.GenerateGame(3, 0);
		// Replaces the generated layout with a one-row map, which Evaluate(3) must reject.
		gen.setMapData("T.R\r\n");
		assertFalse(gen.Evaluate(3));
	}

	private static ArrayList<String> names(imMap map) {
		ArrayList<String> names = new ArrayList<String>();
		for (imObject o : map.Objects())
			names.add(o.Name() + "@" + o.X() + "," + o.Y());
		// Sorting makes the comparison independent of the order in which Objects() returns them.
		Collections.sort(names);
		return names;
	}

	@Test
	public void eachDifficultyPlaysItsHeroAndALevelReloadsWithTheSameObjects() {
		imGDXMap map = new Device().surfaceReady(800, 450).screen().getController().getWorld();
		String[][] heroes = { { "easy", "tom" }, { "normal", "tom2" }, { "hard", "tom3" } };
		for (String[] h : heroes) {
			map.setDemoMode(false);
			map.setDifficulty(h[0]);
			map.getGenerator().GenerateGame(3, map.getLevelOffset());
			map.Load(map.getGenerator().getModXML());
			assertEquals(h[0], 1, count(map, "hero"));
			for (imObject o : map.Objects())
				if (o.Behaviour().equals("hero"))
					assertEquals(h[0], h[1], o.Name());
			ArrayList<String> first = names(map);
			// Loading the same generator XML a second time must rebuild the same names on the same
			// squares.
			map.Load(map.getGenerator().getModXML());
			assertEquals(first, names(map));
		}
	}
}
