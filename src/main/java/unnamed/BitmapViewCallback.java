/*
 * Bitmap callback that shows a loaded bitmap in its ImageView. Both mode branches behave the same,
 * and a null bitmap leaves the view's current image unchanged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapViewCallback implements BitmapCallback {
    public final int mode;
    public final ImageView imageView;

    public BitmapViewCallback(ImageView imageView, int mode) {
        this.mode = mode;
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(final Bitmap src) {
        if (mode == 0) {
            if (src != null) imageView.setImageBitmap(src);
        } else
        if (src != null) imageView.setImageBitmap(src);
    }
}
