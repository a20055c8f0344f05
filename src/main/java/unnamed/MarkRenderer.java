/*
 * Draws score marks as vector shapes or centred text with one shared Paint. getMarkScale gives a
 * mark's width as a multiple of its font size. getMarkBounds uses that to build a box centred on
 * the mark's position, and drawMark fills that box with shapes chosen by the mark's text. Colour
 * is set once per mark. Each case then sets the style it needs through useStrokePaint, drawDot or
 * drawText, because the paint keeps whatever the previous primitive left in it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/** 标记(符号)的矢量绘制: 力度、反复、装饰音、圈/框数字等。
 *  所有标记都画进一个 bounds 矩形里。 */
public final class MarkRenderer {

    /** 标记名 → 显示名. */
    public static final String[][] markNames = {
        {"fermata", "延长"}, {"accent", "重音"}, {"staccato", "断奏"},
        {"tenuto", "保持"}, {"breath", "换气"}, {"repStart", "反复起"},
        {"repEnd", "反复止"}, {"segno", "Segno"}, {"coda", "Coda"},
        {"x", "切音"}, {"pp", "pp"}, {"p", "p"}, {"mp", "mp"},
        {"mf", "mf"}, {"f", "f"}, {"ff", "ff"}, {"cresc", "渐强"},
        {"decresc", "渐弱"}, {"c1", "①"}, {"c2", "②"}, {"c3", "③"},
        {"c4", "④"}, {"c5", "⑤"}, {"c6", "⑥"}, {"c7", "⑦"},
        {"b1", "1"}, {"b2", "2"}, {"b3", "3"}, {"b4", "4"},
        {"b5", "5"}, {"b6", "6"}, {"b7", "7"}, {"circle", "圈"}, {"tri", "三角"}};

    /**
     * Mutated by every draw call: colour, style, stroke width, typeface and text size all carry
     * over between marks unless a helper resets them.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public static final Typeface serifBoldItalic = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
    public static final Typeface sansBold = Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * The result multiplies the font size to give the box width, while the height stays at the
     * font size.
     */
    public static float getMarkScale(TextAnnotation mark) {
        switch (mark.text) {
        case "ff": case "mf": case "mp": case "pp":
            return 1.6f;              // 两个字母的力度记号横向放宽
        case "cresc": case "decresc":
            return 3.2f;              // 渐强渐弱: 横向拉长开口
        case "text":
            String str = mark.note;
            int visible = str.codePointCount(0, str.length());  // 按码点计字数
            // Example: a note of "Fine" has 4 code points, giving 0.95 × 4 = 3.8. An empty note
            // gives 0, which is clamped up to 0.6 so the box never collapses.
            return Math.max(0.6f, 0.95f * visible);
        case "repStart": case "repEnd":
            return 0.7f;              // 反复记号收窄
        default:
            return 1f;
        }
    }

    /** 标记占的框(以标记位置为中心, 高为字号, 宽为字号 × getMarkScale) . */
    public static RectF getMarkBounds(TextAnnotation mark) {
        // Example: fontSize 20 and text "mf" (scale 1.6) at position (100, 50) give width 32 and
        // the box (84, 40, 116, 60).
        float sizeValue = 1f * mark.fontSize;
        float markWidth = sizeValue * getMarkScale(mark);
        float cx = 1f * mark.posX, cy = 1f * mark.posY;
        return new RectF(cx - markWidth / 2f, cy - sizeValue / 2f, cx + markWidth / 2f, cy + sizeValue / 2f);
    }

    /**
     * Fills a circle of diameter d whose bounding square has its top-left at (l, t); callers
     * subtract half the diameter when they want it centred.
     */
    public void drawDot(Canvas c, float l, float t, float d) {
        paint.setStyle(Paint.Style.FILL);
        c.drawOval(new RectF(l, t, l + d, t + d), paint);
    }

    /** @param bounds 标记占的框 */
    public void drawMark(Canvas c, TextAnnotation mark, RectF bounds) {
        String col = mark.color;
        // A value starting with "#" is parsed by DrawingStorage.parseColor, "blue" and "black" map
        // to fixed colours, and any other string falls back to the last constant.
        paint.setColor(col.startsWith("#") ? DrawingStorage.parseColor(col) : col.equals("blue") ? 0xFF007AFF : col.equals("black") ? 0xFF000000 : 0xFFD90D0D);
        // sizev is the box width and sizeh its height; dot is 8% of the height and serves as both
        // stroke width and dot radius, for example 1.6 for a 20-high box.
        float sizev = bounds.width(), sizeh = bounds.height();
        float cx = bounds.centerX(), cy = bounds.centerY(), dot = sizeh * 0.08f;
        switch (mark.text) {
        case "fermata": {             // 上半圆弧加一点
            useStrokePaint(dot);
            // The arc radius is 42% of the width, with its centre 18% of the height above the
            // bottom; a 180° sweep starting at 180° draws only the upper half.
            float w = sizev * 0.42f, cw = bounds.bottom - sizeh * 0.18f;
            c.drawArc(new RectF(cx - w, cw - w, cx + w, cw + w), 180f, 180f, false, paint);
            drawDot(c, cx - dot, bounds.bottom - sizeh * 0.3f, dot * 2);
            break; }
        case "staccato":              // 实心圆点
            // The dot's diameter is 30% of the height, offset by half so it sits on the box
            // centre.
            drawDot(c, cx - (sizeh * 0.3f) / 2f, cy - (sizeh * 0.3f) / 2f, sizeh * 0.3f);
            break;
        case "tenuto": {
            paint.setStyle(Paint.Style.FILL);
            float h = dot / 2f;
            c.drawRect(bounds.left + sizev * 0.1f, cy - h, bounds.left + sizev * 0.9f, cy + h, paint);
            break; }
        case "accent": {              // >
            useStrokePaint(dot);
            Path pa = new Path();
            pa.moveTo(bounds.left + sizev * 0.1f, bounds.top + sizeh * 0.25f);
            pa.lineTo(bounds.right - sizev * 0.1f, cy);
            pa.lineTo(bounds.left + sizev * 0.1f, bounds.bottom - sizeh * 0.25f);
            c.drawPath(pa, paint);
            break; }
        case "breath":                // ’ 逗号
            drawText(c, "’", bounds, sansBold, sizeh * 1.4f);
            break;
        case "repStart": case "repEnd": { // 反复记号: 粗线、细线、两个点
            boolean start = mark.text.equals("repStart");
            // The thick bar is 18% of the width and sits on the outer edge: left for a start
            // repeat, right for an end repeat. The thin bar is 0.6 × dot wide.
            float bw = sizev * 0.18f, gap = dot * 0.6f;
            float bx = start ? bounds.left : bounds.right - bw;
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(bx, bounds.top, bx + bw, bounds.bottom, paint);
            // For a start repeat the thin bar begins 1.8 bar widths from the left edge, leaving a
            // 0.8-bar gap after the thick bar; an end repeat mirrors this from the right.
            float sx = start ? bx + bw * 1.8f : bounds.right - bw * 1.8f - gap;
            c.drawRect(sx, bounds.top, sx + gap, bounds.bottom, paint);
            // The dots go on the inner side of the thin bar, 15% of the width away from it,
            // centred at 35% and 65% of the height.
            float dx = start ? sx + gap + sizev * 0.15f : sx - sizev * 0.15f - dot * 2;
            drawDot(c, dx, bounds.top + sizeh * 0.35f - dot, dot * 2);
            drawDot(c, dx, bounds.top + sizeh * 0.65f - dot, dot * 2);
            break; }
        case "cresc": case "decresc":  // 渐强渐弱: 满宽、上下居中
            useStrokePaint(dot);
            // Each fork arm opens 42% of the height from the centre line. Crescendo has its point
            // on the left and opens right, decrescendo the reverse; both span the full width,
            // which getMarkScale makes 3.2 times the height.
            float fork = sizeh * 0.42f;
            Path h = new Path();
            if (mark.text.equals("cresc")) {
                h.moveTo(bounds.right, cy - fork); h.lineTo(bounds.left, cy); h.lineTo(bounds.right, cy + fork);
            } else {
                h.moveTo(bounds.left, cy - fork); h.lineTo(bounds.right, cy); h.lineTo(bounds.left, cy + fork);
            }
            c.drawPath(h, paint);
            break;
        case "segno": {               // 𝄋
            // Draws the letter first, then a thinner slash from bottom-left to top-right, then one
            // dot on each side of the slash.
            drawText(c, "S", bounds, serifBoldItalic, sizeh * 0.95f);
            useStrokePaint(dot * 0.8f);
            c.drawLine(bounds.left + sizev * 0.15f, bounds.bottom - sizeh * 0.1f,
                       bounds.right - sizev * 0.15f, bounds.top + sizeh * 0.1f, paint);
            float dd = dot * 2;
            drawDot(c, bounds.left + sizev * 0.12f, bounds.top + sizeh * 0.32f, dd);
            drawDot(c, bounds.right - sizev * 0.12f - dd, bounds.bottom - sizeh * 0.32f - dd, dd);
            break; }
        case "coda":                  // ⌖
            useStrokePaint(dot);
            // The oval is inset 20% horizontally and 15% vertically, while both cross lines reach
            // close to the box edges so they stick out of it.
            c.drawOval(new RectF(bounds.left + sizev * 0.2f, bounds.top + sizeh * 0.15f, bounds.right - sizev * 0.2f, bounds.bottom - sizeh * 0.15f), paint);
            c.drawLine(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, paint);
            c.drawLine(bounds.left + sizev * 0.05f, cy, bounds.right - sizev * 0.05f, cy, paint);
            break;
        case "x":                     // 切音
            drawText(c, "×", bounds, sansBold, sizeh * 1.1f);
            break;
        case "pp": case "p": case "mp": case "mf": case "f": case "ff":
            drawText(c, mark.text, bounds, serifBoldItalic, sizeh * 0.95f);
            break;                    // 力度(衬线粗斜体)
        case "text":
            drawText(c, mark.note, bounds, sansBold, sizeh * 0.82f);
            break;
        case "circle":                // ○
            useStrokePaint(dot);
            // The inset by dot keeps the stroke, which is centred on the path, from spilling past
            // the box edges.
            c.drawOval(new RectF(bounds.left + dot, bounds.top + dot, bounds.right - dot, bounds.bottom - dot), paint);
            break;
        case "tri": {                 // △
            useStrokePaint(dot);
            Path tri = new Path();
            tri.moveTo(bounds.centerX(), bounds.top + dot);
            tri.lineTo(bounds.right - dot, bounds.bottom - dot);
            tri.lineTo(bounds.left + dot, bounds.bottom - dot);
            tri.close();
            c.drawPath(tri, paint);
            break; }
        default:
            // Any two-character text starting with 'c' or 'b' ends up here and draws only its
            // second character, for example "c3" becomes a ring around "3". "circle" and "coda"
            // never arrive here because their own cases match first.
            if (mark.text.length() == 2 && mark.text.charAt(0) == 'c') {   // c1-c7 圆圈数字
                useStrokePaint(dot);
                c.drawOval(new RectF(bounds.left + dot, bounds.top + dot, bounds.right - dot, bounds.bottom - dot), paint);
                drawText(c, mark.text.substring(1), bounds, sansBold, sizeh * 0.62f);
            } else if (mark.text.length() == 2 && mark.text.charAt(0) == 'b') { // b1-b7 方框数字
                useStrokePaint(dot);
                c.drawRect(bounds.left + dot, bounds.top + dot, bounds.right - dot, bounds.bottom - dot, paint);
                drawText(c, mark.text.substring(1), bounds, sansBold, sizeh * 0.66f);
            } else {
                drawText(c, mark.text, bounds, sansBold, sizeh * 0.8f);       // 其他标记名直接写出
            }
            break;
        }
    }

    /**
     * Butt caps and miter joins keep the accent's tip and the triangle's corners sharp instead of
     * rounded.
     */
    public void useStrokePaint(float w) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(w);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    public void drawText(Canvas c, String str, RectF bounds, Typeface tf, float size) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // With centre alignment, x is the box centre. The baseline is moved by minus half of
        // (ascent + descent) so the glyph box is centred vertically. Example: ascent -15 and
        // descent 4 put the baseline 5.5 below centreY.
        c.drawText(str, bounds.centerX(), bounds.centerY() - (fm.ascent + fm.descent) / 2f, paint);
    }
}
