package co.ellazo.junkyard;

import device.Device;

/**
 * Starts the game on the stand-in device and runs what handleStateAssetCheck runs once every file
 * has passed, so tests begin behind the check (which the placeholder assets fail).
 */
public class BehindCheck {
	public static Device start() {
		Device device = new Device().surfaceReady(800, 450);
		JunkyardController c = device.screen().getController();
		c.prepareDemo();
		c.lastIntroTime = 0;
		c.checkDemoOverlay();
		c.world.setSessionVars(new OGDLDocument());
		return device;
	}

	/** How many objects on the map have the given behaviour. */
	public static int count(imMap map, String behaviour) {
		int n = 0;
		for (imObject o : map.Objects())
			if (o.Behaviour().equals(behaviour))
				n++;
		return n;
	}
}
