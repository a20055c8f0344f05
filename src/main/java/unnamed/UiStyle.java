/*
 * Shared static styling helpers for building views in code: typefaces, a pixel density used for
 * every dp and sp conversion, color math, factories for dividers, spacers, icons, icon rows, text
 * views and rounded backgrounds, haptic feedback, and a table from icon names to glyph codepoints.
 * Sizes become pixels by multiplying with density, so density must be assigned before views are
 * built if the default of 2 is not wanted. prefs is null until assigned, and EventTask writes to
 * it directly.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public abstract class UiStyle {
	public static SharedPreferences prefs;

	/**
	 * When set, PreviewLoader builds its panel with land true only if the root layout is narrower
	 * than it is tall.
	 */
	public static boolean landscapeMode;

	/**
	 * Style 0 is Typeface.NORMAL and 1 is Typeface.BOLD; createTextView picks among these three.
	 */
	public static final Typeface regularTypeface = Typeface.create("sans-serif", 0);
	public static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", 0);
	public static final Typeface boldTypeface = Typeface.create("sans-serif", 1);
	/**
	 * Pixels per dp; dp, text sizes, corner radii and strokes all scale by it.
	 */
	public static float density = 2;
	public static Typeface iconTypeface;

	/**
	 * Replaces the alpha byte and keeps RGB; alphaRatio is not clamped, so it must lie in 0..1.
	 * Example: 0.5 gives round(127.5) = 128, turning 0xFF123456 into 0x80123456.
	 */
	public static int withAlpha(int color, float alphaRatio) {
		int alpha = Math.round(255 * alphaRatio);
		return (color & 0xFFFFFF) | (alpha << 24);
	}

	/**
	 * Interpolates each ARGB channel linearly; ratio 0 returns color1 and 1 returns color2.
	 * Example: 0xFF000000 and 0xFFFFFFFF at 0.5 give 0xFF808080, since round(127.5) = 128.
	 */
	public static int blendColors(int color1, int color2, float ratio) {
		// The unsigned shift keeps alpha in 0..255 for colors whose top bit is set.
		int a1 = color1 >>> 24, r1 = (color1 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, b1 = color1 & 0xFF;
		int a2 = color2 >>> 24, r2 = (color2 >> 16) & 0xFF, g2 = (color2 >> 8) & 0xFF, b2 = color2 & 0xFF;
		int a = Math.round(a1 + (a2 - a1) * ratio);
		int r = Math.round(r1 + (r2 - r1) * ratio);
		int g = Math.round(g1 + (g2 - g1) * ratio);
		int b = Math.round(b1 + (b2 - b1) * ratio);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * 创建一条横向分隔线。厚度取 0.5 dp（至少 1 px）。
	 */
	public static View createDivider(Context context) {
		View divider = new View(context);
		divider.setBackgroundColor(0x4A3C3C43);
		int h = Math.max(1, Math.round(0.5f * density));
		divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
		return divider;
	}

	/**
	 * 短促的触感反馈。force=true 走 LONG_PRESS，false 走 KEYBOARD_TAP；忽略系统的触感开关。
	 */
	public static void performHaptic(View view, boolean force) {
		int feedbackConstant = force ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.KEYBOARD_TAP;
		int flags = HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING;
		view.performHapticFeedback(feedbackConstant, flags);
	}

	// 尺寸放大 1.3 倍的图标
	public static ImageView createLargeIcon(Context context, String icon, int color, float sizeDp) {
		return createIcon(context, icon, color, sizeDp * 1.3f);
	}

	/**
	 * 创建一个图标视图，宽高都是 sizeDp。
	 */
	public static ImageView createIcon(Context context, String icon, int color, float sizeDp) {
		ImageView iv = new ImageView(context);
		IconDrawable drawable = new IconDrawable(icon, sizeDp, color);
		iv.setImageDrawable(drawable);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
		return iv;
	}

	/**
	 * 创建一个水平行：图标在前、文字在后，带按压反馈。
	 *
	 * @param iconText 最前面的图标，可以为 null
	 * @param label    图标后的文字，可以为 null
	 */
	public static LinearLayout createIconRow(Context context, String iconText, String label, int iconColor, float textSizeSp) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		if (iconText != null) {
			// The icon takes textSizeSp as dp and scales it by 1.3, so a 15 sp row gets a 19.5 dp
			// icon.
			ImageView icon = createLargeIcon(context, iconText, iconColor, textSizeSp);
			row.addView(icon);
		}
		if (label != null) {
			TextView text = createTextView(context, label, textSizeSp, iconColor, 0);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The 5 dp gap is added only when an icon precedes the text.
			if (iconText != null) {
				lp.leftMargin = dp(5);
			}
			row.addView(text, lp);
		}
		row.setClickable(true);
		setPressFeedback(row);
		return row;
	}

	// 给 View 加上按压反馈
	public static void setPressFeedback(View view) {
		// setOnTouchListener replaces any touch listener the view already had.
		view.setOnTouchListener(new PressFeedbackListener(2));
	}

	// ===== Helpers =====

	public static int dp(float value) {
		// Rounds to the nearest pixel: dp(5) at density 2.75 is 13.75, giving 14.
		return Math.round(value * density);
	}

	/**
	 * 创建一个纯色圆角 GradientDrawable。
	 */
	public static GradientDrawable createRoundedBackground(int color, float radiusDp) {
		GradientDrawable gradient = new GradientDrawable();
		gradient.setColor(color);
		gradient.setCornerRadius(radiusDp * density);
		return gradient;
	}

	public static GradientDrawable createStrokedBackground(int fillColor, float radiusDp,
														   int strokeColor, float strokeDp) {
		GradientDrawable gradient = createRoundedBackground(fillColor, radiusDp);
		// The stroke is at least 1 px, so a 0.3 dp stroke at density 2 (0.6 px) still draws 1 px.
		int strokePx = Math.max(1, Math.round(strokeDp * density));
		gradient.setStroke(strokePx, strokeColor);
		return gradient;
	}

	public static View createSpacer(Context context) {
		View spacer = new View(context);
		// Zero width with weight 1 makes the spacer take the remaining width of a horizontal
		// LinearLayout.
		spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
		return spacer;
	}

	// ===== TextView helper =====

	/**
	 * 创建 TextView。style：0 常规，1 中粗，2 粗体。行间距为字号的 0.18 倍。
	 */
	public static TextView createTextView(Context context, String text, float sizeSp, int color, int style) {
		TextView tv = new TextView(context);
		tv.setText(text);
		// The size is set in pixels from density alone, so the system font scale is not applied;
		// 16 sp at density 2 gives 32 px and 5.76 px of extra line spacing.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSp * density);
		tv.setTextColor(color);
		Typeface tf;
		switch (style) {
			case 1:
				tf = mediumTypeface;
				break;
			case 2:
				tf = boldTypeface;
				break;
			// Any style other than 1 or 2 falls back to the regular typeface.
			default:
				tf = regularTypeface;
		}
		tv.setTypeface(tf);
		tv.setIncludeFontPadding(false);
		// 行间距 = 0.18 * textSize
		tv.setLineSpacing(sizeSp * density * 0.18f, 1.0f);
		return tv;
	}

	// 给图标染色：IconDrawable 直接改画笔颜色，其他图片用颜色滤镜
	public static void tintIcon(ImageView iv, int color) {
		if (iv.getDrawable() instanceof IconDrawable) {
			IconDrawable d = (IconDrawable) iv.getDrawable();
			d.paint.setColor(color);
			d.invalidateSelf();
		} else {
			iv.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		}
	}

	// 图标名到字形 codepoint 的映射
	public static final HashMap<String, Integer> iconCodepoints = new HashMap<>();

	static {
		// The string is read as name/hex pairs; several names share one codepoint as aliases
		// (search and magnifyingglass both map to e8b6), and a name listed twice keeps the later
		// value.
		String[] codes = "search e8b6 close e5cd cancel e5c9 add e145 add_circle e147 add_circle_outline e148 remove e15b chevron_left e5cb chevron_right e5cc expand_more e5cf expand_circle_down e7cd settings e8b8 drag_handle e25d format_list_numbered e242 queue_music e03d music_note e405 library_music e030 history e889 delete e872 ios_share e6b8 share e80d check e5ca image e3f4 photo_library e413 edit e3c9 draw e746 folder e2c7 folder_open e2c8 file_download e2c4 save_alt e171 cloud e2bd piano e521 tune e429 help_outline e8fd privacy_tip f0dc mail e158 workspace_premium e7af more_horiz eae1 pending ef64 touch_app e913 sell f05b description e873 article ef42 menu_book ea19 library_books e02f timer e425 speed e9e4 info e88e layers e53b content_paste f098 playlist_play e05f playlist_add e03b group e7ef av_timer e01b swap_vert e8d5 notes e26c play_arrow e037 delete_sweep e16c drive_file_rename_outline e9a2 collections_bookmark e431 zoom_in e8ff swap_horiz e8d4 warning e002 error_outline e001 visibility_off e8f5 lightbulb e0f0 keyboard e312 usb e1e0 mic e029 check_circle e86c radio_button_unchecked e836 arrow_upward e5d8 arrow_downward e5db more_vert e5d4 star e838 bookmark e866 magnifyingglass e8b6 xmark.circle.fill e5c9 plus e145 plus.circle.fill e147 plus.circle e148 chevron.left e5cb chevron.right e5cc chevron.down.circle.fill e7cd gearshape e8b8 line.3.horizontal e25d list.number e242 music.note.list e03d music.note e405 music.mic e029 clock.arrow.circlepath e889 trash e872 square.and.arrow.up e6b8 checkmark e5ca photo.on.rectangle e413 pencil.tip.crop.circle e746 metronome e425 number.square e312 books.vertical e02f ellipsis.circle ef64 folder e2c7 square.and.arrow.down e171 pianokeys e521 crown e7af questionmark.circle e8fd hand.raised f0dc envelope e158 hand.tap e913 tag f05b doc.plaintext e873 square.stack.3d.up e53b icloud e2bd person.2 e7ef text.line.first.and.arrowtriangle.forward e05f".split(" ");
		// The condition i + 1 < length skips a trailing name without a code; a code that is not
		// valid hex would throw during class initialization.
		for (int i = 0; i + 1 < codes.length; i += 2) {
			iconCodepoints.put(codes[i], Integer.parseInt(codes[i + 1], 16));
		}
	}
}
