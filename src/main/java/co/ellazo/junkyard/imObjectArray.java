/*
 * Is an ArrayList of imObject with no extra behaviour.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imObjectArray extends ArrayList<imObject> {
    private static final long serialVersionUID = 8645819921109240702L;
}
