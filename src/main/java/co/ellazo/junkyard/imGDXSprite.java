/*
 * Holds the frames of one drawn image and works out which frame is shown, where, and at what
 * angle. For an actor, Update first moves the sprite to the actor and, through updateSprite and
 * loadFromResource, reloads frames whenever the actor's state or attack flag changes. Then, at
 * most once per interval_ms, it steps frameNumber by mode and advances the wobble angle. Surface
 * hands back the current frame set to position, size and rotation, and the blink and tint checks
 * answer from the clock.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.util.Random;

import org.w3c.dom.Node;

public class imGDXSprite
{

	/**
	 * Chooses how Update moves frameNumber: FIXED and RANDOM leave it alone, SEQUENTIAL wraps to
	 * 1, PINGPONG bounces, ONCE stops on the last frame and HITCOUNT follows the actor's hit
	 * count. A RANDOM frame is picked only in loadTextureSet.
	 */
	public enum FrameSource {FIXED,SEQUENTIAL,PINGPONG,RANDOM,HITCOUNT,ONCE}

	public float SIZEW = 1;
	public float SIZEH = 1;
	public Vector2 position = new Vector2();
	public int frameCount = 1;
	/**
	 * One-based index; Surface reads frames.get(frameNumber-1).
	 */
	public int frameNumber = 1;
	public long expiry_ms = 0;
	public long created_ms = System.currentTimeMillis();
	/**
	 * Step added on each flip; PINGPONG negates it at either end to reverse direction.
	 */
	public int frameModifier = 1;
	public Rectangle bounds = new Rectangle();
	public String allowedOrientations = "NSEW";
	public char Orientation = 'N';
	public imObject actor = null;
	public String base = "sprite";
	public String path = "sprites";

	/**
	 * Set by loadTextureSet to path/64x64/base, the stem of each texture file name.
	 */
	public String intPath = "";
	public imGDXTextureSet frames = new imGDXTextureSet();
	public boolean visible = true;
	public boolean random = false;
	public boolean animated = true;
	public boolean hitcount = false;
	public boolean once = false;
	public String lastActorState = "";
	public FrameSource mode = FrameSource.SEQUENTIAL;
	/**
	 * Least time between two frame flips in Update unless forceRefresh is set.
	 */
	public long interval_ms = 100;
	public long last_frameflip = System.currentTimeMillis();
	public char command = 0;
	
	/**
	 * Follow fields place the sprite at followTarget plus followX and followY, but only when no
	 * actor is set.
	 */
	private boolean follow;
	private imObject followTarget;
	private long followX;
	private long followY;

	/**
	 * Set after frames or state change so the next Update flips at once, ignoring interval_ms.
	 */
	private boolean forceRefresh = false;
	private int blinkMS = 1000;
	private long blinkUntil = 0;
	private Color tintColor = Color.WHITE;
	private long tintUntil = 0;
	
	/**
	 * Period of tint blinking in ms; 0 keeps the tint steady in isTintVisible.
	 */
	private long tintBlinkMS = 0;
	
	// wobble
	private boolean wobble = false;
	/**
	 * Wobble angle: rotmod moves by rotdiff on each flip and turns back once past rotmax, for
	 * example 0, 1 up to 5, then 6 reverses it to 5 and on down toward -5.
	 */
	private float rotdiff = 1;
	private float rotmod = 0;
	private float rotmax = 5;

	
	private boolean lastActorAttack;
	public String format;
	/**
	 * Set by setTintUntil, so tint blinking is timed from when the tint began.
	 */
	private long tintStart;
	private boolean pingpong;

	/**
	 * Builds a FIXED sprite of w by h at (x, y) from the config node at spritePath; that node's
	 * flags may still change the mode, and frameNumber is reset to 1 even when random picked
	 * another frame.
	 */
	public imGDXSprite(TConfig cfg, String spritePath, float x, float y, float w, float h)
	{
		SIZEH = h;
		SIZEW = w;
		
		position.x = x;
		position.y = y;
		
		bounds.height = SIZEH;
		bounds.width = SIZEW;
		
		mode = FrameSource.FIXED;

		frames.clear();

		loadFromResource(cfg,spritePath);
		
		frameNumber = 1;
	}
	
	
	public imGDXSprite(imObject actor)
	{
		this.actor = actor;
		// With an actor, Update loads frames through updateSprite once the actor's state or attack
		// flag differs from the initial empty state and false; without one, the default
		// sprites/64x64/sprite stem is loaded.
		if (actor != null) Update();
		else loadTextureSet();
	}
	
	public imGDXSprite(	imObject actor,
						String allowedOrientations,
						String path,
						String base,
						String format,
						int numFrames,
						boolean random,
						boolean animated,
						boolean pingpong,
						boolean hitcount,
						boolean once)
	{
		this.actor = actor;
		this.allowedOrientations = allowedOrientations;
		this.path = path;
		this.base = base;
		this.frameCount = numFrames;
		this.format = format;
		
		bounds.height = SIZEH;
		bounds.width = SIZEW;
		position.x = 0;
		position.y = 0;
	
		// Later flags override earlier ones, so once beats hitcount, then pingpong, random and
		// animated; with all of them false, mode stays at its SEQUENTIAL default.
		if (animated)
		{
			this.animated = true;
			mode = FrameSource.SEQUENTIAL;
		}
		if (random)
		{
			this.random = true;
			mode = FrameSource.RANDOM;
		}
		if (pingpong)
		{
			this.pingpong = true;
			mode = FrameSource.PINGPONG;
		}
		if (hitcount)
		{
			this.hitcount = true;
			mode = FrameSource.HITCOUNT;
		}
		if (once)
		{
			this.once = true;
			mode = FrameSource.ONCE;
		}

		if (actor != null) Update();
		else loadTextureSet();
	}
	
	
	/**
	 * Wraps one texture region as the only frame of a FIXED sprite of w by h at (x, y).
	 */
	public imGDXSprite(TextureRegion texture, float x, float y, float w, float h)
	{
		SIZEH = h;
		SIZEW = w;
		
		position.x = x;
		position.y = y;
		
		bounds.height = SIZEH;
		bounds.width = SIZEW;
		
		mode = FrameSource.FIXED;
		
		frames.clear();
		
		Sprite sprite = new Sprite(texture);
		frames.add(sprite);
	}
	
	
	/**
	 * Copies the actor's position, or the follow target's plus offsets, into position, refreshing
	 * frames through updateSprite first. The y axis is flipped, so an actor at AY 3 gets y -4.
	 */
	public void refreshPosition()
	{
		// update position to actor position
		if (this.actor != null)
		{
			updateSprite();

			position.x = (float)actor.AX();
			position.y = (float)(-actor.AY()-1.0);
		}
		else if (this.follow == true && this.followTarget != null)
		{
			position.x = (float)this.followTarget.AX()+this.followX;
			position.y = (float)(-this.followTarget.AY()-1.0)+this.followY;
		}
		
		if (this.actor != null)
		{
			this.Orientation = actor.Orientation();
		}
	}

	
	private String zPad(float f)
	{
		// Scales f to thousandths, adds 10000000 and drops the fraction: 2.5 gives 10002500 and
		// -1.0 gives 9999000.
		return Integer.toString((int)Math.floor(f*1000+10000000));
	}
	
	/**
	 * Key from position, base and frameCount in hex: base sprite with 12 frames at (2.5, 0) gives
	 * x10002500y10000000spritec.
	 */
	public String spriteKey()
	{	
		String xs = zPad(position.x);
		String ys = zPad(position.y);
		return "x"+xs+"y"+ys+this.base+Integer.toHexString(this.frameCount);
	}
	
	/**
	 * Loads frameCount textures through TexMex into frames, one Sprite each, then brings
	 * frameNumber back into range and sets forceRefresh.
	 */
	public void loadTextureSet()
	{	
		intPath = this.path+"/64x64/"+this.base;// example:  sprites/64x64/sprite
	
		frames.clear();
		
		// iterates over each texture based on number of frames
		for (int j=1;j<=frameCount;j++)
		{
			Texture tex = null;
			// If we have more than one frame we have to append frame number onto it
			// Example output: sprites/64x64/sprite1.png
			if (frameCount > 1)
			{
				tex = TexMex.getTexture(intPath+Integer.toString(j)+"."+format);
					
			}
			else
			{
					// With one frame the number is left off, giving sprites/64x64/sprite.png.
					L.d("loading sprite "+intPath+"."+format);
					tex = TexMex.getTexture(intPath+"."+format);
			}
				
			Sprite sprite = new Sprite(new TextureRegion(tex));
			
			// Adds the sprite to the Textureset array
			frames.add(sprite);
		}

		// A frameNumber beyond the loaded count falls back to 1.
		frameCount = frames.size();
		
		if (frameNumber>frameCount)
		{
			frameNumber = 1;
		}
		
		// nextInt gives 0 to frameCount-1, so the chosen frame lies in 1..frameCount.
		if (random)
		{
			Random rg = new Random();
			frameNumber = rg.nextInt(frameCount)+1;
		}
		
		forceRefresh = true;
	}
	
	
	// returns the current frame (frameNumber is 1-based), or null when hidden
	public Sprite Surface()
	{
		Sprite surface;
		if (visible)
		{
			surface = frames.get(frameNumber-1);
			surface.setOrigin(SIZEW/2,SIZEH/2);
			
			if (wobble == true)
			{
				// wobble pivots around the horizontal center of the edge
				surface.setOrigin(SIZEW/2,0);
			}
			
			// Rotation and bounds are written onto the Sprite held in frames, so that object keeps
			// the last values set.
			surface.setRotation(Rotation());
			surface.setBounds(position.x, position.y, SIZEW, SIZEH);
		}
		else
		{
			surface = null;
		}
		
		return surface;
	}
	
	
	/**
	 * Wraps the current frame in a new TextureRegion, or gives null when hidden; position and
	 * rotation are not applied here.
	 */
	public TextureRegion SurfaceTexture() 
	{
		TextureRegion region;

		if (visible)
		{
			Sprite surface = frames.get(frameNumber-1); 
			region = new TextureRegion(surface);	
		}
		else
		{
			region = null;
		}
		
		return region;	
	}

	/**
	 * Angle in degrees from Orientation: N 0, W 90, S 180, E 270, plus the wobble offset while
	 * wobbling; any other character gives only the offset.
	 */
	public float Rotation()
	{
		float diff = 0;
		
		if (isWobble()) diff = getRotmod();
		
		switch(Orientation)
		{
			case 'N':
				//do nothing, 0 is already north from start
				break;
			case 'W':
				diff += 90F;
				break;
			case 'S':
				diff += 180F;
				break;
			case 'E':
				diff += 270F;
				break;
		}
		
		return diff;
	}
	
	public void Update()
	{
		refreshPosition();

		// An idle, napping or unmoved actor keeps its frame, though its position was already
		// refreshed above.
		if (this.actor != null)
		{	
			if (this.actor.isIdle() || this.actor.isNapping() ||  (!this.actor.moved()))
			{
			// do nothing
				return;
			}
		}
		long epoch = System.currentTimeMillis();
		// Frames flip at most once per interval_ms: with last_frameflip 1000 and interval 100, a
		// call at 1050 returns and one at 1100 flips.
		if (epoch<this.last_frameflip+this.interval_ms && !forceRefresh)
		{
			// time's not right
			return;
		}
		else
		{
			forceRefresh = false;
			last_frameflip = epoch;
		}

		if (isWobble())
		{
			setRotmod(getRotmod() + getRotdiff());
			if (Math.abs(getRotmod()) > getRotmax())
			{
				setRotdiff(-getRotdiff());
				setRotmod(getRotmod() + getRotdiff());
			}
			
			// Surface pushes the new rotation onto the current frame, then the origin goes back to
			// the centre.
			Sprite surface = this.Surface();
			if (surface != null)
			{
				surface.setOrigin(SIZEW/2,SIZEH/2);
			}
		}
					
		
		if (this.mode != FrameSource.FIXED)
		{
			// increment indexers
			if (this.mode == FrameSource.SEQUENTIAL)
			{
				frameNumber+=frameModifier;
				if (frameNumber>frameCount)
				{
					frameNumber = 1;
				}
			}
			else if (this.mode == FrameSource.ONCE)
			{
				frameNumber+=frameModifier;
				if (frameNumber>frameCount)
				{
					frameNumber = frameCount;
				}
			}
			else if (this.mode == FrameSource.PINGPONG)
			{
				// After reversing it steps back inside, so the end frames show twice: with 3
				// frames the run is 1,2,3,3,2,1,1,2.
				frameNumber+=frameModifier;
				if (frameNumber>frameCount || frameNumber<1)
				{
					// flip direction
					frameModifier = 0-frameModifier;
					frameNumber+=frameModifier;
				}
			}
			else if (this.mode == FrameSource.HITCOUNT)
			{
				if (actor!=null)
				{
					// The frame comes from P.Round of the actor's hit count; a result outside
					// 1..frameCount shows frame 1.
					frameNumber = P.Round(actor.HitCount());
				
					if (frameNumber>frameCount || frameNumber<1)
					{
						frameNumber = 1;
					}
				}
			}
		}
	}

	public long getInterval_ms() {
		return interval_ms;
	}

	public void setInterval_ms(long interval_ms) {
		this.interval_ms = interval_ms;
	}

	
	/**
	 * Reads the sprite attributes at spritePath and reloads textures; a missing node leaves the
	 * sprite unchanged, and a frames value that isn't a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void loadFromResource(TConfig cfg, String spritePath)
	{
		Node node = cfg.Exists(spritePath);
		if (node != null)
		{
			// grab the resource paramaters from the state
			String base = cfg.getAttributeWithDefault(spritePath,"base","moo");
			String path = cfg.getAttributeWithDefault(spritePath,"path","sprites");
			String framesText = cfg.getAttributeWithDefault(spritePath,"frames","1");
			
			int numFrames = Integer.parseInt(framesText);
			String format = cfg.getAttributeWithDefault(spritePath,"format","png");
			// The orientation attribute fills allowedOrientations, not Orientation.
			String ao = cfg.getAttributeWithDefault(spritePath,"orientation","N");
			String animated = cfg.getAttributeWithDefault(spritePath,"animated","false");
			String random = cfg.getAttributeWithDefault(spritePath,"random","false");
			String hitcount = cfg.getAttributeWithDefault(spritePath,"hitcount","false");
			String once = cfg.getAttributeWithDefault(spritePath,"once","false");

			// now re-initialize this sprite with these parameters
			
			this.base = base;
			this.path = path;
			this.frameCount = numFrames;
			this.format = format;
			this.allowedOrientations = ao;

			// mode changes only for flags set to "true", and later ones win; with none set, mode
			// keeps its previous value.
			this.animated = false;
			if (animated.equals("true"))
			{
				mode = FrameSource.SEQUENTIAL;
				this.animated = true;
			}
			
			this.random = false;
			if (random.equals("true"))
			{
				mode = FrameSource.RANDOM;
				this.random = true;
			}
			
			this.hitcount = false;
			if (hitcount.equals("true"))
			{
				mode = FrameSource.HITCOUNT;
				this.hitcount = true;
			}
			
			if (once.equals("true"))
			{
				mode = FrameSource.ONCE;
				this.once = true;
			}
			
			loadTextureSet();
		}
	}
	
	
	public void updateSprite()
	{
		// only update if named state changes
		if (this.actor != null)
		{
			// The attacking flag counts too, so starting or stopping an attack reloads frames.
			if (!lastActorState.equals(this.actor.State())||lastActorAttack!=this.actor.Attacking())
			{
				String spritePath = "states."+getActor().State()+".sprite";
				
				// look for attack sprites
				String spriteAttackPath = "states."+getActor().State()+".sprite_attack";
				// An attacking actor uses states.<State>.sprite_attack when that node exists, for
				// example states.walk.sprite_attack instead of states.walk.sprite.
				Node n = getActor().Config().Exists(spriteAttackPath);
				if (n!=null)
				{
					if (getActor().Attacking()) spritePath = spriteAttackPath; 
				}

				loadFromResource(getActor().Config(),spritePath);
				
				lastActorState = this.actor.State();
				lastActorAttack = this.actor.Attacking();
				
				forceRefresh = true;
			}
		}
	}


	public Vector2 getPosition() {
		return position;
	}


	public void setPosition(Vector2 position) {
		this.position = position;
	}


	public int getFrameCount() {
		return frameCount;
	}


	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}


	public int getFrameNumber() {
		return frameNumber;
	}


	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}


	public Rectangle getBounds() {
		return bounds;
	}


	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}


	public String getAllowedOrientations() {
		return allowedOrientations;
	}


	public void setAllowedOrientations(String allowedOrientations) {
		this.allowedOrientations = allowedOrientations;
	}


	public char getOrientation() {
		return Orientation;
	}


	public void setOrientation(char orientation) {
		Orientation = orientation;
	}


	public imObject getActor() {
		return actor;
	}


	public void setActor(imObject actor) {
		this.actor = actor;
	}


	public String getBase() {
		return base;
	}


	public void setBase(String base) {
		this.base = base;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getIntPath() {
		return intPath;
	}


	public void setIntPath(String intPath) {
		this.intPath = intPath;
	}


	public imGDXTextureSet getFrames() {
		return frames;
	}


	public void setFrames(imGDXTextureSet frames) {
		this.frames = frames;
	}


	public boolean isVisible() {
		return visible;
	}


	/**
	 * True once blinkUntil has passed; before that, visible only in the second half of each
	 * blinkMS period of the clock, so with 1000 ms at times whose remainder is 500 to 999.
	 */
	public boolean isBlinkVisible() 
	{
		long epoch = System.currentTimeMillis();
		return (getBlinkUntil()<epoch || (epoch % getBlinkMS() >= getBlinkMS()/2));
	}
	
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	public boolean isRandom() {
		return random;
	}


	public void setRandom(boolean random) {
		this.random = random;
	}


	public String getFormat() {
		return format;
	}


	public void setFormat(String format) {
		this.format = format;
	}

	public float getSizeH()
	{
		return SIZEH;
	}
	
	public float getSizeW()
	{
		return SIZEW;
	}


	public char getCommand() 
	{
		return command;
	}


	public void setCommand(char command) 
	{
		this.command = command;
	}


	public void setFollow(boolean follow) 
	{
		this.follow = follow;
	}


	public void setFollowX(long ox) 
	{
		this.followX = ox;
	}


	public void setFollowY(long oy) 
	{
		this.followY = oy;
	}


	public void setFollowTarget(imObject followTarget) 
	{
		this.followTarget = followTarget;
	}


	public long getBlinkUntil() 
	{
		return blinkUntil;
	}


	public void setBlinkUntil(long blinkUntil) 
	{	
		this.blinkUntil = blinkUntil;
	}


	public int getBlinkMS() 
	{
		return blinkMS;
	}


	public void setBlinkMS(int blinkMS) 
	{
		this.blinkMS = blinkMS;
	}

	/**
	 * @return the tint blink period in ms
	 */
	public long getTintBlinkMS() {
		return tintBlinkMS;
	}

	/**
	 * @param blink the tint blink period in ms to set
	 */
	public void setTintBlinkMS(long blink)
	{
		this.tintBlinkMS = blink;
	}
	
	
	public void setTint(Color color) 
	{
		setTintColor(color);
	}


	public Color getTintColor() 
	{
		return tintColor;
	}


	public void setTintColor(Color tintColor) 
	{
		this.tintColor = tintColor;
	}


	/**
	 * Also records the start time that isTintVisible measures blinking from.
	 */
	public void setTintUntil(long tintUntil) 
	{
		this.tintUntil = tintUntil;
		this.tintStart = System.currentTimeMillis();
	}

	
	public boolean isTinted()
	{
		return (tintUntil>System.currentTimeMillis());
	}
	
	
	/**
	 * False once tintUntil has passed; before then true throughout when tintBlinkMS is 0,
	 * otherwise only in the second half of each period since tintStart, so 250 ms in with a 400 ms
	 * period gives 250 >= 200 and true.
	 */
	public boolean isTintVisible() 
	{
		boolean b = false;
		long epoch = System.currentTimeMillis(); 
		
		if (getTintUntil()>=epoch)
		{
			if (this.getTintBlinkMS()==0)
			{
				b = true;
			}
			else
			{
				epoch-=tintStart;
				if (epoch % getTintBlinkMS() >= getTintBlinkMS()/2)
				{
					 b = true;
				}
			}
		}
		return b;
	}
	
	public long getTintUntil()
	{
		return tintUntil;
	}


	public boolean isWobble() 
	{
		return wobble;
	}


	public void setWobble(boolean wobble) 
	{
		this.wobble = wobble;
	}


	public float getRotmod()
	{
		return rotmod;
	}


	public void setRotmod(float rotmod) 
	{
		this.rotmod = rotmod;
	}


	public float getRotdiff() 
	{
		return rotdiff;
	}


	public void setRotdiff(float rotdiff) 
	{
		this.rotdiff = rotdiff;
	}


	public float getRotmax() 
	{
		return rotmax;
	}


	public void setRotmax(float rotmax)
	{
		this.rotmax = rotmax;
	}


}
