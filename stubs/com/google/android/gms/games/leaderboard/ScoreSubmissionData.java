// Stand-in for Google Play services' ScoreSubmissionData (Google's game servers, not rebuilt): a submitted score's outcome
// for each time span (0 daily, 1 weekly, 2 all time).
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    public static final class Result {
        public final boolean newBest;

        public Result(boolean newBest) {
            this.newBest = newBest;
        }
    }

    private final Result[] mResults;

    public ScoreSubmissionData(Result[] results) {
        mResults = results;
    }

    public Result getScoreResult(int timeSpan) {
        return mResults[timeSpan];
    }
}
