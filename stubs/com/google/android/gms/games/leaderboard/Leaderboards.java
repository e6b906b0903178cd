// Stand-in for Google Play services' Leaderboards (Google's game servers, not rebuilt): keeps each leaderboard's best
// score in memory for each time span; the daily and weekly bests count from the current day and week (UTC) only.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    public interface SubmitScoreResult {
        ScoreSubmissionData getScoreData();
    }

    private static final long DAY = 24 * 60 * 60 * 1000L;

    // leaderboard id -> {period, best score} for each time span
    private final Map<String, long[][]> mBests = new HashMap<>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        record(leaderboardId, score);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        ScoreSubmissionData data = record(leaderboardId, score);
        // This stub's result is complete when returned, whereas Play services delivers it only
        // after the server replies.
        return new PendingResult<SubmitScoreResult>(() -> data);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
    }

    private synchronized ScoreSubmissionData record(String leaderboardId, long score) {
        long day = System.currentTimeMillis() / DAY;
        long[] periods = {day, (day + 3) / 7, 0}; // weeks start on Monday: day 0 was a Thursday
        long[][] bests = mBests.computeIfAbsent(leaderboardId, id -> new long[3][]);
        ScoreSubmissionData.Result[] results = new ScoreSubmissionData.Result[3];
        for (int span = 0; span < 3; span++) {
            boolean newBest = bests[span] == null || bests[span][0] != periods[span] || score > bests[span][1];
            if (newBest)
                bests[span] = new long[] {periods[span], score};
            results[span] = new ScoreSubmissionData.Result(newBest);
        }
        return new ScoreSubmissionData(results);
    }
}
