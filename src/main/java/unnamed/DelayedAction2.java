package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One Runnable for several deferred actions. The target's type depends on action, and a mismatch
 * throws ClassCastException.
 */
public final class DelayedAction2 implements Runnable {
    public final int action;
    public final Object target;

    public DelayedAction2(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.action;
        Object value = this.target;
        switch (i) {
            case 0:
                ((Dialog) value).dismiss();
                return;
            case 1:
                ((KeyboardPanel) value).clearContent();
                return;
            case 2:
                ((PopupOverlay) value).dismiss();
                return;
            case 3:
                // Persists the selected follow style under followStyle2.
                ScoreUtil.saveIntPref(((SegmentedControl2) value).selected, "followStyle2");
                return;
            case 4:
                ((SwipeActionLayout) value).actionsContainer.setVisibility(View.INVISIBLE);
                return;
            case 5:
                Runnable r = (Runnable) value;
                String[][] plans = ShopLicense.plans;
                boolean granted = false;
                try {
                    JSONObject j = ShopLicense.postTrialRequest("{\"id\":\"" + ShopLicense.deviceId + "\",\"key\":\"" + ShopLicense.secretKey + "\",\"app\":\"ys\"}");
                    // Only accept server timestamps after September 2020
                    if (j.optBoolean("ok") && j.optLong("start", 0) > 1600000000000L) {
                        // The server start is stored as ts. seen is written only when the server's
                        // now value also passes the same threshold.
                        SharedPreferences.Editor ed = ShopLicense.prefs.edit().putLong("ts", j.getLong("start"));
                        long serverNow = j.optLong("now", 0);
                        if (serverNow > 1600000000000L) {
                            ed.putLong("seen", serverNow);
                        }
                        ed.apply();
                        granted = true;
                    }
                } catch (Throwable ignored) {
                }
                // Any network or JSON failure leaves granted false. The callback is posted to the
                // main handler either way.
                ShopLicense.mainHandler.post(new UiPostTask(granted, r));
                return;
            default:
                KeyboardPanel panel = (KeyboardPanel) value;
                // Iterates over a copy, so callbacks can change the original list while they run.
                Iterator it = new ArrayList((List) panel.scrollView).iterator();
                while (it.hasNext()) {
                    ((Runnable) it.next()).run();
                }
                return;
        }
    }
}
