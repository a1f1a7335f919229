/*
 * ArrayList of libGDX TextureRegion objects with no added members.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;

public class imGDXTextureList extends ArrayList<TextureRegion> 
{
	private static final long serialVersionUID = -5724873156152431367L;
}
