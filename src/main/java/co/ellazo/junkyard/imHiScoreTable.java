/*
 * Keeps a high-score list of imGameScore entries and stores it in the libGDX preferences store
 * named "hiscore". The list is sorted by the scores' own ordering and capped at ten. The
 * constructor loads the table at once, and every insertion, including those made while loading,
 * goes through add, which sorts and then drops everything past the tenth entry. Entries are stored
 * under keys built from a 1-based rank, such as "scores.3.score" for the third entry. If nothing
 * has been saved yet or loading throws, the ten built-in scores are used instead.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.ArrayList;
import java.util.Collections;

public class imHiScoreTable extends ArrayList<imGameScore> {
    private static final long serialVersionUID = 1270364613799079323L;
    
    public void sort() { Collections.sort(this); }
    
    public imHiScoreTable() {
        loadFromFile();
    }
    
    /**
     * Each of these goes through the overriding add, so they are sorted and trimmed just like real
     * scores.
     */
    private void loadDummyScores() {
        this.add( new imGameScore("Grumpy", 100, 10000, 4, "easy") );
        this.add( new imGameScore("Pokey" , 83 , 9000 , 4, "easy") );
        this.add( new imGameScore("Tom"   , 74 , 8000 , 3, "easy") );
        this.add( new imGameScore("Morris", 64 , 7000 , 3, "easy") );
        this.add( new imGameScore("Mittens"  , 31 , 6000 , 3, "easy") );
        this.add( new imGameScore("Roomba",    19 , 5000 , 2, "easy") );
        this.add( new imGameScore("Yogi"  ,    11 , 4000 , 2, "easy") );
        this.add( new imGameScore("Maurice",   5  , 2000 , 1, "easy") );
        this.add( new imGameScore("Earl"  ,    2  , 500  , 1, "easy") );
        this.add( new imGameScore("Garfield",  1  , 50   , 0, "easy") );
    }
    
    /**
     * Does the same insert, sort and trim as add, but returns nothing.
     */
    public void addTrimmed(imGameScore score) {
    	super.add(score);
    	this.sort();
    	// Sorting comes first, so removing from index 10 onward keeps the first ten entries in
    	// sort order.
    	while( this.size() > 10) {
    		this.remove(10);
    	}
    }
    
    /**
     * Returns whether the new score is still in the list after the trim, so a score that sorts
     * eleventh is added, removed again and gives false.
     */
    @Override
    public boolean add(imGameScore score) {
        super.add(score);
        this.sort();
        while( this.size() > 10) {
            this.remove(10);
        }
        return this.contains(score);
    }
    
    public void saveToFile() {
    	Preferences prefs = Gdx.app.getPreferences("hiscore");
    	for(int x = 0; x < this.size(); x++) {
    		imGameScore score = this.get(x);
    		String entry = "scores";
    		// Ranks are 1-based, so index 0 is written as "scores.1.player", "scores.1.level" and
    		// so on.
    		String p_num = Integer.toString(x+1);
    		prefs.putString(entry + "." + p_num + ".player", score.getPlayer());
    		prefs.putInteger(entry + "." + p_num + ".level", score.getLevel());    	
    		prefs.putInteger(entry + "." + p_num + ".score", score.getScore());
    		prefs.putInteger(entry + "." + p_num + ".ac", score.getAchievements());
    		prefs.putString(entry + "." + p_num + ".difficulty", score.getDifficulty());
    	}
    	L.d(prefs.toString());
    	// The put calls only stage the values, and flush is what persists them.
    	prefs.flush();
    }
    
    public void loadFromFile() {
    	try {        
    		Preferences prefs = Gdx.app.getPreferences("hiscore");
    		// libGDX returns an empty string for a missing key, so an empty first name means no
    		// table was saved and the dummy scores are used.
    		String player = prefs.getString("scores.1.player");   		
        	if( player.length() == 0) {
        		this.loadDummyScores();
        	}
        	else {
        		// Clearing first means a reload replaces the current entries instead of adding to
        		// them.
        		this.clear();
        		// Always reads ten slots. Missing integers read as 0 and missing names as empty
        		// strings, so a shorter saved table is padded with such entries.
        		for(int x = 0; x < 10; x++) {
        			String entry = "scores";
        			String p_num = Integer.toString(x+1);
        			player = prefs.getString(entry + "." + p_num + ".player");
        			String difficulty = prefs.getString(entry + "." + p_num + ".difficulty");
        			int level = prefs.getInteger(entry + "." + p_num + ".level");
        			int score = prefs.getInteger(entry + "." + p_num + ".score");
        			int ac = prefs.getInteger(entry + "." + p_num + ".ac");
        			// Entries with no stored difficulty load as "easy".
        			if( difficulty == null || difficulty.equals("") ) {
        				difficulty = "easy";
        			}
        			L.d(p_num+": "+player);
        			this.add( new imGameScore(player, level, score, ac, difficulty ) );
        		}
        	}
        	
        }
        catch(Exception e) {
            // The dummy scores are added on top of whatever the loop already loaded, and then
            // trimmed back to ten.
            this.loadDummyScores();
        }
    }
}
