package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void disableFitSystemWindows(Window window) {
        // Lets content draw behind the system bars.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setTransientBarsBehavior(WindowInsetsController controller) {
        // 2 is the platform's behaviour of showing transient bars on swipe.
        controller.setSystemBarsBehavior(2);
    }
}
