package co.ellazo.junkyardtom;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import co.ellazo.junkyard.imGDXSound;

import com.badlogic.gdx.audio.Sound;

import java.io.IOException;

public class imGDXSoundDroid implements imGDXSound {

	private Sound handle = null;
	private MediaPlayer mp = new MediaPlayer();
	private String path = "";
	private long created_ms = System.currentTimeMillis();
	/**
	 * The sound counts as expired 10 seconds after its last touch.
	 */
	private long expiry_ms = 10000;// 10 seconds by default for a single sound
	JunkyardTomActivity act;
	public imGDXSoundDroid(String key,JunkyardTomActivity act) {
		this.path = key;
		this.act = act;
		try {
			AssetFileDescriptor afd = act.getAssets().openFd(key);
			// Playback starts straight away on creation; a failed open only prints the trace and
			// leaves the player unprepared.
			mp.setDataSource(afd.getFileDescriptor() , afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();
			mp.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void touch() {
		this.created_ms = System.currentTimeMillis();		
	}
	@Override
	public long play(float volume) {
		// Each play resets the expiry clock.
		touch();
		try {
			mp.setVolume(volume, volume);
			// A player that is not playing may be stopped, and has to be prepared again to start.
			if (!mp.isPlaying()) {
				mp.stop();
				mp.prepare();
			}
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public long play() {
		touch();
		try {
			// After stop the player has to be prepared again before it can start.
			mp.stop();
			mp.prepare();
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public void stop() {
		if(mp.isPlaying()){
			mp.stop();
		}
	}
	@Override
	public void stop(long instance) {
		// The instance id is ignored; there is only one player per object.
		mp.stop();
	}
	@Override
	public void dispose() {
		stop();
		mp.release();
	}
	@Override
	public boolean isExpired() {
		if(System.currentTimeMillis() > created_ms + expiry_ms){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public Sound getHandle() {
		// There is no libGDX Sound behind this object, so the handle is always null and setHandle
		// stores nothing.
		return null;
	}
	@Override
	public void setHandle(Sound handle) {
		this.handle = null;
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the created_ms
	 */
	public long getCreated_ms() {
		return created_ms;
	}
	/**
	 * @param created_ms the created_ms to set
	 */
	public void setCreated_ms(long created_ms) {
		this.created_ms = created_ms;
	}
	/**
	 * @return the expiry_ms
	 */
	public long getExpiry_ms() {
		return expiry_ms;
	}
	/**
	 * @param expiry_ms the expiry_ms to set
	 */
	public void setExpiry_ms(long expiry_ms) {
		this.expiry_ms = expiry_ms;
	}
	/* Prevent leaks
	 */
	
	@Override
	 public void finalize() throws Throwable {
 		// Releases the media player when the object is collected so its native resources are
 		// freed.
 		dispose();// So we don't leak audio handles
 	}
	@Override
	public boolean isPlaying() {
		return mp.isPlaying();
	}
}
