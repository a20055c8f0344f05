package cn.torrolix.yueshou.android;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DrawingStorage;
import unnamed.KeyboardPanel;
import unnamed.MidiDeviceManager;
import unnamed.PdfLibrary;
import unnamed.PenPresets;

/** Starts the app for a test as the launcher does, with the process-wide state of earlier tests dropped. */
public final class TestApp {
    public static final File SAMPLE = new File("src/test/resources/sample-score.pdf");

    public static ScoreActivity start(Intent intent) {
        PdfLibrary.instance = null;
        MidiDeviceManager.instance = null;
        KeyboardPanel.instance = null;
        PenPresets.currentPen = null;
        DrawingStorage.cache.clear();
        ScoreActivity activity = Robolectric.buildActivity(ScoreActivity.class, intent).setup().windowFocusChanged(true).get();
        idle(() -> false, 300);
        return activity;
    }

    public static ScoreActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** The app with the sample score saved in its library under each of the titles. */
    public static ScoreActivity withScores(String... titles) throws Exception {
        ScoreActivity a = start();
        byte[] pdf = java.nio.file.Files.readAllBytes(SAMPLE.toPath());
        for (String t : titles) PdfLibrary.instance.savePdf(pdf, t);
        PdfLibrary.instance.rebuildIndex();
        return a;
    }

    public static Intent view(File pdf) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf.getAbsoluteFile()), "application/pdf");
    }

    /** Runs the main looper and lets background work go on until the condition holds or the time is up. */
    public static boolean idle(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper's clock moves with the wait, so delayed posts come due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }
}
