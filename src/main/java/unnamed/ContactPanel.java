/*
 * Builds the customer-service screen and related helpers. The constructor stacks a QR-code card
 * and a card of tappable action rows inside a width-capped, scrollable column, with each row or
 * button delegating to an ActivityActionTask chosen by index. The static helpers build rows and
 * dividers, write the bundled QR image to the shared photo collection, and show a purchase dialog
 * that copies the machine code. ShopLicense.init runs before ShopLicense.deviceId is read, both in
 * the constructor and in the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torrolix.yueshou.android.R;
import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.OutputStream;

public final class ContactPanel extends FrameLayout {
    /**
     * setClickable(true) makes the panel consume taps itself, so touches on empty space do not
     * reach views beneath the overlay.
     */
    public ContactPanel(ScoreActivity activity) {
        super(activity);
        // Initialises the license data before the machine-code row below concatenates
        // ShopLicense.deviceId. That text is fixed at construction time and is not refreshed
        // later.
        ShopLicense.init(activity);
        setBackgroundColor(0xFFF2F2F7);
        setClickable(true);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(this.dp(18), this.dp(20), this.dp(18), this.dp(32));

        content.addView(this.createHeader("客服微信"));
        LinearLayout wechatCard = ActivationView.makeCard(activity);
        wechatCard.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView qr = new ImageView(activity);
        qr.setImageResource(R.drawable.kf_xiaodong);
        qr.setAdjustViewBounds(true);
        wechatCard.addView(qr, new LinearLayout.LayoutParams(this.dp(220), -2));
        wechatCard.addView(ActivationView.makeSpacer(activity, 10));
        wechatCard.addView(ActivationView.makeText(activity, "微信扫码添加，备注「看谱器」。保存到相册后，打开微信「扫一扫」→ 右上角「相册」选这张图就能加。", 15.0F, 0x993C3C43, 0));
        wechatCard.addView(ActivationView.makeSpacer(activity, 12));
        // The integer passed to ActivityActionTask selects which action runs. Indexes 0 to 4 are
        // used across this button and the four rows below.
        wechatCard.addView(ActivationView.makeButton(activity, "保存到相册", false, new ActivityActionTask(activity, 0)), new LinearLayout.LayoutParams(-1, -2));
        content.addView(wechatCard);
        content.addView(ActivationView.makeSpacer(activity, 24));

        content.addView(this.createHeader("联系我们"));
        LinearLayout actionCard = ActivationView.makeCard(activity);
        actionCard.setPadding(this.dp(18), this.dp(4), 0, this.dp(4));
        actionCard.addView(createMenuRow(activity, 0xe0be, "发邮件给客服：support@mail.example", new ActivityActionTask(activity, 1)));
        actionCard.addView(divider(activity));
        actionCard.addView(createMenuRow(activity, 0xe8fd, "使用帮助和支持网页", new ActivityActionTask(activity, 2)));
        actionCard.addView(divider(activity));
        actionCard.addView(createMenuRow(activity, 0xe897, "隐私政策", new ActivityActionTask(activity, 3)));
        actionCard.addView(divider(activity));
        actionCard.addView(createMenuRow(activity, 0xf08a, "复制机器码：" + ShopLicense.deviceId, new ActivityActionTask(activity, 4)));
        content.addView(actionCard);

        TextView version = ActivationView.makeText(activity, "反馈问题时请带上机器码和版本号（1.0），方便客服查。", 12.0F, 0x993C3C43, 0);
        version.setPadding(this.dp(16), this.dp(8), this.dp(16), 0);
        content.addView(version);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        FrameLayout wrapper = new FrameLayout(activity);
        // The content is at most 560 dp wide, or the screen width if that is smaller. For example,
        // at density 3 on a 1080 px screen, 560 dp is 1680 px, so 1080 is used. Gravity 1 centres
        // the column horizontally when the screen is wider.
        int contentWidth = Math.min(this.dp(560), activity.getResources().getDisplayMetrics().widthPixels);
        wrapper.addView(content, new FrameLayout.LayoutParams(contentWidth, -2, 1));
        scroll.addView(wrapper, new FrameLayout.LayoutParams(-1, -2));
        this.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Builds a hairline row separator. Its height is clamped to at least 1 px, because 0.5 dp can
     * round to 0 at low density. The 40 dp left margin matches the icon column width in
     * createMenuRow, so the line starts under the text rather than the icon.
     */
    public static View divider(ScoreActivity activity) {
        View view = new View(activity);
        view.setBackgroundColor(0x4A3C3C43);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, ActivationView.dpToPx(activity, 0.5F)));
        params.leftMargin = ActivationView.dpToPx(activity, 40);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Builds one action row: a 22-size icon in a fixed 40 dp column, then the title taking all
     * remaining width through weight 1. The whole row gets the press effect and runs the given
     * action on click.
     */
    public static LinearLayout createMenuRow(ScoreActivity activity, int icon, String title, ActivityActionTask action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ActivationView.dpToPx(activity, 13), ActivationView.dpToPx(activity, 16), ActivationView.dpToPx(activity, 13));
        row.addView(ActivationView.makeIcon(22.0F, icon, 0xFF007AFF, activity), new LinearLayout.LayoutParams(ActivationView.dpToPx(activity, 40), -2));
        row.addView(ActivationView.makeText(activity, title, 17.0F, 0xFF007AFF, 0), new LinearLayout.LayoutParams(0, -2, 1.0F));
        ActivationView.setPressEffect(row);
        row.setOnClickListener(new RunnableClickListener(4, action));
        return row;
    }

    /**
     * Saves the bundled QR image as a JPEG through MediaStore. Every exception is caught and
     * turned into a failure toast, so a null Uri or a failed write surfaces as a message rather
     * than a crash.
     */
    public static void saveQrToGallery(Activity activity) {
        try {
            // The relative_path column used below exists only from API 29, so older devices are
            // told to take a screenshot instead.
            if (Build.VERSION.SDK_INT < 29) {
                Toast.makeText(activity, "这台设备请直接截屏保存", 1).show();
                return;
            }
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.kf_xiaodong);
            ContentValues cv = new ContentValues();
            cv.put("_display_name", "乐手看谱器-客服微信.jpg");
            cv.put("mime_type", "image/jpeg");
            cv.put("relative_path", "Pictures/乐手看谱器");
            // The insert places the file under Pictures in a subfolder, using the display name and
            // MIME type set above.
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            OutputStream os = activity.getContentResolver().openOutputStream(uri);
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
            os.close();
            Toast.makeText(activity, "已保存到相册，打开微信扫一扫 → 相册选这张图", 1).show();
        } catch (Throwable t) {
            Toast.makeText(activity, "保存失败，请直接截屏", 1).show();
        }
    }

    /**
     * Shows the purchase dialog. The machine code is copied to the clipboard first, so the dialog
     * text can say it is already copied. The QR code and the monospace machine code sit in a
     * scroll view, so small screens can still reach both.
     */
    public static void showAddServiceDialog(final Activity activity, String contextMsg) {
        ShopLicense.init(activity);
        ActivationView.copyCode(activity, false);
        LinearLayout qrBox = new LinearLayout(activity);
        qrBox.setOrientation(LinearLayout.VERTICAL);
        qrBox.setGravity(Gravity.CENTER_HORIZONTAL);
        qrBox.setPadding(ActivationView.dpToPx(activity, 20), ActivationView.dpToPx(activity, 8),
                ActivationView.dpToPx(activity, 20), 0);
        ImageView qr = new ImageView(activity);
        qr.setImageResource(R.drawable.kf_xiaodong);
        qr.setAdjustViewBounds(true);
        qrBox.addView(qr, new LinearLayout.LayoutParams(ActivationView.dpToPx(activity, 200), -2));
        TextView mid = ActivationView.makeText(activity,
                "机器码 " + ShopLicense.deviceId + "（已复制）", 14.0F, 0xFF000000, 1);
        mid.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        mid.setGravity(Gravity.CENTER);
        mid.setPadding(0, ActivationView.dpToPx(activity, 8), 0, 0);
        qrBox.addView(mid);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(qrBox);

        // When contextMsg is null the message asks which plan is wanted; otherwise it names the
        // requested item.
        String head = contextMsg != null ? "说要开通「" + contextMsg + "」" : "说一下要开通哪种（月度 / 季度 / 年度 / 终身买断）";
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("加客服微信购买")
                .setMessage("微信扫码添加客服，" + head + "，把机器码发给客服（已经复制好，直接粘贴）。付款后客服会发来激活码，回到这里点「输入激活码」。\n保存到相册后，打开微信「扫一扫」→ 右上角「相册」选这张图就能加。")
                .setView(scroll)
                .setPositiveButton("保存到相册", null)
                .setNegativeButton("关闭", null)
                .create();
        // The positive button is wired up once the dialog is shown so that it does not close the dialog.
        dialog.setOnShowListener(new DialogShowListener2(dialog, activity));
        dialog.show();
    }

    /**
     * Converts dp to pixels using this view's context.
     */
    public final int dp(float value) {
        return ActivationView.dpToPx(this.getContext(), value);
    }

    /**
     * Builds the small grey section caption placed above each card, indented 16 dp to line up with
     * the card content.
     */
    public final TextView createHeader(String text) {
        TextView view = ActivationView.makeText(this.getContext(), text, 13.0F, 0x993C3C43, 0);
        view.setPadding(this.dp(16), 0, 0, this.dp(7));
        return view;
    }
}
