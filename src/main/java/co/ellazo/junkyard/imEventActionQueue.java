/*
 * A first-in, first-out queue of event actions with a time gate. remove returns the oldest action
 * only when items exist and the clock has passed the pause deadline; otherwise it returns null.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imEventActionQueue {

	private long nextProcessTime;
	
	ArrayList<imEventAction> q = new ArrayList<imEventAction>();

	public void setNextProcessTime(long ms) {
		this.nextProcessTime = ms;
	}
	
	public long getNextProcessTime() {
		return nextProcessTime;
	}
	
	public boolean hasItems() {
		return q.size() > 0;
	}

	public boolean canProcess() {
		return hasItems() && System.currentTimeMillis() > getNextProcessTime();
	}
	
	public imEventAction remove() {
		return canProcess() ? q.remove(0) : null;
	}
	
	public void add(imEventAction ea) {
		q.add(ea);
	}
	
	/**
	 * canProcess needs a strictly later time, so pause(0) still blocks until the clock moves on.
	 */
	public void pause(long ms) {
		setNextProcessTime(System.currentTimeMillis() + ms);
	}

	public void empty() {
		q.clear();
	}
}
