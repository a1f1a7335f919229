/*
 * An empty class with no fields or methods.
 */
package co.ellazo.junkyard;

public class imEventProc {
}
