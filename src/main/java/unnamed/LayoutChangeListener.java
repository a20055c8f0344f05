/*
 * Reloads the version preview whenever the observed view changes size while a preview is showing.
 */
package unnamed;

import android.view.View;

public final class LayoutChangeListener
        implements View.OnLayoutChangeListener {

    public final VersionPreviewPanel owner;

    public LayoutChangeListener(VersionPreviewPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        VersionPreviewPanel that = this.owner;

        int oldW = oldRight - oldLeft;
        int oldH = oldBottom - oldTop;
        int newW = right - left;
        int newH = bottom - top;
        // A pure move, such as left going from 0 to 10 and right from 100 to 110, keeps the width
        // at 100 and posts nothing.
        if ((newW != oldW || newH != oldH) && that.hasPreview()) {
            that.activity.uiHandler.post(new PreviewLoader(that, 2));
        }
    }
}
