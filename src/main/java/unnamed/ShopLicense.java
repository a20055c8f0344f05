/*
 * Decides whether the app may be used from a package signature check, the expiry of a stored
 * activation code and a seven-day trial, then turns that state into status texts and a full-screen
 * purchase overlay. init must run before anything else, because it sets appContext and, through
 * initKeys, prefs, deviceId and secretKey, which the other methods read. All time checks go
 * through readClockTime, which never returns less than the last time it stored, so setting the
 * device clock back does not lengthen a trial or license. The trial start is read from the "ts"
 * preference.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** 授权管理：激活码、试用期与购买墙。 */
public abstract class ShopLicense {
    /** 只初始化一次：记下 ApplicationContext 并准备设备标识与密钥。 */
    public static synchronized void init(Context ctx) {
        // Later calls return at once, so keys are derived only once per process. synchronized
        // stops two first calls from both running initKeys.
        if (appContext != null) return;
        appContext = ctx.getApplicationContext();
        initKeys();
    }

    /** 读取偏好、取设备标识，并由设备指纹派生本机密钥。 */
    public static void initKeys() {
        prefs = appContext.getSharedPreferences("shop", Context.MODE_PRIVATE);
        Context context = appContext;
        String id;
        // ScoreUtil.licenseCode is computed lazily under the ScoreUtil class lock and reused once
        // it is set.
        synchronized (ScoreUtil.class) {
            if (ScoreUtil.licenseCode == null) {
                ScoreUtil.licenseCode = ScoreUtil.makeLicenseCode(ScoreUtil.getDeviceKey(context));
            }
            id = ScoreUtil.licenseCode;
        }
        deviceId = id;
        // 固定标签拼上设备指纹后取 SHA-256，作为本机密钥
        byte[] seed = ScoreUtil.getDeviceKey(appContext);
        byte[] label = "KEY_LABEL_PLACEHOLDER".getBytes();
        // The digest input is the label bytes followed directly by the device key bytes.
        byte[] mix = new byte[label.length + seed.length];
        System.arraycopy(label, 0, mix, 0, label.length);
        System.arraycopy(seed, 0, mix, label.length, seed.length);
        byte[] h;
        try {
            h = MessageDigest.getInstance("SHA-256").digest(mix);
        } catch (Exception e) {
            h = new byte[32];
        }
        secretKey = ScoreUtil.toHex(h);
    }

    /** 含试用期的可用性判定。不读网络。 */
    public static boolean isUsable() {
        int s = getLicenseState();
        // The trial-expired, expired, unknown and tampered states all count as unusable.
        return s == STATE_DEVELOPER || s == STATE_GENUINE
                || s == STATE_LICENSED || s == STATE_TRIAL;
    }

    /** 当前界面上是否已挂着购买墙。 */
    public static boolean hasShopOverlay(Activity a) {
        // Finds the overlay by the "shop.wall" tag that showShopOverlay sets.
        return a.getWindow().getDecorView().findViewWithTag("shop.wall") != null;
    }

    public static Context appContext;

    public static SharedPreferences prefs;
    public static String deviceId = "";

    public static String secretKey = "";

    /**
     * Tasks posted to mainHandler run on the UI thread. worker has a single thread, so tasks
     * submitted to it run one at a time in order.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static boolean checked;

    public static long trialEnd;

    public static final ArrayList pending = new ArrayList<>();

    public static boolean ready;

    public static boolean warned;

    /** 会员方案：名称、价格、周期、说明。 */
    public static final String[][] plans = {{"月度会员", "9.9", "月", "用 31 天，到期不会自动扣费"},
            {"季度会员", "54.8", "季", "用 92 天，到期不会自动扣费"},
            {"年度会员", "99.9", "年", "用 366 天，比按月省 16%，到期不会自动扣费"},
            {"终身买断", "188", "", "一次付费，永久使用"}};

    /** 授权状态码。 */
    private static final int STATE_GENUINE = 0;
    private static final int STATE_LICENSED = 1;
    private static final int STATE_TRIAL = 2;
    private static final int STATE_TRIAL_EXPIRED = 3;
    private static final int STATE_EXPIRED = 4;
    private static final int STATE_UNKNOWN = 5;
    private static final int STATE_TAMPERED = 6;
    private static final int STATE_DEVELOPER = 7;

    /** 试用期长度：7 天。 */
    private static final long TRIAL_DURATION_MS = 604800000L;

    /** 读取保存的激活码对应的到期时间。 */
    public static long readLicenseExpiry() {
        // Passes null to ScoreUtil when no "lic" code has been saved.
        return ScoreUtil.getLicenseExpiry(appContext, prefs.getString("lic", null));
    }

    /** 取当前时间与记录过的最大时间中较大者，防止把系统时钟往回拨；
    比记录值新出一分钟以上才写回。 */
    public static long readClockTime() {
        long knownMax = prefs.getLong("seen", 0L);
        long now = Math.max(System.currentTimeMillis(), knownMax);
        // Writes back only when at least a minute newer, to keep preference writes rare. Example:
        // stored 1,000,000 and now 1,030,000 returns 1,030,000 without saving; at 1,070,000 the
        // value is saved.
        if (now > knownMax + 60000L) {
            prefs.edit().putLong("seen", now).apply();
        }
        return now;
    }

    /**
     * Checks run in a fixed order and the first match wins: bad signature, permanent code (expiry
     * Long.MAX_VALUE), unexpired code, running trial, lapsed code, then trial ended versus never
     * started. So a lapsed code reports STATE_TRIAL while the trial still runs.
     */
    public static int getLicenseState() {
        if (!ScoreUtil.checkAppSignature(appContext)) return STATE_TAMPERED;
        long expiry = readLicenseExpiry();
        long now = readClockTime();
        if (expiry == Long.MAX_VALUE) return STATE_GENUINE;
        if (expiry > now) return STATE_LICENSED;
        if (now < getTrialEnd()) return STATE_TRIAL;
        if (expiry > 0L) return STATE_EXPIRED;
        // With no positive expiry, a stored "ts" means a trial was started and has ended.
        boolean hasReported = prefs.getLong("ts", 0L) > 0L;
        return hasReported ? STATE_TRIAL_EXPIRED : STATE_UNKNOWN;
    }

    /** 试用结束时间；还没开始试用时为 0。 */
    public static long getTrialEnd() {
        long b0 = prefs.getLong("ts", 0L);
        // Example: ts 1,000 gives 604,801,000. With no ts the result is 0, which any current time
        // exceeds, so no trial is reported.
        return b0 != 0L ? b0 + TRIAL_DURATION_MS : 0L;
    }

    /**
     * Adds at most one overlay. Both sizes are -1 (MATCH_PARENT), and the tag lets hasShopOverlay
     * find it, then the overlay takes focus.
     */
    public static void showShopOverlay(Activity a) {
        if (hasShopOverlay(a)) return;
        ActivationView w = new ActivationView(a, true);
        w.setTag("shop.wall");
        w.onRetry = new EventTask(w, (Runnable) null, 17);
        a.addContentView(w, new FrameLayout.LayoutParams(-1, -1));
        w.requestFocus();
    }

    /**
     * A blocking request with an 8 s connect timeout and a 12 s read timeout. On Android it must
     * not run on the main thread, which throws NetworkOnMainThreadException.
     */
    public static JSONObject postTrialRequest(String body) throws IOException, JSONException {
        URL u = new URL("https://api.license.example/v1/trial");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(12000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // Any status of 400 or above reads the error stream, so error bodies are parsed as JSON
        // too; a body that is not JSON raises JSONException.
        InputStream in = (c.getResponseCode() >= 400) ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        while ((n = in.read(tmp)) > 0) b.write(tmp, 0, n);
        in.close();
        c.disconnect();
        return new JSONObject(b.toString("UTF-8"));
    }

    /** 当前授权状态的简短说明。 */
    public static String getStatusText() {
        switch (getLicenseState()) {
            case STATE_TAMPERED: return "安装包不是官方版本";
            case STATE_GENUINE: return "已买断，永久可用";
            case STATE_TRIAL: {
                long ms = getTrialEnd() - readClockTime();
                // Rounds the remaining time up to whole days, with at least 1. For example, 1.5
                // days of milliseconds shows 2, and 10 ms shows 1.
                int days = (int) Math.max(1L, (ms + 86400000L - 1L) / 86400000L);
                return "免费试用剩 " + days + " 天";
            }
            case STATE_TRIAL_EXPIRED: return "试用已结束";
            case STATE_LICENSED: return "已开通，到 " + formatDate(readLicenseExpiry());
            case STATE_EXPIRED: return "会员已到期（" + formatDate(readLicenseExpiry()) + "）";
            case STATE_DEVELOPER: return "开发版，不限制";
            default: return "还没开始试用";
        }
    }

    /** 当前授权状态下的补充提示。 */
    public static String getStateHint() {
        switch (getLicenseState()) {
            case STATE_TAMPERED: return "请到官网重新下载安装，或联系客服。";
            case STATE_LICENSED: return "到期不会自动扣费。想接着用，到期前后找客服续费，输入新的激活码就行。";
            case STATE_TRIAL: return "试用期内所有功能都能用。到 "
                    + formatDate(getTrialEnd()) + " 结束，之后需要激活码。";
            case STATE_TRIAL_EXPIRED: return "开通会员后所有功能都能用，谱子和歌单都还在。";
            case STATE_EXPIRED: return "找客服续费，输入新的激活码就能接着用，谱子和歌单都还在。";
            case STATE_GENUINE: return "谢谢支持！换手机、重装都不影响，激活码请留着。";
            case STATE_DEVELOPER: return "这是开发版，不用激活。";
            default: return "联网一次即可开始 7 天免费试用";
        }
    }

    /** 日期格式；同年省年份。 */
    public static String formatDate(long ms) {
        // Both calendars use the same zone so the year comparison matches the shown date, and the
        // current year comes from readClockTime.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTimeInMillis(ms);
        now.setTimeInMillis(readClockTime());
        // Calendar.MONTH is 0-based, hence the added 1.
        String date = (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
        if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR))
            date = c.get(Calendar.YEAR) + "年" + date;
        return date;
    }

}
