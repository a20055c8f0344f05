package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
   // holds up to 24 MiB of bitmap data
   public BitmapCache() {
      super(25165824);
   }

   @Override
   public final int sizeOf(Object key, Object value) {
      String name = (String)key;
      return ((Bitmap)value).getByteCount();
   }
}
