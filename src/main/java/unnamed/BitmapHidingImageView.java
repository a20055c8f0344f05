/*
 * An ImageView that sets a separate ImageView, passed at construction, to GONE once it is given a
 * non-null bitmap; a null bitmap leaves that other view unchanged, and nothing here makes it
 * visible again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public final class BitmapHidingImageView extends ImageView {
    public final ImageView imageView;

    public BitmapHidingImageView(Context context, ImageView imageView) {
        super(context);
        this.imageView = imageView;
    }

    @Override
    public final void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            this.imageView.setVisibility(View.GONE);
        }
    }
}
