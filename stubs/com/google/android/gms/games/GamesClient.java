// Stand-in for the games client of Google Play game services: keeps each player's best scores and
// unlocked achievements, shows them in its leaderboard and achievement intents, and refuses every
// call while not connected.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Best scores and unlocked achievements live in static maps shared by every instance in this
 * process, not on a server as in the library, so a score outlives a disconnect but not a restart.
 */
public class GamesClient {

    private static final Map<String, Long> bestScores = new HashMap<String, Long>();
    private static final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();
    private String account;

    public void connect(String account) {
        this.account = account;
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    public String getCurrentAccountName() {
        return player();
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            bestScores.merge(player() + "/" + leaderboardId, score, Math::max);
        }
    }

    public void unlockAchievement(String id) {
        synchronized (achievements) {
            achievements.computeIfAbsent(player(), k -> new TreeSet<String>()).add(id);
        }
    }

    public Intent getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        synchronized (bestScores) {
            Long score = bestScores.get(player() + "/" + leaderboardId);
            return score == null ? intent : intent.putExtra("score", score.longValue());
        }
    }

    public Intent getAchievementsIntent() {
        synchronized (achievements) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putStringArrayListExtra("unlocked",
                    new ArrayList<String>(achievements.getOrDefault(player(), new TreeSet<String>())));
        }
    }

    private String player() {
        if (account == null)
            throw new IllegalStateException("GamesClient is not connected");
        return account;
    }
}
