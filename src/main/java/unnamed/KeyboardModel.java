/*
 * Maps a keyboard's device name to a supported model and brand, and carries per-model text for the
 * picker UI. detect upper-cases the name and tries the MODX/MONTAGE M pattern first, then plain
 * MODX or MONTAGE, then keyword substrings of eight other models in a fixed order. brandOf takes
 * the brand of whatever detect finds and otherwise falls back to maker words in the name.
 * brandLabels and brandGroups group the models for display.
 */
package unnamed;

import java.util.regex.Pattern;

public enum KeyboardModel {
    yamahaM("MODX M / \u8499\u592a\u5947 MONTAGE M", "MODX M",
            "\u6362\u97f3\u8272\u3001\u573a\u666f\u3001\u6574\u673a\u97f3\u91cf\uff0c\u80fd\u4ece\u7434\u91cc\u8bfb Live Set \u540d\u5b57",
            "yamaha", "MODX", "MONTAGE"),
    yamaha("MODX / MODX+ / \u8499\u592a\u5947 MONTAGE", "MODX",
            "\u672a\u5b9e\u6d4b \u00b7 \u6362\u97f3\u8272\u3001\u573a\u666f\u3001\u97f3\u91cf", "yamaha", "MODX",
            "MONTAGE"),
    psr("PSR-SX900/920\uff08SX700/720 \u4e5f\u884c\uff09", "PSR-SX",
            "\u6362\u97f3\u8272\u3001\u6bcf\u8def\u97f3\u91cf\u3001\u4f34\u594f\u8c03\u97f3\u53f0\u3001\u51fa\u5382\u97f3\u8272\u8868",
            "yamaha", "PSR"),
    genos("Genos / Genos2", "Genos",
            "\u672a\u5b9e\u6d4b \u00b7 \u6362\u97f3\u8272\u3001\u6bcf\u8def\u97f3\u91cf\uff08\u6307\u4ee4\u540c PSR\uff09",
            "yamaha", "GENOS"),
    cvp("Clavinova CVP \u7cfb\u5217", "CVP",
            "\u672a\u5b9e\u6d4b \u00b7 \u6362\u97f3\u8272\u3001\u6bcf\u8def\u97f3\u91cf\uff08\u6307\u4ee4\u540c PSR\uff09",
            "yamaha", "CVP", "CLAVINOVA"),
    pa("Korg Pa1000/Pa700\uff08Pa4X/Pa5X \u4e5f\u884c\uff09", "Korg Pa",
            "\u6362\u97f3\u8272\u3001\u6574\u7ec4\u8c03\u7528\u3001\u6bcf\u8def\u97f3\u91cf\u3001\u4f34\u594f\u8c03\u97f3\u53f0",
            "korg", "PA1000", "PA700", "PA4X", "PA5X", "PA 1000", "PA 700", "PA300", "PA600", "PA900", "PA3X"),
    kronos("Korg Kronos / Nautilus", "Kronos", "\u672a\u5b9e\u6d4b \u00b7 \u6362 Program / Combi\u3001\u97f3\u91cf",
            "korg", "KRONOS", "NAUTILUS"),
    fantom("\u7f57\u5170 Fantom / FA-06/07/08", "Fantom/FA",
            "\u672a\u5b9e\u6d4b \u00b7 \u6362\u97f3\u8272\u3001\u97f3\u91cf", "roland", "FANTOM", "FA-06", "FA-07",
            "FA-08", "FA06", "FA07", "FA08"),
    bk("\u7f57\u5170 BK \u7cfb\u5217 / E-A7", "\u7f57\u5170 BK",
            "\u672a\u5b9e\u6d4b \u00b7 \u6362\u97f3\u8272\u3001\u97f3\u91cf", "roland", "BK-3", "BK-5", "BK-7", "BK-9",
            "BK3", "BK5", "BK7", "BK9", "E-A7", "EA-7", "EA7"),
    casio("\u5361\u897f\u6b27 Casio\uff08\u901a\u7528\uff09", "\u5361\u897f\u6b27",
            "\u672a\u5b9e\u6d4b \u00b7 \u6362\u97f3\u8272\u3001\u97f3\u91cf", "casio", "CASIO", "CT-X", "MZ-X"),
    /**
     * Passes only four arguments, so brand is null and keywords is an empty array; detect never
     * returns this constant.
     */
    other("\u5176\u4ed6\u7434\uff08\u901a\u7528 Bank + \u97f3\u8272\u53f7\uff09", "\u5176\u4ed6",
            "\u901a\u7528 Bank + \u97f3\u8272\u53f7\uff0c\u7434\u8bf4\u660e\u4e66\u91cc\u67e5\u53f7\u7801", null);

    public static final String[] brandLabels = {"雅马哈合成器", "雅马哈编曲键盘 / 数码钢琴", "Korg", "罗兰 Roland", "卡西欧 Casio", "其他"};
    /**
     * Parallel to brandLabels: group i is shown under label i, and both arrays hold six entries.
     */
    public static final KeyboardModel[][] brandGroups = {new KeyboardModel[]{yamahaM, yamaha}, new KeyboardModel[]{psr, genos, cvp}, new KeyboardModel[]{pa, kronos}, new KeyboardModel[]{fantom, bk}, new KeyboardModel[]{casio}, new KeyboardModel[]{other}};
    /**
     * Applied to the upper-cased name: it matches "MODX M" or "MONTAGE M8" but not "MODX MIDI",
     * since the M must be followed by a digit or a word boundary.
     */
    public static final Pattern modelMPattern = Pattern.compile("\\b(MODX|MONTAGE) ?M(\\d|\\b)");
    public final String label;
    public final String shortName;
    public final String description;
    public final String brand;
    /**
     * Upper-case substrings that detect looks for, so they must stay upper case; detect never
     * reads the keywords of yamahaM or yamaha.
     */
    public final String[] keywords;

    KeyboardModel(String label, String shortName, String description, String brand, String... keywords) {
        this.label = label;
        this.shortName = shortName;
        this.description = description;
        this.brand = brand;
        this.keywords = keywords;
    }

    public static String brandOf(String name) {
        KeyboardModel model = detect(name);
        if (model != null) {
            String modelBrand = model.brand;
            if (modelBrand != null) {
                return modelBrand;
            }
        }
        // Fallback used when detect finds nothing or returns a model without a brand. KORG is
        // tested first, so a name holding both KORG and YAMAHA yields korg.
        String upper = name.toUpperCase();
        if (upper.contains("KORG")) {
            return "korg";
        }
        // Any of these four words returns yamaha; ROLAND and CASIO are checked only when none of
        // them appears, and every other name becomes other.
        if (!upper.contains("YAMAHA") && !upper.contains("DIGITAL KEYBOARD") && !upper.contains("DIGITAL WORKSTATION")
                && !upper.contains("CLAVINOVA")) {
            if (upper.contains("ROLAND")) {
                return "roland";
            }
            if (upper.contains("CASIO")) {
                return "casio";
            }
            return "other";
        }
        return "yamaha";
    }

    public static KeyboardModel detect(String name) {
        String upper = name.toUpperCase();
        if (modelMPattern.matcher(upper).find()) {
            return yamahaM;
        }
        // A MODX or MONTAGE name that missed the M pattern skips this block and returns yamaha.
        if (!upper.contains("MODX") && !upper.contains("MONTAGE")) {
            // The order settles overlaps: a name holding both CVP and CASIO returns cvp, because
            // cvp's keywords are tried first. The loop bound 8 is this array's length.
            KeyboardModel[] candidates = {psr, genos, cvp, pa, kronos, fantom, bk, casio};
            for (int i = 0; i < 8; i++) {
                KeyboardModel candidate = candidates[i];
                for (String keyword : candidate.keywords) {
                    if (upper.contains(keyword)) {
                        return candidate;
                    }
                }
            }
            // Returns null rather than other when no keyword matches.
            return null;
        }
        return yamaha;
    }

    public final boolean isRolandOrCasio() {
        // True for four models: kronos, fantom, bk and casio.
        return this == kronos || this == fantom || this == bk || this == casio;
    }

    public final boolean isYamaha() {
        return this == yamahaM || this == yamaha;
    }

    public final boolean isPsrFamily() {
        return this == psr || this == genos || this == cvp;
    }
}
