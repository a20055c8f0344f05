package unnamed;

import cn.torrolix.yueshou.android.ScoreActivity;

/**
 * Delayed check for the song at key. Each action does something only if key is still the current
 * path, so a post for an earlier song has no effect.
 */
public final class FollowArmTask implements Runnable {
    public final int action;
    public final ScoreActivity activity;
    public final String key;

    public FollowArmTask(int action, ScoreActivity activity, String key) {
        this.action = action;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void run() {
        int i = this.action;
        String path = this.key;
        ScoreActivity scoreActivity = this.activity;
        switch (i) {
            case 0:
                // Advances to the next song unless follow mode is on.
                if (!scoreActivity.following && path.equals(scoreActivity.currentPath)) {
                    scoreActivity.player.nextSong();
                    return;
                }
                return;
            default:
                // Auto-arm requires: no follow or pending start, no song panel or input overlay
                // open, and the followAutoArm2 preference on.
                if (!scoreActivity.following && !scoreActivity.waitingStart && scoreActivity.songPanel == null && scoreActivity.inputOverlay == null && path.equals(scoreActivity.currentPath) && ScoreUtil.getBoolPref("followAutoArm2", false)) {
                    ScoreGroup group = scoreActivity.followCache.loadBars(path);
                    // Standby starts only when the score has at least one ordered bar.
                    if (group != null && !group.links.isEmpty()) {
                        scoreActivity.toggleFollow();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
