/*
 * Holds a stroke style (type, width and color string) under a random UUID, round-trips it through
 * JSON and derives display values. Markers get display width 4 and an alpha-applied color; other
 * types get 0.5 and the plain parsed color.
 */
package unnamed;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PenStyle {

    public String uuid = UUID.randomUUID().toString();
    public String type;
    public float width;
    public String color;

    public PenStyle() {
        this.type = "pen";
        this.width = 3f;
        this.color = "#D90D0D";
    }

    public PenStyle(String type, float width, String color) {
        this.type = type;
        this.width = width;
        this.color = color;
    }

    /**
     * Missing keys fall back to the no-arg constructor's defaults, and a missing id keeps the UUID
     * generated at construction.
     */
    public static PenStyle fromJson(JSONObject obj) {
        PenStyle s = new PenStyle(obj.optString("type", "pen"), (float) obj.optDouble("width", 3), obj.optString("color", "#D90D0D"));
        s.uuid = obj.optString("id", s.uuid);
        return s;
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", uuid).put("type", type).put("width", width).put("color", color);
    }

    /**
     * The copy keeps the same uuid.
     */
    public final PenStyle copy() {
        PenStyle s = new PenStyle(type, width, color);
        s.uuid = uuid;
        return s;
    }

    public final boolean isMarker() {
        return type.equals("marker");
    }

    public final float getDisplayWidth() {
        return isMarker() ? 4f : 0.5f;
    }

    public final int getColorWithAlpha(float alpha) {
        return isMarker() ? UiStyle.withAlpha(DrawingStorage.parseColor(color), alpha) : DrawingStorage.parseColor(color);
    }

    /**
     * Compares style only and ignores uuid; color case is ignored, so "#d90d0d" matches "#D90D0D".
     */
    public final boolean sameStyle(PenStyle other) {
        return type.equals(other.type) && width == other.width && color.equalsIgnoreCase(other.color);
    }
}
