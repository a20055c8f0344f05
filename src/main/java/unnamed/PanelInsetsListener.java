package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Keeps the full-screen piano panel's content clear of the system bars. */
public final class PanelInsetsListener implements View.OnApplyWindowInsetsListener {
    public final PianoPanelView panel;

    public PanelInsetsListener(PianoPanelView panel) {
        this.panel = panel;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        panel.root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
