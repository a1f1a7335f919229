/*
 * Builds game levels whose budgets scale with the level number, and turns each one into an XML
 * config string that holds the map text. The constructor reads tuning values from
 * config/levgen.xml, falling back to built-in text defaults, and also reads the dog roster.
 * Generate turns a level number into budgets through the move-count interpolation helpers. It then
 * places the exit, trash piles, Tom, dogs, treasures, catnip and teleports on a fresh imMap.
 * Powerups and gophers go into a transient pool instead, which callers drain with
 * withdrawTransient. getXML wraps the map text in a header chosen by the level type, and
 * ThrowMonkeysAt replays that XML; GenerateWithMonkeys repeats generation until such a replay is
 * won, while lastBonusAt, bonusPiles and biggestDog carry over between Generate calls.
 */
package co.ellazo.junkyard;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * One instance holds only the result of its most recent Generate call in fMap, fMapData, the level
 * type and the header fields, so getXML and the transient pool always describe that last level.
 */
public class LevelGenerator {

	/**
	 * Dotted paths passed to fConfig.getContentWithDefault inside Generate; unlike the attribute
	 * defaults below, they are looked up again on every Generate call, each with its default text
	 * given at the lookup.
	 */
	private static final String BONUS_EVERY = "bonus.every";
	private static final String BONUS_ENDURANCE_OFFSET = "bonus.endurance.offset";
	private static final String BONUS_ENDURANCE_BONUS_WIN = "bonus.endurance.bonus_win";
	private static final String BONUS_ENDURANCE_BONUS_SURVIVE = "bonus.endurance.bonus_survive";
	private static final String BONUS_FOODFRENZY_FOOD_MOD = "bonus.foodfrenzy.food_mod";
	private static final String BONUS_FOODFRENZY_CLOCK_MOD = "bonus.foodfrenzy.clock_mod";
	private static final String BONUS_FOODFRENZY_FOOD_BASE = "bonus.foodfrenzy.food_base";
	private static final String BONUS_FOODFRENZY_CLOCK_BASE = "bonus.foodfrenzy.clock_base";
	private static final String BONUS_ENDURANCE_CLOCK_MOD = "bonus.endurance.clock_mod";
	private static final String BONUS_ENDURANCE_CLOCK_BASE = "bonus.endurance.clock_base";
	private static final String SLEEP_BASE = "sleep.sleep_base";
	private static final String SLEEP_MOD = "sleep.sleep_mod";
	private static final String SLEEP_FLOOR = "sleep.sleep_floor";
	private static final String SLEEP_RANDOM = "sleep.sleep_random_add";
	private static final String BOSS_EVERY = "boss.every";
	private static final String BOSS_DOG_MULT = "boss.dog_level_mult";
	private static final String BOSS_EXTRA_FOOD = "boss.extra_food";
	private static final String BOSS_EVENT = "boss.event";

	/**
	 * Chosen on each Generate call: STANDARD for ordinary levels, or one of two bonus modes, which
	 * change what gets placed and which header getXML writes.
	 */
	public enum LevelType {
		STANDARD,
		ENDURANCE,
		FOODFRENZY
	}
	
	/**
	 * Starts as ENDURANCE, so getXML called before any Generate writes the endurance header with
	 * zero clock and bonuses; Generate sets it to STANDARD before choosing.
	 */
	private LevelType type = LevelType.ENDURANCE;

	/**
	 * Last rawlevel that became a bonus level. A bonus needs rawlevel above it, so a second
	 * Generate for the same rawlevel produces a STANDARD level; clearBonus puts it back to 1.
	 */
	private int lastBonusAt = 1;

	/**
	 * Text defaults for levgen.xml attributes, used by the constructor when an attribute is absent
	 * and handed to P.StrToFloat just like configured values.
	 */
	private static final String EXIT_MOD = "0.27";
	private static final String EXIT_DISTANCE = "2";
	
	private static final String LOW_MOD = "0.2";
	private static final String LOW_START = "1";
	private static final String HIGH_MOD = "0.2";
	private static final String HIGH_START = "2";
	private static final String TREASURE_MOD = "2.1";
	private static final String TREASURE_START = "1";
	
	private static final String TRASH_MOD = "60";
	private static final String TRASH_START = "150";
	
	private static final String MOVE_MOD = "0.1";
	private static final String MOVE_START = "1";

	private static final String DOG_DIST_LOW_MOD = "0.2";
	private static final String DOG_DIST_LOW_START = "1";
	
	private static final String DOG_DIST_HIGH_MOD = "0.2";
	private static final String DOG_DIST_HIGH_START = "2";
	
	private static final String ENEMY_MOD = "0.31";
	private static final String ENEMY_DISTANCE = "16";

	private static final String TRASH_DOG_RATIO = "10";
	private static final String DOG_TREASURE_RATIO = "0.10";
	
	private static final String CT_START = "3";
	private static final String CT_MOD = "0.67";

	private static final String GOLD_DISTANCE = "2";
	private static final String GOLD_MOD = "0.05";

	private static final String MONKEY_MOD = "0.4273482";
	private static final String MONKEY_START = "1";

	private static final String TELEPORT_START_FREQUENCY = "0.05";
	private static final String TELEPORT_MOD_FREQUENCY = "0.01";
	private static final String TELEPORT_MIN_DISTANCE_START = "5";
	private static final String TELEPORT_MIN_DISTANCE_MOD = "0.01";

	private static final String GOPHER_START_FREQUENCY = "0.05";
	private static final String GOPHER_MOD_FREQUENCY = "0.01";
	private static final String GOPHER_MIN_DURATION = "2000";
	private static final String GOPHER_MAX_DURATION = "10000";


	/**
	 * Several of these are combined as start + mod × level in Generate, and the low/high pairs are
	 * interpolated on the enemy move schedule by the bounds helpers.
	 */
	private double fEnemyMovesStart;
	private double fEnemyMovesMod;
	private double fEnemyDistanceStart;
	private double fEnemyDistanceMod;
	private double fDogLowStart;
	private double fDogLowMod;
	private double fDogHighStart;
	private double fDogHighMod;
	private double fTrashHitStart;
	private double fTrashHitsMod;
	private double fTrashDogRatio;
	private double fTreasureStart;
	private double fTreasureMod;
	private double fTreasureDistanceStart;
	private double fTreasureDistanceMod;
	private double fDogTreasureRatio;
	private double fLowStart;
	private double fLowMod;
	private double fHighStart;
	private double fHighMod;
	private double fExitDistanceStart;
	private double fExitDistanceMod;
	private double fCatTrashStart;
	private double fCatTrashMod;
	private double fMonkeyStart;
	private double fMonkeyMod;
	private double fGopherFrequencyStart;
	private double fGopherFrequencyMod;
	private double fGopherDurationMin;
	private double fGopherDurationMax;
	private double fTeleportFrequencyStart;
	private double fTeleportFrequencyMod;

	private double fTeleportMinDistanceMod;
	private double fTeleportMinDistanceStart;
	
	/**
	 * Dog types with their costs, filled from the dogs section of the config; Generate draws from
	 * it at random to spend the dog budget.
	 */
	private DogList Dogs;
	private String fXML;
	/**
	 * Map text from the latest Generate, embedded by getXML; fModMapData starts as a copy, and
	 * getModXML embeds that copy, so setModMapData can replace it while fMapData stays as
	 * generated.
	 */
	private String fMapData;
	private String fModMapData;
	private imMap fMap;

	private TConfig fConfig = new TConfig();
	
	/**
	 * Computed in Generate from the sleep settings and rawlevel, and never below the configured
	 * floor.
	 */
	private int sleepTimeMS;
	public int getSleepTimeMS() {
		return sleepTimeMS;
	}

	/**
	 * Interpolates a percentage for a level. MoveCount splits es + level·em into mc and fc, and
	 * both bounds advance by mc steps. The result slides from the high bound toward the low bound
	 * as fc grows. With tls 10, tlm 1, ths 20, thm 2, mc 3 and fc 0.25: tl = 13, th = 26, result
	 * 26 − 13·0.25 = 22.75, returned through tval.
	 */
	public void ProbabilityOfPowerup( final int level, final double es,final double em, final double tls, final double tlm, final double ths,final double thm, final Ref<Double> tval)
	{
		Ref<Integer> mc = new Ref<Integer>(0);
		Ref<Double> fc = new Ref<Double>(0.0);
		
		MoveCount( level, es, em, mc, fc );

		double tl = tls + mc.get() * tlm;
		double th = ths + mc.get() * thm;

		tval.set(th - (th-tl)*fc.get());
		
	}

	/**
	 * Same high-to-low interpolation as ProbabilityOfPowerup, with the result returned through
	 * tval.
	 */
	public void ProbabilityOfGophoid( final int level, final double es,final double em, final double tls, final double tlm, final double ths,final double thm, final Ref<Double> tval)
	{
		Ref<Integer> mc = new Ref<Integer>(0);
		Ref<Double> fc = new Ref<Double>(0.0);
		
		MoveCount( level, es, em, mc, fc );

		double tl = tls + mc.get() * tlm;
		double th = ths + mc.get() * thm;

		tval.set(th - (th-tl)*fc.get());
		
	}

	/**
	 * Same interpolation as ProbabilityOfPowerup; Generate uses it for both the teleport chance
	 * and the gopher chance.
	 */
	public void ProbabilityOfTeleport( final int level, final double es,final double em, final double tls, final double tlm, final double ths,final double thm, final Ref<Double> tval)
	{
		Ref<Integer> mc = new Ref<Integer>(0);
		Ref<Double> fc = new Ref<Double>(0.0);
		
		MoveCount( level, es, em, mc, fc );

		double tl = tls + mc.get() * tlm;
		double th = ths + mc.get() * thm;

		tval.set(th - (th-tl)*fc.get());
		
	}

	// Splits es + level*em into its whole part (mc) and fractional remainder (fc)
	public void MoveCount( final int level, final double es,final double em, final Ref<Integer> mc,final Ref<Double> fc)
	{
		mc.set(P.Trunc(level*em+es));
		// fc is taken from the same es + level·em sum as mc, so mc + fc gives that sum back up to
		// floating-point rounding.
		fc.set(es+level*em - mc.get());
		
	}

	/**
	 * Gives the minimum dog-to-Tom distance with the same high-to-low formula, so within one move
	 * count the distance shrinks as fc rises. With the dog defaults (1, 0.2, 2, 0.2), mc 3 and fc
	 * 0.5: tl 1.6, th 2.6, result 2.1.
	 */
	public void DistanceBounds ( final int level, final double es,final double em, final double tls, final double tlm, final double ths,final double thm, final Ref<Double> tval)
	{
		Ref<Integer> mc = new Ref<Integer>(0);
		Ref<Double> fc = new Ref<Double>(0.0);
		
		
		MoveCount( level, es, em, mc, fc );

		double tl = tls + mc.get() * tlm;
		double th = ths + mc.get() * thm;

		tval.set(th - (th-tl)*fc.get());
		
	}


	/**
	 * Interpolates the other way from DistanceBounds: the result rises from the low bound toward
	 * the high bound as fc grows. With the treasure defaults (1, 0.2, 2, 0.2), mc 3 and fc 0.5: tl
	 * 1.6, th 2.6, result 1.6 + 1.0·0.5 = 2.1, and at fc 0 it would be 1.6.
	 */
	public void TreasureBounds (final int level, final double es,final double em, final double tls, final double tlm, final double ths,final double thm, final Ref<Double> tval)
	{
		Ref<Integer> mc = new Ref<Integer>(0);
		Ref<Double> fc = new Ref<Double>(0.0);
		
		
		MoveCount( level, es, em, mc, fc );

		Double tl = mc.get() * tlm + tls; 
		Double th = mc.get() * thm + ths; 
		tval.set(tl+(th-tl)*fc.get());
	}


	/**
	 * Loads config/levgen.xml and copies every tuning attribute into fields. A later setConfig
	 * therefore changes only the values that Generate looks up itself, not these fields.
	 */
	public LevelGenerator()
	{
	
		fConfig.Load("config/levgen.xml");
		
		fEnemyMovesStart = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","start", MOVE_START));
		fEnemyMovesMod = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","mod", MOVE_MOD));
		fEnemyDistanceStart = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","distance_start", ENEMY_DISTANCE));
		fEnemyDistanceMod = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","distance_mod", ENEMY_MOD));
		fDogLowStart = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","low_start", DOG_DIST_LOW_START));
		fDogLowMod = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","low_mod", DOG_DIST_LOW_MOD));
		fDogHighStart = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","high_start", DOG_DIST_HIGH_START));
		fDogHighMod = P.StrToFloat(fConfig.getAttributeWithDefault("enemies","high_mod",DOG_DIST_HIGH_MOD));

		fTrashHitStart = P.StrToFloat(fConfig.getAttributeWithDefault("trashpiles","start", TRASH_START));
		fTrashHitsMod = P.StrToFloat(fConfig.getAttributeWithDefault("trashpiles","mod", TRASH_MOD));
		fTrashDogRatio = P.StrToFloat(fConfig.getAttributeWithDefault("trashpiles","trash_dog_ratio", TRASH_DOG_RATIO));
		
		fTreasureStart = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","start", TREASURE_START));
		fTreasureMod = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","mod", TREASURE_MOD));
		fTreasureDistanceStart = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","distance_start", GOLD_DISTANCE));
		fTreasureDistanceMod = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","distance_mod", GOLD_MOD));
		fDogTreasureRatio = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","dtr", DOG_TREASURE_RATIO));
		fLowStart = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","low_start", LOW_START));
		fLowMod = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","low_mod", LOW_MOD));
		fHighStart = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","high_start", HIGH_START));
		fHighMod = P.StrToFloat(fConfig.getAttributeWithDefault("treasures","high_mod", HIGH_MOD));
		
		fExitDistanceStart = P.StrToFloat(fConfig.getAttributeWithDefault("exits","distance_start", EXIT_DISTANCE));
		fExitDistanceMod = P.StrToFloat(fConfig.getAttributeWithDefault("exits","distance_mod", EXIT_MOD));

		fCatTrashStart = P.StrToFloat(fConfig.getAttributeWithDefault("cat_trash_proximity","start", CT_START));
		fCatTrashMod = P.StrToFloat(fConfig.getAttributeWithDefault("cat_trash_proximity","mod", CT_MOD));

		fMonkeyStart = P.StrToFloat(fConfig.getAttributeWithDefault("monkeys", "start", MONKEY_START));
		fMonkeyMod = P.StrToFloat(fConfig.getAttributeWithDefault("monkeys", "mod", MONKEY_MOD));

		fGopherFrequencyStart = P.StrToFloat(fConfig.getAttributeWithDefault("gopher", "frequency_start", GOPHER_START_FREQUENCY));
		fGopherFrequencyMod = P.StrToFloat(fConfig.getAttributeWithDefault("gopher", "frequency_mod", GOPHER_MOD_FREQUENCY));
		fGopherDurationMin = P.StrToFloat(fConfig.getAttributeWithDefault("gopher", "duration_min", GOPHER_MIN_DURATION));
		fGopherDurationMax = P.StrToFloat(fConfig.getAttributeWithDefault("gopher", "duration_max", GOPHER_MAX_DURATION));

		fTeleportFrequencyStart = P.StrToFloat(fConfig.getAttributeWithDefault("teleport", "frequency_start", TELEPORT_START_FREQUENCY));
		fTeleportFrequencyMod = P.StrToFloat(fConfig.getAttributeWithDefault("teleport", "frequency_mod", TELEPORT_MOD_FREQUENCY));
		fTeleportMinDistanceMod = P.StrToFloat(fConfig.getAttributeWithDefault("teleport", "distance_mod", TELEPORT_MIN_DISTANCE_MOD));
		fTeleportMinDistanceStart = P.StrToFloat(fConfig.getAttributeWithDefault("teleport", "distance_start", TELEPORT_MIN_DISTANCE_START));
		

		
		// The roster is rebuilt empty before reading, so it stays empty when the config has no
		// dogs section.
		Dogs = new DogList();
		Node n = fConfig.Exists("dogs");
		if ( n != null )
		{
			L.d("FOUND DOG CONFIG");
			for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			{
			 	// DOM whitespace between elements appears as #text children; skipping them keeps
			 	// only real dog entries.
			 	if ( !c.getNodeName().equals("#text") )
			 	{
				 	L.d("name = ["+c.getNodeName()+"]");
				 	// Each dog's cost is the text content at dogs.<element name>, with "1" given
				 	// as the default to getContentWithDefault.
				 	DogRec dr = new DogRec(c.getNodeName(),P.StrToInt(fConfig.getContentWithDefault("dogs." + c.getNodeName(),"1")));
				 	Dogs.add(dr);
			 	}
			}
		}
	}
	



	/**
	 * The getters and setters below expose the tuning fields; a change affects later Generate
	 * calls that read that field.
	 */
	public double EnemyMovesStart() {
		Double result = fEnemyMovesStart;
		return result;
	}

	public void setEnemyMovesStart(double fEnemyMovesStart) {
		this.fEnemyMovesStart = fEnemyMovesStart;
	}

	public double EnemyMovesMod() {
		Double result = fEnemyMovesMod;
		return result;
	}

	public void setEnemyMovesMod(double fEnemyMovesMod) {
		this.fEnemyMovesMod = fEnemyMovesMod;
	}

	public double MonkeyStart() {
		Double result = fMonkeyStart;
		return result;
	}

	public void setMonkeyStart(double fMonkeyStart) {
		this.fMonkeyStart = fMonkeyStart;
	}

	public double MonkeyMod() {
		Double result = fMonkeyMod;
		return result;
	}

	public void setMonkeyMod(double fMonkeyMod) {
		this.fMonkeyMod = fMonkeyMod;
	}


	public double EnemyDistanceStart() {
		Double result = fEnemyDistanceStart;
		return result;
	}

	public void setEnemyDistanceStart(double fEnemyDistanceStart) {
		this.fEnemyDistanceStart = fEnemyDistanceStart;
	}

	public double EnemyDistanceMod() {
		Double result = fEnemyDistanceMod;
		return result;
	}

	public void setEnemyDistanceMod(double fEnemyDistanceMod) {
		this.fEnemyDistanceMod = fEnemyDistanceMod;
	}

	public double TrashHitStart() {
		Double result = fTrashHitStart;
		return result;
	}

	public void setTrashHitStart(double fTrashHitStart) {
		this.fTrashHitStart = fTrashHitStart;
	}

	public double TrashHitsMod() {
		Double result = fTrashHitsMod;
		return result;
	}

	public void setTrashHitsMod(double fTrashHitsMod) {
		this.fTrashHitsMod = fTrashHitsMod;
	}

	public double TrashDogRatio() {
		Double result = fTrashDogRatio;
		return result;
	}

	public void setTrashDogRatio(double fTrashDogRatio) {
		this.fTrashDogRatio = fTrashDogRatio;
	}

	public double TreasureStart() {
		Double result = fTreasureStart;
		return result;
	}

	public void setTreasureStart(double fTreasureStart) {
		this.fTreasureStart = fTreasureStart;
	}

	public double TreasureMod() {
		Double result = fTreasureMod;
		return result;
	}

	public void setTreasureMod(double fTreasureMod) {
		this.fTreasureMod = fTreasureMod;
	}

	public double DogTreasureRatio() {
		Double result = fDogTreasureRatio;
		return result;
	}

	public void setDogTreasureRatio(double fDogTreasureRatio) {
		this.fDogTreasureRatio = fDogTreasureRatio;
	}

	public double LowStart() {
		Double result = fLowStart;
		return result;
	}

	public void setLowStart(double fLowStart) {
		this.fLowStart = fLowStart;
	}

	public double LowMod() {
		Double result = fLowMod;
		return result;
	}

	public void setLowMod(double fLowMod) {
		this.fLowMod = fLowMod;
	}

	public double HighStart() {
		Double result = fHighStart;
		return result;
	}

	public void setHighStart(double fHighStart) {
		this.fHighStart = fHighStart;
	}

	public double HighMod() {
		Double result = fHighMod;
		return result;
	}

	public void setHighMod(double fHighMod) {
		this.fHighMod = fHighMod;
	}

	public double DogLowStart() {
		Double result = fDogLowStart;
		return result;
	}

	public void setDogLowStart(double fDogLowStart) {
		this.fDogLowStart = fDogLowStart;
	}

	public double DogLowMod() {
		Double result = fDogLowMod;
		return result;
	}

	public void setDogLowMod(double fDogLowMod) {
		this.fDogLowMod = fDogLowMod;
	}

	public double DogHighStart() {
		Double result = fDogHighStart;
		return result;
	}

	public void setDogHighStart(double fDogHighStart) {
		this.fDogHighStart = fDogHighStart;
	}

	public double DogHighMod() {
		Double result = fDogHighMod;
		return result;
	}

	public void setDogHighMod(double fDogHighMod) {
		this.fDogHighMod = fDogHighMod;
	}

	public double ExitDistanceStart() {
		Double result = fExitDistanceStart;
		return result;
	}

	public void setExitDistanceStart(double fExitDistanceStart) {
		this.fExitDistanceStart = fExitDistanceStart;
	}

	public double ExitDistanceMod() {
		Double result = fExitDistanceMod;
		return result;
	}

	public void setExitDistanceMod(double fExitDistanceMod) {
		this.fExitDistanceMod = fExitDistanceMod;
	}

	public double TreasureDistanceStart() {
		Double result = fTreasureDistanceStart;
		return result;
	}

	public void setTreasureDistanceStart(double fTreasureDistanceStart) {
		this.fTreasureDistanceStart = fTreasureDistanceStart;
	}

	public double TreasureDistanceMod() {
		Double result = fTreasureDistanceMod;
		return result;
	}

	public void setTreasureDistanceMod(double fTreasureDistanceMod) {
		this.fTreasureDistanceMod = fTreasureDistanceMod;
	}

	public double CatTrashStart() {
		Double result = fCatTrashStart;
		return result;
	}

	public void setCatTrashStart(double fCatTrashStart) {
		this.fCatTrashStart = fCatTrashStart;
	}

	public double CatTrashMod() {
		Double result = fCatTrashMod;
		return result;
	}

	public void setCatTrashMod(double fCatTrashMod) {
		this.fCatTrashMod = fCatTrashMod;
	}

	/**
	 * Returns the roster itself rather than a copy, so changes to it alter later dog draws.
	 */
	public DogList Dogs() {
		DogList result = Dogs;
		return result;
	}

	public void setDogs(DogList dogs) {
		Dogs = dogs;
	}

	public String XML() {
		String result = fXML;
		return result;
	}

	public void setXML(String fXML) {
		this.fXML = fXML;
	}

	public String MapData() {
		String result = fMapData;
		return result;
	}

	public void setMapData(String fMapData) {
		this.fMapData = fMapData;
	}

	public String ModMapData() {
		String result = fModMapData;
		return result;
	}

	public void setModMapData(String fModMapData) {
		this.fModMapData = fModMapData;
	}

	public imMap Map() {
		imMap result = fMap;
		return result;
	}

	public void setMap(imMap fMap) {
		this.fMap = fMap;
	}

	public TConfig Config() {
		TConfig result = fConfig;
		return result;
	}

	public void setConfig(TConfig fConfig) {
		this.fConfig = fConfig;
	}

	/**
	 * Wraps fMapData in a CDATA block inside config/level/map; ThrowMonkeysAt loads this string
	 * into an imMap. The bare version is built first and replaced when the type from the last
	 * Generate is a bonus type. FOODFRENZY adds mode and clock, and ENDURANCE adds mode,
	 * bonus_win, bonus_survive and clock.
	 */
	public String getXML() {
		String ORGANIZEDNONSENSE_ = "<config>\r\n"+
				"<level>\r\n"+
				"<map>\r\n"+
				"<![CDATA[\r\n"+
				fMapData+
				"\r\n]]>\r\n"+
				"</map>\r\n"+
				"</level>\r\n"+
				"</config>";
		
		String result = ORGANIZEDNONSENSE_;
		
		if ( type == LevelType.FOODFRENZY )
			result = "<config><mode>foodfrenzy</mode><clock>"+Integer.toString(clock)+"</clock>\r\n"+
						"<level>\r\n"+
						"<map>\r\n"+
						"<![CDATA[\r\n"+
						fMapData+
						"\r\n]]>\r\n"+
						"</map>\r\n"+
						"</level>\r\n"+
						"</config>";
			
		if ( type == LevelType.ENDURANCE )
			result = "<config><mode>endurance</mode><bonus_win>"+Integer.toString(bonusWin)+"</bonus_win><bonus_survive>"+
					Integer.toString(bonusSurvive)+"</bonus_survive><clock>"+
					Integer.toString(clock)+"</clock>\r\n"+
					"<level>\r\n"+
					"<map>\r\n"+
					"<![CDATA[\r\n"+
					fMapData+
					"\r\n]]>\r\n"+
					"</map>\r\n"+
					"</level>\r\n"+
					"</config>";

		return result;
	}

	/**
	 * Same layout as getXML but embeds fModMapData; the two agree until setModMapData changes the
	 * copy.
	 */
	public String getModXML() {
		String ORGANIZEDNONSENSE_ = "<config>\r\n"+
				"<level>\r\n"+
				"<map>\r\n"+
				"<![CDATA[\r\n"+
				fModMapData+
				"\r\n]]>\r\n"+
				"</map>\r\n"+
				"</level>\r\n"+
				"</config>";
		
		String result = ORGANIZEDNONSENSE_;
		
		if ( type == LevelType.FOODFRENZY )
			result = "<config><mode>foodfrenzy</mode><clock>"+Integer.toString(clock)+"</clock>\r\n"+
						"<level>\r\n"+
						"<map>\r\n"+
						"<![CDATA[\r\n"+
						fModMapData+
						"\r\n]]>\r\n"+
						"</map>\r\n"+
						"</level>\r\n"+
						"</config>";
			
		if ( type == LevelType.ENDURANCE )
			result = "<config><mode>endurance</mode><bonus_win>"+Integer.toString(bonusWin)+"</bonus_win><bonus_survive>"+Integer.toString(bonusSurvive)+"</bonus_survive><clock>"+Integer.toString(clock)+"</clock>\r\n"+
					"<level>\r\n"+
					"<map>\r\n"+
					"<![CDATA[\r\n"+
					fModMapData+
					"\r\n]]>\r\n"+
					"</map>\r\n"+
					"</level>\r\n"+
					"</config>";

		return result;
	}

	
	/**
	 * Accumulates a treasure figure over levels 0 to level−1, then adds fTreasureStart. Whenever a
	 * level's move remainder is below 0.1, the running total times enduranceQualifyPercent becomes
	 * the new base. Each level's value is fTreasureMod·l plus that base. For level 0 or less the
	 * loop is skipped; for level 1 only l = 0 runs, adding nothing to a zero base, so both return
	 * fTreasureStart.
	 */
	public double TreasureScoreAtLevel(int level, double enduranceQualifyPercent)
	{
		Double base = 0.0;
		Double baseAlt = 0.0;
		Double fTreasures = 0.0;

    	for ( int l = 0 ; l <= level-1 ; l++ )
    	{
    	
    		int fEnemyMoves = P.Trunc(fEnemyMovesStart+fEnemyMovesMod*l);
    		if ( fEnemyMoves < 1 )
    			fEnemyMoves = 1;
    		
    		Double fEnemyMovesFrac = fEnemyMovesStart+fEnemyMovesMod*l-fEnemyMoves;
    		// The base picks up the previous iteration's fTreasures, because fTreasures is
    		// reassigned only after this check.
    		if ( fEnemyMovesFrac < 0.1 )
    			base = fTreasures * enduranceQualifyPercent;
    		
    		L.d("base == "+base);
    		fTreasures = fTreasureMod * l + base;
    		
    	}

    	return (fTreasures + fTreasureStart);
		
	}
	
	/**
	 * Plays the generated level mt = mf + 1 times and passes if any play is won. mf comes from
	 * monkeyStart + level·monkeyMod through P.Trunc, and the +1 gives at least one play when mf is
	 * 0.
	 */
	public boolean Evaluate ( int level )
	{
		Ref<Integer> su = new Ref<Integer>(0);
		Ref<Integer> mv = new Ref<Integer>(0);
		Ref<Integer> sc = new Ref<Integer>(0);
		
		int mf = P.Trunc(fMonkeyStart+(double)level * fMonkeyMod);
		
		int mt = mf + 1;
		
		ThrowMonkeysAt(mt,su,mv,sc);
		
		boolean result = false;
		
		if ( su.get() >= 1 )
			result = true;
		
		return result;
		
	}
	
	/**
	 * Regenerates with bias 0 until Evaluate reports a win, logging each attempt number. isDemo is
	 * not set here, so it keeps the value left by the last GenerateDemo or GenerateGame, which is
	 * false at first.
	 */
	public void GenerateWithMonkeys ( int level )
	{
		int x = 1;
		L.d("Attempt #"+x);
		Generate(level,0);
		
		while ( !Evaluate(level) )
		{
			x++;
			L.d("Attempt #"+x);
			Generate(level,0);
		}
	}
	
	private boolean isDemo = false;
	/**
	 * Demo generation never yields bonus or boss levels, since Generate checks isDemo for both.
	 */
	public void GenerateDemo(int rawlevel, int bias)
	{
		isDemo = true;
		Generate( rawlevel, bias);
	}
	
	/**
	 * Game generation allows bonus and boss levels, which GenerateDemo excludes.
	 */
	public void GenerateGame(int rawlevel, int bias)
	{
		isDemo = false;
		Generate( rawlevel, bias);
	}
	
	/**
	 * When true, powerups are considered even with fewer than two dogs, and each named,
	 * non-excluded one is deposited regardless of its chance.
	 */
	private boolean puFlood = false;
	public String getBiggestDog() {
		return biggestDog;
	}

	public void setBiggestDog(String biggestDog) {
		this.biggestDog = biggestDog;
	}

	/**
	 * Header values for getXML. bonusWin and bonusSurvive are reread on every Generate, but clock
	 * is set only on bonus levels. On STANDARD levels clock keeps its last bonus value, which
	 * getXML then does not write.
	 */
	private int clock;
	private int bonusWin;
	private int bonusSurvive;
	
	/**
	 * Boss settings, reread from the config on each Generate.
	 */
	private int bossEvery;
	private int bossDogMult;
	private int bossExtraFood;
	private String stageEvent;

	/**
	 * Boss-level extras, reset to 0 on each Generate: extra dog budget added to the move count and
	 * extra treasures added to the food count.
	 */
	private int extraDogPoints;
	private int extraFoodPoints;
	
	/**
	 * Builds one level into a fresh imMap, in a fixed order because later placements are tested
	 * against earlier ones. The order is: exit; trash kept off the exit cell; Tom checked against
	 * exit distance and trash proximity; dogs kept away from Tom; then powerups, treasures,
	 * catnip, teleports and a gopher. Powerups and the gopher go to the transient pool rather than
	 * the map, and the map text finally lands in fMapData and fModMapData.
	 */
	private void Generate( int rawlevel, int bias )
	{
		
		int x = 0;
		int y = 0;
		
		Ref<Double> tval = new Ref<Double>( new Double(0.0) );
		
		Ref<Double> pc_powerup = new Ref<Double>( new Double(0.0) );

		// bias changes only the difficulty level: GenerateGame(5, 2) computes budgets as level 7,
		// but sleep, clock, bonus and boss checks as level 5. Nonzero bias also changes how the
		// exit side is drawn.
		int level = rawlevel + bias;

		// The default -1 disables bonus levels, since the bonus check needs bonusEvery > 0.
		int bonusEvery = Integer.parseInt(fConfig.getContentWithDefault(BONUS_EVERY, "-1"));
		
		// Food frenzy defaults: the FOODFRENZY branch reassigns all four, the endurance branch
		// reassigns the clock pair, and the food pair is read only on food frenzy levels.
		float ffClockMult = 1.0f;
		float ffClockBase = 30.0f;
		float ffFoodMult = 1.5f;
		float ffFoodBase = 0.0f;

		bonusWin = Integer.parseInt(fConfig.getContentWithDefault(BONUS_ENDURANCE_BONUS_WIN, "3000"));
		bonusSurvive = Integer.parseInt(fConfig.getContentWithDefault(BONUS_ENDURANCE_BONUS_SURVIVE, "10"));
		
		bossEvery = Integer.parseInt(fConfig.getContentWithDefault(BOSS_EVERY, "10"));
		bossDogMult = Integer.parseInt(fConfig.getContentWithDefault(BOSS_DOG_MULT, "3"));
		bossExtraFood = Integer.parseInt(fConfig.getContentWithDefault(BOSS_EXTRA_FOOD, "1"));
		stageEvent = fConfig.getContentWithDefault(BOSS_EVENT,"end_stage_level");
		
		extraDogPoints = 0;
		extraFoodPoints = 0;
		
		int sleepBase = Integer.parseInt(fConfig.getContentWithDefault(SLEEP_BASE, "30000"));
		int sleepMod = Integer.parseInt(fConfig.getContentWithDefault(SLEEP_MOD, "-100"));
		int sleepFloor = Integer.parseInt(fConfig.getContentWithDefault(SLEEP_FLOOR, "5000"));
		int sleepRandomAdd = P.Random(Integer.parseInt(fConfig.getContentWithDefault(SLEEP_RANDOM,"5000")));
		
		// With the defaults and rawlevel 10 this is 10·(−100) + 30000 + r = 29000 + r, where r is
		// the P.Random draw. At rawlevel 300 it is 0 + r, so the 5000 floor applies whenever r is
		// below 5000.
		sleepTimeMS = (rawlevel)*sleepMod+sleepBase+sleepRandomAdd;

		// Keeps the larger of the computed time and the floor by reusing sleepFloor as the result.
		if ( sleepTimeMS >= sleepFloor)
		{
			sleepFloor = sleepTimeMS;
		}
		
		sleepTimeMS = sleepFloor;
		
		type = LevelType.STANDARD;
		
		// Bonus levels fall on rawlevel 1 + k·bonusEvery; with bonusEvery 5 those are 6, 11, 16
		// and so on. Rawlevel 1 matches the modulus but is excluded because lastBonusAt is at
		// least 1. lastBonusAt also stops the same rawlevel from becoming a bonus twice.
		if ( bonusEvery > 0 && !isDemo && ((rawlevel-1)%bonusEvery) == 0 && lastBonusAt < rawlevel )
		{
			lastBonusAt = rawlevel;

			// A P.Random(2) result of 0 picks food frenzy; any other result picks endurance.
			if ( P.Random(2) == 0 )
			{
				type = LevelType.FOODFRENZY;

				ffFoodMult = Float.parseFloat(fConfig.getContentWithDefault(BONUS_FOODFRENZY_FOOD_MOD, "1.0"));
				ffClockMult = Float.parseFloat(fConfig.getContentWithDefault(BONUS_FOODFRENZY_CLOCK_MOD, "1.0"));

				ffFoodBase = Float.parseFloat(fConfig.getContentWithDefault(BONUS_FOODFRENZY_FOOD_BASE, "0"));
				ffClockBase = Float.parseFloat(fConfig.getContentWithDefault(BONUS_FOODFRENZY_CLOCK_BASE, "30"));
				
				// With the default mod 1.0 and base 30, rawlevel 6 gives a clock of 36.
				clock = Math.round(rawlevel * ffClockMult + ffClockBase );
				
			}
			else
			{
				type = LevelType.ENDURANCE;
				
				int ffLevelBias = Integer.parseInt(fConfig.getContentWithDefault(BONUS_ENDURANCE_OFFSET, "100"));

				bonusWin = Integer.parseInt(fConfig.getContentWithDefault(BONUS_ENDURANCE_BONUS_WIN, "3000"));
				bonusSurvive = Integer.parseInt(fConfig.getContentWithDefault(BONUS_ENDURANCE_BONUS_SURVIVE, "10"));
				
				ffClockMult = Float.parseFloat(fConfig.getContentWithDefault(BONUS_ENDURANCE_CLOCK_MOD, "1.0"));
				ffClockBase = Float.parseFloat(fConfig.getContentWithDefault(BONUS_ENDURANCE_CLOCK_BASE, "30"));
				
				clock = Math.round(rawlevel * ffClockMult + ffClockBase );
				
				// Endurance raises only the difficulty level, by the offset (default 100). Its
				// dogs, trash and treasures are computed as if 100 levels later, while the clock
				// still uses rawlevel.
				level = level + ffLevelBias;
				
			}
		}

		// Cleared on every call, so a boss flag never carries into the next level.
		bossLevel = false;
		
		// Boss levels are every bossEvery-th rawlevel outside demos, and the extra dog budget
		// grows with the number of boss levels reached. With the defaults, rawlevel 20 gets
		// (20/10)·3 = 6 extra points and 1 extra treasure.
		if ( bossEvery > 0 && !isDemo && ( ( rawlevel%bossEvery ) == 0 ) )
		{
			//boss level!
			extraDogPoints = (rawlevel/bossEvery)*bossDogMult;
			extraFoodPoints = bossExtraFood;
			bossLevel = true;
		}
		
		// fEnemyMoves includes the boss extra and is the dog budget. fEnemyMovesAlt leaves the
		// extra out and feeds the trash formula, so boss levels lose no trash to their extra dogs.
		// Both are clamped to at least 1.
		int fEnemyMoves = P.Trunc(fEnemyMovesStart+fEnemyMovesMod*level+extraDogPoints);

		int fEnemyMovesAlt = P.Trunc(fEnemyMovesStart+fEnemyMovesMod*level);
		
		if ( fEnemyMoves < 1 )
			fEnemyMoves = 1;

		if ( fEnemyMovesAlt < 1 )
			fEnemyMovesAlt = 1;
		
		Double fEnemyMovesFrac = fEnemyMovesStart+fEnemyMovesMod*level-fEnemyMoves;

		Double fEnemyMovesFracAlt = fEnemyMovesStart+fEnemyMovesMod*level-fEnemyMovesAlt;

		// Trash budget is start − mod·remainder − moves·ratio. With defaults 150, 60 and 10, a
		// move count of 3 with remainder 0.4 gives 150 − 24 − 30 = 96 before P.Trunc, so more dogs
		// leave fewer trash hits.
		int fTrashPoints = P.Trunc(fTrashHitStart - fTrashHitsMod*fEnemyMovesFracAlt - fEnemyMovesAlt*fTrashDogRatio);
		
		int fTreasures;
		
		// The treasure count and the minimum dog distance both interpolate on the enemy move
		// schedule, so they step together with the dog budget.
		TreasureBounds( level, fEnemyMovesStart, fEnemyMovesMod, fLowStart, fLowMod, fHighStart, fHighMod, tval);

		fTreasures = P.Trunc(tval.get());

		L.d(Integer.toString(fTreasures));
		
		DistanceBounds( level, fEnemyMovesStart, fEnemyMovesMod, fDogLowStart, fDogLowMod, fDogHighStart, fDogHighMod, tval);

		int fMinEnemy = P.Trunc(tval.get());
		
		// Straight-line scales: with defaults and level 10, exit proximity comes from 2 + 0.27·10
		// = 4.7 and cat-trash proximity from 3 + 0.67·10 = 9.7, each passed through P.Trunc.
		int fExitProximity = P.Trunc(fExitDistanceStart+fExitDistanceMod*level);
		int fMinGoldProximity = P.Trunc(fTreasureDistanceStart+fTreasureDistanceMod*level);
		int fCatTrashProximity = P.Trunc(fCatTrashStart+fCatTrashMod*level);

		fMap = new imMap();


		// The pool is emptied so powerups and gophers from the previous level cannot be withdrawn
		// for this one.
		initTransients();
		
		//add exit

		imObject e;
		
		// Only STANDARD levels put the exit on the map; bonus levels keep a detached exit object
		// that still serves as the reference point for placing trash and Tom.
		if ( type == LevelType.STANDARD )
			e = fMap.Objects().Add();
		else
			e = new imObject();
			
		e.Init("config/characters/exit.xml", "");
		
		int n;
		
		// The side comes from P.Random(2)+1 when bias is 0 and from P.Random(4)+1 otherwise. Cases
		// 1 and 2 put the exit on row 1 or 9 with x from P.Random(12)+2. Cases 3 and 4 put it on
		// column 16 or 1 with y from P.Random(7)+2.
		if ( bias == 0 )
			n = P.Random(2)+1;
		else
			n = P.Random(4)+1;

		switch ( n )
		{
		case 1: x = P.Random(12)+2;
				y = 1;
				break;
		case 2: x = P.Random(12)+2;
				y = 9;
				break;
		case 3: x = 16;
				y = P.Random(7)+2;
				break;
		case 4: x = 1;
				y = P.Random(7)+2;
				break;
		}
		
		e.setAX(x);
		e.setAY(y);
		
		e.setSymbol('X');
		
		//add trash bins

		int q;
		
		// Trash credit includes any bonus piles. For example, credit 11 with a first pack of 7
		// leaves 4, and the next pack is cut to 4 if drawn larger. Food frenzy places no trash.
		int credit = fTrashPoints + this.getBonusPiles();
		
		while ( credit > 0 && type != LevelType.FOODFRENZY )
		{
			n = P.Random(6) + 4;//Calculate pack size
			
			if ( n > credit )
			{
				n = credit;//truncate
			}

			// The pile's config file follows its size, so a pack of 5 loads trashpile5.xml and
			// gets a hit count of 5.
			String config = "trashpile"+P.IntToStr(n)+".xml";
			
			imObject o = fMap.Objects().Add();

			o.Init("config/characters/"+config, "");

			o.setAX(P.Random(16)+1);
			o.setAY(P.Random(9)+1);
			o.setHitCount(n);

			q = o.proximityOf("name=trashpile");

			int tries = 0;

			// Rerolls up to 100 times while the pile's proximity to other piles is below 2 or it
			// sits on the exit cell; after that the last roll stays.
			while ( (q < 2 || (o.AX() == e.AX() && o.AY() == e.AY()) ) && (tries < 100) )
			{
				o.setAX(P.Random(16)+1);
				o.setAY(P.Random(9)+1);
				q = o.proximityOf("name=trashpile");
				tries++;
			}
			
			credit = credit - n;
		}
		
		// Bonus piles drop by 5 per generated level and never go below 0: setBonusPiles(12) adds
		// 12 credit now, then 7, then 2, then none.
		bonusPiles = bonusPiles - 5;
		if ( bonusPiles < 0 )
			bonusPiles = 0;
		
		imObject t = fMap.Objects().Add();
		t.Init("config/characters/tom.xml", "");
		L.d("Heroes name is "+t.Name());

		//calculate a spawn position for Tom
		int tries = 0;
		
		// Out-of-range starting values force the first pass of the spawn loop.
		int p = -900;

		q = 900;
		
		// Retries up to 20 times while Tom is any of these: closer to the exit than
		// fExitProximity, above fCatTrashProximity in trash proximity, on the exit (p < 1), or
		// colliding. After the last try he keeps the final roll.
		while ( ( (p < fExitProximity) || (q > fCatTrashProximity) || (p < 1) || (t.getCollisionState()) ) && (tries < 20) )
		{
			n = P.Random(4)+1;
			
			// Each case puts Tom on an edge, and flips to the opposite edge when the exit already
			// uses that row or column.
			switch ( n )
			{
			case 1: x = P.Random(14)+2;
					y = 1;
					if ( e.AY() == y )
						y = 9;
					break;
			case 2: x = P.Random(14)+2;
					y = 9;
					if ( e.AY() == y )
						y = 1;
					break;
			case 3: x = 16;
					y = P.Random(7)+2;
					if ( e.AX() == x )
						x = 1;
					break;
			case 4: x = 1;
					y = P.Random(7)+2;
					if ( e.AX() == x )
						x = 16;
					break;
			}
			
			t.setAX(x);
			t.setAY(y);

			// p is P.Round(P.Sqrt(dx² + dy²)) of the offset to the exit; an offset of (3, 4)
			// passes 25 to P.Sqrt.
			p = P.Round(P.Sqrt((e.AX()-x)*(e.AX()-x)+(e.AY()-y)*(e.AY()-y)));
			
			q = t.proximityOf("name=trashpile");
			
			tries++;
			
		}
		
		t.setAX(x);
		t.setAY(y);
		
		t.setSymbol('T');

		//Spawn dogs
		credit = fEnemyMoves;
		// highestDog restarts on each call but biggestDog does not, so a level that spawns no
		// dogs, such as food frenzy, keeps the previous name (initially rufus).
		int numDogs = 0;
		int highestDog = -1;
		
		while ( credit > 0 && type != LevelType.FOODFRENZY )
		{
			
			String config = "";
			// Redraws dog types until one costs no more than the remaining credit; that dog's cost
			// is then spent.
			while ( config.equals("") )
			{
				q = P.Random(Dogs.size());
				if ( Dogs.get(q).getCost() <= credit )
				{
					config = Dogs.get(q).getName() + ".xml";
					n = Dogs.get(q).getCost();
					// The costliest dog drawn so far names biggestDog; on a tie the earlier one
					// stays, because the test is strict.
					if ( Dogs.get(q).getCost() > highestDog )
					{
						biggestDog = Dogs.get(q).getName();
						highestDog = Dogs.get(q).getCost();
					}
				}
			}
				
			credit = credit - n;
			
			imObject o = fMap.Objects().Add();

			o.Init("config/characters/"+config, "");
			// p = -1 makes the loop run, so the position set just before it is always replaced by
			// at least one reroll.
			p = -1;
			tries = 0;
			L.d("fMinEnemy == "+fMinEnemy);
			
			x = P.Random(16)+1;
			y = P.Random(9)+1;
			o.setAX(x);
			o.setAY(y);

			// Up to 100 rerolls while the dog is too near Tom, measured as P.Trunc of the summed
			// P.abs offsets, sits on Tom's cell, or collides.
			while ( (p < fMinEnemy || p < 1 || o.getCollisionState()) && (tries < 100) )
			{
				x = P.Random(16)+1;
				y = P.Random(9)+1;
				o.setAX(x);
				o.setAY(y);
				p = P.Trunc(P.abs(t.AX()-o.AX())+P.abs(t.AY()-o.AY()));
				tries++;
				
			}

			o.setAX(x);
			o.setAY(y);

			numDogs++;
			
		}
		
		Node node = fConfig.Exists("powerups");
		
		// Powerups need the powerups section and more than one dog, or puFlood; each child of the
		// section gets its own chance roll.
		if (node != null && ( numDogs > 1 || puFlood ) )
		{
			
			for(Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			{

				// Each powerup's symbol, object name, chance bounds and boss exclusion come from
				// attributes at powerups.<child name>.
				String symbol = fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"symbol",".");
				String objname = fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"base","unknown");

				double pls = P.StrToFloat(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"pc_low_start","0"));
				double plm = P.StrToFloat(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"pc_low_mod","0"));
				double phs = P.StrToFloat(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"pc_high_start","0"));
				double phm = P.StrToFloat(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"pc_high_mod","0"));
				
				boolean exBoss = P.StrToBoolean(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"exclude_boss","false"));
				
				ProbabilityOfPowerup( level, fEnemyMovesStart, fEnemyMovesMod, pls, plm, phs, phm,pc_powerup);

				// The boss exclusion zeroes the logged chance, and the condition below excludes
				// the powerup again on its own.
				if ( exBoss )
					if ( bossLevel )
						pc_powerup.set(0.0);
				
				L.d("Percent chance of "+objname+" powerup is "+String.valueOf(pc_powerup.get()));

				// Accepted when P.Random(100) is below the P.Round of the chance, or always under
				// puFlood.
				if ( !objname.equals("unknown") && ( !exBoss || !bossLevel ) && ( ( P.Random(100) < P.Round(pc_powerup.get()) || puFlood ) ) )
				{
					L.d("Adding a powerup [" + objname + "]...");

					// Built standalone and never added to fMap.Objects(); depositTransient drops
					// it if an object with the same name is already pooled.
					imObject g = new imObject();
					g.Init("config/characters/" + objname+".xml", "");

					x = P.Random(14)+2;
					y = P.Random(7)+2;
					
					g.setAX(x);
					g.setAY(y);
					
					g.setSymbol(symbol.charAt(0));

					depositTransient(g);
										
				}
			}
			
		}
		
		// Outside food frenzy every level gets at least one treasure, plus the boss extra.
		if ( fTreasures < 1 )
			fTreasures = 1;
		
		fTreasures = fTreasures + extraFoodPoints;

		if ( type == LevelType.FOODFRENZY )
		{
			// The food frenzy count comes from rawlevel, capped at 50, and replaces the floor and
			// boss extra above. With defaults 1.0 and 0, rawlevel 6 gives 6 treasures and rawlevel
			// 60 gives 50.
			if ( Math.round(rawlevel * ffFoodMult + ffFoodBase ) > 50 )
				fTreasures = 50;
			else
				fTreasures = Math.round(rawlevel * ffFoodMult + ffFoodBase );
		}
			
		
		for ( n = 1 ; n <= fTreasures ; n++)
		{
			
			imObject g = fMap.Objects().Add();
			g.Init("config/characters/treasure.xml", "");
			
			g.setSymbol('Z');
			
			// No coordinates are set before fMap.Respawn is called for the treasure.
			fMap.Respawn(g);
			
		}

		
		if ( type == LevelType.FOODFRENZY )
		{
			// The catnip count uses level, not rawlevel: level 20 with food mod 1.0 gives
			// Math.round(2.0) = 2.
			int cc = (int) Math.round(level * ffFoodMult * 0.1);
			
			for ( n = 1 ; n <= cc ; n++)
			{
				
				imObject g = fMap.Objects().Add();
				g.Init("config/characters/catnip.xml", "");
				
				g.setSymbol('N');
				
				fMap.Respawn(g);
				
			}
		}
		
		//place teleports
		node = fConfig.Exists("teleport");
		
		if ( node != null )
		{
			Ref<Double> pc_teleport = new Ref<Double>(0.0);
			
			double pls = P.StrToFloat(fConfig.getAttributeWithDefault("teleport","pc_low_start","0"));
			double plm = P.StrToFloat(fConfig.getAttributeWithDefault("teleport","pc_low_mod","0"));
			double phs = P.StrToFloat(fConfig.getAttributeWithDefault("teleport","pc_high_start","0"));
			double phm = P.StrToFloat(fConfig.getAttributeWithDefault("teleport","pc_high_mod","0"));
			
			ProbabilityOfTeleport( level, fEnemyMovesStart, fEnemyMovesMod, pls, plm, phs, phm,pc_teleport);
			
			// Uses <= where the powerup check uses <, and food frenzy always passes; whether any
			// teleports appear still depends on the rawlevel thresholds below.
			if ( (( P.Random(100) <= pc_teleport.get() ) || type == LevelType.FOODFRENZY) )
			{
				// Minimum spacing is clamped to 5..14: start 5 and mod 0.01 give 6 at level 100
				// and 7 at level 200.
				double min_distance = (fTeleportMinDistanceStart+fTeleportMinDistanceMod*level);
				
				if ( min_distance < 5 )
					min_distance = 5;
				
				if ( min_distance > 14 )
					min_distance = 14;
				
				int zz = 0;
				
				int two = P.StrToInt(fConfig.getAttributeWithDefault("teleport", "two", "15"));
				int three = P.StrToInt(fConfig.getAttributeWithDefault("teleport", "three", "30"));
				int four = P.StrToInt(fConfig.getAttributeWithDefault("teleport", "four", "45"));
				
				// Count by rawlevel with defaults 15, 30 and 45: none below 15, then 2, 3 and 4
				// teleports. Later checks overwrite earlier ones, so the last threshold reached
				// decides.
				if ( rawlevel >= two )
					zz = 2;
				
				if ( rawlevel >= three )
					zz = 3;

				if ( rawlevel >= four )
					zz = 4;
				
				for ( n = 0 ; n < zz; n++ )
				{
					imObject g = fMap.Objects().Add();

					g.Init("config/characters/teleport.xml", "");

					x = P.Random(14)+2;
					y = P.Random(7)+2;

					g.setAX(x);
					g.setAY(y);

					q = g.proximityOf("name=teleport");

					tries = 0;

					// Up to 30 rerolls while the teleport collides or is closer than min_distance
					// to another teleport.
					while ( (g.getCollisionState() || (  q < min_distance ) ) && (tries < 30) )
					{
						x = P.Random(14)+2;
						y = P.Random(7)+2;
						g.setAX(x);
						g.setAY(y);
						q = g.proximityOf("name=teleport");
						tries++;
					}

					g.setAX(x);
					g.setAY(y);

					g.setSymbol('Q');

				}
			}
			
		}

		//place gophers
		node = fConfig.Exists("gopher");
		
		// Gophers are skipped in food frenzy. Their settings come straight from the gopher
		// element's attributes, with blanks replaced by defaults through nvl.
		if ( node != null && type != LevelType.FOODFRENZY )
		{
			Ref<Double> pc_gophoid = new Ref<Double>(0.0);

			String gconfig = attr(node,"config");
			
			gconfig = nvl(gconfig,"config/characters/gopher.xml");
			
			double pls = P.StrToFloat(nvl(attr(node,"pc_low_start"),"0"));
			double plm = P.StrToFloat(nvl(attr(node,"pc_low_mod"),"0"));
			double phs = P.StrToFloat(nvl(attr(node,"pc_high_start"),"0"));
			double phm = P.StrToFloat(nvl(attr(node,"pc_high_mod"),"0"));

			ProbabilityOfTeleport( level, fEnemyMovesStart, fEnemyMovesMod, pls, plm, phs, phm,pc_gophoid);

			if ( ( P.Random(100) <= pc_gophoid.get() ) )
			{

				imObject g = new imObject();
				g.Init(gconfig, "");
				
				// Stored in the pool, not the map; the symbol is set afterwards on the same object
				// reference.
				depositTransient(g);
				
				g.setSymbol('G');				
			}

		}
		fMap.DumpPretty();
		
		L.d(fMap.MapData());
		
		// Both copies start identical; getModXML serves fModMapData.
		fMapData = fMap.MapData();
		fModMapData = fMapData;

	}
	
	/**
	 * Returns the named attribute's value, or an empty string when the node lacks it, which nvl
	 * then swaps for a default.
	 */
	private String attr(Node node, String attrname)
	{
		Node aNode = node.getAttributes().getNamedItem(attrname);
		return aNode == null ? "" : aNode.getNodeValue();
	}
	
	/**
	 * Returns def when act is null or empty, otherwise act.
	 */
	private String nvl(String act, String def)
	{
		return act == null || act.equals("") ? def : act;
	}

	/**
	 * Plays the current getXML level count times on one reused imMap, reloading and zeroing the
	 * score each run, and steps ProcessTimeSlice until the state stops being running. su counts
	 * wins. sc2 and mv keep pairwise integer averages of score and slice count over wins, so later
	 * wins weigh more: won scores 100 then 300 give 50, then (50+300)/2 = 175.
	 */
	public void ThrowMonkeysAt ( int count, Ref<Integer>  su, Ref<Integer>  mv, Ref<Integer>  sc2)
	{
		su.set(0);
		mv.set(0);
		sc2.set(0);
		
		imMap map = new imMap();
		
		for ( int c = 1 ; c <= count ; c++ )
		{
			map.Load(getXML());
			map.setScore(0);
			int sc = 0;
			
			
			while ( map.GameState().equals("running") )
			{
				map.ProcessTimeSlice(null);
				sc++;
			}
			
			if ( map.GameState().equals("won"))
			{
				su.set(su.get()+1);
				sc2.set((sc2.get()+map.Score())/2);
				mv.set((mv.get()+sc)/2);
			}
		}
	}

	public double getGopherFrequencyStart() {
		return fGopherFrequencyStart;
	}

	public void setGopherFrequencyStart(double fGopherFrequencyStart) {
		this.fGopherFrequencyStart = fGopherFrequencyStart;
	}

	public double getGopherFrequencyMod() {
		return fGopherFrequencyMod;
	}

	public void setGopherFrequencyMod(double fGopherFrequencyMod) {
		this.fGopherFrequencyMod = fGopherFrequencyMod;
	}

	public double getGopherDurationMin() {
		return fGopherDurationMin;
	}

	public void setGopherDurationMin(double fGopherDurationMin) {
		this.fGopherDurationMin = fGopherDurationMin;
	}

	public double getGopherDurationMax() {
		return fGopherDurationMax;
	}

	public void setGopherDurationMax(double fGopherDurationMax) {
		this.fGopherDurationMax = fGopherDurationMax;
	}


	public double getTeleportMinDistanceStart() {
		return fTeleportMinDistanceStart;
	}

	public void setTeleportMinDistanceStart(double fTeleportMinDistanceStart) {
		this.fTeleportMinDistanceStart = fTeleportMinDistanceStart;
	}

	public double getTeleportMinDistanceMod() {
		return fTeleportMinDistanceMod;
	}

	public void setTeleportMinDistanceMod(double fTeleportMinDistanceMod) {
		this.fTeleportMinDistanceMod = fTeleportMinDistanceMod;
	}

	public double getTeleportFrequencyStart() {
		return fTeleportFrequencyStart;
	}

	public void setTeleportFrequencyStart(double fTeleportFrequencyStart) {
		this.fTeleportFrequencyStart = fTeleportFrequencyStart;
	}

	public double getTeleportFrequencyMod() {
		return fTeleportFrequencyMod;
	}

	public void setTeleportFrequencyMod(double fTeleportFrequencyMod) {
		this.fTeleportFrequencyMod = fTeleportFrequencyMod;
	}


	/**
	 * Pool of powerups and gophers for the current level, keyed by a P.Random(120) draw;
	 * withdrawTransient removes entries by that key.
	 */
	private HashMap<Long,imObject> transients = new HashMap<Long,imObject>();
	
	
	

	public HashMap<Long, imObject> getTransients() {
		return transients;
	}

	public void setTransients(HashMap<Long, imObject> transients) {
		this.transients = transients;
	}
	
	public boolean hasTransients()
	{
		return transients.size() > 0;
	}
	
	/**
	 * Removes and returns the object stored under t, marked transient, so each object can be
	 * withdrawn once; returns null when the pool is empty or t is not a key.
	 */
	public imObject withdrawTransient(long t)
	{
		imObject o;
		
		if (!hasTransients())
			o = null;
		else
		{
			o = transients.remove(t);
			if ( o != null )
				o.setTransient(true);
		}
		
		return o;
	}

	/**
	 * Keeps at most one object per name: an object whose Name matches a pooled one is dropped. The
	 * key is a P.Random(120) draw, and HashMap.put replaces whatever already sits under that key.
	 */
	public void depositTransient(imObject o)
	{
		boolean tot = false;
		for (imObject j : transients.values()) {
			if ( j.Name().equals(o.Name()) )
				tot = true;
		}	
		
		if ( !tot )
			transients.put((long)P.Random(120),o);	
	}
	
	/**
	 * Replaces the map rather than clearing it, so a map obtained earlier from getTransients keeps
	 * its old contents.
	 */
	public void initTransients()
	{
		transients = new HashMap<Long,imObject>();
	}
	
	public int getBonusPiles() {
		return bonusPiles;
	}

	public void setBonusPiles(int bonusPiles) {
		this.bonusPiles = bonusPiles;
	}

	/**
	 * Extra trash credit set by callers; each Generate spends it and then lowers it by 5.
	 */
	private int bonusPiles = 0;

	public boolean isBossLevel() {
		return bossLevel;
	}

	public void setBossLevel(boolean bossLevel) {
		this.bossLevel = bossLevel;
	}

	/**
	 * True when the last Generate made a boss level; the powerup pickers also use it to block
	 * exclude_boss entries.
	 */
	private boolean bossLevel;
	private String biggestDog = "rufus";
	
	/**
	 * Picks a random child of the powerups section and accepts it on a draw below 50 when it has a
	 * name and is excluded neither by boss level nor by exclude_coin. Otherwise it draws again
	 * until one is accepted.
	 */
	private imObject getRandomPowerup()
	{
		imObject g = null;
		
		Node node = fConfig.Exists("powerups");
		Node c = node.getFirstChild();
		while ( g == null )
		{
			int idx = P.Random(node.getChildNodes().getLength());
			c = node.getChildNodes().item(idx);
			String symbol = fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"symbol",".");
			String objname = fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"base","unknown");
			boolean exBoss = P.StrToBoolean(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"exclude_boss","false"));
			boolean exCoin = P.StrToBoolean(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"exclude_coin","false"));

			if ( ( !objname.equals("unknown") && P.Random(100) < 50 ) && ( ( !exBoss || !bossLevel ) && !exCoin ) )			
			{
				System.err.println("Adding a powerup [" + objname + "]...");

				
				g = new imObject();
				g.Init("config/characters/" + objname+".xml", "");

				int x = P.Random(14)+2;
				int y = P.Random(7)+2;
				
				g.setAX(x);
				g.setAY(y);
				
				g.setSymbol(symbol.charAt(0));
			}
		}
		
		return g;
	}

	/**
	 * Walks the powerup children in document order, giving each its own P.Random(100) draw. The
	 * first named, non-excluded one whose draw lies within coin_low..coin_high (defaults 0 and 99)
	 * is returned; after the last child it returns null. With range 0..19, a draw of 12 accepts
	 * and 40 moves on.
	 */
	public imObject getRandomPowerupByPC()
	{
		imObject g = null;
		
		Node node = fConfig.Exists("powerups");
		for( Node c = node.getFirstChild(); g == null && c != null; c = c.getNextSibling() )
		{
			int idx = P.Random(100);
			String symbol = fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"symbol",".");
			String objname = fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"base","unknown");
			boolean exBoss = P.StrToBoolean(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"exclude_boss","false"));
			boolean exCoin = P.StrToBoolean(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"exclude_coin","false"));
			
			int low = P.StrToInt(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"coin_low","0"));
			int high = P.StrToInt(fConfig.getAttributeWithDefault("powerups."+c.getNodeName(),"coin_high","99"));
			
			if ( !objname.equals("unknown") && idx >= low && idx <= high && ( !exBoss || !bossLevel ) && !exCoin  )
			{
				System.err.println("Adding a powerup [" + objname + "]...");
				
				g = new imObject();
				g.Init("config/characters/" + objname+".xml", "");

				int x = P.Random(14)+2;
				int y = P.Random(7)+2;
				
				g.setAX(x);
				g.setAY(y);
				
				g.setSymbol(symbol.charAt(0));
			}

		}
			
		return g;
	}

	/**
	 * Calls getRandomPowerupByPC until it returns an object, so it returns only once some powerup
	 * passes its range check.
	 */
	public imObject buyPowerup()
	{
		imObject g = null;
		
		while ( g == null )
		{
			g = getRandomPowerupByPC();
		}

		System.err.println("----------------------------> GOT [" + g.Name() + "]");
		
		return g;
	}
	
	/**
	 * Resetting to 1 lets a rawlevel that was already a bonus level become one again on its next
	 * Generate.
	 */
	public void clearBonus()
	{
		lastBonusAt = 1;
	}
	
}
