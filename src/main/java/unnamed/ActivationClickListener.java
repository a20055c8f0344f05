/*
 * Handles the confirm button of the activation dialog. It sanitises the pasted code, checks the
 * app signature, and asks ScoreUtil for the code's expiry, which it compares with the clock and
 * the stored licence. A code that extends or renews the licence is saved, pending actions run and
 * the dialog closes. On failure the dialog stays open, its message shows the reason, and the
 * owning ActivationView is marked as an error and rebuilt.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/** 激活对话框的确认按钮：校验激活码并保存 */
public final class ActivationClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final ActivationView owner;

    public ActivationClickListener(AlertDialog dialog, EditText input, ActivationView owner) {
        this.dialog = dialog; this.input = input; this.owner = owner;
    }

    @Override
    public final void onClick(View vv) {
        String text = input.getText().toString();
        // Reset first. Only the two success branches set it back to true, and it alone decides
        // which ending below runs.
        ShopLicense.checked = false;
        String code = ScoreUtil.sanitizeFileName(text);
        String message;
        if (code.isEmpty()) {
            message = "请先粘贴激活码";
        } else if (!ScoreUtil.checkAppSignature(ShopLicense.appContext)) {
            message = "安装包不是官方版本，请到官网重新下载安装";
        } else {
            long expire = ScoreUtil.getLicenseExpiry(ShopLicense.appContext, code);
            long now = ShopLicense.readClockTime();
            // An expiry of 0 means the code was rejected. It is tested before any date comparison.
            if (expire == 0L) {
                message = new StringBuilder("激活码不对。请整段复制客服发的激活码，并确认是按本机机器码 ").append(ShopLicense.deviceId).append(" 开的").toString();
            } else if (expire <= now) {
                message = "这个激活码已经在 " + ShopLicense.formatDate(expire) + " 到期了，请联系客服续费";
            } else {
                long current = ShopLicense.readLicenseExpiry();
                // The code is saved when it is later than the current licence or when the current
                // licence has lapsed. For example, current = now - 1 with expire = now + 30 days
                // is saved. A current licence that is later than this code keeps the old licence
                // but still counts as success.
                if (current < expire || current <= now) {
                    ShopLicense.prefs.edit().putString("lic", code).apply();
                    ShopLicense.checked = true;
                    // 激活成功，放行等待中的动作
                    for (Runnable r : new ArrayList<Runnable>(ShopLicense.pending)) r.run();
                    message = new StringBuilder("开通成功，谢谢支持！").append(expire == Long.MAX_VALUE ? "已买断，永久可用" : "已开通，到 " + ShopLicense.formatDate(expire)).toString();
                } else {
                    ShopLicense.checked = true;
                    message = current == Long.MAX_VALUE ? "本机已经买断，永久可用，不用再激活" : "本机已开通到 " + ShopLicense.formatDate(current) + "，比这个码更晚，保持不变";
                }
            }
        }

        if (ShopLicense.checked) {
            dialog.dismiss();
            owner.message = message;
            owner.error = false;
            // In trial mode, with a usable licence and a retry callback, refresh() takes over.
            // Otherwise a toast shows the result and the view is rebuilt.
            if (owner.isTrial && ShopLicense.isUsable() && owner.onRetry != null) {
                owner.refresh();
            } else {
                Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();
                owner.rebuild();
            }
        } else {
            dialog.setMessage(message);
            owner.message = message;
            owner.error = true;
            owner.rebuild();
        }
    }
}
