/*
 * Is an ArrayList of imGDXSprite with no extra behaviour.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imSpriteList extends ArrayList<imGDXSprite> {
    private static final long serialVersionUID = -883563063508866159L;
}
