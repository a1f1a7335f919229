/*
 * Sound operations: stop all, play by name, and look up an imGDXSound.
 */
package co.ellazo.junkyard;

public interface imSoundProvider {
    void stopAll();
    void play(String name);
    imGDXSound getIfExists(String audiofile);
}
