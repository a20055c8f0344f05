/*
 * Holds the upper and lower keyboard settings plus a single-keyboard flag and serializes them to
 * JSON. A new config is version 2, single-keyboard, with both keyboards set to the other model.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PianoConfig {

    public DeviceConfig upperKeyboard;
    public DeviceConfig lowerKeyboard;
    public boolean isSingle;
    public int version;

    public PianoConfig() {
        this.version = 2;
        this.upperKeyboard = new DeviceConfig("上琴", KeyboardModel.other, false);
        this.lowerKeyboard = new DeviceConfig("下琴", KeyboardModel.other, false);
        this.isSingle = true;
    }

    public final String toJson() {
        // LinkedHashMap keeps insertion order, so the JSON always lists ver, upper, lower, single.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("ver", version);
        payload.put("upper", upperKeyboard.toMap());
        payload.put("lower", lowerKeyboard.toMap());
        payload.put("single", isSingle);
        StringBuilder result = new StringBuilder();
        ScoreUtil.appendJsonValue(result, payload, 0);
        return result.toString();
    }

    /**
     * Keyboard indexes in use: only 0 in single mode, 0 and 1 otherwise.
     */
    public final int[] getIndexes() {
        return isSingle ? new int[] { 0 } : new int[] { 0, 1 };
    }
}
