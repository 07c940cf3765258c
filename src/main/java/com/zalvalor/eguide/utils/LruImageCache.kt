package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.toolbox.ImageLoader

class LruImageCache : ImageLoader.ImageCache {
    val MAX_MEMORY_CONSUMPTION = 0.30f   // Using 30% of available max memory as cache


    /**
     * Capacity is in bytes, since sizeOf reports each bitmap's byteCount; e.g. a 256 MB heap gives
     * about 76.8 MB.
     */
    internal val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(getRecommendedCacheSize()) {
        // Entries are weighed by their size in bytes
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.byteCount
        }
    }


    /**
     * Returns the approximate recommended cache size for the class.
     * Value is based on the maximum memory available to the app
     */
    fun getRecommendedCacheSize(): Int {
        // maxMemory() returns a Long and may exceed Int range; capping at Integer.MAX_VALUE before
        // toInt() prevents overflow to a negative size.
        val maxMemory = Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE.toLong()).toInt()
        if (maxMemory <= 0) {
            // LruCache rejects a non-positive max size, so fail early here.
            throw OutOfMemoryError("Max memory is less than 0: $maxMemory")
        }
        return (MAX_MEMORY_CONSUMPTION * maxMemory).toInt()
    }


    override fun getBitmap(url: String): Bitmap? {
        return cache[url]
    }


    override fun putBitmap(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }
}
