/*
 * Opens the given URL string; the implementation decides how.
 */
package co.ellazo.junkyard;

public interface URLLauncher {
	public void open(String url);
}
