/*
 * Is an ArrayList of imKey with no extra behaviour.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imKeyList extends ArrayList<imKey> {
    private static final long serialVersionUID = 9220678666512561731L;
}
