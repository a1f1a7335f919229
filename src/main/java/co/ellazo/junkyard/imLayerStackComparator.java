/*
 * Orders imLayerStack by ascending ID with 0 for ties, like imLayerStack.compareTo.
 */
package co.ellazo.junkyard;

import java.util.Comparator;

public class imLayerStackComparator implements Comparator<imLayerStack> {

    @Override
    public int compare(imLayerStack a, imLayerStack b) {
        int result = 0;
        
        if( a.getID() > b.getID() ) {
            result = 1;
        }
        else if( b.getID() > a.getID() ) {
            result = -1;
        }
        return result;
    }

}
