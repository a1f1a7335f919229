/*
 * Lists the score, achievement, leaderboard and sign-in calls a platform host can supply.
 */
package co.ellazo.junkyardtom;

public interface ActionResolver {
	public void submitScoreGPGS(int score);
	public void unlockAchievementGPGS(String achievementId);
	public boolean getSignedInGPGS();
	public void loginGPGS();
	public void getLeaderboardGPGS();
	public void getAchievementsGPGS();
}
