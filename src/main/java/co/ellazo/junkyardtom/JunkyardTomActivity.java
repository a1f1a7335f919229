/*
 * Android activity that hosts JunkyardTom and is also its sound provider, score poster, sound
 * factory and URL launcher. onCreate builds the libGDX configuration and wires the game to this
 * activity before initialize starts it. Sound requests go to an imGDXSoundCache, which builds
 * imGDXSoundDroid objects through getSoundObject. Score and achievement posting report that they
 * are unavailable. On pause, a game in progress is saved; otherwise the in-progress level marker
 * is cleared.
 */
package co.ellazo.junkyardtom;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import co.ellazo.junkyard.GameScreen;
import co.ellazo.junkyard.JunkyardController;
import co.ellazo.junkyard.L;
import co.ellazo.junkyard.SoundFactory;
import co.ellazo.junkyard.TexMex;
import co.ellazo.junkyard.URLLauncher;
import co.ellazo.junkyard.imGDXMap;
import co.ellazo.junkyard.imGDXSound;
import co.ellazo.junkyard.imGDXSoundCache;
import co.ellazo.junkyard.imScorePoster;
import co.ellazo.junkyard.imSoundProvider;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.util.ArrayList;

public class JunkyardTomActivity extends AndroidApplication implements imSoundProvider,imScorePoster,SoundFactory,URLLauncher {
	JunkyardTom tom;
	/**
	 * Pool grown by getPlayer and released in onDestroy.
	 */
	ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private imGDXSoundCache sounds;
	public JunkyardTomActivity() {
		// Built in the constructor, before onCreate, with this activity as its sound factory.
		sounds = new imGDXSoundCache(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TexMex.flush();
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useAccelerometer = false;
		cfg.useCompass = false;
		cfg.useWakelock = true;
		cfg.maxSimultaneousSounds = 10;
        tom = new JunkyardTom();
        // The providers are set before initialize hands the game to libGDX, so they are in place
        // when create builds the first screen.
        tom.setAudioProvider(this);
        tom.setURLLauncher(this);
        initialize(tom, cfg);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }



	@Override
	public void play(String filename) {
		L.d("Requested playback of audio: " + filename);
		sounds.play(filename);
	}
	
	/**
	 * Returns the first idle player after resetting it, or else creates a new one, so the pool
	 * only grows. With two players where the first is playing, the second is reset and returned.
	 */
	public MediaPlayer getPlayer(){
		L.d("Max players = " + players.size());
		MediaPlayer result = null;
		for(MediaPlayer mp : this.players){
			if(!mp.isPlaying()){
				// reuse it
				mp.reset();
				result = mp;
				break;
			}
		}
		if(result == null){
			// none free, add a new one
			result = new MediaPlayer();
			this.players.add(result);
		}
		return result;
	}
	/*
	 * You can choose to support these but by default we don't.
	 */
	
	@Override
	public boolean canSubmit() {
		// JunkyardTom checks this before posting, so returning false keeps scores and achievements
		// local.
		return false;
	}
	@Override
	public void postScore(int score, int level, String difficulty) {
		canSubmit();
	}

	@Override
	public void postAchievement(String achievement) {
	}

	
	@Override
	public imGDXSound getSoundObject(String key) {
		// The new sound begins playing inside its constructor.
		return new imGDXSoundDroid(key,this);
	}

	@Override
	public void onPause() {
		// When paused we need to ensure we save the user's progress
		// We'll only save if one was in progress
		GameScreen gs = (GameScreen) tom.getScreen();
		imGDXMap map = gs.getController().getWorld();
		if(map != null){
			// The game is saved only while playing or paused and not in demo mode. Otherwise level
			// "-1" records that there is nothing to resume.
			if((gs.getController().status == JunkyardController.GameStatus.PLAYING || gs.getController().status == JunkyardController.GameStatus.PAUSED) && !map.isDemoMode()){
				gs.getController().saveGame();
			}else{
				map.setUserVar("inprogress.game.level", "-1");
			}
		}
		// Called after the save so progress is stored before the superclass pause runs.
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy() {
		for (MediaPlayer mp : this.players) {
			mp.release();
		}
		super.onDestroy();
	}
	
	@Override
	public void stopAll(){
		sounds.stopAll();
	}

	@Override
	public void open(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
		startActivity(browserIntent);
	}
	
	/**
	 * JunkyardTom.isSoundAvailable calls this to find when a file's sound was last created or
	 * touched.
	 */
	public imGDXSound getIfExists(String audiofile) {
		return this.sounds.getIfExists(audiofile);
	}
}
