/*
 * Orders imObject by ascending getObjectScore with 0 for ties; imObjectList.sort uses it.
 */
package co.ellazo.junkyard;

import java.util.Comparator;

public class imObjectLayerComparitor implements Comparator<imObject>  {

    @Override
    public int compare(imObject a, imObject b) {
        int result = 0;
        if( a.getObjectScore() > b.getObjectScore() ) {
            result = 1;
        }
        else if( b.getObjectScore() > a.getObjectScore() ) {
            result = -1;
        }
        return result;
    }

}
