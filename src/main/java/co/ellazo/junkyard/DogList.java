/*
 * Names a list of DogRec entries; it adds nothing to ArrayList.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class DogList extends ArrayList<DogRec> {

	private static final long serialVersionUID = -3058288152923423601L;

}
