/*
 * Checks imUIParts hit-testing. A click goes to the first layer put whose box contains the point.
 * Putting an existing key again moves its layer behind the others. An expired layer is never
 * returned.
 */
package co.ellazo.junkyard;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.math.Vector2;

import org.junit.Test;

public class imUIPartsTest {
	static imLayerStack box(float x, float y, float w, float h) {
		imLayerStack l = new imLayerStack();
		l.setX(x);
		l.setY(y);
		l.setWidth(w);
		l.setHeight(h);
		return l;
	}

	@Test
	public void clicksGoToTheFirstLayerInInsertionOrderAndExpiredLayersAreGone() {
		imUIParts ui = new imUIParts();
		imLayerStack full = box(0, 0, 18, 10);
		imLayerStack button = box(2, 2, 2, 1);
		ui.put("button", button);
		ui.put("full", full);
		assertSame(button, ui.isLayerClicked(new Vector2(3, 2.5f)));
		assertSame(full, ui.isLayerClicked(new Vector2(10, 5)));

		ui.put("button", box(2, 2, 2, 1));
		// The re-put button now comes after full, which also covers this point, so full wins.
		assertSame(full, ui.isLayerClicked(new Vector2(3, 2.5f)));

		full.setExpiry_ms(1);
		full.setCreated_ms(System.currentTimeMillis() - 10);
		// Created 10 ms ago with a 1 ms expiry, full has expired, and no other layer covers 10,5.
		assertNull(ui.isLayerClicked(new Vector2(10, 5)));
	}
}
