/*
 * Holds metronome settings read from SharedPreferences at construction and synthesizes three click
 * sounds once per instance. Starts playback on a maximum-priority thread running an
 * AudioPlaybackTask. Each start and stop increments generation, and each playback task is given
 * the generation it started with. setManualBpm saves a per-key manual tempo as JSON in preferences
 * and restarts playback if it is running. Setting saves, tempo changes, starts and real stops all
 * call fireCallback so the registered task can refresh.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** 节拍器：开关、拍数、细分等设置存于偏好设置，按速度与细分在单独线程上打拍。 */
public final class Metronome {

    public static final ConcurrentHashMap beatCache = new ConcurrentHashMap<>();

    public boolean metronomeOn = UiStyle.prefs.getBoolean("metroOn", false);
    public boolean soundOn = UiStyle.prefs.getBoolean("metroSound2", false);
    public boolean flashOn = UiStyle.prefs.getBoolean("metroFlash", true);
    public int beats = UiStyle.prefs.getInt("metroBeats", 4);
    public int subdivisions = UiStyle.prefs.getInt("metroSub", 2);
    public boolean accentOn = UiStyle.prefs.getBoolean("metroAccent", false);

    /**
     * manualKey is the JSON key the manual tempo is stored under; while it is empty, setManualBpm
     * does nothing.
     */
    public String bpmSource = "", manualKey = "", hint = "";

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap pendingMap = new HashMap<>();
    public final ArrayList pendingList = new ArrayList<>();

    /**
     * Each click is thousands of samples long, so the clicks are built once here rather than per
     * tick.
     */
    public final short[] accentClick = synthesizeClick(true, false, 1.0f);
    public final short[] beatClick = synthesizeClick(false, false, 1.0f);
    public final short[] subClick = synthesizeClick(false, true, 0.45f);

    /**
     * volatile because the playback thread reads it while start and stop change it on the calling
     * thread.
     */
    public volatile int generation = 0;
    public boolean running = false;
    public Thread metroThread;
    /**
     * While bpm is null, startWithSubdivision refuses to start.
     */
    public Integer bpm;
    
    public ScoreMenuHandler callbackListener;
    public ScoreActivityTask tickCallback;

    /** 合成一声点击音（44.1kHz）：重拍音高更高，细分音更短；带淡入淡出并归一化到 gain。 */
    public static short[] synthesizeClick(boolean accent, boolean subdiv, float gain) {
        int sr = 44100;
        // Normal clicks last 44100×0.06 = 2646 samples; subdivision clicks last 1543 samples.
        int n = (int) (sr * (subdiv ? 0.035 : 0.06));
        // peak starts slightly above zero so the normalising division below can never divide by
        // zero.
        double freq = accent ? 1500.0 : 1000.0, peak = 1.0e-6;
        double[] buf = new double[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double) sr;
            double x = Math.sin(2.0 * Math.PI * freq * t);
            double sign = (x < 0) ? -1 : 1;
            // The square root of the sine's magnitude squares off the waveform. Amplitude stays
            // full for 30 ms, then decays at rate 200/s. A 60 ms click ends near exp(-6)≈0.0025,
            // and a 35 ms subdivision click ends near exp(-1)≈0.37.
            x = sign * Math.pow(Math.abs(x), 0.5) * (t < 0.03 ? 1.0 : Math.exp(-(t - 0.03) * 200.0));
            // A 20-sample fade-in and a 60-sample fade-out keep the sound from starting or ending
            // on a jump.
            if (i < 20) x *= i / 20.0;
            if (i > n - 60) x *= (n - i) / 60.0;
            buf[i] = x;
            peak = Math.max(peak, Math.abs(x));
        }
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // The loudest sample becomes 32000×gain, for example 14400 for subdivision clicks at
            // gain 0.45. The clamp keeps values inside short range.
            double v = buf[i] / peak * 32000.0 * gain;
            s[i] = (short) Math.max(-32000, Math.min(32000, v));
        }
        return s;
    }

    public static JSONObject loadManualBpm() {
        try {
            // Missing or unparsable JSON gives an empty object, so callers never get null.
            return new JSONObject(UiStyle.prefs.getString("bpmManual", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public final void fireCallback() {
        ScoreActivityTask callback = tickCallback;
        if (callback != null) {
            callback.run();
        }
    }

    public final void saveSettings() {
        UiStyle.prefs.edit()
        .putBoolean("metroOn", metronomeOn)
        .putBoolean("metroSound2", soundOn)
        .putBoolean("metroFlash", flashOn)
        .putInt("metroBeats", beats)
        .putBoolean("metroAccent", accentOn)
        .putInt("metroSub", subdivisions)
        .apply();
        fireCallback();
    }

    public final void setManualBpm(int value) {
        if (manualKey.isEmpty()) return;
        // The value is clamped to 30–240: 20 is stored as 30 and 250 as 240.
        int valueBpmLim = Math.min(240, Math.max(30, value));
        JSONObject object = loadManualBpm();
        try { object.put(manualKey, valueBpmLim); } catch (Exception ignored) {}
        UiStyle.prefs.edit().putString("bpmManual", object.toString()).apply();
        bpm = valueBpmLim;
        bpmSource = "手动设的";
        // A running metronome is restarted so the new thread computes its tick length from the new
        // bpm; force makes it start even when metronomeOn is off.
        if (running) { stop(); start(true); }
        fireCallback();
    }

    public final void start(boolean force) {
        startWithSubdivision(force, 0.0, 0);
    }

    /** 开拍：未开节拍器且非强制、或没有速度时不启动；每次启动换一代，旧线程据此退出。 */
    public final void startWithSubdivision(boolean force, double phaseSec, int startBeat) {
        // Reads as (!metronomeOn && !force) || bpm == null: a missing tempo blocks even a forced
        // start.
        if (!metronomeOn && !force || bpm == null) {
            return;
        }
        // stop advances generation past any earlier thread's value, then ++generation gives this
        // thread its own value.
        stop();
        running = true;
        int gen = ++generation;
        // At 120 bpm with 2 subdivisions, 60/120/2×44100 = 11025 samples per tick. Subdivisions
        // below 1 count as 1.
        double samplesPerTick = 60.0 / bpm.intValue() / Math.max(1, subdivisions) * 44100.0;
        int subs = Math.max(1, subdivisions);
        (metroThread = new Thread(new AudioPlaybackTask(this, phaseSec, startBeat, subs, gen, samplesPerTick), "metro")).setPriority(10);
        metroThread.start();
        fireCallback();
    }

    public final void stop() {
        // generation advances even when nothing is running, but the callback fires only when
        // running actually changes from true to false.
        generation++;
        boolean wasRunning = running;
        running = false;
        if (wasRunning) {
            fireCallback();
        }
    }
}
