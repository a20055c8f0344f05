/*
 * Starts ScoreActivity in Robolectric with native graphics on a fixed phone-sized screen. It runs
 * the main looper for about two seconds, then draws the window's decor view into a bitmap and
 * saves it as a PNG. Both the input PDF and the output path come from system properties.
 */
package cn.torrolix.yueshou.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host does: ScoreActivity launched with a VIEW intent for the PDF given as
 * -Dapp.file, then writes a screenshot of the window to -Dshot.out. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RunApp {
    @Test public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String file = System.getProperty("app.file");
        // Without -Dapp.file the intent carries no data, so the activity starts as a VIEW with
        // nothing to open.
        if (file != null) intent.setDataAndType(Uri.fromFile(new File(file)), "application/pdf");
        // setup() takes the activity through create, start and resume before the looper is run.
        ScoreActivity activity = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
        // Twenty rounds of running the main looper with 100 ms sleeps give background rendering
        // about two seconds to post its results.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from the qualifiers: 411dp by 891dp at
        // xxhdpi (3x) gives about 1233 by 2673 px.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File(System.getProperty("shot.out", "target/run.png"));
        // getAbsoluteFile comes first so that a bare relative name still has a parent directory to
        // create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
