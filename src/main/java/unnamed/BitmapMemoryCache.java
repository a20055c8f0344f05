/*
 * An LruCache of Bitmaps that measures each entry by its byte count, so the maxSize given to the
 * constructor is a byte budget, not an entry count.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapMemoryCache extends LruCache
{
	
	public final int kind;
	
    public BitmapMemoryCache(int maxSize,int kind){
       super(maxSize);	
       this.kind = kind;	
    } 
    
  @Override
  public final int sizeOf(Object key,Object value){
  	// Keys must be Strings and values Bitmaps; any other type fails here with a
  	// ClassCastException.
  	String str = (String)key;
  	Bitmap image = (android.graphics.Bitmap)value;
        switch (kind) {
            case 0:
                return image.getByteCount();
            default:
                return image.getByteCount();
        }
   } 
 }
