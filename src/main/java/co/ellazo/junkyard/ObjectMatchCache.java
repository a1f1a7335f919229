/*
 * Caches, per match string, the world objects that match it, filling entries lazily in getMatch.
 * Strings containing x= or y= are never stored. refresh recomputes every stored key from the
 * world, and add and remove just call it.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;
import java.util.HashMap;

public class ObjectMatchCache {

    private HashMap<String, imObjectArray> map;
    private imMap world;

    public ObjectMatchCache(imMap world) {
        super();
        map = new HashMap<String, imObjectArray>();
        this.world = world;
    }

    public void refresh() {
        for (String key: map.keySet()) {
            imObjectArray p = world.MatchingObjects(key);
            // Replacing the value of an existing key is not a structural change to the HashMap, so
            // it does not break the keySet iteration.
            map.put(key, p);
        }
        purge();
    }

    public void purge() {
        // position based matches are not kept in the cache
        ArrayList<String> ktd = new ArrayList<String>(); // keys to delete
        for (String key: map.keySet()) {
            if (key.contains("x=") || key.contains("y="))
                ktd.add(key);
        }
        for (String key: ktd) {
            map.remove(key);
        }
    }

    public void clear() {
        map.clear();
    }

    public imObjectArray getMatch(String param) {
        imObjectArray r = map.get(param);
        if (r == null) {
            r = new imObjectArray();
            for (imObject o: world.Objects()) {
                if(o.Match(param))
                    r.add(o);
            }
            if (! (param.contains("x=") || param.contains("y=")))
                map.put(param, r);
            return r;
        }
        return r;
    }

    public void add(imObject o) {
        // rebuilds every cached match
        refresh();
    }

    public void remove(imObject o) {
        // rebuilds every cached match
        refresh();
    }

}
