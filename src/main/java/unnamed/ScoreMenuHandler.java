/*
 * Handles score-screen menu commands, builds one of two panels and stores a toggle, all against
 * one ScoreActivity. The mode field matters only to createPanel.
 */
package unnamed;

import android.widget.FrameLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class ScoreMenuHandler implements BooleanListener, ImportContext {
    public final int mode;
    public final ScoreActivity activity;

    public ScoreMenuHandler(ScoreActivity scoreActivity, int mode) {
        this.mode = mode;
        this.activity = scoreActivity;
    }

    public final void handleCommand(String command) {
        ScoreActivity scoreActivity = this.activity;
        // The menu is closed before any command runs, so an unknown command just closes it.
        scoreActivity.closeMenu();
        switch (command) {
            case "versions":
                if (ScoreUtil.versionRepo != null) {
                    ScoreSession scoreSession = scoreActivity.player;
                    // Runs only for a selected song with no temporary song active. The song panel
                    // is opened first so that songPanel exists; it is then given the song id and
                    // switched to mode 15.
                    if (scoreSession.tempSong == null && scoreSession.selectedSong() != null) {
                        scoreActivity.openSongPanel(0, "");
                        ScorePanelView scorePanelView = scoreActivity.songPanel;
                        if (scorePanelView != null) {
                            SongEntry selectedSong = scoreActivity.player.selectedSong();
                            if (selectedSong != null) {
                                scorePanelView.pendingQuery = selectedSong.id;
                                scorePanelView.switchMode(15);
                            }
                        }
                    }
                }
                break;
            case "keyctl": {
                ActionItem pianoTool = ScoreUtil.pianoTool;
                if (pianoTool != null) {
                    pianoTool.runAction(scoreActivity);
                }
                break;
            }
            case "annotate":
                if (ScoreUtil.annotator != null) {
                    // Following is stopped before annotation starts.
                    if (scoreActivity.following) {
                        scoreActivity.stopFollow();
                    }
                    ScoreUtil.annotator.runAction(scoreActivity);
                }
                break;
            case "list":
                // The plain panel commands map to openSongPanel modes 0, 2, 4 and 5, each with an
                // empty second argument.
                scoreActivity.openSongPanel(0, "");
                break;
            case "more":
                scoreActivity.openSongPanel(2, "");
                break;
            case "metro":
                scoreActivity.openSongPanel(4, "");
                break;
            case "library":
                scoreActivity.openSongPanel(5, "");
                break;
            default:
                break;
        }
    }

    public final FrameLayout createPanel() {
        // Mode 1 builds an ActivationView with false; every other mode builds a ContactPanel.
        int panelMode = this.mode;
        ScoreActivity scoreActivity = this.activity;
        switch (panelMode) {
            case 1:
                return new ActivationView(scoreActivity, false);
            default:
                return new ContactPanel(scoreActivity);
        }
    }

    @Override
    public final void onChanged(boolean z) {
        // Stores the inverse of the switch, so on means hideTempPlus is false, then refreshes the
        // song so the change shows.
        UiStyle.prefs.edit().putBoolean("hideTempPlus", !z).apply();
        this.activity.refreshSong();
    }
}
