/*
 * Handles clicks on ActivationView buttons, with one instance per button and the branch fixed by
 * the action code. Code 0 runs the owner's close callback. Code 1 opens a fixed privacy page. Code
 * 2 marks ShopLicense ready, queues a DelayedAction2 job on ShopLicense.worker and rebuilds the
 * owner. Any other code copies the code.
 */
package unnamed;

import android.view.View;

/** Click handler for the buttons of {@link ActivationView}, chosen by {@code action}. */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final ActivationView owner;

    public ActionClickListener(ActivationView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                Runnable onClose = owner.onClose;
                // onClose must be set before a click with action 0, or this call throws
                // NullPointerException.
                onClose.run();
                break;
            }
            case 1:
                ActivationView.openUrl(owner.activity, "https://privacy.example/app/android/privacy.html");
                break;
            case 2: {
                ShopLicense.ready = true;
                DelayedAction2 job = new DelayedAction2(null, 5);
                ShopLicense.worker.execute(job);
                // Runs straight after the job is handed to the worker, so the rebuild does not
                // wait for the job.
                owner.rebuild();
                break;
            }
            default:
                ActivationView.copyCode(owner.activity, true);
                break;
        }
    }
}
