/*
 * Holds one keyboard's settings: channel, device, port, scene and volume options, three part
 * lists, a program remap table and a list of tones. It converts them to and from a plain map.
 * fromMap and toMap use the same short keys, so a config written by toMap reads back with the same
 * values. Each lookup in fromMap passes the same default as the matching field initializer. The
 * tone list feeds categories and findTone, learnMap feeds remapProgram, and defaultTones picks
 * either saved style parts or built-in ones for the model.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceConfig {
    public String title;
    public KeyboardModel model;
    public boolean picked;

    /**
     * These defaults match the fallbacks fromMap passes, so a new config and one read from a map
     * missing these keys agree on them.
     */
    public int channel = 1;
    public String device = "";
    public int port = 0;
    public boolean showScenes = true;
    public int sceneCount = 8;
    public int sceneCc = 0x5c;
    public boolean showVolume = true;
    public int volume = 100;

    /**
     * tracks and psrTracks start with four parts each; styleTracks starts empty and is checked by
     * defaultTones.
     */
    public ArrayList<PartCount> tracks;
    public ArrayList<PartCount> psrTracks;
    public List<PartCount> styleTracks;

    public int ctlChannel = 16;
    /**
     * Pairs of the form from=to, separated by spaces or by ASCII or full-width commas, and read by
     * remapProgram.
     */
    public String learnMap = "";
    public ArrayList<Marker> tones;
    public String curCategory;
    /**
     * null means no current tone, and toMap then leaves out the cur key.
     */
    public String curId;
    public int curScene;

    public DeviceConfig(String title, KeyboardModel model, boolean picked) {
        PartCount[] defaultTracks = new PartCount[]{
                new PartCount("u1", "Upper 1", 1, true),
                new PartCount("u2", "Upper 2", 2, true),
                new PartCount("u3", "Upper 3", 3, true),
                new PartCount("lo", "Lower", 4, true)
        };
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that would
        // reject adds and removes.
        tracks = new ArrayList(Arrays.asList(defaultTracks));
        PartCount[] defaultPsrTracks = new PartCount[]{
                new PartCount("r1", "Right 1", 1, true),
                new PartCount("r2", "Right 2", 2, true),
                new PartCount("r3", "Right 3", 3, true),
                new PartCount("le", "Left", 4, true)
        };
        psrTracks = new ArrayList(Arrays.asList(defaultPsrTracks));
        styleTracks = new ArrayList();
        tones = new ArrayList();
        curCategory = "";
        curId = null;
        curScene = -1;
        this.title = title;
        this.model = model;
        this.picked = picked;
    }

    /**
     * Returns null for anything that is not a Map. Otherwise it starts from the constructor
     * defaults and overwrites each field from its short key.
     */
    public static DeviceConfig fromMap(Object obj) {
        if (!(obj instanceof Map)) {
            return null;
        }
        Map map = (Map) obj;
        String title = ScoreUtil.getStringOr(map, "title", "琴");
        String modelName = ScoreUtil.getStringOr(map, "model", "other");
        KeyboardModel model;
        // An unknown model name makes valueOf throw, so the config falls back to
        // KeyboardModel.other instead of failing.
        try {
            model = (KeyboardModel) Enum.valueOf(KeyboardModel.class, modelName);
        } catch (Exception e) {
            model = KeyboardModel.other;
        }
        DeviceConfig devConf = new DeviceConfig(title, model, ScoreUtil.getBoolOr(map, "picked", true));
        devConf.channel = ScoreUtil.getIntOr(map, "ch", 1);
        devConf.device = ScoreUtil.getStringOr(map, "dev", "");
        devConf.port = ScoreUtil.getIntOr(map, "port", 0);
        devConf.showScenes = ScoreUtil.getBoolOr(map, "showScenes", true);
        devConf.sceneCount = ScoreUtil.getIntOr(map, "sceneCount", 8);
        devConf.sceneCc = ScoreUtil.getIntOr(map, "sceneCc", 0x5c);
        devConf.showVolume = ScoreUtil.getBoolOr(map, "showVolume", true);
        devConf.volume = ScoreUtil.getIntOr(map, "vol", 100);
        // Each saved part list replaces the constructor default only when parseDeviceList returns
        // non-null.
        ArrayList savedTracks = PianoPairManager.parseDeviceList(map.get("tracks"));
        if (savedTracks != null) {
            devConf.tracks = savedTracks;
        }
        ArrayList savedPsr = PianoPairManager.parseDeviceList(map.get("psrTracks"));
        if (savedPsr != null) {
            devConf.psrTracks = savedPsr;
        }
        ArrayList savedStyle = PianoPairManager.parseDeviceList(map.get("styleTracks"));
        if (savedStyle != null) {
            devConf.styleTracks = savedStyle;
        }
        devConf.ctlChannel = ScoreUtil.getIntOr(map, "ctlCh", 16);
        devConf.learnMap = ScoreUtil.getStringOr(map, "learnMap", "");
        // A tones value that is not a List is ignored, and entries that are not maps are skipped.
        // Each map becomes a Marker whose fields carry the tone's data under the same keys toMap
        // writes.
        if (map.get("tones") instanceof List) {
            for (Object toneObj : (List) map.get("tones")) {
                Marker tone = null;
                if (toneObj instanceof Map) {
                    Map toneMap = (Map) toneObj;
                    tone = new Marker();
                    // The Marker's initial key is kept when the map has no id.
                    tone.key = ScoreUtil.getStringOr(toneMap, "id", tone.key);
                    tone.title = ScoreUtil.getStringOr(toneMap, "name", "");
                    tone.startBar = ScoreUtil.getIntOr(toneMap, "msb", -1);
                    tone.endBar = ScoreUtil.getIntOr(toneMap, "lsb", -1);
                    tone.lineNo = ScoreUtil.getIntOr(toneMap, "pc", -1);
                    tone.flags = ScoreUtil.getIntOr(toneMap, "ch", 0);
                    tone.colorCode = ScoreUtil.getStringOr(toneMap, "ctl", "");
                    tone.note = ScoreUtil.getStringOr(toneMap, "raw", "");
                    tone.label = ScoreUtil.getStringOr(toneMap, "mute", "");
                    tone.extra = ScoreUtil.getStringOr(toneMap, "scenes", "");
                    tone.rank = ScoreUtil.getIntOr(toneMap, "defScene", 0);
                    tone.tagA = ScoreUtil.getStringOr(toneMap, "cat", "");
                    tone.tagB = ScoreUtil.getStringOr(toneMap, "note", "");
                }
                if (tone != null) {
                    devConf.tones.add(tone);
                }
            }
        }
        devConf.curCategory = ScoreUtil.getStringOr(map, "curCat", "");
        // Only a String value is kept; anything else, including a missing key, leaves curId null.
        devConf.curId = map.get("cur") instanceof String ? (String) map.get("cur") : null;
        devConf.curScene = ScoreUtil.getIntOr(map, "curScene", -1);
        return devConf;
    }

    /**
     * Lists distinct tone categories in first-seen order, counting an empty tagA under the
     * fallback label. When that label is the only category the result is empty, so untagged tones
     * show no categories. For example, tagA values "" and "" give an empty list, while "A" and ""
     * give "A" then the fallback.
     */
    public final ArrayList categories() {
        ArrayList cats = new ArrayList();
        Iterator it = tones.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Marker tone = (Marker) it.next();
            String cat = tone.tagA.isEmpty() ? "其他" : tone.tagA;
            if (!cats.contains(cat)) {
                cats.add(cat);
            }
        }
        if (cats.size() == 1 && ((String) cats.get(0)).equals("其他")) {
            return new ArrayList();
        }
        return cats;
    }

    /**
     * A LinkedHashMap keeps keys in the order written here; cur is included only when curId is
     * set.
     */
    public final LinkedHashMap toMap() {
        LinkedHashMap map = new LinkedHashMap();
        map.put("title", title);
        map.put("model", model.name());
        map.put("ch", channel);
        map.put("dev", device);
        map.put("port", port);
        map.put("showScenes", showScenes);
        map.put("sceneCount", sceneCount);
        map.put("sceneCc", sceneCc);
        map.put("showVolume", showVolume);
        map.put("vol", volume);
        map.put("tracks", PianoPairManager.serializeDevices(tracks));
        map.put("psrTracks", PianoPairManager.serializeDevices(psrTracks));
        map.put("styleTracks", PianoPairManager.serializeDevices(styleTracks));
        map.put("ctlCh", ctlChannel);
        map.put("learnMap", learnMap);
        ArrayList savedTones = new ArrayList();
        for (Marker tone : (ArrayList<Marker>) tones) {
            LinkedHashMap toneMap = new LinkedHashMap();
            toneMap.put("id", tone.key);
            toneMap.put("name", tone.title);
            toneMap.put("msb", tone.startBar);
            toneMap.put("lsb", tone.endBar);
            toneMap.put("pc", tone.lineNo);
            toneMap.put("ch", tone.flags);
            toneMap.put("ctl", tone.colorCode);
            toneMap.put("raw", tone.note);
            toneMap.put("mute", tone.label);
            toneMap.put("scenes", tone.extra);
            toneMap.put("defScene", tone.rank);
            toneMap.put("cat", tone.tagA);
            toneMap.put("note", tone.tagB);
            savedTones.add(toneMap);
        }
        map.put("tones", savedTones);
        map.put("curCat", curCategory);
        if (curId != null) {
            map.put("cur", curId);
        }
        map.put("curScene", curScene);
        map.put("picked", picked);
        return map;
    }

    /**
     * Returns the right side of the first pair whose left side equals program. Pairs without
     * exactly one equals sign, or with a non-numeric side, are skipped, and with no match the
     * input is returned. Example: learnMap "5=10, 7=3" splits into "5=10" and "7=3", so program 7
     * gives 3 and program 8 gives 8. An empty learnMap yields no usable pair and returns program
     * unchanged.
     */
    public final int remapProgram(int program) {
        for (String entry : learnMap.split("[,， ]+")) {
            String[] parts = entry.split("=");
            if (parts.length == 2) {
                try {
                    // A NumberFormatException on either side drops only this pair; later pairs are
                    // still tried.
                    if (Integer.parseInt(parts[0].trim()) == program) {
                        return Integer.parseInt(parts[1].trim());
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return program;
    }

    /**
     * Saved styleTracks are returned only when their family matches the model: the first part's id
     * must start with "p" exactly when the model is pa. Otherwise a fresh eight-part list is built
     * for pa or psr, and any other model gets an empty list. Example: a psr config whose first
     * saved part is "pdr" fails the check and gets the psr defaults.
     */
    public final List<PartCount> defaultTones() {
        if (!styleTracks.isEmpty()) {
            boolean paModel = model == KeyboardModel.pa;
            if (paModel == ((PartCount) styleTracks.get(0)).id.startsWith("p")) {
                return styleTracks;
            }
        }
        KeyboardModel model = this.model;
        KeyboardModel keyboardModel = KeyboardModel.pa;
        if (model == keyboardModel) {
            PartCount[] parts = {new PartCount("pdr", "鼓 Drum", 9, true), new PartCount("ppe", "打击乐 Perc", 10, true), new PartCount("pba", "贝斯 Bass", 11, true), new PartCount("pa1", "伴奏1 Acc1", 12, true), new PartCount("pa2", "伴奏2 Acc2", 13, true), new PartCount("pa3", "伴奏3 Acc3", 14, true), new PartCount("pa4", "伴奏4 Acc4", 15, true), new PartCount("pa5", "伴奏5 Acc5", 16, true)};
            return new ArrayList(Arrays.asList(parts));
        } else if (this.model == KeyboardModel.psr) {
            PartCount[] parts = {new PartCount("sr1", "节奏1 Rhythm1", 9, true), new PartCount("sr2", "节奏2 Rhythm2", 10, true), new PartCount("sba", "贝斯 Bass", 11, true), new PartCount("sc1", "和弦1 Chord1", 12, true), new PartCount("sc2", "和弦2 Chord2", 13, true), new PartCount("spa", "铺底 Pad", 14, true), new PartCount("sp1", "乐句1 Phrase1", 15, true), new PartCount("sp2", "乐句2 Phrase2", 16, true)};
            return new ArrayList(Arrays.asList(parts));
        } else {
            return new ArrayList();
        }
    }

    /**
     * Linear search that returns the first tone whose key equals id, or null for a null id or when
     * nothing matches.
     */
    public final Marker findTone(String id) {
        if (id != null) {
            for (Marker tone : (ArrayList<Marker>) tones) {
                if (tone.key.equals(id)) {
                    return tone;
                }
            }
            return null;
        }
        return null;
    }
}
