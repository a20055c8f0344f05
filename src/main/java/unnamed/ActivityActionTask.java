/*
 * Runs one of several actions against an Activity, picked by an integer mode fixed at
 * construction, so a single Runnable type can be posted for each button or delayed job. Modes 0 to
 * 4 each do one thing and return; any other mode falls through to a license check that may show
 * the shop overlay.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class ActivityActionTask implements Runnable {
    public final int action;
    public final Activity activity;

    public ActivityActionTask(Activity activity, int mode) {
        this.action = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.action;
        Activity activity = this.activity;
        switch (mode) {
            case 0:
                ContactPanel.saveQrToGallery(activity);
                return;
            case 1:
                // The subject ends with ShopLicense.deviceId and goes through Uri.encode, since
                // raw spaces and non-ASCII text would break the mailto URI.
                String subj = "乐手看谱器安卓版 v1.0 机器码 " + ShopLicense.deviceId;
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:feedback@app.example?subject=" + Uri.encode(subj)));
                    activity.startActivity(intent);
                } catch (Throwable e) {
                    // 设备可能没有邮件 App，把地址复制到剪贴板兜底。
                    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("邮箱", "feedback@app.example"));
                    Toast.makeText(activity, "这台设备没有邮件 App，邮箱已复制：feedback@app.example", Toast.LENGTH_LONG).show();
                }
                return;
            case 2:
                ActivationView.openUrl(activity, "https://app.example/kanpu/");
                return;
            case 3:
                ActivationView.openUrl(activity, "https://app.example/kanpu/android/privacy.html");
                return;
            case 4:
                ActivationView.copyCode(activity, true);
                return;
        }
        // Reached only by modes outside 0 to 4; the overlay is skipped when the license is usable
        // or the activity is finishing or destroyed, since this task may run after the activity
        // has gone away.
        if (ShopLicense.isUsable()) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ShopLicense.showShopOverlay(activity);
    }
}
