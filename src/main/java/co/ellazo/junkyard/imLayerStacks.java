/*
 * Is an ArrayList of imLayerStack with no extra behaviour.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imLayerStacks extends ArrayList<imLayerStack> {
    private static final long serialVersionUID = -4166683728229048225L;
}
