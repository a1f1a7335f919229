package co.ellazo.junkyard;

/**
 * One entry of levgen.xml's dogs list: the dog's file name (without .xml) and what it costs.
 */
public class DogRec {
	private String name;
	private int cost;

	public DogRec(String name, int cost) {
		this.name = name;
		this.cost = cost;
	}

	public String getName() {
		return name;
	}

	public int getCost() {
		return cost;
	}
}
