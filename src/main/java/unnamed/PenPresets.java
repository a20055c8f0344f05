/*
 * Keeps the shared pen state: the preset list, the current pen, the eraser flag and a change
 * callback. selectTool, setWidth and removePreset each end in savePresets. savePresets copies
 * currentPen back over its preset by uuid, writes both as JSON under "penCur" and "penPresets",
 * and then runs onChange.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public abstract class PenPresets {
	public static final String[] PEN_COLORS = new String[]{"#D90D0D", "#0A60FF", "#000000", "#1E9E3A", "#FF8A00", "#8E44AD", "#FFD60A"};

	public static final ArrayList<PenStyle> presets = new ArrayList<>();

	/**
	 * Must be non-null before savePresets, selectTool, setWidth, createWidthSlider or formatWidth
	 * run, since each of them dereferences it.
	 */
	public static PenStyle currentPen;

	public static PendingFlushTask onChange;

	public static boolean eraserOn;

	public static LinearLayout createColumn(ScoreActivity activity, float padding) {
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		int p = UiStyle.dp(padding);
		column.setPadding(p, p, p, p);
		return column;
	}

	public static void savePresets() {
		for (int i = 0; i < presets.size(); i++) {
			if (presets.get(i).uuid.equals(currentPen.uuid)) {
				// A copy is stored, so later edits to currentPen leave the preset unchanged until
				// the next save.
				presets.set(i, currentPen.copy());
			}
		}

		JSONArray arr;
		try {
			arr = new JSONArray();

			for (PenStyle p : presets) arr.put(p.toJson());

			// JSON failures are swallowed, and onChange still runs afterwards.
			UiStyle.prefs.edit().putString("penCur", currentPen.toJson().toString()).putString("penPresets", arr.toString()).apply();
		} catch (Throwable ignored) {
		}

		if (onChange != null) onChange.run();

	}

	public static void addDefaultPresets() {
		// Appends to whatever the list already holds.
		presets.add(new PenStyle("pen", 2.0F, "#D90D0D"));
		presets.add(new PenStyle("pen", 4.0F, "#0A60FF"));
		presets.add(new PenStyle("pen", 4.0F, "#000000"));
		presets.add(new PenStyle("marker", 18.0F, "#FFD60A"));
	}

	public static LinearLayout.LayoutParams marginParams(int width, int height, float topMargin) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.topMargin = UiStyle.dp(topMargin);
		return lp;
	}

	public static void removePreset(PenStyle target) {
		// Walks backwards so that removing an entry does not skip the next one; every preset with
		// the matching uuid is removed.
		for (int i = presets.size() - 1; i >= 0; --i) {
			if (presets.get(i).uuid.equals(target.uuid)) {
				presets.remove(i);
			}
		}

		savePresets();
	}

	public static String currentToolKey() {
		if (eraserOn) {
			return "eraser";
		}

		// Only the first six presets have toolbar slots; a pen that matches none of them is
		// reported as "settings".
		int maxSlots = Math.min(6, presets.size());
		for (int i = 0; i < maxSlots; i++) {
			if (presets.get(i).uuid.equals(currentPen.uuid)) return "pen" + i;
		}
		// Fallback: a preset with the same style
		for (int i = 0; i < maxSlots; i++) {
			if (presets.get(i).sameStyle(currentPen)) return "pen" + i;
		}
		return "settings";
	}

	public static void selectTool(String type) {
		PenStyle s = currentPen;
		s.type = type;
		// Widths are pulled into the new tool's range: a 4.0 pen that becomes a marker gets 18.0,
		// and a 30.0 marker that becomes a pen gets 4.0.
		if (type.equals("marker") && s.width < 8.0F) s.width = 18.0F;
		if (!type.equals("marker") && s.width > 20.0F) s.width = 4.0F;
		eraserOn = false;
		savePresets();
	}

	public static void setWidth(float width) {
		// Clamped between getDisplayWidth and 40 for markers or 20 for other pens, then rounded to
		// one decimal, so a pen set to 25.37 becomes 20.0.
		float m = Math.max(currentPen.getDisplayWidth(), Math.min(currentPen.isMarker() ? 40.0F : 20.0F, width));
		float r = Math.round(m * 10.0F) / 10.0F;
		currentPen.width = r;
		eraserOn = false;
		savePresets();
	}

	public static SeekBar createWidthSlider(ScoreActivity activity, LabelUpdater labelUpdater) {
		SeekBar bar = new SeekBar(activity);
		bar.setMax(1000);
		int blue = 0xFF007AFF;
		bar.setProgressTintList(ColorStateList.valueOf(blue));
		bar.setThumbTintList(ColorStateList.valueOf(blue));
		float min = currentPen.getDisplayWidth();
		float max = currentPen.isMarker() ? 40.0F : 20.0F;
		float range = max - min;
		// Progress is the width's share of the min..max span on a 0..1000 scale; if
		// getDisplayWidth is 1, a pen of width 4 gives 3/19 of 1000, rounded to 158.
		float t = (currentPen.width - min) / range;
		bar.setProgress(Math.round(t * 1000.0F));
		bar.setOnSeekBarChangeListener(new ProgressSeekListener(labelUpdater));
		return bar;
	}

	public static String formatWidth() {
		// Locale.US keeps a dot as the decimal separator whatever the device locale.
		return String.format(Locale.US, "%.1f", currentPen.width);
	}
}
