/*
 * Supplies an imGDXSound object for a given name.
 */
package co.ellazo.junkyard;

public interface SoundFactory {
	public imGDXSound getSoundObject(String name);
}
