/*
 * Holds one drawable layer: a map of imGDXSprite keyed by each sprite's spriteKey, plus the
 * layer's position, size, alignment, expiry, blink period and an ordering ID. Content comes from
 * setText, which lays out one sprite per glyph using an imGDXFont, or from setSprite, which
 * replaces everything with a single sprite. reDimension recomputes width and height from the
 * sprites, and for any alignment other than None it repositions the layer inside an 18 by 10 area.
 * Both render methods draw the sprites that have not expired and drop expired ones from the map.
 * isCharClicked maps a click to the command character of the glyph under it.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

public class imLayerStack extends HashMap<String, imGDXSprite> implements Comparable<imLayerStack>{
    
    private static final long serialVersionUID = 2163248675794461514L;
    /**
     * ch and cw hold the glyph cell height and width from the last full setText call, and
     * setText(String) reuses them.
     */
    private float ch;
    private float cw;

 // Private Variables go next to their public accessor functions
    private Float X = 0f;
    public Float getX() { return this.X; }
    public void setX(Float x) { this.X = x; }

    private Float Y = 0f;
    public Float getY() { return this.Y; }
    public void setY(Float y) { this.Y = y; }

    private Float width = 0f;
    public Float getWidth() { return this.width; }
    public void setWidth(Float width) { this.width = width; }

    private Float height = 0f;
    public Float getHeight() { return this.height; }
    public void setHeight(Float height) { this.height = height; }
    
    /**
     * In isClicked, x_offset is subtracted from the horizontal bounds but y_offset is added to the
     * vertical bounds.
     */
    private float x_offset;
    private float y_offset;
    public enum Align { None, TopLeft, Top, TopRight, Left, Center, Right, BottomLeft, Bottom, BottomRight };
    /**
     * With None, reDimension leaves X and Y alone; any other value makes it overwrite them.
     */
    private Align align = Align.None;
	public Align getAlign() { return align; };
	public void setAlign(Align align) { this.align = align; };
	/**
	 * Rebuilds the glyphs using the font, cell size, kerning, expiry and wobble from the previous
	 * full setText call. The font field stays null until such a call has run.
	 */
	public void setText(String text) {
        this.setText(font, cw, ch, kerning, text, expiry_ms, wobble);
    }
    private imGDXFont font;
    /**
     * The position comes before the cell size in the argument list. The text is laid out first,
     * and then the layer is pinned at (x, y) by switching alignment to None.
     */
    public void setText(imGDXFont font, float x, float y, float cw, float ch, float kerning, String text, long expiry_ms, boolean wobble) {
        this.setText(font, cw, ch, kerning, text, expiry_ms, wobble);
        this.setX(x);
        this.setY(y);
    	this.setAlign(Align.None);
        this.reDimension();
    }
    /**
     * Lays out the text and lets reDimension place it according to the alignment.
     */
    public void setText(imGDXFont font, Align align, float cw, float ch, float kerning, String text, long expiry_ms, boolean wobble) {
        this.setText(font, cw, ch, kerning, text, expiry_ms, wobble);
        this.setAlign(align);
        this.reDimension();
    }
    
    /**
     * Each glyph moves the pen by cw * kerning, and spriteAt and renderGLPos scale widths by the
     * same factor.
     */
    private float kerning = 1f;

    /**
     * The tag defaults to a random UUID, so every layer starts with a distinct tag.
     */
    private String tag = UUID.randomUUID().toString();
    public String getTag() { return this.tag; }
    public void setTag(String t) { this.tag = t; }
    
    
    /**
     * 0 means the layer never expires. setText and setSprite also copy this value to each sprite,
     * and the sprite's copy is what render checks.
     */
    private long expiry_ms = 0L;
    public long getExpiry_ms() { return this.expiry_ms; }
    public void setExpiry_ms(long expiry_ms) { this.expiry_ms = expiry_ms; }
    /**
     * Set when the layer is created; setSprite(x, y, ...) resets it to the sprite's creation time.
     */
    private long created_ms = System.currentTimeMillis();
    public long getCreated_ms() { return this.created_ms; }
    public void setCreated_ms(long created_ms) { this.created_ms = created_ms; }
	
    /**
     * Blink half-period in milliseconds; 0 turns blinking off.
     */
    private long blink = 0L;
    public long getBlink() { return this.blink; }
	public void setBlink(long blink) { this.blink = blink; };
	
    private String text = "";
	/**
	 * Ordering key for compareTo and imLayerStackComparator.
	 */
	private long ID = 0;
	
	public long getID() { return ID; }
	public void setID(long iD) { ID = iD; }

	public String getText() { return text; }
    
    /**
     * Orders layers by ascending ID and returns 0 for equal IDs, so IDs 3 and 7 compare as -1.
     */
    @Override
    public int compareTo(imLayerStack value) {
        int result = 0;
        
        if( this.getID() > value.getID() ) {
            result = 1;
        }
        else if( this.getID() < value.getID() ) {
            result = -1;
        }
        return result;
    }

	public void setYOffset(float offsetY) { y_offset = offsetY; };
	public void setXOffset(float offsetX) { x_offset = offsetX; };
	private boolean scrollable = false;
	public boolean isScrollable() { return scrollable; }
	public void setScrollable(boolean scrollable) { this.scrollable = scrollable; }

	private boolean wobble = true;
	private float rotation = 0;
	private float rotdiff = 1;
	private float rotmax = 10;
    /**
     * Below 1, setText tints each new glyph with this value as alpha. Set it before setText,
     * because existing sprites are not changed.
     */
    private float opacity = 1f;
	
    public void renderGLPos(SpriteBatch sb) {
    	// With blink = 500, the time modulo 1000 runs from 0 to 999, and frames from 501 to 999
    	// are skipped, so the layer shows for just over half of every second.
    	if( blink > 0 ) {
    		long nt = System.currentTimeMillis();
    		long tdiff = nt % (blink * 2);
    		if( tdiff > blink ) {
    			return;
    		}
    	}
        // Size and aligned position are recomputed every frame while an alignment is set.
        if( align != Align.None ) {
            this.reDimension();
        }
        TStringList removeMe = new TStringList();
        long epoch = System.currentTimeMillis();
        // The keys are copied into a sorted array, so the map can change during the loop. Drawing
        // runs from the highest key down, so lower keys are drawn last and end up on top.
        SortedSet<String> keyList = new TreeSet<String>(this.keySet());
        String[] keys = keyList.toArray(new String[keyList.size()]);
        for(int i = keys.length - 1; i >= 0; i--) {
        	String sprkey = keys[i];
            imGDXSprite spr = this.get(sprkey);
            // Update runs before the expiry test, even for a sprite that is about to be removed.
            spr.Update();
            // A positive expiry keeps the sprite while created_ms + expiry_ms is in the future;
            // for example, a sprite created at 1000 with expiry 500 is drawn until the clock
            // reaches 1500. A negative expiry sends the sprite straight to removal.
            if( spr.expiry_ms == 0 || spr.expiry_ms > 0 && (spr.created_ms + spr.expiry_ms) > epoch ) {
                Sprite sfc = spr.Surface();
                if( sfc != null ) {
	                // The origin is the surface centre scaled by kerning, and the layer's X and Y
	                // are not added on this path.
	                sfc.setOrigin(
	                    sfc.getWidth() / 2 * kerning, 
	                    sfc.getHeight() / 2 * kerning
	                );
	                sfc.draw(sb);                
                }
            }
            else {
                // Expired sprites, we need to remove
                removeMe.add(sprkey);
            }
        }
        // Expired sprites are removed only after drawing, while holding a lock on the layer.
        synchronized(this) {
            for(String remkey: removeMe) {
                this.remove(remkey);
            }
        }
    }
    
    /**
     * Each sprite is drawn at its own position plus the layer's X and Y, times the pixels-per-unit
     * factors. For example, a sprite at x 2 in a layer at X 3 with ppuX 32 lands at pixel 160.
     */
    public void render(SpriteBatch sb, float ppuX, float ppuY) {
    	if( blink > 0 ) {
    		long nt = System.currentTimeMillis();
    		long tdiff = nt % (blink * 2);
    		if( tdiff > blink ) {
    			return;
    		}
    	}
        if( align != Align.None ) {
            this.reDimension();
        }
        TStringList removeMe = new TStringList();
        long epoch = System.currentTimeMillis();
        SortedSet<String> keyList = new TreeSet<String>(this.keySet());
        String[] keys = keyList.toArray(new String[keyList.size()]);
        for(int i = keys.length - 1; i >= 0; i--) {
        	String sprkey = keys[i];
        	
            imGDXSprite spr = this.get(sprkey);
            spr.Update();
            if( spr.expiry_ms == 0 || spr.expiry_ms > 0 && (spr.created_ms + spr.expiry_ms) > epoch ) {
            	float rotate = spr.Rotation();
                // The origin is half a unit in each direction and the size is SIZEW by SIZEH
                // units, with scale 1 and the sprite's current rotation.
                sb.draw(
                    spr.SurfaceTexture(), /* texture region */
                    (spr.position.x + this.X) * ppuX, (spr.position.y + this.Y) * ppuY, /* x, y */
                    (0.5f * ppuX), (0.5f * ppuY), /* origin */
                    spr.SIZEW * ppuX, /* width */
                    spr.SIZEH * ppuY, /* height */
                    1, /* scale x */
                    1, /* scale y */
                    rotate /* rotation */
                );
            }
            else {
                // Expired sprites, we need to remove
                removeMe.add(sprkey);
            }
        }
        synchronized(this) {
            for(String remkey: removeMe) {
                this.remove(remkey);
            }
        }
    }
    
    public imLayerStack(){
    
    }
    
    /**
     * Width and height are the largest right and top edges over all sprites, measured from the
     * layer origin and never below 0, so an empty layer is 0 by 0.
     */
    public void reDimension() {
        width = 0f;
        height = 0f;
        for(String sprkey: this.keySet()) {
            imGDXSprite spr = this.get(sprkey);
            if( width < spr.position.x + spr.SIZEW ) {
                width = spr.position.x + spr.SIZEW;
            }
            if( height < spr.position.y + spr.SIZEH ) {
                height = spr.position.y + spr.SIZEH;
            }
        }
    	// For example, Center with width 6 and height 2 gives X = 6 and Y = 4, and TopRight with
    	// the same size gives X = 12 and Y = 8.
    	if( align == Align.BottomLeft ) {
    		X = 0f;
    		Y = 0f;
    	}
    	else if( align == Align.BottomRight ) {
    		X = 18f - width;
    		Y = 0f;
    	}
    	else if( align == Align.Bottom ) {
    		X = (18f - width) / 2f;
    		Y = 0f;
    	}
    	else if( align == Align.Top ) {
    		X = (18f - width) / 2f;
    		Y = 10f - height;
    	}
    	else if( align == Align.TopLeft ) {
    		X = 0f;
    		Y = 10f - height;
    	}
    	else if( align == Align.TopRight ) {
    		X = 18f - width;
    		Y = 10f - height;
    	}
    	else if( align == Align.Right ) {
    		X = 18f - width;
    		Y = (10f - height) / 2f;
    	}
    	else if( align == Align.Left ) {
    		X = 0f;
    		Y = (10f - height) / 2f;
    	}
    	else if( align == Align.Center ) {
    		X = (18f - width) / 2f;
    		Y = (10f - height) / 2f;
    	}
    }
    
    /**
     * The test is inclusive on all four edges and uses the width and height from the last
     * reDimension.
     */
    public boolean isClicked(Vector2 pos) {
        return pos.x >= X - x_offset &&
        	   pos.x <= X + width - x_offset &&
                pos.y >= Y + y_offset && 
                pos.y <= Y + height + y_offset;
    }
    
    /**
     * Coordinates are relative to the layer. Widths are scaled by kerning but heights are not.
     * When sprites overlap, the first match in the map's iteration order wins, and null means
     * nothing was hit.
     */
    public imGDXSprite spriteAt(float x, float y) {
    	for(imGDXSprite spr: this.values()) {
    		if( x >= spr.position.x && x <= spr.position.x + (spr.SIZEW * kerning) &&
    		    y >= spr.position.y && y <= spr.position.y + spr.SIZEH ) {
    			return spr;
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the command character of the glyph at pos, or '\0' when the layer or no glyph is
     * hit.
     */
    public char isCharClicked(Vector2 pos) {
        char c = '\0';
        
        if( this.isClicked(pos) == false ) {
        	P.writeln("NOT CLICKED");
        }
        else {
        	// Converts to layer-local coordinates using the same offsets as isClicked.
        	float within_x = pos.x - (X - x_offset);
        	float within_y = pos.y - (Y + y_offset);
        	imGDXSprite spr = this.spriteAt(within_x, within_y); 
        
        	if( spr != null ) {
        		c = spr.getCommand();
        	}
        }
        return c;
    }
	/**
	 * Replaces all content with one sprite and sets the alignment and expiry on both the layer and
	 * the sprite. The sprite's creation time is left unchanged.
	 */
	public void setSprite(Align align, imGDXSprite spr, long expiry_ms) {
		clear();
		spr.expiry_ms = expiry_ms;
		this.put(spr.spriteKey(), spr);
		this.align = align;
		this.setExpiry_ms(expiry_ms);
		this.reDimension();
	}	
	
	/**
	 * Replaces all content with one sprite at a fixed position. The sprite's creation time is
	 * reset to now, so its expiry counts from this call.
	 */
	public void setSprite(float x, float y, imGDXSprite spr, long expiry_ms) {
		clear();
		this.put(spr.spriteKey(), spr);
        spr.expiry_ms = expiry_ms;
        spr.created_ms = System.currentTimeMillis();
        spr.visible = true;
		this.align = Align.None;
		this.X = x;
		this.Y = y;
		this.setExpiry_ms(expiry_ms);
        this.setCreated_ms(spr.created_ms);
		this.reDimension();
        L.d("Added sprite with key "+spr.spriteKey());
	}
	
    /**
     * Lays out the text from (0, 0), making one sprite for each character the font has a texture
     * for.
     */
    public void setText(imGDXFont font, float cw, float ch, float kerning, String text, long expiry_ms, boolean wobble) {
        float x = 0;
        float y = 0;
        
        TextureRegion tex;
        this.font = font;
        this.cw = cw;
        this.ch = ch;
        this.kerning = kerning;
        this.text = text;
        this.wobble = wobble;
        
        String s;
        // Every "@br" marker becomes a line break before layout.
        if( P.Pos("@br", text) > -1 ) {
            s = text.replaceAll("@br", "\n");
        }
        else {
            s = text;
        }
        
        this.setExpiry_ms(expiry_ms);
        
        // The old glyphs are dropped, so the layer holds only the new text.
        this.clear();
        boolean shifted = false;
        float lc_adjust = 0f;
        for(char c: s.toCharArray()) {
            // '^' draws nothing; it makes the next character come from the ding texture list, and
            // the flag resets after that character.
            if( c == '^' ) {
                shifted = true;
            }
            else {
                // ASCII capitals 65 to 90 are lowered by 32, so 'A' (65) becomes 'a' (97) for the
                // texture lookup and the command.
                if( c >= 65 && c <= 90 ) {
                    c = (char) (c + 32);
                }
                int idx = font.getTextureIndex(c,shifted);
                if( idx > -1 ) {
                    if( shifted ) {
                        tex = font.getDingTextureList().get(idx);
                    }
                    else {
                        tex = font.getTextureList().get(idx);
                    }
                    imGDXSprite spr = new imGDXSprite(tex, x, y, cw, ch );
                    // Only plain glyphs get the wobble rotation settings; ding glyphs never do.
                    if( wobble && ! shifted ) {
                    	spr.setWobble(wobble);
                    	int rm = P.Random(8);
                    	rm = rm - 4;
                    	spr.setRotmod(rm);
                    	spr.setRotdiff(2);
                    	spr.setRotmax(5);
                    	if( P.Random(2) == 0 ) {
                    		spr.setRotdiff(-spr.getRotdiff());
                    	}
                    }
                    if( opacity < 1f ) {
                    	spr.setTintColor( new Color(opacity, opacity, opacity, opacity) );
                    	// The tint lasts 1000 * 60 * 60 = 3,600,000 ms, one hour from now.
                    	spr.setTintUntil(System.currentTimeMillis() + (1000 * 60 * 60));
                    }
                    spr.expiry_ms = expiry_ms;
                    // isCharClicked later returns this lower-cased character.
                    spr.setCommand(c);
                    this.put(spr.spriteKey(), spr);
                    x += (cw * kerning);
                }
                else {
                    // A character with no texture still advances the pen like a space. A newline
                    // does so only when the font has no texture for it; it then drops one cell
                    // height and returns to the left edge.
                    x += (cw * kerning);
                    if( c == '\n' ) {
                        y -= ch;
                        x = 0;
                        lc_adjust += ch;
                    }
                }
                shifted = false;
            }
        }
        
        // Lines are built downward from y = 0, so every sprite is then raised by the total line
        // height. With two lines and ch = 1, the lines start at y 0 and -1 and end at 1 and 0.
        if( lc_adjust > 0f ) {
        	for(String sprkey: this.keySet()) {
        		imGDXSprite spr = this.get(sprkey);
        		spr.position.y = spr.position.y + lc_adjust;
        	}
        }
        this.reDimension();
    }

	/**
	 * Affects only the glyphs created by later setText calls.
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public float getOpacity() {
		return opacity;
	}
}
