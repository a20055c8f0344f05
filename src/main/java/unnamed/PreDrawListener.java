/*
 * Hides the activity's add button before each draw while the version preview panel has a preview.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawListener
        implements ViewTreeObserver.OnPreDrawListener {

    public final VersionPreviewPanel controller;

    public PreDrawListener(VersionPreviewPanel controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onPreDraw() {
        VersionPreviewPanel that = this.controller;
        // Visibility 0 is VISIBLE, and returning true lets the draw go ahead.
        if (that.hasPreview() && that.activity.addButton != null && that.activity.addButton.getVisibility() == 0) {
            that.activity.addButton.setVisibility(View.GONE);
        }
        return true;
    }
}
