package unnamed;

import android.view.View;

/**
 * Runs the wrapped action on click. Each mode only differs in a static field it reads into a
 * local.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Every branch, including default, ends in action.run(). The locals read here are never
        // used, so the mode value does not change what a click does.
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            case 2: {
                int noneMode = AnnotationToolbar.MODE_NONE;
                action.run();
                break;
            }
            case 3: {
                int defaultMode = BpmInputDialog.DEFAULT_MODE;
                action.run();
                break;
            }
            case 4: {
                int zero = ContactPanel.DEFAULT_MODE;
                action.run();
                break;
            }
            case 5: {
                float scale = UiScale.scale;
                action.run();
                break;
            }
            case 6: {
                String[][] plans = ShopLicense.plans;
                action.run();
                break;
            }
            case 7: {
                String savedSearch = ScorePanelView.savedSearch;
                action.run();
                break;
            }
            case 8: {
                String savedSearch = ScorePanelView.savedSearch;
                action.run();
                break;
            }
            case 9: {
                int zero = SettingsPageView.ZERO;
                action.run();
                break;
            }
            case 10: {
                int zero = SettingsPageView.ZERO;
                action.run();
                break;
            }
            case 11: {
                int zero = SettingsPageView.ZERO;
                action.run();
                break;
            }
            default: {
                int defaultFlag = StepperLayout.KIND;
                action.run();
                break;
            }
        }
    }
}
