package unnamed;

import android.graphics.Bitmap;

/** Receives a loaded thumbnail on the main thread; null when none could be made. */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
