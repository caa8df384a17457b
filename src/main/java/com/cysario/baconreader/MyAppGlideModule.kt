/*
 * Sets app-wide Glide options: the memory cache is set to 60% and the bitmap pool to 120% of the
 * sizes Glide computes for the device, and logging is verbose only when diagnostics are on.
 */
package com.cysario.baconreader

import android.content.Context
import android.util.Log
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule

/**
 * To setup Glide Configuration
 */
@GlideModule
class MyAppGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val calculator = MemorySizeCalculator.Builder(context).build()

        val defaultMemoryCacheSize = calculator.memoryCacheSize
        val defaultBitmapPoolSize = calculator.bitmapPoolSize

        // Example: defaults of 10 MB cache and 20 MB pool become 6 MB and 24 MB; toInt drops any
        // fraction of a byte.
        val customMemoryCacheSize = (0.6 * defaultMemoryCacheSize).toInt()
        val customBitmapPoolSize = (1.2 * defaultBitmapPoolSize).toInt()

        builder.setMemoryCache(LruResourceCache(customMemoryCacheSize.toLong()))
        builder.setBitmapPool(LruBitmapPool(customBitmapPoolSize.toLong()))

        builder.setLogLevel(if (BaconReader.diagnostics) Log.VERBOSE else Log.ERROR)
    }
}
