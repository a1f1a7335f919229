package co.ellazo.junkyard;

import java.util.HashMap;

/**
 * An imGDXSoundCache is a HashMap extension class that maps a String (invariably the path to the resource)
 * to an imGDXSound object.  It manages creation of imGDXSound objects and purges expired ones.
 *
 */
public class imGDXSoundCache extends HashMap<String, imGDXSound> 
{
	SoundFactory factory;
	
	public imGDXSoundCache(SoundFactory f)
	{
		factory = f;
	}
	
	/**
	 * Get a sound resource
	 * If the sound is in the cache and not playing it is returned
	 * Otherwise a new sound object is obtained from the factory and cached
	 * @param key String path to resource
	 * @return an imGDXSound object
	 */
	public imGDXSound get(String key)
	{
		imGDXSound snd = super.get(key);
		// A sound that is still playing is not reused; a fresh object replaces it under the same
		// key, so the older one is no longer reachable through the map.
		if (snd==null || snd.isPlaying())
		{
			L.d("[MISS] imGDXSoundCache loads resource into CACHE: "+key);

			snd = factory.getSoundObject(key);			
			put(key,snd);
		}
		else
		{
			L.d("[HIT] imGDXSoundCache returns resource from CACHE: "+key);
		}
		
		return snd;
	}
	
	
	/**
	 * Get the sound resource if it exists
	 * If the sound is already in the cache it is returned
	 * Unlike get, if the sound is not in the cache it is ignored and not loaded
	 * @param key String path to resource
	 * @return A imGDXSound object if it exists or null
	 */
	public imGDXSound getIfExists(String key)
	{
		return super.get(key);
	}
	
	
	/**
	 * Purge any expired sound object from the cache
	 */
	public void flush()
	{
		// Keys are gathered first and removed afterwards because removing while iterating values()
		// would throw ConcurrentModificationException.
		TStringList s = new TStringList();
		for (imGDXSound snd:this.values())
		{
			if (snd.isExpired())
			{
				s.add(snd.getPath());
			}
		}

		for (String key:s)
		{
			L.d("[EXPIRE] imGDXSoundCache PURGING from CACHE: "+key);
			imGDXSound snd = super.get(key);
			snd.dispose();
			remove(key);
		}
	}
	
	
	/**
	 * play a sound resource
	 * @param key String path to resource
	 */
	public void play(String key)
	{
		// Expired entries are purged before every play, so the cache shrinks only when something
		// is played.
		flush();
		
		imGDXSound snd = get(key);
		if (snd != null)
		{
			snd.play();
		}
	}
	
	
	/**
	 * play a sound resource
	 * @param key String path to resource
	 * @param volume (0.0 to 1.0)
	 */
	public void play(String key, float volume)
	{
		flush();
		
		imGDXSound snd = get(key);
		if (snd != null)
		{
			snd.play(volume);
		}
	}

	
	/** 
	 * stop all currently cached sounds
	 */
	public void stopAll()
	{
		for (imGDXSound snd:values())
		{
			if (snd!=null)
			{
				snd.stop();
			}
		}
	}
}
