package co.ellazo.junkyard;

import static co.ellazo.junkyard.BehindCheck.newGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector3;

import device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SteeringTest {
	/** Passes the map's events on to the controller, noting each with the frame it came in. */
	static class Spy implements imEventResponder {
		final Device device;
		final List<imEvent> events = new ArrayList<>();
		final List<Long> frames = new ArrayList<>();
		/** Run once, right after the controller has handled the next event of that name. */
		final HashMap<String, Runnable> after = new HashMap<>();

		Spy(Device device) {
			this.device = device;
			device.screen().getController().getWorld().setEventReceiver(this);
		}

		public void imEventHandler(imEvent e) {
			events.add(e);
			frames.add(device.screen().getFrameCount());
			device.screen().getController().imEventHandler(e);
			Runnable r = after.remove(e.Name());
			if (r != null)
				r.run();
		}

		imEvent last(String name) {
			imEvent found = null;
			for (imEvent e : events)
				if (e.Name().equals(name))
					found = e;
			return found;
		}
	}

	/**
	 * A new easy game where nothing happens by itself meanwhile: the dogs are asleep (as the flute
	 * puts them) and no critter or powerup is left to pop up.
	 */
	public static Device playing() {
		Device device = BehindCheck.start();
		newGame(device, "easy");
		hero(device).ExecCommand("sleep alignment=evil 600000");
		device.screen().getController().getWorld().getGenerator().getTransients().clear();
		return device;
	}

	static imObject hero(Device device) {
		return device.screen().getController().getWorld().MatchingObjects("behaviour=hero").get(0);
	}

	/** Where the middle of a map square is on the screen through the current camera. */
	static void tapSquare(Device device, int x, int y) {
		float[] s = screenOf(device, x, y);
		device.tap(s[0], s[1]);
	}

	static float[] screenOf(Device device, int x, int y) {
		Vector3 v = device.screen().getRenderer().getCam().project(new Vector3(x + 0.5f, -y - 0.5f, 0));
		return new float[] { v.x, 450 - v.y };
	}

	/** A turn of a mouse wheel (up for a positive amount), delivered on the next frame. */
	static void wheel(Device device, float amount) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, amount);
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, props, coords, 0, 0, 1f, 1f, 0, 0,
				InputDevice.SOURCE_MOUSE, 0);
		((AndroidGraphics) device.activity.getGraphics()).getView().dispatchGenericMotionEvent(e);
		e.recycle();
		device.frame();
	}

	/** Renders until the camera has stopped moving. */
	static void settle(Device device) {
		for (int i = 0; i < 50 && !device.screen().getRenderer().zoomComplete(); i++)
			device.frame();
	}

	/** A tap on a square while zoomed out zooms in there. */
	static void zoomInOn(Device device, int x, int y) {
		JunkyardRenderer r = device.screen().getRenderer();
		settle(device);
		assertFalse(r.isZoom());
		tapSquare(device, x, y);
		assertTrue(r.isZoom());
		settle(device);
		assertEquals(9f, r.getCam().viewportWidth, 0.001f);
		assertEquals(5f, r.getCam().viewportHeight, 0.001f);
	}

	/** Whether a tap can pick the object (as movePlayerBasedOnTouch: not Tom, no dog, no closed exit). */
	static boolean pickable(imObject o) {
		return !o.Behaviour().equals("hero") && (!o.Alignment().equals("evil") || o.Obstruction())
				&& (!o.Behaviour().equals("exit") || o.State().equals("open"));
	}

	/** The rounded distance from a square to the nearest thing a tap can pick there. */
	static long clearance(imMap map, int x, int y) {
		long best = Long.MAX_VALUE;
		for (imObject o : map.Objects())
			if (pickable(o))
				best = Math.min(best, Math.round(Math.hypot(x - o.X(), y - o.Y())));
		return best;
	}

	static imObject farthest(imMap map, imObject from) {
		imObject far = null;
		for (imObject o : map.Objects())
			if (pickable(o) && (far == null || distance(o, from) > distance(far, from)))
				far = o;
		return far;
	}

	static double distance(imObject a, imObject b) {
		return Math.hypot(a.X() - b.X(), a.Y() - b.Y());
	}

	@Test
	public void tapsZoomInWalkTomToThingsOrRejectEmptyGroundAndEdgeDragsPan() {
		Device device = playing();
		JunkyardRenderer r = device.screen().getRenderer();
		imGDXMap map = device.screen().getController().getWorld();
		imObject tom = hero(device);
		Spy spy = new Spy(device);

		// The mouse wheel zooms in and out by a tenth.
		wheel(device, 1f);
		assertEquals(18f * 0.9f, r.getCam().viewportWidth, 0.001f);
		wheel(device, -1f);
		assertEquals(18f * 0.9f * 1.1f, r.getCam().viewportWidth, 0.001f);

		// Empty ground: the square farthest from anything a tap can pick.
		int ex = 1, ey = 1;
		for (int x = 1; x <= 16; x++)
			for (int y = 1; y <= 9; y++)
				if (clearance(map, x, y) > clearance(map, ex, ey)) {
					ex = x;
					ey = y;
				}
		assertTrue(clearance(map, ex, ey) >= 2);
		zoomInOn(device, ex, ey);
		assertEquals(Math.max(4.5f, Math.min(13.5f, ex)), r.getCam().position.x, 0.001f);
		assertEquals(Math.max(-8f, Math.min(-3f, -ey)), r.getCam().position.y, 0.001f);
		assertNull(spy.last("reject"));
		tapSquare(device, ex, ey);
		assertSame(tom, spy.last("reject").Sender());
		assertFalse(tom.getDestination());
		assertFalse(r.isZoom());

		// A thing: Tom is sent there.
		imObject food = map.MatchingObjects("behaviour=treasure").get(0);
		zoomInOn(device, food.X(), food.Y());
		tapSquare(device, food.X(), food.Y());
		imEvent accept = spy.last("accept");
		assertSame(tom, accept.Sender());
		assertSame(food, accept.Target());
		assertTrue(tom.getDestination());
		assertEquals(food.X(), tom.Destination().X());
		assertEquals(food.Y(), tom.Destination().Y());
		assertFalse(r.isZoom());

		// Dragging near the right edge pans the zoomed view a square.
		settle(device);
		device.tap(200, 225);
		settle(device);
		assertEquals(4.5f, r.getCam().position.x, 0.001f);
		float y = r.getCam().position.y;
		device.drag(400, 225, 790, 225, 2);
		assertEquals(5.5f, r.getCam().position.x, 0.001f);
		assertEquals(y, r.getCam().position.y, 0.001f);
	}

	@Test
	public void aLongPressRunsTomFastToItsTargetUntilADogComesNearOrTheMoveEnds() {
		Device device = playing();
		JunkyardController c = device.screen().getController();
		imGDXMap map = c.getWorld();
		imObject tom = hero(device);
		Spy spy = new Spy(device);
		assertEquals("standard", map.getMode());

		// As the long press starts kamikaze, a dog wakes up two squares from Tom (who is still on
		// his starting square); once it has ended kamikaze, it sleeps again.
		imObject dog = map.MatchingObjects("behaviour=enemy").get(0);
		spy.after.put("kamikaze", () -> {
			int x = tom.X() + (tom.X() > 8 ? -2 : 2);
			dog.setX(x);
			dog.setAX(x);
			dog.setY(tom.Y());
			dog.setAY(tom.Y());
			dog.setWaitUntilTime(0);
		});
		String[] then = new String[1];
		spy.after.put("kamikaze_off", () -> {
			then[0] = "kamikaze " + c.isKamikazeMode() + ", walking " + tom.getDestination() + ", music " + map.Music();
			tom.ExecCommand("sleep alignment=evil 600000");
		});
		imObject target = farthest(map, tom);
		zoomInOn(device, target.X(), target.Y());
		float[] s = screenOf(device, target.X(), target.Y());
		device.press(s[0], s[1], 20);
		for (int i = 0; i < 30 && spy.last("kamikaze_off") == null; i++)
			device.frame();
		assertSame(target, spy.last("accept").Target());
		assertSame(target, spy.last("kamikaze").Target());
		assertSame(dog, spy.last("kamikaze_off").Sender());
		assertEquals("kamikaze false, walking true, music resources.sounds.danger", then[0]);

		// Another long press: kamikaze lasts until Tom is there, several squares a frame.
		target = farthest(map, tom);
		int tx = target.X(), ty = target.Y();
		zoomInOn(device, tx, ty);
		s = screenOf(device, tx, ty);
		device.press(s[0], s[1], 20);
		imEvent accept = spy.last("accept"), kamikaze = spy.last("kamikaze");
		assertSame(target, accept.Target());
		assertSame(target, kamikaze.Target());
		assertTrue(spy.events.indexOf(accept) < spy.events.indexOf(kamikaze));
		for (int i = 0; i < 30 && tom.getDestination(); i++)
			device.frame();
		assertEquals(tx, tom.X());
		assertEquals(ty, tom.Y());
		assertFalse(c.isKamikazeMode());
		HashMap<Long, Set<String>> squares = new HashMap<>();
		int most = 0;
		for (int i = spy.events.indexOf(kamikaze); i < spy.events.size(); i++) {
			imEvent e = spy.events.get(i);
			if (e.Sender() == tom && e.Name().equals("move_complete")) {
				Set<String> seen = squares.computeIfAbsent(spy.frames.get(i), k -> new HashSet<>());
				seen.add(e.X() + "," + e.Y());
				most = Math.max(most, seen.size());
			}
		}
		assertTrue("squares a frame: " + squares, most >= 2);
	}
}
