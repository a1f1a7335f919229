/*
 * Holds one high-score entry (player, level, score, achievement count, difficulty), orders it by
 * score and formats it as a table row.
 */
package co.ellazo.junkyard;

public class imGameScore implements Comparable<imGameScore>{
	private int score = 0;
	private int level = 1;
	private int achievements = 0;
	private String player = "Tom";
	private String difficulty = "easy";
	
	public imGameScore(String player, int level, int score, int ac, String diff)
	{
		this.score = score;
		this.level = level;
		this.player = player;
		this.difficulty = diff;
		this.achievements = ac;
	}
	
	/**
	 * Higher score sorts first: 500 against 300 gives -1, and equal scores give 0, so level and
	 * name never break ties.
	 */
	@Override
	public int compareTo(imGameScore other)
	{
		int result = 0;
		if (this.getScore()>other.getScore())
		{
			result = -1;
		}
		else if (this.getScore()<other.getScore())
		{
			result = 1;
		}
		return result;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getPlayer() {
		return player;
	}

	public void setPlayer(String player) {
		this.player = player;
	}

	public String toString()
	{
		// First letter of difficulty becomes a code for e, n or h; any other letter passes through
		// unchanged.
		String ss = difficulty.substring(0,1);
		if (ss.equals("e"))ss="^6";
		if (ss.equals("n"))ss="^5";
		if (ss.equals("h"))ss="^1";
		
		String fill = "";
		// The bar always has 19 tokens: dots for the missing ones, then one "^!" per achievement,
		// so 3 gives 16 dots and 3 marks, and above 19 it caps at 19 marks.
		if (this.achievements<=19)
		{
			for (int i = 0; i < (19-this.achievements); i++)
			{
				fill+=".";
			}
			for (int i = 0; i < this.achievements; i++)
			{
				fill+="^!";
			}
		}
		else
		{
			for (int i = 0; i < 19; i++)
			{
				fill+="^!";
			}
		}
		
		// Player is left-justified to 10 characters, level padded to 3 and score to 6.
		return String.format("%-10s %s lvl %3d %s / %6d", player, fill, level, ss, score);
	}

	public String getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public int getAchievements() {
		return achievements;
	}

	public void setAchievements(int achievements) {
		this.achievements = achievements;
	}
}
