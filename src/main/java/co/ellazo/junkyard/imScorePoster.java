/*
 * Callbacks for posting level scores and achievements, and for checking whether submission is
 * possible.
 */
package co.ellazo.junkyard;

public interface imScorePoster {
    void postScore(int level, int score, String difficulty);
    void postAchievement(String ac);
    boolean canSubmit();
}
