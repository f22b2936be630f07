package com.draviria.apple1.account;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache extends LruCache
{
    public BitmapLruCache(int maxSize)
    {
        super(maxSize);
    }

    /**
     * Measure item size in bytes rather than units which is more practical for a bitmap
     * cache
     *
     * @param bitmap The bitmap to measure
     * @return The bitmap size in bytes
     */
    protected int getBitmapSize(Long key, Bitmap bitmap)
    {
        // Both branches give bytes, for example 100x100 ARGB_8888 gives 400 row bytes * 100 =
        // 40000.
        if (AppUtils.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    protected int sizeOf(Object key, Object value)
    {
        // Keys must be Long and values Bitmap, or this throws ClassCastException.
        return getBitmapSize((Long) key, (Bitmap) value);
    }
}
