/*
 * Declares a wrapper around a libGDX Sound handle that also carries its path and its creation and
 * expiry times in ms, with play returning a long sound id and stop working by id or for all.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.audio.Sound;

public interface imGDXSound {

	public abstract void touch();

	public abstract long play();

	public abstract long play(float volume);

	public abstract void dispose();

	public abstract void stop(long soundId);

	public abstract void stop();

	public abstract boolean isPlaying();

	public abstract void finalize() throws Throwable;

	public abstract long getCreated_ms();

	public abstract void setCreated_ms(long created_ms);

	public abstract void setHandle(Sound handle);

	public abstract long getExpiry_ms();

	public abstract void setExpiry_ms(long expiry_ms);

	public abstract Sound getHandle();

	public abstract String getPath();

	public abstract void setPath(String path);

	public abstract boolean isExpired();

}
