/*
 * Keeps decoded bitmaps in memory under string keys, within a byte budget. The constructor sets
 * that budget to 10% of the app's memory class and then builds an LruCache that measures entries
 * in bytes. The cache is static, so every instance shares it, and each new instance replaces it.
 */
package com.galratec.async;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class MemoryCache{
	private static final String TAG = "MemoryCache";
    
    /**
     * This default is overwritten in the constructor, so it only matters if memCacheSize is read
     * before that.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5 MBs
    
    // Default memory cache size in bytes
    public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
    
    public static LruCache<String, Bitmap> cache;
    private Context context;
    
    public MemoryCache(Context context){
    	this.context = context;
    	// The size must be set before setMemoryLimit reads it. With a memory class of 64, the
    	// limit is round(0.1 × 64 × 1048576) = 6710886 bytes.
    	setMemCacheSizePercent(context, 0.1f);
		setMemoryLimit();
    }
    
    public void setMemoryLimit(){
    	cache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap){
				return MemoryCache.getBitmapSize(bitmap);
			}
		};
	
		Log.i(TAG, "MemoryCache will use up to " + memCacheSize / 1024.0 / 1024.0 + "MB");
    }
    
    public Bitmap get(String id){
		if(cache == null)
		    return null;
		else
		    return cache.get(id);
    }

    public void put(String id, Bitmap bitmap){
		if(cache != null)
		    cache.put(id, bitmap);
    }
    
    public void clearOne(String id) {
        // Recycles the bitmap's pixel memory before removing the entry, so any other holder of
        // that Bitmap can no longer draw it.
        if(cache.get(id) != null){
        	cache.get(id).recycle();
            cache.remove(id); 
        }
    }

    public void clear() {
		if(cache != null)
		    cache.evictAll();
	}
    
    @TargetApi(12)
	public static int getBitmapSize(Bitmap bitmap) {
	    // getByteCount exists from API 12. Older devices use row bytes × height, so a 100×100
	    // ARGB_8888 bitmap gives 400 × 100 = 40000 bytes.
	    if (Utils.hasHoneycombMR1()) {
	    	return bitmap.getByteCount();
	    } else{
	    	return bitmap.getRowBytes() * bitmap.getHeight();
	    }
	}
    
    public void setMemCacheSizePercent(Context context, float percent) {
		// The bounds are inclusive, and the constructor's 0.1 passes.
		if(percent < 0.05f || percent > 0.8f){
		    throw new IllegalArgumentException("setMemCacheSizePercent - percent must be"+ " between 0.05 and 0.8 (inclusive)");
		}

		memCacheSize = Math.round(percent * getMemoryClass(context) * 1024 * 1024);
    }
    
    private static int getMemoryClass(Context context) {
		return ( (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE )).getMemoryClass();
    }
}
