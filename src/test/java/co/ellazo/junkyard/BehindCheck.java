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

	/** Renders frames until the controller reaches the status; fails after maxFrames. */
	public static void until(Device device, JunkyardController.GameStatus status, int maxFrames) {
		JunkyardController c = device.screen().getController();
		for (int i = 0; i < maxFrames && c.status != status; i++)
			device.frame();
		if (c.status != status)
			throw new AssertionError("status " + c.status + ", not " + status);
	}

	/** From the demo: MENU, a tap on the difficulty, then the level-start sequence until play. */
	public static void newGame(Device device, String difficulty) {
		until(device, JunkyardController.GameStatus.PLAYING, 200);
		device.key(android.view.KeyEvent.KEYCODE_MENU);
		tapTag(device, difficulty);
		until(device, JunkyardController.GameStatus.PLAYING, 600);
	}

	/** Taps a point of the screen where a tap reaches the top UI layer with the given tag. */
	public static void tapTag(Device device, String tag) {
		JunkyardRenderer r = device.screen().getRenderer();
		for (int py = 5; py < 450; py += 10)
			for (int px = 5; px < 800; px += 10) {
				imLayerStack hit = r.getUi().isLayerClicked(r.ScreenPosToVector2(px, py));
				if (hit != null && hit.getTag().equals(tag)) {
					device.tap(px, py);
					return;
				}
			}
		throw new AssertionError("no layer tagged " + tag + " can be tapped");
	}

	/** The texts of the top UI layer, in click order. */
	public static String texts(Device device) {
		StringBuilder b = new StringBuilder();
		for (imLayerStack l : device.screen().getRenderer().getUi().sorted())
			b.append(l.getTag()).append('=').append(l.getText()).append('\n');
		return b.toString();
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
