/*
 * Carries one event between game objects: sender, target, name, message, origin tag, parameters,
 * and the sender's position when the event was raised. Building an event with a non-null sender
 * has side effects. It copies the sender's X and Y, passes the event to the sender's map
 * dispatcher if there is one, and marks the name as occurred on the sender. With a null sender
 * none of this runs, and the position stays 0, 0.
 */
package co.ellazo.junkyard;

public class imEvent {

	private int fX; private int fY;
	/**
	 * Defaults to "object"; only the six-argument constructor or setOrigin changes it.
	 */
	private String origin = "object";
	
	private imObject fSender;
	private imObject fTarget;

	private String fName;
	private String fMessage;

	private imParamArray fParams;

	public imEvent(imObject sender, imObject target, String name, String message, imParamArray params) {
		fSender = sender;
		fTarget = target;
		fName = name;
		fMessage = message;
		fParams = params;

		// Dispatch runs inside the constructor, after all fields are assigned. Handlers reached
		// from this form therefore always see the default origin.
		if(sender != null) {
			setX(sender.X());
			setY(sender.Y());
			
			//send event to area dispatcher.
			if(sender.Map().dispatcher() != null) {
				sender.Map().dispatcher().dispatch(this);
			}
			
			sender.setEventOccurred(name, true);
		}
	}

	public imEvent(imObject sender, imObject target, String name, String message, String origin, imParamArray params) {
		// The origin is assigned before dispatch, so the event the dispatcher receives already
		// carries it.
		this.origin = origin;
		fSender = sender;
		fTarget = target;
		fName = name;
		fMessage = message;
		fParams = params;

		if(sender != null) {
			setX(sender.X());
			setY(sender.Y());
			
			//send event to area dispatcher.
			if(sender.Map().dispatcher() != null) {
				sender.Map().dispatcher().dispatch(this);
			}
			
			sender.setEventOccurred(name, true);
		}
	}

	public imObject Sender() {
		imObject result; 
		result = fSender;
		return result;
	}

	public void setSender(imObject v) {
		fSender = v;
	}

	public  imObject Target() {
		imObject result; 
		result = fTarget;
		return result;
	}

	public void setTarget(imObject v) {
		fTarget = v;
	}

	public String Message() {
		String result;  
		result = fMessage;
		return result;
	}

	public void setMessage(String v) {
		fMessage = v;
	}

	public String Name() {
		String result;  
		result = fName;
		return result;
	}

	public void setName(String v) {
		fName = v;
	}

	public int X() {
		int result; 
		result = fX;
		return result;
	}

	public void setX(int v) {
		fX = v;
	}

	public int Y() {
		int result; 
		result = fY;
		return result;
	}

	public void setY(int v) {
		fY = v;
	}

	public imParamArray Params() {
		imParamArray result;  
		result = fParams;
		return result;
	}

	public void setParams(imParamArray v) {
		fParams = v;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
