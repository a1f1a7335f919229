/*
 * libGDX game root that opens a GameScreen at level 1 and is the hub the game calls for sound,
 * score posting, achievements and opening links. The platform host injects a sound provider, score
 * poster and URL launcher through the setters. play, stopAllSounds, postScore and open do nothing
 * while their target is unset. Achievement names are mapped to ids through an XML config that is
 * loaded on first use, and each earned id is stored on the world as an "achievement.<id>" user
 * var.
 */
package co.ellazo.junkyardtom;

import co.ellazo.junkyard.GameScreen;
import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.TConfig;
import co.ellazo.junkyard.URLLauncher;
import co.ellazo.junkyard.imGDXSound;
import co.ellazo.junkyard.imScorePoster;
import co.ellazo.junkyard.imSoundProvider;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;

public class JunkyardTom extends Game {
	private TConfig aConfig;
	imSoundProvider sndp = null;
	imScorePoster scorePoster = null;
	URLLauncher launch = null;
	@Override
	public void create () {
		GameScreen gs = new GameScreen(this);
		gs.setLevel(1);
		setScreen(gs);
		Gdx.app.setLogLevel(Application.LOG_ERROR);
	}
	
	public void setAudioProvider(imSoundProvider sndp){
		this.sndp = sndp;
	}
	public void play(String filename){
		if(sndp != null){
			sndp.play(filename);
		}
	}
	
	public void stopAllSounds(){
		if(sndp != null){
			sndp.stopAll();
		}
	}

	/*
	 * When you receive the score provider create a wrapper class implementing imScorePoster
	 * 
	 */
	public void setScoreProvider(imScorePoster scorePoster) {
		this.scorePoster = scorePoster;
	}
	
	public void setURLLauncher(URLLauncher url){
		this.launch = url;
	}
	
	// Used by the game to post a score
	public void postScore(JunkyardController cont,int score,int level, String diff) {
		if(this.scorePoster != null){
			if(this.scorePoster.canSubmit()){
				this.scorePoster.postScore(score, level, diff);
			}
		}
	}
	/*
	 * Posts the achievement when possible and always stashes it in the user vars
	 */
	public void registerAchievement(JunkyardController cont, String achievement) {
		// Loaded once on the first achievement call and then shared with hasAchievement.
		if(aConfig == null){
			aConfig = new TConfig();
			aConfig.Load("config/achievement.xml");
		}
		// A name with no "id" attribute maps to "" and is neither posted nor recorded.
		String mappedId = aConfig.getAttributeWithDefault(achievement, "id", "");
		if(mappedId.length() != 0){
			if(scorePoster != null){
				if(scorePoster.canSubmit()){
					scorePoster.postAchievement(mappedId);
				}
			}

			// Stored even when posting is unavailable, so hasAchievement still reports it from
			// local data.
			cont.getWorld().setUserVar("achievement." + mappedId, "true");
		}
	}

	public boolean hasAchievement(JunkyardController cont, String achievement) {
		boolean result = false;
		if(aConfig == null){
			aConfig = new TConfig();
			aConfig.Load("config/achievement.xml");
		}
		String mappedId = aConfig.getAttributeWithDefault(achievement, "id", "");
		if(mappedId.length() != 0){
			String val = cont.getWorld().getUserVar("achievement." + mappedId);
			// A missing key gives null, and only the exact string "true" counts as earned.
			if(val != null){
				if(val.equals("true")){
					result = true;
				}
			}
		}
		return result;
	}

	public void open(String url) {
		if(launch != null){
			launch.open(url);
		}
	}

	/**
	 * A negative block skips the check, and a file with no cached sound counts as available. With
	 * the sound created at 1000 ms and a block of 500, a call at 1400 gives 1400 <= 1500, so it is
	 * blocked, while a call at 1501 is allowed.
	 */
	public boolean isSoundAvailable(String audiofile, long block) {
		boolean result = true;
		if(block >= 0){
			imGDXSound snd = sndp.getIfExists(audiofile);
			if(snd != null){
				long last = snd.getCreated_ms();
				long epoch = System.currentTimeMillis();
				if(epoch <=  (last + block)){
					result = false;// it is blocked
				}
			}
		}
		return result;
	}
	
	
}
