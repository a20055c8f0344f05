/*
 * Manages two keyboard sides, upper and lower, for a MIDI controller app: it loads side settings
 * from a JSON file, matches the connected devices in `host.ports` to each side, and turns stored
 * voice items into MIDI bytes sent to the matched ports. Sides are picked by device-name text, by
 * model keywords, or by brand. Nearly every action ends by notifying listeners with an event code
 * and by posting a task on `io.handler`. Those tasks are a 600 ms delayed refresh and a timed
 * status message, each cancelled and re-posted on every call. `pendingValues` remembers the last
 * value sent per `stateKey`, so repeated volume sends can be skipped; it is cleared whenever a
 * side's model or contents change.
 */
package unnamed;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class PianoPairManager {
	
	public final ProgramSender host;
	/**
	 * Output manager taken from the host; its handler runs every delayed task posted here.
	 */
	public final MidiDeviceManager io;
		public final KeyState storage;

		/**
		 * Default settings, replaced in the constructor only when the stored file parses with both
		 * sides present.
		 */
		public PianoConfig settings = new PianoConfig();
	/**
	 * notifyListeners iterates over a copy of this list, so a listener may add or remove listeners
	 * during a callback.
	 */
	public final ArrayList listeners = new ArrayList();

			public String tabletLabel;
	public String tabletLabelText = "平板";
	/**
	 * Device names already given a hint, so each name is hinted at most once per instance.
	 */
	public final HashSet notifiedNames = new HashSet();
		public ArrayList devices = new ArrayList(); public String message = "";
	public boolean messageSticky;
			/**
			 * A value of -1 means no slot is pending; clearSession fires event 4 only when this
			 * was 0 or more.
			 */
			public int pendingSlot = -1;
	public String pendingVoice = "";
	public int mode;
						public int lastSlot = -1;
	public String lastNoteId = "";
	public SynthActionTask messageTask;
	public String statusText = "";
			public final HashMap<Integer, SysexBuffer> parsers = new HashMap<>();
	public final HashMap pendingMap = new HashMap();
		public final HashMap bankMsb = new HashMap();
			public final HashMap capturedBankMsb = new HashMap();
	public final HashMap capturedBankLsb = new HashMap();
	public StateAdapter reloadCallback;
	public final HashMap bankLsb = new HashMap();
	public final HashMap stateCache = new HashMap();
	public long lastSendTime = -100000L;
		/**
		 * Last value sent per stateKey, stored only when a send reached at least one device.
		 */
		public final HashMap pendingValues = new HashMap();
	public ConfigImportTask activeTask;      public boolean twoPianoWarned;
	/**
	 * While non-null, autoMatchDevices builds no further hints.
	 */
	public NamedValue pendingHint;
	public TransposeSaveTask onDevicesChanged;
	public boolean enabled;
	/**
	 * Falls back to default settings when the file is missing, unreadable or unparsable, because
	 * each of those exceptions is swallowed.
	 */
	public PianoPairManager(ProgramSender host, KeyState storage) {
		this.host = host; io = host.output; this.storage = storage;
		          String json = null;
				try {   if (((File) storage.head).exists()) json = new String(MidiDeviceManager.readStream(
						new FileInputStream((File) storage.head)), "UTF-8");
				} catch (Exception e) {}
				PianoConfig loaded = null;
		if (json != null) {
			Object scan = null;
			try {
				scan = ScoreUtil.parseSerialized(json);
			} catch (Exception e) {}
			if (scan instanceof Map) {             Map map = (Map) scan;
				DeviceConfig upper = DeviceConfig.fromMap(map.get("upper"));
				DeviceConfig lower = DeviceConfig.fromMap(map.get("lower"));
				if (upper != null && lower != null) {
					PianoConfig s = new PianoConfig();
					// A missing "ver" counts as version 1.
					s.version = ScoreUtil.getIntOr(map, "ver", 1);
					s.upperKeyboard = upper; s.lowerKeyboard = lower;
					s.isSingle = ScoreUtil.getBoolOr(map, "single", false);
					loaded = s;
				}
			}
			if (loaded != null) settings = loaded;
		}
		// devices must be assigned before autoMatchDevices, which reads that field.
		devices = host.ports; autoMatchDevices();
		host.pendingRuns.add(new EventTask(this, host, 3));
				host.outbox.add(new StateHolder(this));
	}
	/**
	 * Returns null when raw is not a list; non-map entries are skipped. Missing keys default to
	 * channel 1, enabled and volume 100.
	 */
	public static ArrayList parseDeviceList(Object raw) {
		if (!(raw instanceof List)) return null;
		ArrayList out = new ArrayList();
		for (Object cur : (List) raw) {
			PartCount d = null;
			if (cur instanceof Map) {
				Map m = (Map) cur;
				d = new PartCount(ScoreUtil.getStringOr(m, "id", ""),
						ScoreUtil.getStringOr(m, "name", ""),
						ScoreUtil.getIntOr(m, "ch", 1),
						ScoreUtil.getBoolOr(m, "on", true));
				d.volume = ScoreUtil.getIntOr(m, "vol", 100);
			}
			if (d != null) out.add(d);
		}
		return out;
	}
	/**
	 * Writes the same keys parseDeviceList reads, so the two round-trip; LinkedHashMap keeps the
	 * key order in the output.
	 */
	public static ArrayList serializeDevices(List devices) {
		ArrayList out = new ArrayList();
		for (PartCount d : (List<PartCount>) devices) {
			Map m = new LinkedHashMap();
			m.put("id", d.id);
			m.put("name", d.name);
			m.put("ch", d.channel);
			m.put("on", d.enabled);
			m.put("vol", d.volume);
			out.add(m);
		}
		return out;
	}
		/**
		 * Matches "MODX M", "MONTAGE M" or the same names without the space, anywhere in the
		 * uppercased title.
		 */
		public static final Pattern YAMAHA_M_PATTERN = Pattern.compile("(MODX|MONTAGE) ?M");
	/**
	 * Returns null when key does not hold a map. Model "pa" maps directly, and "modx" becomes
	 * yamahaM when the title matches the pattern. Any other value becomes other.
	 */
	public static DeviceConfig parseSlot(Map map, String key, 
			HashMap libSlots, int blkSize) {
		if (!(map.get(key) instanceof Map)) return null;
		Map m = (Map) map.get(key);
		String title = readString(m, "title"), kind = readString(m, "model");
		KeyboardModel model;
		if (kind.equals("pa")) model = KeyboardModel.pa;
		else if (kind.equals("modx")) model = YAMAHA_M_PATTERN.matcher(title.toUpperCase()).find()
				? KeyboardModel.yamahaM : KeyboardModel.yamaha;
		else model = KeyboardModel.other;         DeviceConfig s = new DeviceConfig(key.equals("upper") ? "上琴" : "下琴", model, true);
		if (!title.isEmpty()) s.title = title;
		// The channel is clamped to 1..16 and the port to 0 or more; for example "ch": 20 gives
		// 16.
		s.channel = Math.max(1, Math.min(16, readInt(m, "ch", 1)));
		s.device = readString(m, "dev");
		s.port = Math.max(0, readInt(m, "port", 0));
		// Without an explicit boolean, scenes are shown for Yamaha models only.
		s.showScenes = m.get("showScenes") instanceof Boolean
				? (Boolean) m.get("showScenes") : model.isYamaha();
		s.sceneCount = Math.max(1, Math.min(8, readInt(m, "sceneCount", 8)));
		s.sceneCc = readInt(m, "sceneCc", 92);
		String volMode = readString(m, "volMode");
		// Volume control is off for pa, and also when volMode is empty or "off".
		s.showVolume = model != KeyboardModel.pa && !volMode.equals("off") && !volMode.isEmpty();
		s.volume = readInt(m, "vol", 100);
		s.learnMap = readString(m, "learnMap");
		if (model == KeyboardModel.pa && !s.learnMap.isEmpty()) {
			// learnMap entries "part=channel": parts 1-4 are u1, u2, u3, lo; channels 1-16
			                        String[] slotKeys = {"u1", "u2", "u3", "lo"};
			HashSet matched = new HashSet();
			outer:
			for (String pair : s.learnMap.split("[,， ]+")) {
				String[] kv = pair.split("=");
				if (kv.length != 2) continue;
				int p, ch;
				try {
					p = Integer.parseInt(kv[0]);
					ch = Integer.parseInt(kv[1]);
				} catch (NumberFormatException ignored) { continue; }
				if (p < 1 || p > 4 || ch < 1 || ch > 16) continue;
				for (PartCount d : (ArrayList<PartCount>) s.tracks) {
					// Only the first track with that id is updated, then the labeled continue
					// moves to the next pair.
					if (d.id.equals(slotKeys[p - 1])) { d.channel = ch; matched.add(d.id); continue outer; }
				}
			}
			// Collects the channels of the learned parts. If u1 is learned as channel 5 and an
			// unlearned u2 sits on channel 5, u2 gets disabled below.
			HashSet used = new HashSet();
			for (PartCount d : (ArrayList<PartCount>) s.tracks) if (matched.contains(d.id)) used.add(d.channel);
			// parts not learned that share a channel with a learned one are switched off
			for (PartCount d : (ArrayList<PartCount>) s.tracks) {
				if (Arrays.asList(slotKeys).contains(d.id) && !matched.contains(d.id)
						&& used.contains(d.channel)) d.enabled = false;
			}
		}
		if (m.get("items") instanceof List) for (Object obj : (List) m.get("items")) {
			if (!(obj instanceof Map)) continue;
			Map item = (Map) obj;
			Marker pr = new Marker();
			if (!readString(item, "id").isEmpty()) pr.key = readString(item, "id");
			pr.title = readString(item, "name");
			// Missing msb, lsb or pc stay -1, which buildProgramBytes treats as "send no bank
			// select" for msb and lsb.
			pr.startBar = readInt(item, "msb", -1);
			pr.endBar = readInt(item, "lsb", -1);
			pr.lineNo = readInt(item, "pc", -1);
			pr.flags = readInt(item, "ch", 0);
			pr.note = readString(item, "raw");
			pr.colorCode = readString(item, "ctl");
			pr.label = readString(item, "mute");
			pr.extra = readString(item, "scenes");
			pr.rank = readInt(item, "defScene", 0);
			pr.tagA = readString(item, "cat");
			pr.tagB = readString(item, "note");
			String libKey = readString(item, "lib");
			int libSlot = readInt(item, "libIdx", -1);
			Integer baseSlot = (Integer) libSlots.get(libKey);
			// library voices: MSB 66, LSB from the library's block plus slot / 128, program slot % 128
						if (!libKey.isEmpty() && libSlot >= 0 && baseSlot != null && baseSlot >= 1) {
				int bank = 8 + (baseSlot - 1) * blkSize + libSlot / 128;
				pr.startBar = 66; pr.endBar = Math.min(127, bank); pr.lineNo = libSlot % 128;
			}
			// Items with no title that Marker.isBlank reports as blank are dropped; titled items
			// are kept even when blank.
			if (pr.title.isEmpty() && pr.isBlank()) continue;
			if (pr.title.isEmpty()) pr.title = "未命名";
			s.tones.add(pr);
		}
        // For pa, the control channel comes from the low nibble of the first byte of the first
        // parsable item. A first byte of 0xB3 gives channel 4.
        if (model == KeyboardModel.pa) {
            for (Marker pr : (ArrayList<Marker>) s.tones) {
                if (pr.parseColors() != null) {
                    s.ctlChannel = (MidiUtil.parseHex(pr.colorCode)[0] & 0x0F) + 1;
                    break;
                }
            }
        }
		return s;
	}
	/**
	 * Accepts Long, Double (truncated toward zero) and numeric strings. Any other type, or an
	 * unparsable string, gives fallback.
	 */
	public static int readInt(Map map, String key, int fallback) {
		Object value = map.get(key);
		if (value instanceof Long) return ((Long) value).intValue();
		if (value instanceof Double) return (int) ((Double) value).doubleValue();
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
		return fallback;
	}
	/**
	 * Null gives an empty string; non-strings are converted by concatenation, so a Long 5 gives
	 * "5".
	 */
	public static String readString(Map map, String key) {
		Object value = map.get(key);
		if (value == null) return "";
		return value instanceof String ? (String) value : ("" + value);
	}
	/**
	 * Creates and stores a 16-entry row filled with -1 on first use, so callers can write into the
	 * returned array.
	 */
	public static int[] channelRow(HashMap map, int key) {
		int[] row = (int[]) map.get(key);
		if (row == null) {
			row = new int[16];
			Arrays.fill(row, -1);
			map.put(key, row);
		}
		return row;
	}
	/**
	 * Unlike channelRow, this never creates a row: a missing key reads as -1. index must be 0..15.
	 */
	public static int channelValue(HashMap map, int key, int index) {
		int[] row = (int[]) map.get(key);
		return row == null ? -1 : row[index];
	}
		/**
		 * Returns the matching devices, a reason text and a one-based port, trying stages in order
		 * and stopping at the first non-empty one. The stages are the configured name text, then
		 * model keywords, then same brand without another model's keywords, then "other"-brand
		 * devices. After that, every device is returned for model other.
		 */
		public final NamedValue matchVoices(int device) {
		DeviceConfig settings = slotFor(device);
		ArrayList all = devices;
		         String why = "";
		if (!settings.device.isEmpty()) {
			ArrayList named = new ArrayList();
			for (LevelItem d : (ArrayList<LevelItem>) all) {
					if (d.name.toLowerCase().contains(settings.device.toLowerCase())) named.add(d);
			}
			// A name match keeps the configured port; when the name finds nothing, the later
			// stages use port 0.
			if (!named.isEmpty()) return new NamedValue(named, "", settings.port);
			why = "没找到「" + settings.device + "」，按机型自动找；";
		}
		int port = settings.device.isEmpty() ? settings.port : 0;
		 // An unpicked side matches nothing, but still carries the reason and port.
		 if (!settings.picked) return new NamedValue(NO_VOICES, why, port);
		String[] names = settings.model.keywords;
		if (names.length > 0) {             ArrayList picked = new ArrayList();
			for (LevelItem d : (ArrayList<LevelItem>) all) {
				String u = d.name.toUpperCase();
				boolean hit = false;
				for (String n : names) if (u.contains(n)) hit = true;
				if (hit) picked.add(d);
			}
			if (!picked.isEmpty()) return new NamedValue(picked, why, port);
		}
		if (settings.model.brand != null) {
			ArrayList picked = new ArrayList();
			for (LevelItem d : (ArrayList<LevelItem>) all) {
				if (!KeyboardModel.brandOf(d.name).equals(settings.model.brand)) continue;
				boolean other = false;
				for (KeyboardModel m : KeyboardModel.values()) {
					// Skips every model whose keyword array equals this one's, including this
					// model itself, so only other models' keywords exclude a device.
					if (Arrays.equals(m.keywords, names)) continue;
					String u = d.name.toUpperCase();
					boolean hit = false;
					for (String n : m.keywords) if (u.contains(n)) hit = true;
					if (hit) other = true;
				}
				if (!other) picked.add(d);
			}
			if (!picked.isEmpty()) return new NamedValue(picked, why, port);
		}
		ArrayList fallback = new ArrayList();
		for (LevelItem d : (ArrayList<LevelItem>) all) {
			if (KeyboardModel.brandOf(d.name).equals("other")) fallback.add(d);
		}
		if (!fallback.isEmpty()) return new NamedValue(fallback, why, port);
		if (settings.model == KeyboardModel.other) return new NamedValue(all, why, port);
		return new NamedValue(NO_VOICES, why +
				(all.isEmpty() ? "" : "连着的琴里没有 " + settings.model.shortName), port);
	}
	/**
	 * Fills each unpicked side with the first free device whose name maps to a model. A device is
	 * free when the other side, if picked, does not claim it by name text or detected model.
	 * Because setSlotModel marks the side picked, a device claimed for an earlier index is
	 * excluded for a later index in the same call. With no detectable device, at most one hint per
	 * call is raised for a not-yet-hinted name.
	 */
	public final void autoMatchDevices() {
		PianoConfig s = settings;
		for (int k : s.getIndexes()) {
			if (slotFor(k).picked) continue;
			// devices not already claimed by the other side
						ArrayList donors = new ArrayList();
			for (LevelItem d : (ArrayList<LevelItem>) devices) {
				boolean taken = false;
				for (int p : SIDES) {
					if (p == k) continue;
					DeviceConfig other = slotFor(p);
					if (!other.picked) continue;
					boolean hit;
					if (!other.device.isEmpty()) {
						hit = d.name.toLowerCase().contains(other.device.toLowerCase());
					} else {
						KeyboardModel found = KeyboardModel.detect(d.name);
						hit = found != null && Arrays.equals(found.keywords, other.model.keywords);
					}
					if (hit) taken = true;
				}
				if (!taken) donors.add(d);
			}
			LevelItem donor = null; KeyboardModel m = null;
			for (LevelItem d : (ArrayList<LevelItem>) donors) {
				m = KeyboardModel.detect(d.name);
				if (m != null) { donor = d; break; }
			}
			if (donor != null) {
				// Passing null keeps any configured device text; setSlotModel also clears
				// pendingValues and schedules a refresh.
				setSlotModel(k, m, null);
				showMessage("接上了「" + donor.name + "」，" + slotLabel(k) + "匹配为 "
						+ m.shortName + (m.description.startsWith("未实测")
						? "（这个型号还没拿真琴试过）" : ""), false);
			} else if (pendingHint == null) {
				for (LevelItem d : (ArrayList<LevelItem>) donors) {
					if (notifiedNames.contains(d.name)) continue;
					notifiedNames.add(d.name);
					String hint = "";
					String u = d.name.toUpperCase();
					if (u.contains("DIGITAL KEYBOARD") || u.contains("DIGITAL WORKSTATION")) {
						hint = "看名字像雅马哈编曲键盘（PSR-SX、Genos 报的都是这个名字）";
					} else if (u.contains("DIGITAL PIANO")) {
						hint = "看名字像数码钢琴（雅马哈的话选 Clavinova CVP）";
					} else {
						switch (KeyboardModel.brandOf(d.name)) {
							case "yamaha": hint = "看名字是雅马哈的琴"; break;
							case "roland": hint = "看名字是罗兰的琴"; break;
							case "casio": hint = "看名字是卡西欧的琴"; break;
							case "korg": hint = "看名字是 Korg 的琴"; break;
							default:
								hint = "可能是 USB-MIDI 盒子，或设备名里看不出型号的琴：选后面接的那台琴";
						}
					}
					pendingHint = new NamedValue(k, d.name, hint);
					notifyListeners(3);
					break;
				}
			}
		}
				// Warns once per instance when single mode is on, two or more devices are
				// connected and the upper side is set.
				if (s.isSingle && devices.size() >= 2 && !twoPianoWarned && s.upperKeyboard.picked) {
			twoPianoWarned = true;
			showMessage("连着 " + devices.size() + " 台设备：两台琴一起控的话，去「设置」关掉「只用一台琴」", false);
		}
	}
	/**
	 * With importAll, each present side replaces the stored one outright. Otherwise tones are
	 * appended to the existing side, and the snapshot's model is adopted only when the side was
	 * unpicked.
	 */
	public final void applySnapshot(RangeSlot scan, boolean importAll) {
		PianoConfig s = settings;
		for (int k : SIDES) {
			DeviceConfig src = k == 0 ? scan.upper : scan.lower;
			if (src == null) continue;
			if (importAll) {
				if (k == 0) s.upperKeyboard = src; else s.lowerKeyboard = src;
			} else {
				DeviceConfig into = slotFor(k);
				if (!into.picked) { into.model = src.model; into.picked = true; }
				// copied items whose id already exists get a fresh id
								HashSet used = new HashSet();
				for (Marker pr : (ArrayList<Marker>) into.tones) used.add(pr.key);
				for (Marker pr : (ArrayList<Marker>) src.tones) {
					Marker copy = pr.copy();
					// Only keys already on the target side are checked, so an item keeps its key
					// unless the target already used it.
					if (used.contains(copy.key)) copy.key = randomHex8();
					into.tones.add(copy);
				}
			}
		}
		if (importAll && scan.single != null) s.isSingle = scan.single;
		// Runs after the importAll flag, so a lower side with tones always ends single mode.
		if (scan.lower != null && !scan.lower.tones.isEmpty()) s.isSingle = false;
		pendingValues.clear(); saveSettings(); notifyListeners(1);
	}
	public static final String[] SIDE_KEYS = {"upper", "lower"};
	public static final String[] CATEGORY_NAMES = {
		"Piano & EP 钢琴电钢", "Organ 风琴", "Guitar 吉他", "Strings 弦乐",
		"Brass 铜管", "Trumpet 小号", "Sax & Wood 萨克斯木管", "Synth 合成器", "Ethnic 民乐"};
	public static final String[][] CATEGORY_TABLE = {
		{"Piano&E.Piano", "钢琴电钢"}, {"Organ", "风琴"}, {"Guitar", "吉他"},
		{"Accordion", "手风琴口琴"}, {"Strings", "弦乐"}, {"Brass", "铜管"},
		{"Woodwind", "木管"}, {"Choir&Pad", "合唱铺底"}, {"Synth", "合成器"},
		{"Perc.&Drums", "打击乐鼓"}, {"Bass", "贝斯"}, {"Legacy", "经典音色 Legacy"}};
	/**
	 * Maps the category before "/" through CATEGORY_TABLE; "Organ/Jazz" becomes that row's label
	 * plus " · Jazz". An unknown category is kept as is, and segments after the second are
	 * dropped.
	 */
	public static String formatDisplayName(String bank) {
		String[] parts = bank.split("/");
		String name = parts[0];
		for (String[] row : CATEGORY_TABLE) if (row[0].equals(parts[0])) name = row[1];
		return parts.length > 1 ? name + " · " + parts[1] : name;
	}
			/**
			 * In single mode, the upper side with its default title gets a shorter label.
			 */
			public final String slotLabel(int device) {
		String title = slotFor(device).title;
		return settings.isSingle && device == 0 && title.equals("上琴") ? "琴" : title;
	}
	public static final int[] SIDES = {0, 1};
	public static String joinVoiceNames(List voices) {
		ArrayList names = new ArrayList();
		for (LevelItem v : (List<LevelItem>) voices) names.add(v.name);
		return join("、", names);
	}
	public static byte[] concat(byte[]... parts) {
		int total = 0;
		for (byte[] part : parts) total += part.length;
		byte[] out = new byte[total];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, out, pos, part.length);
			pos += part.length;
		}
		return out;
	}
	/**
	 * Since & binds tighter than |, the status is ((channel - 1) & 0xF) | 0xB0 and the value is
	 * clamped. Channel 1, controller 7, value 200 gives B0 07 7F.
	 */
	public static byte[] controlChange(int channel, int controller, int value) {
		return MidiUtil.buildBytes(channel - 1 & 0xF | 0xB0, controller & 0x7F, Math.max(0, Math.min(127, value)));
	}
	public static String randomHex8() {
		// Mixes the bits of a random double with nanoTime and left-pads with zeros, so the last 8
		// characters are always hex digits.
		String s = "00000000" + Long.toHexString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime());
		return s.substring(s.length() - 8);
	}
	// optional bank select MSB (CC 0) and LSB (CC 32), then the program change
	public static byte[] buildProgramBytes(int channel, int msb, int lsb, int program) {
		byte[] bytes = new byte[0];
		if (msb >= 0) bytes = concat(bytes, controlChange(channel, 0, msb));
		return concat(lsb >= 0 ? concat(bytes, controlChange(channel, 32, lsb)) : bytes,
				MidiUtil.buildBytes(channel - 1 & 0xF | 0xC0, program & 0x7F));
	}
	/**
	 * Includes the side, the device text and the port. Changing either of the last two gives a new
	 * key, so remembered values do not carry across.
	 */
	public final String stateKey(int device, String what) {
		DeviceConfig s = slotFor(device);
		return SIDE_KEYS[device] + "|" + s.device + "|" + s.port + "|" + what;
	}
	public final void sendAndRemember(int device, String key, byte[] bytes, String label, int value) {
		int sent = sendBytes(device, bytes, label, true);
		// Removing the key on failure makes the next identical request send again instead of being
		// skipped.
		if (sent > 0) pendingValues.put(key, value); else pendingValues.remove(key);
	}
			public static String join(String sep, ArrayList parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) sb.append(sep);
			sb.append((String) parts.get(i));
		}
		return sb.toString();
	}
	/**
	 * Cancels both pending send callbacks before dropping the references, so neither can run after
	 * the session is cleared.
	 */
	public final void clearSession() {
		boolean was = pendingSlot >= 0;
		activeTask = null; pendingSlot = -1; mode = 0; pendingVoice = "";
		if (sendTask != null) io.removeCallback(sendTask);
		if (pendingSend != null) io.removeCallback(pendingSend);
		pendingSend = null; sendTask = null;
		if (was) notifyListeners(4);
	}
	/**
	 * Also used to save, so settings changes are batched by the 600 ms debounce.
	 */
	public final void scheduleRefresh() { scheduleDelayedRefresh(); notifyListeners(1); }
	public final void notifyListeners(int event) {
		for (PianoStateListener l : new ArrayList<PianoStateListener>(listeners)) l.onPianoStateChanged(event);
	}
	public static final List NO_VOICES = Collections.emptyList();
	        public SynthActionTask refreshTask;
	public DispatchRunnable2 pendingSend;
	public SynthActionTask sendTask;
	public ArrayList voiceCache;
	/**
	 * Any index other than 0 selects the lower side.
	 */
	public final DeviceConfig slotFor(int index) { return index == 0 ? settings.upperKeyboard : settings.lowerKeyboard; }
	/**
	 * The cache is created before loading, so a failed read or parse leaves a permanently empty
	 * (or partly filled) list that is never retried.
	 */
	public final List loadVoices() {
		if (voiceCache != null) return voiceCache;
		voiceCache = new ArrayList();
		try {
			String text = null;
			try {
				text = new String(MidiDeviceManager.readStream(((MidiDeviceManager) storage.tail).context.getAssets()
						.open("psrsx_voices.json")), "UTF-8");
			} catch (Exception e) {}
			// Keys c, n, m, l and p fill a ToneEntry in constructor order, with missing numbers as
			// 0.
			for (Map m : (List<Map>) ScoreUtil.parseSerialized(text)) {
				voiceCache.add(new ToneEntry(ScoreUtil.getStringOr(m, "c", ""),
						ScoreUtil.getStringOr(m, "n", ""), ScoreUtil.getIntOr(m, "m", 0),
						ScoreUtil.getIntOr(m, "l", 0), ScoreUtil.getIntOr(m, "p", 0)));
			}
		} catch (Exception e) {}
		return voiceCache;
	}
	public final void reloadDevices() {
				// The callback runs before the device list is replaced.
				if (onDevicesChanged != null) onDevicesChanged.run();
		devices = host.ports;
		autoMatchDevices(); notifyListeners(1);
	}
	/**
	 * The order of checks sets the message: unpicked side, then no devices, then an empty match
	 * with its reason, then the reason, device names and an optional port number.
	 */
	public final String describeSlot(int device) {
		NamedValue r = matchVoices(device);
		if (!slotFor(device).picked) return "还没设置琴";
		if (devices.isEmpty()) return "没连琴";
		if (((List) r.value).isEmpty()) return "⚠️ " + (((String) r.name).isEmpty() ? "没找到这台琴" : r.name);
		return (String) r.name + "→ " + joinVoiceNames((List) r.value) + (r.kind > 0 ? " 第" + r.kind + "口" : "");
	}
	public final void selectScene(int device, int scene, boolean quiet) {
		DeviceConfig s = slotFor(device);
		// The scene is sent as value scene * 16, so scene index 2 sends 32. curScene is updated
		// even when nothing was sent.
		sendBytes(device, controlChange(s.channel, s.sceneCc, scene * 16),
				"场景 " + (scene + 1), quiet);
		s.curScene = scene;
		scheduleRefresh();
	}
	/**
	 * Acts only on the first default track with trackId, and returns early when the same volume is
	 * already remembered for that channel.
	 */
	public final void setStyleVolume(int device, int volume, String trackId) {
		DeviceConfig s = slotFor(device);
		for (PartCount d : (List<PartCount>) s.defaultTones()) {
			if (!d.id.equals(trackId)) continue;
			String key = stateKey(device, "style" + trackId + "ch" + d.channel);
			Integer last = (Integer) pendingValues.get(key);
			if (last != null && last == volume) return;
			sendAndRemember(device, key, controlChange(d.channel, 7, volume),
					"伴奏 " + d.name + " 音量 " + volume, volume);
			// Replaces styleTracks with fresh default tones before setting this track's volume.
			s.styleTracks = s.defaultTones();
			for (PartCount x : (List<PartCount>) s.styleTracks) if (x.id.equals(trackId)) x.volume = volume;
			scheduleDelayedRefresh();
			return;
		}
	}
	public final void setSlotModel(int device, KeyboardModel model, String deviceName) {
		DeviceConfig s = slotFor(device);
		s.model = model;
		s.picked = true;
		if (deviceName != null) s.device = deviceName;
		// Remembered values belong to the previous model or device, so they are discarded.
		pendingValues.clear();
		scheduleRefresh();
	}
	public final void showMessage(String text, boolean sticky) {
		message = text; messageSticky = sticky;
				if (messageTask != null) io.removeCallback(messageTask);
		// Replaces any pending message task so only the latest message schedules its timeout: 6 s
		// when sticky, 3 s otherwise.
		messageTask = new SynthActionTask(this, 0);
		io.handler.postDelayed(messageTask, sticky ? 6000L : 3000L);
		notifyListeners(2);
	}
	public final void saveSettings() {
				// A pending delayed refresh is cancelled because the settings are being written
				// now.
				if (refreshTask != null) { io.removeCallback(refreshTask); refreshTask = null; }
		String json = settings.toJson();
		// write to a temp file first, then move it over the settings file
		try {
			File file = new File(((File) storage.head).getPath() + ".tmp");
			FileOutputStream stream = new FileOutputStream(file);
			try {
				stream.write(json.getBytes("UTF-8"));
			} finally {
				stream.close();
			}
			// renameTo's result is unchecked, and every I/O exception is swallowed, so a failed
			// save is silent.
			file.renameTo((File) storage.head);
		} catch (Exception e) {}
	}
	public final void scheduleDelayedRefresh() {
				// Debounce: each call pushes the task back to 600 ms after the latest call, so a
				// burst of changes runs it once.
				if (refreshTask != null) io.removeCallback(refreshTask);
		SynthActionTask task = new SynthActionTask(this, 1);
		io.handler.postDelayed(task, 600L);
		refreshTask = task;
	}
	/**
	 * Byte choice in order: pa with a parsable bank uses ctlChannel; then raw hex in colorCode;
	 * then raw messages in note with muting; otherwise a program change.
	 */
	public final void sendItem(int device, Marker pr) {
		if (pr.isBlank()) {
			showMessage("「" + pr.title + "」还没设置音色号：点「编辑」改一下", true);
			return;
		}
		DeviceConfig s = slotFor(device);
		int[] bank = pr.parseColors();
		byte[] bytes;
        if (s.model == KeyboardModel.pa && bank != null) {
            bytes = buildProgramBytes(s.ctlChannel, bank[0], bank[1], bank[2]);
        } else if (!pr.colorCode.isEmpty()) {
            bytes = MidiUtil.parseHex(pr.colorCode);
        } else if (!pr.note.isEmpty()) {
			// raw messages: volume (CC 7) on muted channels is dropped and replaced by volume 0
			                        TreeSet chs = new TreeSet();
			// With label "3,5", CC 7 messages on channels 3 and 5 are dropped, and B2 07 00 and B4
			// 07 00 are appended in ascending channel order.
			for (String tk : pr.label.split("[,， ]+")) {
				try { int ch = Integer.parseInt(tk);
					if (ch >= 1 && ch <= 16) chs.add(ch);
				} catch (NumberFormatException ignored) {}
			}
			bytes = new byte[0];
			for (byte[] m : (ArrayList<byte[]>) MidiUtil.splitMessages(MidiUtil.parseHex(pr.note))) {
				boolean drop = m.length == 3 && (m[0] & 0xF0) == 0xB0 && m[1] == 7
						&& chs.contains((m[0] & 0x0F) + 1);
				if (!drop) bytes = concat(bytes, m);
			}
			for (Integer c : (TreeSet<Integer>) chs) bytes = concat(bytes, controlChange(c, 7, 0));
		} else {
			// A positive flags value overrides the side channel; a negative program number is sent
			// as 0.
			int ch = pr.flags > 0 ? pr.flags : s.channel;
			bytes = buildProgramBytes(ch, pr.startBar, pr.endBar, Math.max(0, pr.lineNo));
		}
		sendBytes(device, bytes, "「" + pr.title + "」", false);
		lastSendTime = SystemClock.uptimeMillis();
		s.curId = pr.key;
		// rank is a one-based default scene: 0 resets curScene to the first scene without sending.
		// A positive rank sends that scene 250 ms later.
		if (s.model.isYamaha() && s.showScenes) {
			s.curScene = pr.rank > 0 ? pr.rank - 1 : 0;
			if (pr.rank > 0) io.postDelayed(250L, new CallbackTask(this, pr.key, device, pr.rank - 1, 0));
		}
		scheduleRefresh();
	}
	/**
	 * Returns how many matched devices accepted every message. The local io is the host, not the
	 * io field.
	 */
	public final int sendBytes(int device, byte[] bytes, String label, boolean silent) {
		NamedValue r = matchVoices(device);
		int sent = 0;
		for (LevelItem d : (List<LevelItem>) r.value) {
			int port = d.id;
			boolean ok = false;
			ProgramSender io = host;
			ArrayList messages = MidiUtil.splitMessages(bytes);
			if (!messages.isEmpty()) {
				LevelItem t = io.findPort(port);
				if (t != null) {
					             int[] channels;
 				// No cables when the port reports none. A positive r.kind picks that one-based
 				// cable when it exists, and a known brand gets cable 0 only. Anything else gets
 				// every cable.
 				if (t.portCount <= 0) channels = new int[0];
				else if (r.kind > 0) channels = r.kind <= t.portCount ? new int[]{r.kind - 1} : new int[0];
				else if (!MidiUtil.detectBrand(t.name).equals("other")) channels = new int[]{0};
				else { channels = new int[t.portCount]; for (int i = 0; i < t.portCount; i++) channels[i] = i; }
					if (channels.length == 0) ok = false;
					else { ok = true; for (int ch : channels) for (byte[] m : (ArrayList<byte[]>) messages) {
						if (!io.midi.sendBytes(t.id, ch, m)) ok = false;
					} }
				}
			}
			if (ok) sent++;
		}
		String head = slotLabel(device);
		// Failure is shown as a sticky message with the slot description; success is shown only
		// when silent is false.
		if (sent == 0) showMessage(devices.isEmpty() ? "没连上琴，" + head + "没发出去"
				: head + "没发出去：" + describeSlot(device) + "，去「设置」里选设备", true);
		else if (!silent) showMessage("→ " + head + "：" + label, false);
		return sent;
	}
}
