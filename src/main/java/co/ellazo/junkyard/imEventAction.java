/*
 * Binds a config action node to the event, config, sender and target it was raised with, so it can
 * be queued and run later. execute passes all five stored values to the controller's
 * handleActionQueued. The setters let a caller change any of them before that.
 */
package co.ellazo.junkyard;

import org.w3c.dom.Node;

public class imEventAction {
	private imEvent event;
	private Node action;
	private TConfig cfg; 
	private imObject sender;
	private imObject target;
	
	public imEventAction(Node action, imEvent ev, TConfig cfg, imObject sender, imObject target) {
		this.event = ev;
		this.action = action;
		this.cfg = cfg;
		this.sender = sender;
		this.target = target;
	}
	
	public Node getAction() {
		return action;
	}
	public void setAction(Node action) {
		this.action = action;
	}
	public imEvent getEvent() {
		return event;
	}
	public void setEvent(imEvent event) {
		this.event = event;
	}
	public TConfig getCfg() {
		return cfg;
	}
	public void setCfg(TConfig cfg) {
		this.cfg = cfg;
	}
	public imObject getSender() {
		return sender;
	}
	public void setSender(imObject sender) {
		this.sender = sender;
	}
	public imObject getTarget() {
		return target;
	}
	public void setTarget(imObject target) {
		this.target = target;
	}

	public void execute(JunkyardController co) {
		co.handleActionQueued(this.action, this.event, this.cfg, this.sender, this.target);
	}
}
