/*
 * A toolbar entry whose behaviour is picked by the integer type. onChanged stores a boolean
 * preference under a key chosen by type. drawIcon paints one of five vector icons, and runAction
 * starts the matching operation on the given ScoreActivity. The three switches never consult each
 * other, so a type number has to mean the same entry in all of them for a toggle, its icon and its
 * action to line up. The export action sets the shared ScoreUtil.ready flag before it hands the
 * work to a background thread, and further exports are refused while that flag stays set.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.WindowManager;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.util.ArrayList;

/** 工具栏的一项：按 type 画图标、保存开关、执行对应操作 */
public final class ActionItem implements Actionable, IconDrawer, BooleanListener {
    /**
     * Selects the branch in every switch below. Values outside the listed cases fall to each
     * switch's default: type 7, for example, saves "stampNext", draws the three-line icon and
     * opens the keyboard overlay.
     */
    public final int type;

    public ActionItem(int type) { this.type = type; }

    @Override public final boolean isActive() { return false; }

    @Override
    public final void onChanged(boolean on) {
        // Types 8 to 12 each have their own key. Every other type writes "stampNext", including
        // types that are never used as toggles.
        switch (type) {
            case 8: ScoreUtil.saveBoolPref("followScroll", on); break;
            case 9: ScoreUtil.saveBoolPref("followMetro2", on); break;
            case 10: ScoreUtil.saveBoolPref("followAutoArm2", on); break;
            case 11: ScoreUtil.saveBoolPref("followAutoNext2", on); break;
            case 12: ScoreUtil.saveBoolPref("stampKey", on); break;
            default: ScoreUtil.saveBoolPref("stampNext", on); break;
        }
    }

    /**
     * size is the icon's width, and centerY is treated as the full height, since every branch
     * halves it to find the vertical middle. Colour, style, typeface and stroke settings are
     * changed on the caller's paint and are not restored, so the caller sees them after this
     * returns.
     */
    @Override public final void drawIcon(Canvas canvas, float size, float centerY, Paint paint) {
        switch (type) {
            case 2: { // 三道竖杠
                paint.setColor(-1724105661);
                float d = UiStyle.density;
                float barW = 2.2F * d;
                float barH = 15.0F * d;
                float step = d * 4.6F;
                float r = barW / 2.0F;
                // Centres the three bars. The middle bar starts at size/2 - r, so its centre is at
                // size/2, and the outer bars sit one step to either side.
                float left = size / 2.0F - step - r;
                for (int i = 0; i < 3; i++) {
                    float x = i * step + left;
                    // The top is centerY/2 - barH/2 and the bottom is centerY/2 + barH/2, so each
                    // bar is barH tall and centred on centerY/2.
                    canvas.drawRoundRect(new RectF(x, (centerY - barH) / 2.0F, x + barW, (centerY + barH) / 2.0F), r, r, paint);
                }
                break;
            }
            case 3: { // 四角取景框 + 「字」
                float d = UiStyle.density;
                float cx = size / 2.0F;
                float cy = centerY / 2.0F;
                float halfW = 11.0F * d;
                float halfH = 8.5F * d;
                float arm = 3.5F * d;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7F * d);
                Path path = new Path();
                // Each pair gives a corner's direction. At density 1 the top-left path runs from
                // (cx-7.5, cy-8.5) to the corner (cx-11, cy-8.5) and then to (cx-11, cy-5), an L
                // whose arms point inward.
                float[][] corners = {{-1.0F, -1.0F}, {1.0F, -1.0F}, {1.0F, 1.0F}, {-1.0F, 1.0F}};
                for (int i = 0; i < 4; i++) {
                    float[] corner = corners[i];
                    float sx = corner[0];
                    float x = sx * halfW + cx;
                    float y = corner[1] * halfH + cy;
                    path.moveTo(x - sx * arm, y);
                    path.lineTo(x, y);
                    path.lineTo(x, y - corner[1] * arm);
                }
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(UiStyle.boldTypeface);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(d * 12.0F);
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Subtracting the average of ascent (negative) and descent puts the glyph's
                // vertical middle on cy, not its baseline.
                canvas.drawText("\u5b57", cx, cy - (fm.ascent + fm.descent) / 2.0F, paint);
                break;
            }
            case 4: { // 蓝底白勾
                float d = UiStyle.density;
                float cx = size / 2.0F;
                float cy = centerY / 2.0F;
                paint.setColor(-16745729);
                canvas.drawCircle(cx, cy, 11.0F * d, paint);
                paint.setColor(-1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.4F * d);
                paint.setStrokeCap(Paint.Cap.ROUND);
                Path path = new Path();
                path.moveTo(cx - 5.0F * d, 0.3F * d + cy);
                path.lineTo(cx - 1.6F * d, 3.8F * d + cy);
                path.lineTo(5.2F * d + cx, cy - d * 3.6F);
                canvas.drawPath(path, paint);
                break;
            }
            case 5: { // 斜放的橡皮
                float d = UiStyle.density;
                // The outer save/restore undoes the translate and rotate. The inner pair undoes
                // only the clip, so the outline can be stroked over the clipped fill.
                canvas.save();
                float cx = size / 2.0F;
                float cy = centerY / 2.0F;
                canvas.translate(cx, cy - 1.0F * d);
                canvas.rotate(-45.0F);
                float left = -11.0F * d;
                float top = -6.5F * d;
                float right = d * 11.0F;
                float bottom = d * 6.5F;
                RectF body = new RectF(left, top, right, bottom);
                Path path = new Path();
                float radius = 2.5F * d;
                path.addRoundRect(body, radius, radius, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(path);
                paint.setStyle(Paint.Style.FILL);
                float split = d * 3.0F;
                // Fills the body from its left edge to x = 3d. The clip trims this rectangle to
                // the rounded corners, and the part to the right is left unfilled.
                canvas.drawRect(left, top, split, bottom, paint);
                canvas.restore();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8F * d);
                canvas.drawPath(path, paint);
                canvas.restore();
                paint.setStyle(Paint.Style.FILL);
                // Drawn after the outer restore, so this base bar is neither rotated nor
                // translated. It spans from cx - 3d to cx + 11d, 10.2d to 12d below cy.
                canvas.drawRoundRect(new RectF(cx - split, 10.2F * d + cy, cx + right, 12.0F * d + cy), d, d, paint);
                break;
            }
            default: { // 粗细不同的三道横线
                float d = UiStyle.density;
                // Centres a 26d-wide area. Bars run from left+2d to left+24d, because boxH doubles
                // as the right offset. Rows start 4d, 11d and 18d below top = centerY/2 - 12d,
                // with heights of 1.5d, 3d and 5.5d.
                float left = (size - 26.0F * d) / 2.0F;
                float boxH = 24.0F * d;
                float top = (centerY - boxH) / 2.0F;
                float[] thick = {1.5F, 3.0F, 5.5F};
                for (int i = 0; i < 3; i++) {
                    float y = (i * 7 + 4) * d + top;
                    RectF line = new RectF(d * 2.0F + left, y, left + boxH, thick[i] * d + y);
                    float r = thick[i] * d / 2.0F;
                    canvas.drawRoundRect(line, r, r, paint);
                }
                break;
            }
        }
    }

    /**
     * Cases 0, 1 and 15 have their own actions. Every other type opens the keyboard overlay on the
     * activity's root layout.
     */
    public final void runAction(ScoreActivity a) {
        switch (type) {
            case 0: { // 批注
                AnnotationController c = AnnotationController.sharedInstance;
                // Does nothing when no shared annotation controller exists.
                if (c != null) c.open();
                break;
            }

            case 1: { // 导出分享：渲染所有有笔迹的页并分享
                SongEntry song = a.player.activeSong();
                String ekey = song == null ? null : a.player.resolveLocalId(song);
                // A null song gives a null key, so this test also keeps song non-null below.
                // While ScoreUtil.ready is true, further taps do nothing.
                if (ekey != null && !ScoreUtil.ready) {
                    a.closeSongPanel();
                    File dir = new File(a.getCacheDir(), "share");
                    // Empties the share folder before each export, so only the new PDF remains.
                    // listFiles may return null, and that case is skipped.
                    dir.mkdirs();
                    File[] old = dir.listFiles();
                    if (old != null) for (File f : old) f.delete();
                    // The name is the title, plus a space and the key when a key is set. For
                    // example, title "Song" with key "G" gives "Song G".
                    String title = song.title + (song.key == null || song.key.isEmpty() ? "" : " " + song.key);
                    // Replaces / \ : * ? " < > |, plus newlines, with '-' and then trims. A name
                    // that ends up empty gets the fixed fallback.
                    String safe = title.replaceAll("[/\\\\:*?\"<>|\\n]", "-").trim();
                    if (safe.isEmpty()) safe = "谱";
                    File pdf2 = new File(dir, safe + ".pdf");
                    a.showToast("正在导出…");
                    ConfigImportTask done = new ConfigImportTask(a, pdf2);
                    File pageDir = a.player.pdfFile(ekey);
                    int pages = PdfPageRenderer.getPageCount(pageDir);
                    ArrayList<ListPair> items = new ArrayList<ListPair>();
                    // Page drawings are stored under "<ekey>#<index>", so page 2 of key K is
                    // "K#2". Each one is loaded and copied here, on the calling thread, before the
                    // worker starts.
                    for (int i = 0; i < pages; i++) items.add(DrawingStorage.load(ekey + "#" + i).copy());

                    // Set before the thread starts, so a second tap that arrives before the worker
                    // runs is already turned away by the check above.
                    ScoreUtil.ready = true;
                    new Thread(new BackgroundTask(pages, pageDir, items, pdf2, a, done), "ann-export").start();
                }
                break;
            }

            case 15: { // 打开面板对话框
                PianoPanelView ppv = new PianoPanelView(a);
                Dialog kb = new FullscreenDialog(a, ppv);
                kb.setContentView(ppv);
                if (kb.getWindow() != null) {
                    kb.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                // Gives the panel a way to close its own dialog.
                ppv.dismissAction = new DelayedAction2(kb, 0);
                kb.show();
                break;
            }

            default:
                KeyboardPanel.getInstance(a).ensureOverlay(a.rootLayout);
                break;
        }
    }
}
