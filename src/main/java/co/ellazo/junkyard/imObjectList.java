/*
 * Keeps a list of imObject tied to one imMap, with a factory for new objects and a sort by object
 * score.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;
import java.util.Collections;

public class imObjectList extends ArrayList<imObject> {
    private static final long serialVersionUID = -967423661455615975L;
    private imMap fMap = null;
    public imObjectList(imMap map) {
        this.fMap = map;
    }
    // Initialize a new object
    public imObject Add() {
        // The ID is the list size after adding, so the first object gets 1 and the second gets 2;
        // each object also gets this list's map.
        imObject nObj = new imObject();
        this.add(nObj);
        nObj.setID(this.size());
        nObj.setMap(fMap);
        return nObj;
    }
    
    public void sort() {
        Collections.sort(this, new imObjectLayerComparitor());
    }
}
