/*
 * Keeps an in-memory map of string settings mirrored from the libGDX "user" Preferences store.
 * Every read reloads the whole map from the store before the lookup, and every write changes the
 * map and then writes all entries back and flushes, so map and store stay in step.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.HashMap;
import java.util.Map;

/*
 * This class stores user stuff
 * 
 * It only writes to it on demand
 * 
 */
public class imUserVars {
    private HashMap<String,String>var;
    public imUserVars(){
        loadUserVars();
    }
    public void loadUserVars(){
        // A fresh map on each load, so the map holds only what the store holds at this moment.
        var = new HashMap<String,String>();
        try {
            Preferences prefs = Gdx.app.getPreferences("user");
            Map<String, ?> map = prefs.get();
            for (final String key : map.keySet()) {
                // Values are read back with getString, so every entry is handled as a string.
                String value = prefs.getString(key);
                var.put(key, value);
            }
        } catch (Exception e) {
        }
    }
    public void saveUserVars(){
        Preferences prefs = Gdx.app.getPreferences("user");
        for(String key : var.keySet()){
            prefs.putString(key, var.get(key));
        }
        prefs.flush();
    }
    public void setValue(String key,String value){
        var.put(key,value);
        saveUserVars();
    }
    public String getValue(String key){
        loadUserVars();
        return var.get(key);
    }
    /**
     * Reloads first, so only keys already stored can match and no new keys are created; with
     * prefix "achievement." every stored achievement flag is set to val.
     */
    public void resetPrefix(String prefix,String val){
        loadUserVars();
        for(String key:var.keySet()){
            if(key.startsWith(prefix)){
                var.put(key, val);
            }
        }
        saveUserVars();
    }
}
