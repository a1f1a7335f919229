/*
 * ArrayList of Sprite frames; imGDXSprite keeps its animation frames in one.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.g2d.Sprite;

import java.util.ArrayList;

public class imGDXTextureSet extends ArrayList<Sprite>
{
}
