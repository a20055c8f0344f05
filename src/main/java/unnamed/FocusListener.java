/*
 * Passes each window focus change on the view tree unchanged to the ClipboardImportHint's
 * onFocusChanged.
 */
package unnamed;

import android.view.ViewTreeObserver;

public final class FocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final ClipboardImportHint host;

    public FocusListener(ClipboardImportHint host) {
        this.host = host;
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        host.onFocusChanged(f);
    }
}
