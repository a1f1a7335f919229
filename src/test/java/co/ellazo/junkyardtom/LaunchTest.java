/*
 * Launches the activity on a simulated device and checks the demo level it opens with. It then
 * checks the asset check, which runs one file a frame.
 */
package co.ellazo.junkyardtom;

import static co.ellazo.junkyard.BehindCheck.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.imGDXMap;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchLoadsTheDemoAndTheAssetCheckClosesTheGame() {
		Device device = new Device();
		// The activity itself serves as both the sndp and the launch of its tom field.
		assertSame(device.activity, device.activity.tom.sndp);
		assertSame(device.activity, device.activity.tom.launch);

		// Nothing is loaded until the surface is ready at 800x450.
		device.surfaceReady(800, 450);
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		assertTrue(map.isDemoMode());
		assertEquals(1, count(map, "hero"));
		assertEquals(1, count(map, "exit"));
		assertTrue(count(map, "enemy") >= 1);
		assertTrue(count(map, "obstruction") >= 1);
		assertTrue(count(map, "treasure") >= 1);

		// Right after launch, the controller is in its asset check at zero percent and the
		// activity is still open.
		assertEquals(JunkyardController.GameStatus.ASSETCHECK, c.status);
		assertEquals(0, c.getAssetCheckPercent());
		assertFalse(device.activity.isFinishing());
		device.frame();
		// One file is checked a frame; the placeholder assets fail it and the game closes.
		assertEquals(8, c.getAssetCheckPercent());
		assertTrue(device.activity.isFinishing());
	}
}
