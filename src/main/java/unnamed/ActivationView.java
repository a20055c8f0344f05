/*
 * Builds a full-screen membership page that covers the activity, redrawing its whole view tree
 * from ShopLicense state whenever the size, the license state or the connection status changes.
 * rebuild() picks one of three layouts: a wide two-pane page for trial, a single column with brand
 * and features for trial, or a status card above the purchase area otherwise.
 * fillPurchaseContent() adds the shared purchase area: plan rows, the status message, the machine
 * code and the buy buttons. While attached, the view keeps refreshListener in ShopLicense.pending
 * and can start one background connection. The static helpers build the styled text, icon, card
 * and button views used throughout.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torrolix.yueshou.android.R;

// 激活页。全屏应用内页面，不是弹窗：
//   试用：
//     - 竖屏：上方品牌与权益，下方显示状态和购买入口。
//     - 宽横屏：左侧权益、右侧状态和购买入口。
//   非试用：
//     - 状态卡片，下方机器码、套餐与购买说明。
public final class ActivationView extends FrameLayout {

  // 权益列表：{mi 图标码点（十六进制）, 标题, 一句话介绍, 是否展示}
  public static final String[][] FEATURES = {
    {"e040", "印刷谱自动跳反复", "跟谱光标遇到反复、房子、D.S. 自动跳，踩翻谱器踏板一路跟着走", "1"},
    {"e2bd", "云端跟谱", "常见谱（台湾谱、白玉米、乐谱堂等）已支持，免费；自己的谱每月可开启 10\u201320 份。反复、房子、D.S. 跳转更准，跟谱不跑偏", "0"},
    {"f098", "粘贴歌单自动找谱", "微信里复制一段歌单，打开后按歌名从谱库找谱并排成歌单", "1"},
    {"e521", "琴控换音色", "上下两台琴各一排大按钮，一点就换音色（Korg Pa、雅马哈 MODX / PSR-SX）", "1"},
    {"e405", "移调器", "一点上下琴一起移调；翻到哪首，自动移到这首的调", "1"},
  };

  // 图标字体，首次用到时从 assets 加载。
  public static Typeface iconTypeface;

  public final Activity activity;
  public final boolean isTrial;
  public final Runnable onClose;  // 关闭激活页的回调（非 null 即允许手动关闭）

  /**
   * Set only by rebuild(), and only ever true on a trial page.
   */
  public boolean wideLayout;
  public boolean laidOut;         // 显示页首次实际布局后置 true

  /**
   * Guards refresh() so the usable-trial toast and onRetry run at most once per view.
   */
  public boolean trialNotified; // 变为可用时，只处理一次后续动作。
  /**
   * Optional; refresh() only hands off to it on a trial page once the license becomes usable, and
   * otherwise rebuilds in place.
   */
  public EventTask onRetry;

  // 购买区状态行。
  public String message = "";
  /**
   * Chooses the colour of message in fillPurchaseContent(): red when true, green when false.
   */
  public boolean error;

  /**
   * One instance for the view's lifetime, so the contains/remove checks on ShopLicense.pending
   * match it on every attach and detach.
   */
  public final DeferredAction refreshListener = new DeferredAction(this, 1);

  public ActivationView(Activity activity, boolean isTrial) {
    super(activity);
    this.activity = activity;
    this.isTrial = isTrial;
    this.onClose = null;
    // Runs before any ShopLicense read this view makes, since deviceId, plans and state are all
    // used when building.
    ShopLicense.init(activity);
    setBackgroundColor(0xFFF2F2F7);  // 冷灰底
    setClickable(true);    // 拦掉点击，不让漏到下层
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  @Override public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The contains check keeps re-attaching the same view from registering the listener twice.
    if (!ShopLicense.pending.contains(refreshListener))
      ShopLicense.pending.add(refreshListener);
    if (!ShopLicense.ready && (ShopLicense.getLicenseState() == 5 // 待联网态立刻连，否则距上次超过 10 分钟再连
        || System.currentTimeMillis() - ShopLicense.trialEnd > 10 * 60 * 1000L)) {
      // Setting ready before queuing the work stops a second attach from starting another
      // connection, and makes makeNetworkStatus() show the connecting text and hide the retry
      // button.
      ShopLicense.ready = true;
      ShopLicense.worker.execute(new DelayedAction2(null, 5));
      if (laidOut) rebuild();  // 已布局过就立刻重建，显示连接状态
    }
  }

  @Override public final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // 页关了监听也撤。
    ShopLicense.pending.remove(refreshListener);
  }

  @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // 重建推到下一轮消息，避免在布局过程中改视图树。
    if (!laidOut && right > left && bottom > top) post(new DeferredAction(this, 2));
  }

  /**
   * Rebuilds on the first real size or a width change; a height-only change keeps the current
   * views, since every layout choice below depends on width.
   */
  @Override public final void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // A zero size can't be laid out; rebuild() also bails out on it.
    if (w <= 0 || h <= 0) return;
    if (!laidOut || w != ow) post(new DeferredAction(this, 0));
  }

  /**
   * Discards every child and builds the page again from the current ShopLicense state, so any view
   * state (scroll position, selection) is lost on each call.
   */
  public final void rebuild() {
    int w = getWidth(), h = getHeight();
    // Callers may reach here before the first layout; laidOut stays false so
    // onLayout/onSizeChanged will still trigger a build.
    if (w == 0 || h == 0) return;
    laidOut = true;
    removeAllViews();

    float dpW = w / getResources().getDisplayMetrics().density;
    // Two panes need landscape with some margin plus enough width. Example: 2000x1200 px at
    // density 2 gives dpW 1000; 2000 > 1320 and 1000 >= 860, so a trial page goes wide.
    wideLayout = isTrial && w > h * 1.1f && dpW >= 860f;
    // Short mode uses the smaller side, so a phone counts as short in either orientation.
    boolean shortMode = Math.min(w, h) / getResources().getDisplayMetrics().density < 600f;

    if (wideLayout) {
      int sideGap = dp(dpW >= 1100f ? 56 : 24);
      int paneGap = dp(dpW >= 1100f ? 48 : 28);
      int avail = w - sideGap * 2 - paneGap;
      // Continuing that example: sideGap 48, paneGap 56, avail 2000-96-56 = 1848; leftW = min(960,
      // round(868.56)) = 869 and rightW = min(1040, 979) = 979 px.
      int leftW = Math.min(dp(480), Math.round(avail * 0.47f));
      int rightW = Math.min(dp(520), avail - leftW);

      LinearLayout band = new LinearLayout(activity);
      band.setGravity(Gravity.CENTER);
      LinearLayout brand = linearColumn();
      brand.setPadding(0, dp(28), 0, dp(28));
      brand.addView(makeHeader(true));
      brand.addView(makeSpacerFor(28));
      brand.addView(makeFeatureList());
      LinearLayout commerce = linearColumn();
      commerce.setPadding(0, dp(28), 0, dp(28));
      fillPurchaseContent(commerce);

      band.addView(wrapScroll(brand, true), new LinearLayout.LayoutParams(leftW, -1));
      LinearLayout.LayoutParams rightP = new LinearLayout.LayoutParams(rightW, -1);
      rightP.leftMargin = paneGap;
      band.addView(wrapScroll(commerce, true), rightP);
      addView(band, new FrameLayout.LayoutParams(-1, -1));
    } else {
      // Side margin shrinks on short screens and the column caps at 560dp. Example at density 3, w
      // 1080: 360dp is short, so colW = min(1080-108, 1680) = 972 px.
      int colW = Math.min(w - dp(shortMode ? 18 : 32) * 2, dp(560));
      LinearLayout col = linearColumn();
      // Trial pages get more top room for the logo header; status pages start close to the top.
      col.setPadding(0, dp(isTrial ? (shortMode ? 36 : 64) : 20), 0, dp(32));
      if (isTrial) {
        col.addView(makeHeader(false));
        col.addView(makeSpacerFor(26));
        col.addView(makeFeatureList());
        col.addView(makeSpacerFor(26));
      } else {
        LinearLayout statusBox = linearColumn();
        TextView statusTitle = makeText(activity, "当前状态", 13, 0x993C3C43, 0);
        statusTitle.setPadding(dp(16), 0, 0, dp(7));
        statusBox.addView(statusTitle);
        LinearLayout card = makeCard(activity);
        card.addView(makeText(activity, ShopLicense.getStatusText(), 20, 0xFF000000, 2));
        card.addView(makeSpacerFor(6));
        card.addView(makeText(activity, ShopLicense.getStateHint(), 15, 0x993C3C43, 0));
        if (ShopLicense.getLicenseState() == 5) {
          card.addView(makeSpacerFor(12));
          card.addView(makeNetworkStatus());
        }
        statusBox.addView(card);
        col.addView(statusBox);
        col.addView(makeSpacerFor(22));
      }
      fillPurchaseContent(col);

      FrameLayout centerHolder = new FrameLayout(activity);
      centerHolder.addView(col, new FrameLayout.LayoutParams(colW, -2, Gravity.CENTER_HORIZONTAL));
      // Only the trial column is vertically centered; the status page scrolls from the top.
      addView(wrapScroll(centerHolder, isTrial), new FrameLayout.LayoutParams(-1, -1));
    }

    if (onClose != null) {
      TextView close = makeIcon(32, 0xE5C9, 0xFF8E8E93, activity);
      close.setContentDescription("关闭会员页");
      close.setPadding(dp(16), dp(16), dp(16), dp(16));
      setPressEffect(close);
      close.setOnClickListener(new ActionClickListener(this, 0));
      // This gravity value is TOP|END, pinning the icon to the top-end corner; added last so it
      // draws over the scroll content.
      addView(close, new FrameLayout.LayoutParams(-2, -2, 8388661));
    }
  }

  /**
   * Appends the purchase area to col; shared by both layouts, so it must not assume a particular
   * parent width.
   */
  public final void fillPurchaseContent(LinearLayout col) {
    int state = ShopLicense.getLicenseState();
    // On a trial page still waiting for its first connection, the network card comes before the
    // plans.
    if (isTrial && state == 5) {
      LinearLayout networkCard = makeCard(activity);
      networkCard.addView(makeText(activity, "联网一次即可开始 7 天免费试用", 17, 0xFF000000, 1));
      networkCard.addView(makeSpacerFor(10));
      networkCard.addView(makeNetworkStatus());
      col.addView(networkCard);
      col.addView(makeSpacerFor(14));
    }

    // Trial pages in these two states also get a side-by-side pair of buy buttons near the top,
    // besides the full-width pair further down.
    if (isTrial && (state == 3 || state == 4)) {
      LinearLayout inline = new LinearLayout(activity);
      TextView enter = makeButton(activity, "输入激活码", true, new DeferredAction(this, 5));
      TextView contact = makeButton(activity, "加客服微信购买", false, new DeferredAction(this, 6));
      inline.addView(enter, new LinearLayout.LayoutParams(0, -2, 1f));
      LinearLayout.LayoutParams contactP = new LinearLayout.LayoutParams(0, -2, 1f);
      contactP.leftMargin = dp(10);
      inline.addView(contact, contactP);
      col.addView(inline);
      col.addView(makeSpacerFor(14));
    }

    // Always draws exactly four plans, so ShopLicense.plans must hold at least four rows of at
    // least four strings: name, price, unit and description.
    for (int i = 0; i < 4; i++) {
      String[] p = ShopLicense.plans[i];
      boolean best = i == 2;
      // The fourth plan is tagged as current only in license state 0; in that state every row is
      // also made non-clickable below.
      boolean selected = i == 3 && ShopLicense.getLicenseState() == 0;
      LinearLayout row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(18), dp(16), dp(18), dp(16));
      GradientDrawable cardBg = makeRoundedBackground(activity, 0xFFFFFFFF, 16);
      // Math.max keeps the hairline border visible: 0.5dp at density 1 rounds to 1 px, and the max
      // guards any density where it would round to 0.
      cardBg.setStroke(best ? dp(2) : Math.max(1, dp(0.5f)), best ? 0xFFFF9500 : 0x253C3C43);
      row.setBackground(cardBg);

      LinearLayout info = linearColumn();
      LinearLayout nameRow = new LinearLayout(activity);
      nameRow.setGravity(Gravity.CENTER_VERTICAL);
      nameRow.addView(makeText(activity, p[0], 20, 0xFF000000, 2));
      if (best) nameRow.addView(makeTag(0xFFFFFFFF, 0xFFFF9500, "最划算"));
      if (selected) nameRow.addView(makeTag(0xFF248A3D, 0x2634C759, "当前方案"));
      info.addView(nameRow);
      info.addView(makeSpacerFor(5));
      info.addView(makeText(activity, p[3], 15, 0x993C3C43, 0));
      row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

      LinearLayout priceBox = new LinearLayout(activity);
      priceBox.setGravity(Gravity.BOTTOM);
      priceBox.addView(makeText(activity, "¥" + p[1], 22, 0xFF000000, 2));
      // An empty unit drops the "/unit" suffix, leaving just the price.
      if (!p[2].isEmpty()) priceBox.addView(makeText(activity, "/" + p[2], 15, 0x993C3C43, 0));
      LinearLayout.LayoutParams priceP = new LinearLayout.LayoutParams(-2, -2);
      priceP.leftMargin = dp(8);
      row.addView(priceBox, priceP);

      // Rows are tappable only outside state 0; in state 0 other plans are faded to half opacity.
      if (ShopLicense.getLicenseState() != 0) {
        setPressEffect(row);
        row.setOnClickListener(new ClickHandler(this, p, 4));
      } else {
        row.setAlpha(selected ? 1f : 0.5f);
      }
      col.addView(row);
      col.addView(makeSpacerFor(14));
    }

    // An empty message adds nothing, not even the spacer.
    if (!message.isEmpty()) {
      TextView msg = makeText(activity, message, 15, error ? 0xFFFF3B30 : 0xFF248A3D, 0);
      msg.setGravity(Gravity.CENTER);
      col.addView(msg);
      col.addView(makeSpacerFor(14));
    }

    LinearLayout card = makeCard(activity);
    LinearLayout codeRow = new LinearLayout(activity);
    codeRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout codeText = linearColumn();
    codeText.addView(makeText(activity, "本机机器码（购买时发给客服）", 13, 0x993C3C43, 0));
    codeText.addView(makeSpacerFor(5));
    // Selectable so the code can also be copied by long-press, besides the copy button.
    TextView code = makeText(activity, ShopLicense.deviceId, 19, 0xFF000000, 1);
    code.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    code.setTextIsSelectable(true);
    codeText.addView(code);
    codeRow.addView(codeText, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView copy = makeText(activity, "复制", 16, 0xFF007AFF, 1);
    copy.setGravity(Gravity.CENTER);
    copy.setBackground(makeRoundedBackground(activity, 0x21007AFF, 10));
    copy.setPadding(dp(18), dp(9), dp(18), dp(9));
    setPressEffect(copy);
    copy.setOnClickListener(new ActionClickListener(this, 3));
    codeRow.addView(copy);
    card.addView(codeRow);
    col.addView(card);
    col.addView(makeSpacerFor(14));

    // These two buttons are always present, on both trial and status pages.
    col.addView(makeButton(activity, "输入激活码", true, new DeferredAction(this, 3)));
    col.addView(makeSpacerFor(10));
    col.addView(makeButton(activity, "加客服微信购买", false, new DeferredAction(this, 4)));
    col.addView(makeSpacerFor(16));

    col.addView(makeText(activity, "购买方法：加客服微信 → 把机器码发给客服并付款 → 把客服发来的激活码粘贴进来，点「激活」。\n激活码只能在这一台设备上用，到期不会自动扣费。换设备、有问题都可以找客服。", 12, 0x993C3C43, 0));

    col.addView(makeSpacerFor(14));
    TextView privacy = makeText(activity, "隐私政策", 13, 0xFF007AFF, 0);
    privacy.setGravity(Gravity.CENTER);
    privacy.setPadding(0, dp(6), 0, dp(6));
    setPressEffect(privacy);
    privacy.setOnClickListener(new ActionClickListener(this, 1));
    col.addView(privacy);
  }
  public final View makeSpacerFor(float dp) { return makeSpacer(activity, dp); }

  /**
   * Called when ShopLicense reports a change; normally just rebuilds, but hands off to onRetry the
   * first time a trial page becomes usable.
   */
  public final void refresh() {
    if (isTrial && !trialNotified && ShopLicense.isUsable() && onRetry != null) {
      trialNotified = true;
      Toast.makeText(activity, ShopLicense.getStatusText(), Toast.LENGTH_LONG).show();
      onRetry.run();
      return;
    }
    rebuild();
  }

  public final void showActivationDialog() {
    Activity a = activity;
    EditText input = new EditText(a);
    input.setHint("在这里粘贴激活码");
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    input.setMinLines(3);
    input.setGravity(Gravity.TOP | Gravity.START);
    input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    String live = readClipboard();
    // The regex is tested against the sanitized text and the length limit against the trimmed raw
    // text, so a long clip holding a code among other text is not prefilled.
    String liveToken = ScoreUtil.sanitizeFileName(live);
    // 剪贴板里像是完整的激活码才预填
    if (liveToken.matches("(\\d{9,11}\\.)?[A-Za-z0-9_\\-]{86}")
        && live.trim().length() < 140) {
      // Prefills only text of optional 9–11 digits plus a dot, then exactly 86 letters, digits,
      // underscores or hyphens.
      input.setText(ScoreUtil.sanitizeFileName(live));
    }
    FrameLayout wrap = new FrameLayout(a);
    wrap.setPadding(dp(20), dp(4), dp(20), 0);
    wrap.addView(input, new FrameLayout.LayoutParams(-1, -2));
    // The three buttons are created with null listeners; DialogShowListener receives the dialog,
    // the input and this view.
    AlertDialog dialog = new AlertDialog.Builder(a)
        .setTitle("输入激活码")
        .setMessage("把客服发来的激活码整段复制，粘贴到下面。")
        .setView(wrap)
        .setPositiveButton("激活", null)
        .setNeutralButton("粘贴", null)
        .setNegativeButton("取消", null)
        .create();
    // The show listener is set before show(), so it fires for this showing.
    dialog.setOnShowListener(new DialogShowListener(dialog, input, this));
    dialog.show();
  }

  /**
   * Static so it can be used without an ActivationView; reads ShopLicense.deviceId at call time.
   */
  public static void copyCode(Context context, boolean showToast) {
    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("机器码", ShopLicense.deviceId));
    if (showToast) {
      Toast.makeText(context, "机器码已复制，发给客服就行", Toast.LENGTH_SHORT).show();
    }
  }

  public static void openUrl(Activity activity, String url) {
    try {
      // NEW_TASK lets the browser open as its own task; any failure, such as no app handling the
      // URL, ends in a toast showing the URL.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Throwable e) {
      Toast.makeText(activity, "打不开浏览器：".concat(url), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns "" when the clipboard is empty, its first item has no text, or reading throws; never
   * returns null.
   */
  public final String readClipboard() {
    Activity a = activity;
    String result = "";
    try {
      ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = cm.getPrimaryClip();
      if (clip != null && clip.getItemCount() > 0) {
        // coerceToText also turns non-text items such as URIs into text; only the first item is
        // read.
        CharSequence s = clip.getItemAt(0).coerceToText(a);
        if (s != null) result = s.toString();
      }
    } catch (Throwable ignored) {}
    return result;
  }

  // ====== UI 组件 ======

  public final int dp(float v) { return dpToPx(activity, v); }

  public final LinearLayout linearColumn() {
    LinearLayout v = new LinearLayout(activity);
    v.setOrientation(LinearLayout.VERTICAL);
    return v;
  }

  /** 图标 + 标题 + 一句话：一行权益。 */
  public final LinearLayout makeFeatureList() {
    LinearLayout list = linearColumn();
    boolean first = true;
    for (String[] p : FEATURES) {
      // Only entries whose fourth field is "1" are shown; with the table above, four of the five
      // appear.
      if (!"1".equals(p[3])) continue;
      // Spacers go only between rows, never before the first shown one.
      if (!first) list.addView(makeSpacerFor(18));
      LinearLayout row = new LinearLayout(activity);
      row.setGravity(Gravity.TOP);
      // The hex code point string is parsed base 16, so "e040" becomes 0xE040.
      TextView icon = makeIcon(24, Integer.parseInt(p[0], 16), 0xFF007AFF, activity);
      icon.setGravity(Gravity.CENTER);
      icon.setBackground(makeRoundedBackground(activity, 0x21007AFF, 11));
      row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));

      LinearLayout text = linearColumn();
      text.addView(makeText(activity, p[1], 17, 0xFF000000, 1));
      text.addView(makeSpacerFor(3));
      text.addView(makeText(activity, p[2], 15, 0x993C3C43, 0));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
      lp.leftMargin = dp(14);
      row.addView(text, lp);
      list.addView(row);
      first = false;
    }
    return list;
  }

  /**
   * Static builder: primary buttons are white text on solid blue, others blue text on a light blue
   * tint.
   */
  public static TextView makeButton(Activity activity, String s, boolean primary, Runnable act) {
    TextView b = makeText(activity, s, 17, primary ? 0xFFFFFFFF : 0xFF007AFF, 1);
    b.setGravity(Gravity.CENTER);
    b.setBackground(makeRoundedBackground(activity, primary ? 0xFF007AFF : 0x21007AFF, 13));
    b.setPadding(dpToPx(activity, 12), dpToPx(activity, 14), dpToPx(activity, 12), dpToPx(activity, 14));
    setPressEffect(b);
    b.setOnClickListener(new RunnableClickListener(6, act));
    return b;
  }

  /**
   * White rounded vertical container; children stack top to bottom inside 18/16dp padding.
   */
  public static LinearLayout makeCard(Activity activity) {
    LinearLayout c = new LinearLayout(activity);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setBackground(makeRoundedBackground(activity, 0xFFFFFFFF, 16));
    c.setPadding(dpToPx(activity, 18), dpToPx(activity, 16), dpToPx(activity, 18), dpToPx(activity, 16));
    return c;
  }

  /** 联网状态行：连接中、没连上或未联网的提示；不在连接中时带「重试」按钮。 */
  public final LinearLayout makeNetworkStatus() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // ready wins over warned: while connecting, the label never shows the failure text.
    TextView label = makeText(activity,
        ShopLicense.ready ? "正在连接…"
            : ShopLicense.warned ? "没连上。请检查 Wi-Fi 或手机流量，再点「重试」"
            : "请先连上网络",
        15, (ShopLicense.warned && !ShopLicense.ready) ? 0xFFFF3B30 : 0x993C3C43, 0);
    row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    // The retry button is left out while a connection is running.
    if (!ShopLicense.ready) {
      TextView retry = makeText(activity, "重试", 16, 0xFFFFFFFF, 1);
      retry.setGravity(Gravity.CENTER);
      retry.setBackground(makeRoundedBackground(activity, 0xFF007AFF, 10));
      retry.setPadding(dp(20), dp(9), dp(20), dp(9));
      setPressEffect(retry);
      retry.setOnClickListener(new ActionClickListener(this, 2));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.leftMargin = dp(12);
      row.addView(retry, lp);
    }
    return row;
  }

  /**
   * Puts content inside a FrameLayout holder inside a ScrollView; fillViewport stretches the
   * holder to the viewport height, which is what lets short content be vertically centered.
   */
  public final ScrollView wrapScroll(ViewGroup content, boolean centerVertical) {
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    FrameLayout holder = new FrameLayout(activity);
    // A column not yet added anywhere has no layout params and fills the width; a preset width
    // would be kept.
    holder.addView(content, new FrameLayout.LayoutParams(
        content.getLayoutParams() != null ? content.getLayoutParams().width : -1, -2,
        (centerVertical ? Gravity.CENTER_VERTICAL : Gravity.TOP) | Gravity.CENTER_HORIZONTAL));
    scroll.addView(holder, new FrameLayout.LayoutParams(-1, -2));
    return scroll;
  }

  public final TextView makeTag(int fg, int bg, String s) {
    TextView t = makeText(activity, s, 12, fg, 2);
    // A 99dp radius clamps to half the height, giving a pill shape for these short tags.
    t.setBackground(makeRoundedBackground(activity, bg, 99));
    t.setPadding(dp(8), dp(3), dp(8), dp(3));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.leftMargin = dp(8);
    // Preset params so a plain addView() keeps the left margin that spaces the tag from the name.
    t.setLayoutParams(lp);
    return t;
  }

  /** 头部：品牌图标、标题与状态。 */
  public final LinearLayout makeHeader(boolean wide) {
    LinearLayout head = linearColumn();
    head.setGravity(wide ? Gravity.START : Gravity.CENTER_HORIZONTAL);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.mipmap.ic_launcher);
    logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    final float radius = dp(19);
    // The outline provider plus clipToOutline rounds the logo's corners and gives its elevation
    // shadow the same shape.
    logo.setOutlineProvider(new RoundedOutlineProvider(radius));
    logo.setClipToOutline(true);
    logo.setElevation(dp(4));
    head.addView(logo, new LinearLayout.LayoutParams(dp(84), dp(84)));
    head.addView(makeSpacerFor(10));
    head.addView(makeText(activity, "乐手看谱器", 34, 0xFF000000, 2),
        new LinearLayout.LayoutParams(-2, -2));

    head.addView(makeSpacerFor(10));
    int state = ShopLicense.getLicenseState();
    TextView status;
    if (state == 2) {
      long end = ShopLicense.getTrialEnd();
      long left = end - ShopLicense.readClockTime();
      long past = 24L * 60 * 60 * 1000;
      // Rounds the remaining time up to whole days, with at least 1. Example: 36 h left gives
      // (36+24 h - 1 ms)/24 h = 2; a time that is zero or negative still shows 1.
      int days = (int) Math.max(1, (left + past - 1) / past);
      status = makeText(activity, "免费试用剩 " + days + " 天，试用期内所有功能都能用", 20, 0x993C3C43, 0);
    } else if (state == 3) {
      status = makeText(activity, "试用已结束。开通会员，所有功能都能用", 20, 0x993C3C43, 0);
    } else if (state == 4) {
      status = makeText(activity, ShopLicense.getStatusText() + "。续费后所有功能都能用", 20, 0x993C3C43, 0);
    } else if (state == 5) {
      status = makeText(activity, "联网一次即可开始 7 天免费试用", 20, 0x993C3C43, 0);
    } else if (state == 6) {
      status = makeText(activity, ShopLicense.getStatusText() + "，" + ShopLicense.getStateHint(), 20, 0x993C3C43, 0);
    } else {
      status = makeText(activity, ShopLicense.getStatusText(), 20, 0x993C3C43, 0);
    }
    status.setGravity(wide ? Gravity.START : Gravity.CENTER_HORIZONTAL);
    head.addView(status, new LinearLayout.LayoutParams(-2, -2));
    return head;
  }

  // ====== 底层组件 ======

  public static int dpToPx(Context context, float v) {
    // Rounds to nearest; 0.5dp at density 1 gives 1 px.
    return Math.round(v * context.getResources().getDisplayMetrics().density);
  }

  // weight：0 常规，1 中粗（medium），2 粗体
  public static TextView makeText(Context context, String s, float sp, int color, int weight) {
    // The sp argument is applied as dip, so text size does not follow the system font scale.
    TextView view = new TextView(context);
    view.setText(s);
    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    view.setTextColor(color);
    view.setTypeface(weight == 2 ? Typeface.create("sans-serif", Typeface.BOLD)
        : weight == 1 ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
        : Typeface.create("sans-serif", Typeface.NORMAL));
    view.setIncludeFontPadding(false);
    // Adds 20% of the size as extra line spacing: 15 at density 2 is 30 px, so 6 px extra.
    view.setLineSpacing(dpToPx(context, sp) * 0.2f, 1f);
    return view;
  }

  /**
   * Renders one glyph from the bundled icon font as a TextView; the font is loaded once and cached
   * in iconTypeface.
   */
  public static TextView makeIcon(float sp, int codepoint, int color, Activity activity) {
    if (iconTypeface == null) {
      try {
        iconTypeface = Typeface.createFromAsset(activity.getAssets(), "mi.otf");
      } catch (Throwable e) {
        // The fallback is cached too, so a failed load is not retried and icons draw with the
        // default font.
        iconTypeface = Typeface.DEFAULT;
      }
    }
    TextView view = new TextView(activity);
    // Character.toChars also handles code points above 0xFFFF, producing a surrogate pair.
    view.setText(new String(Character.toChars(codepoint)));
    view.setTypeface(iconTypeface);
    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  public static void setPressEffect(View view) {
    view.setOnTouchListener(new PressFeedbackListener(1));
  }

  public static GradientDrawable makeRoundedBackground(Activity activity, int color, float radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dpToPx(activity, radiusDp));
    return drawable;
  }

  /**
   * Invisible 1 px wide view of the given dp height; its LinearLayout params take effect only
   * inside a LinearLayout.
   */
  public static View makeSpacer(Activity activity, float dp) {
    View view = new View(activity);
    view.setLayoutParams(new LinearLayout.LayoutParams(1, dpToPx(activity, dp)));
    return view;
  }

}
