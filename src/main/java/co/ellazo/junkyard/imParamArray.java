/*
 * Is an ArrayList of String with no extra behaviour.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imParamArray extends ArrayList<String> {
    private static final long serialVersionUID = -4029563323658751386L;
}
