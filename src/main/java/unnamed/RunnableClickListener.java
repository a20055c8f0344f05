/*
 * Calls the stored Runnable when the view is clicked. mode only picks a switch case, and every
 * case, including default, runs action once.
 */
package unnamed;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    /**
     * action must be non-null, because onClick runs it without a check.
     */
    public RunnableClickListener(int mode, Runnable action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            case 2: {
                action.run();
                break;
            }
            case 3: {
                action.run();
                break;
            }
            case 4: {
                action.run();
                break;
            }
            case 5: {
                action.run();
                break;
            }
            case 6: {
                // Reading ShopLicense.plans initializes that class, if it has not been initialized
                // yet, before the action runs.
                String[][] plans = ShopLicense.plans;
                action.run();
                break;
            }
            case 7: {
                action.run();
                break;
            }
            case 8: {
                action.run();
                break;
            }
            case 9: {
                action.run();
                break;
            }
            case 10: {
                action.run();
                break;
            }
            case 11: {
                action.run();
                break;
            }
            default: {
                action.run();
                break;
            }
        }
    }
}
