/*
 * Reopens the panel's current song when clicked. Mode 0 opens it with no version, and any other
 * mode opens it with the version that applyVersion returns for the preview page. Both paths do
 * nothing while songName is null. Otherwise they clear the preview and reset the session's
 * temporary song state before opening.
 */
package unnamed;

import android.view.View;

public final class DataClickListener implements View.OnClickListener {
    public final int mode;
    public final VersionPreviewPanel owner;

    public DataClickListener(VersionPreviewPanel versionPreviewPanel, int i) {
        this.mode = i;
        this.owner = versionPreviewPanel;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                String songName = owner.songName;
                if (songName != null) {
                    owner.clearPreview();
                    // A held temporary song is dropped together with its hit, incoming id and
                    // scroll direction, and onStateChanged runs only after all four are reset.
                    if (owner.setlistStore.tempSong != null) {
                        ScoreSession session = owner.setlistStore;
                        session.tempSong = null;
                        session.tempHit = null;
                        session.incomingId = null;
                        session.scrollDirection = 0;
                        session.onStateChanged();
                    }
                    owner.openSongWithVersion(songName, null);
                    break;
                }
                break;
            }
            default: {
                String songName = owner.songName;
                if (songName != null) {
                    // Captured before clearPreview runs, so applyVersion gets the page that was
                    // held at click time.
                    PageInfo pageInfo = owner.preview;
                    owner.clearPreview();
                    if (owner.setlistStore.tempSong != null) {
                        ScoreSession session = owner.setlistStore;
                        session.tempSong = null;
                        session.tempHit = null;
                        session.incomingId = null;
                        session.scrollDirection = 0;
                        session.onStateChanged();
                    }
                    owner.openSongWithVersion(songName, owner.applyVersion(songName, pageInfo));
                    break;
                }
                break;
            }
        }
    }
}
