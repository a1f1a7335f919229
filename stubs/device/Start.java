// The start of the program on this machine: stands in for the phone's launcher. It runs
// JunkyardTomActivity under Robolectric on the stand-in Device, makes the surface ready and renders
// frames until the game closes or the time is up, printing what is on the screen as it changes.
package device;

import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.imLayerStack;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() {
			long seconds = Long.getLong("seconds", 120);
			Device device = new Device().surfaceReady(800, 450);
			long end = System.currentTimeMillis() + seconds * 1000;
			String shown = "";
			while (!device.activity.isFinishing() && System.currentTimeMillis() < end) {
				device.frame();
				JunkyardController c = device.screen().getController();
				StringBuilder now = new StringBuilder("status " + c.status);
				if (c.status == JunkyardController.GameStatus.ASSETCHECK)
					now.append(" | asset check ").append(c.getAssetCheckPercent()).append('%');
				for (imLayerStack layer : device.screen().getRenderer().getUi().sorted())
					if (layer.getText() != null)
						now.append(" | ").append(layer.getTag()).append(": ").append(layer.getText());
				if (!now.toString().equals(shown))
					System.out.println(shown = now.toString());
			}
			System.out.println(device.activity.isFinishing() ? "The game closed." : "Time is up.");
		}
	}
}
