/*
 * Calls ScoreActivity.updateFollow once per display frame by re-posting itself to the
 * Choreographer; the loop stops at the first frame after frameScheduled becomes false.
 */
package unnamed;

import android.view.Choreographer;

import cn.torrolix.yueshou.android.ScoreActivity;

/** 每帧更新一次，直到 frameScheduled 被清掉。 */
public final class ScoreFrameCallback implements Choreographer.FrameCallback {
    public final ScoreActivity host;

    public ScoreFrameCallback(ScoreActivity host) {
        this.host = host;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        ScoreActivity state = host;
        if (!state.frameScheduled) return;

        state.updateFollow();

        Choreographer.getInstance().postFrameCallback(this);
    }
}
