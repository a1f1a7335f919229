/*
 * A subclass of imObject that adds nothing to it.
 */
package co.ellazo.junkyard;

public class imTransient extends imObject {

}
