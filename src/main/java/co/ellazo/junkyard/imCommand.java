/*
 * Holds a key character and a destination position, 0 and null by default.
 */
package co.ellazo.junkyard;

public class imCommand {
	public char key = 0;
	public imPosition dest = null;
}
