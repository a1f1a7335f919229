/*
 * Is an ArrayList of imPosition with no extra behaviour.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imPositionList extends ArrayList<imPosition> {
    private static final long serialVersionUID = 2051727030543956900L;
}
