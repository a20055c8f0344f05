/*
 * Stores per-page drawing annotations, freehand strokes and placed text items, as one JSON file
 * per score page, and keeps each loaded page in a static cache. load splits a "score#page" key,
 * finds the file through pageFile, fills a ListPair through parseJson and caches the result, even
 * an empty one when the file is missing or unreadable. toJson writes the same layout that
 * parseJson reads back, so the two must change together. Numbers pass through formatFloat, which
 * keeps at most one decimal place.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DrawingStorage {
    /**
     * Must be set before pageFile builds a path.
     */
    public static File baseDir;
    /**
     * Maps a load key to its ListPair; nothing here removes entries, so load keeps returning the
     * same instance, and callers that change its lists change the cached copy.
     */
    public static final HashMap cache = new HashMap();
    /**
     * Builds "<scoreKey>_p<pageIndex>.json" under baseDir; for example, score "abc" and page 2
     * give abc_p2.json.
     */
    public static File pageFile(int pageIndex, String scoreKey) {
        return new File(baseDir, scoreKey + "_p" + pageIndex + ".json");
    }
    public static String toJson(ListPair annotations) {
        StringBuilder result = new StringBuilder(4096);
        // The version marker comes first, then the strokes array, then the items array.
        result.append("{\"v\":1,\"strokes\":[");
        for (int i = 0; i < annotations.first.size(); i++) {
            Stroke stroke = (Stroke) annotations.first.get(i);
            if (i > 0) {
                result.append(',');
            }
            // The color keeps only its low 24 bits as uppercase #RRGGBB, so alpha is dropped and
            // parseColor makes it opaque again on load. Points follow as a flat list of pointCount
            // numbers.
            result.append("{\"t\":\"").append(stroke.toolName).append("\",\"c\":\"")
                    .append(String.format(Locale.US, "#%06X", stroke.color & 0xFFFFFF)).append("\",\"w\":")
                    .append(formatFloat(stroke.strokeWidth)).append(",\"p\":[");
            for (int j = 0; j < stroke.pointCount; j++) {
                if (j > 0) {
                    result.append(',');
                }
                result.append(formatFloat(stroke.points[j]));
            }
            result.append("]}");
        }
        result.append("],\"items\":[");
        for (int i = 0; i < annotations.second.size(); i++) {
            TextAnnotation annotation = (TextAnnotation) annotations.second.get(i);
            if (i > 0) {
                result.append(',');
            }
            // The names cross over: the text field goes under "kind" and note goes under "text",
            // and parseJson reads them back the same way. quote adds the quotes and escapes each
            // string.
            result.append("{\"id\":").append(JSONObject.quote(annotation.id)).append(",\"kind\":")
                    .append(JSONObject.quote(annotation.text)).append(",\"text\":")
                    .append(JSONObject.quote(annotation.note)).append(",\"x\":").append(formatFloat(annotation.posX))
                    .append(",\"y\":").append(formatFloat(annotation.posY)).append(",\"size\":")
                    .append(formatFloat(annotation.fontSize)).append(",\"color\":")
                    .append(JSONObject.quote(annotation.color)).append('}');
        }
        return result.append("]}").toString();
    }
    public static String formatFloat(float value) {
        // NaN and infinities become 0 so the output stays valid JSON.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "0";
        }
        // Rounds to one decimal place and drops ".0" on whole values: 2.96 gives round(29.6)=30,
        // then 3.0, written "3"; 2.34 gives 23, then 2.3, written "2.3". Locale.US keeps the point
        // as the decimal separator.
        float rounded = Math.round(value * 10f) / 10f;
        long asLong = (long) rounded;
        return (rounded == asLong ? Long.toString(asLong) : String.format(Locale.US, "%.1f", rounded));
    }
    public static ListPair load(String key) {
        HashMap cacheMap = cache;
        ListPair cached = (ListPair) cacheMap.get(key);
        if (cached != null) {
            return cached;
        }
        ListPair result = new ListPair();
        // Splits at the last '#', so the score part may itself contain '#'. With no '#', substring
        // throws, the catch swallows it and an empty page is cached.
        int underscoreIndex = key.lastIndexOf('#');
        try {
            String scoreKey = key.substring(0, underscoreIndex);
            int pageIndex = Integer.parseInt(key.substring(underscoreIndex + 1));
            File file = pageFile(pageIndex, scoreKey);
            if (file.exists()) {
                // A read or parse failure can leave result empty or partly filled, for example
                // strokes added before a bad item, and it is still cached below.
                parseJson(new String(ScoreSession.readFile(file), "UTF-8"), result);
            }
        } catch (Throwable t) {
        }
        // Empty results are cached too, so a missing file is checked only once per key.
        cacheMap.put(key, result);
        return result;
    }
    public static void parseJson(
            String json,
            ListPair annotations)
            throws JSONException {
        JSONObject obj = new JSONObject(json);
        JSONArray strokes = obj.optJSONArray("strokes");
        // A missing "strokes" array is treated as empty.
        for (int idx = 0; strokes != null && idx < strokes.length(); idx++) {
            JSONObject strokeObj = strokes.getJSONObject(idx);
            JSONArray pts = strokeObj.optJSONArray("p");
            // A stroke with fewer than two numbers, less than one point, is skipped.
            if (pts == null || pts.length() < 2) {
                continue;
            }
            Stroke stroke = new Stroke();
            stroke.toolName = strokeObj.optString("t", "pen");
            stroke.color = parseColor(strokeObj.optString("c", "#D90D0D"));
            stroke.strokeWidth = (float) strokeObj.optDouble("w", 3.0);
            // An odd count is cut to even so numbers stay in pairs: 5 numbers keep 4.
            stroke.pointCount = pts.length() / 2 * 2;
            stroke.points = new float[stroke.pointCount];
            for (int i = 0; i < stroke.pointCount; i++) {
                stroke.points[i] = (float) pts.getDouble(i);
            }
            annotations.first.add(stroke);
        }
        JSONArray items = obj.optJSONArray("items");
        for (int idx = 0; items != null && idx < items.length(); idx++) {
            JSONObject itemObj = items.getJSONObject(idx);
            TextAnnotation textAnn = new TextAnnotation();
            // A missing id keeps the value the TextAnnotation constructor set.
            textAnn.id = itemObj.optString("id", textAnn.id);
            textAnn.text = itemObj.optString("kind", "text");
            textAnn.note = itemObj.optString("text", "");
            textAnn.color = itemObj.optString("color", "red");
            textAnn.posX = (float) itemObj.optDouble("x", 0.0);
            textAnn.posY = (float) itemObj.optDouble("y", 0.0);
            textAnn.fontSize = (float) itemObj.optDouble("size", 40.0);
            annotations.second.add(textAnn);
        }
    }
    public static int parseColor(String hex) {
        try {
            // Accepts the value with or without '#'; three digits expand by doubling each one, so
            // "#0F8" becomes "00FF88".
            String clean = hex.trim().replace("#", "");
            if (clean.length() == 3) {
                clean =
                        ""
                                + clean.charAt(0)
                                + clean.charAt(0)
                                + clean.charAt(1)
                                + clean.charAt(1)
                                + clean.charAt(2)
                                + clean.charAt(2);
            }
            // Alpha is forced to opaque: "00FF88" gives 0xFF00FF88.
            return 0xFF000000 | (int) Long.parseLong(clean, 16);
        } catch (Throwable t) {
            // Any parse error, including null or non-hex input, returns this fixed fallback color.
            return 0xFFD90D0D;
        }
    }
}
