package co.ellazo.junkyard;

import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;

/*
 *
 * This is a list of layers
 * 
 * The layers themselves are named; when requested by name a single
 * layerstack is returned. When requested by index the sorted list
 * is used.
 * 
 */
public class imUIParts extends HashMap<String,imLayerStack>{

    private static final long serialVersionUID = 3771243858708568801L;
	/*
	 * ID handed to the next layer that is put
	 */
	private long sequence = 0;
	private imLayerStacks sorted = new imLayerStacks();
	
	public imLayerStack put(String key, imLayerStack value){
		sequence++;
		value.setID(sequence);
		// Removing first keeps the old stack for this key out of the sorted list, so a replaced
		// key never leaves a stale entry behind.
		remove(key);
		super.put(key,value);
		sorted.add(value);
		return value;
	}
	
	public imLayerStack remove(Object key){
		// A missing key gives null here, which is then passed to the sorted list's remove.
		imLayerStack gone = get(key);
		sorted.remove(gone);
		return super.remove(key);
	}
	
	public imLayerStacks sorted(){
		return sorted;
	}

	@Override
	public void clear() {
		super.clear();
		sorted.clear();
	}
	
	public imLayerStack get(int index){
		return sorted.get(index);
	}
	
	public void expireLayers(){
		long epoch = System.currentTimeMillis();
		TStringList removeMe = new TStringList();
		for(String sprkey : this.keySet()){
			imLayerStack spr = this.get(sprkey);
			if(spr.getExpiry_ms() != 0){
				// An expiry of 0 means the layer never expires; otherwise it goes once created
				// plus expiry is strictly before now, e.g. 1000 + 500 < 1501.
				if(spr.getCreated_ms() + spr.getExpiry_ms() < epoch){
					removeMe.add(sprkey);
				}
			}			
		}
		// Keys are gathered first and removed afterwards, since removing while iterating the key
		// set would throw.
		for(String key : removeMe){
			this.remove(key);
		}
	}
	
	public imLayerStack isLayerClicked(Vector2 pos){
		imLayerStack result = null;
		expireLayers();
		// The first hit in sorted order wins, and expired layers are dropped before testing.
		for(imLayerStack layer: sorted){
			if(layer.isClicked(pos)){
				result = layer;
				break;
			}
		}
		return result;
	}
	
}
