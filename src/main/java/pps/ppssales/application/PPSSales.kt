/*
 * Configures the shared Universal Image Loader singleton once, when the application process
 * starts, so that image requests made later anywhere in the app use these cache and threading
 * settings.
 */
package pps.ppssales.application

import android.app.Application
import android.content.Context

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

class PPSSales : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs in Application.onCreate, so the loader is initialised before any activity or
        // fragment can ask it for an image.
        initImageLoader(this)
    }
    private fun initImageLoader(context: Context) {
        val config = ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(2)
                .memoryCache(WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build()
        ImageLoader.getInstance().init(config)
    }
}
