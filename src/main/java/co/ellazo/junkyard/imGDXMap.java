/*
 * Map that pairs each object with an imGDXSprite. Load, Add and transient spawning each create a
 * sprite, attach it as the object's resource and keep it in the sprites list, and Remove drops it
 * again. It also schedules ambient sounds from the ambient_noise config values and lets the player
 * spend powerup credit.
 */
package co.ellazo.junkyard;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class imGDXMap extends imMap 
{

	private imSpriteList sprites = new imSpriteList();
    public TextureRegion bgImage;
    /**
     * Epoch ms at which the next ambient sound is due; the starting 0 makes the first resetAmbient
     * schedule at once.
     */
    public long nextAmbientSound = 0;
    
    
    public void resetAmbient()
    {
    	long epoch = System.currentTimeMillis();
    	// Reschedules only once the time is due, so callers can check ambientSoundTime and then
    	// call this. With min 60 and max 90 seconds, lo is 60000 and P.Random gets a span of 30000
    	// ms.
    	if (epoch>=nextAmbientSound)
    	{
    		int min = P.StrToInt(Config().getAttributeWithDefault("ambient_noise", "min", "60"));
    		int max = P.StrToInt(Config().getAttributeWithDefault("ambient_noise", "max", "90"));
    		
    		long lo = (long)(min*1000);
    		long hi = (long)(max*1000);
    		long diff = hi - lo;
    		long s = P.Random((int)diff);
    		nextAmbientSound = System.currentTimeMillis() + lo + s;
    	}
    }
    
    
    public void Load(String mapfile)
    {
    	super.Load(mapfile);
    	// Clearing first keeps sprites from the previous map out; each loaded object then gets a
    	// fresh sprite.
    	sprites.clear();
    	
    	for (imObject obj:this.Objects())
    	{
    		imGDXSprite spr = new imGDXSprite(obj,"NSEW","sprites","sprite","png",1,false,true,false,false,false);

    		TexMex.preLoad(obj.Config(),"resources.sprites");
    		
    		obj.setResource(spr);
    		
    		sprites.add(spr);
    	}
    	
	    resetAmbient();
    }
    
    
    public imSpriteList Sprites()
    {
    	return sprites;
    }
    
    
    @Override
	protected void checkTransientAvailability()
	{
		// if the frequency period has elapsed
		if (nextTransient<System.currentTimeMillis())
		{
			if (generator.hasTransients())
			{
				imObject noob = generator.withdrawTransient(getGameTime());
				
				if (noob != null)
				{
					int x = P.Random(14)+2;
					int y = P.Random(7)+2;
					noob.setX(x);
					noob.setY(y);
					
					// safety code to prevent duplicate ids
					noob.setID(maxID()+1);

					RespawnWithBlink(noob);				
					
					noob.setMap(this);
					
					imGDXSprite spr = new imGDXSprite(noob,"NSEW","sprites","sprite","png",1,false,true,false,false,false);
					noob.setResource(spr);
					// New transients go to the front of Objects.
					Objects().add(0, noob);
					sprites.add(spr);
					spr.visible = true;

				}
			}

			// Runs whenever the period has elapsed, whether or not a transient appeared.
			resetTransientTimer();
		}
	}
    
    
    /**
     * Highest ID among Objects, or -1 when there are none, so a first transient gets ID 0; with
     * IDs 3 and 7 the next is 8.
     */
    private int maxID()
    {
    	int id = -1;
    	for (imObject o:Objects())
    	{
    		if (o.ID()>id)
    		{
    			id = o.ID();
    		}
    	}
    	return id;
    }
    
    
    @Override
    public void Add(imObject thing)
    {
    	imGDXSprite spr = new imGDXSprite(thing,"NSEW","sprites","sprite","png",1,false,true,false,false,false);

		thing.setResource(spr);
		
    	sprites.add(spr);
    	super.Add(thing);
    }
    
    
    /**
     * Casts the resource to imGDXSprite; its Update refreshes position, frames and rotation.
     */
    @Override
    public void updateProtagonist(imObject obj)
    {
    	// adjust rendering position for sprite
		if (obj.Resource() != null)
    	{
			((imGDXSprite)obj.Resource()).Update();
    	}
    }
    
    
    @Override
    public void Remove(imObject thing)
    {
    	if (thing.Resource() != null)
    	{
    		// remove any sprite that is attached to the object
    		int i = sprites.indexOf(thing.Resource());
    		// indexOf matches by equals, and the sprite leaves the list before super.Remove runs.
    		if (i >=0 )
    		{
    			sprites.remove(i);
    		}
    	}
    	
    	super.Remove(thing);
    }
    
    
    public void buyPowerup()
    {
    	// Costs one credit and stores the bought powerup's name in var.powerup.
    	if (canBuyPowerup())
    	{
    		setPowerupCredit(getPowerupCredit()-1);
    		SetValue("var.powerup", generator.buyPowerup().Name());
    	}
    }
    
    
    public boolean ambientSoundTime()
    {
    	return System.currentTimeMillis()>nextAmbientSound;
    }
    
    
    public void reinitVar()
	{
		fakeUserVars = new OGDLDocument();
	}
}
