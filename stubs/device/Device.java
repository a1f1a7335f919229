// Stand-in for the phone that hosts the app: its display, GPU and touch screen, for running
// JunkyardTomActivity under Robolectric, which never calls a GLSurfaceView's renderer. It makes
// the surface ready, renders frames, and delivers taps, drags, keys and typed characters to the
// game's view, as the device would.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import co.ellazo.junkyard.GameScreen;
import co.ellazo.junkyardtom.JunkyardTomActivity;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.backends.android.AndroidGraphics;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Device {
	public final ActivityController<JunkyardTomActivity> lifecycle;
	public final JunkyardTomActivity activity;
	private final AndroidGraphics graphics;
	/** The GPU's GL10: only glGetString answers; every other call does nothing. */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glGetString"))
					return (Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "stand-in";
				if (method.getReturnType() == boolean.class)
					return false;
				return method.getReturnType() == int.class ? (Object) 0 : null;
			});

	public Device() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		lifecycle = Robolectric.buildActivity(JunkyardTomActivity.class).setup();
		activity = lifecycle.get();
		graphics = (AndroidGraphics) activity.getGraphics();
	}

	/** The display's surface is created and sized: the game's create() and resize() run. */
	public Device surfaceReady(int width, int height) {
		graphics.onSurfaceCreated(gl, null);
		graphics.onSurfaceChanged(gl, width, height);
		return this;
	}

	public GameScreen screen() {
		return (GameScreen) ((Game) activity.getApplicationListener()).getScreen();
	}

	public void frame() {
		graphics.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void frames(int n) {
		for (int i = 0; i < n && !activity.isFinishing(); i++)
			frame();
	}

	private void touch(int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		graphics.getView().dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		frame();
		touch(MotionEvent.ACTION_UP, x, y, down);
		frame();
	}

	/** A finger held at one point for the given number of frames, then lifted. */
	public void press(float x, float y, int holdFrames) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		frames(holdFrames);
		touch(MotionEvent.ACTION_UP, x, y, down);
		frame();
	}

	public void drag(float x1, float y1, float x2, float y2, int steps) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x1, y1, down);
		frame();
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, down);
			frame();
		}
		touch(MotionEvent.ACTION_UP, x2, y2, down);
		frame();
	}

	public void key(int keyCode) {
		View view = graphics.getView();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frame();
	}

	public void type(char c) {
		graphics.getView().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), String.valueOf(c), 0, 0));
		frame();
	}

	/**
	 * Runs a lifecycle step that waits for the render thread (pause, finish and destroy) while a
	 * temporary thread keeps drawing frames, as the device's render thread would.
	 */
	public void whileRendering(Runnable step) {
		// A flag, not an interrupt: the game's frame sleeps to its FPS cap and swallows interrupts.
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		Thread renderer = new Thread(() -> {
			while (!done.get())
				graphics.onDrawFrame(gl);
		});
		renderer.start();
		try {
			step.run();
		} finally {
			done.set(true);
			try {
				renderer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
