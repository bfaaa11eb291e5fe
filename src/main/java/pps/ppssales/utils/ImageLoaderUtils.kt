/*
 * Loads an image from a URI into an ImageView through the shared Universal Image Loader singleton
 * and toggles a progress bar while it does. The bar is shown when loading starts and hidden when
 * it completes, fails or is cancelled. A null URI clears the view instead and leaves the progress
 * bar as it is. The display options and the loader reference live in companion fields and are
 * rebuilt on every call.
 */
package pps.ppssales.utils

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

class ImageLoaderUtils {
    companion object {

        private var options: DisplayImageOptions? = null
        private var imageLoader: ImageLoader? = null
        var listOfColors: ArrayList<String> = ArrayList()

        fun loadImage(uri: String?, progressBar: ProgressBar, imageView: ImageView) {
            if (uri == null) {
                imageView.setImageResource(0);
            } else {
                // Images are cached on disk only, with EXIF orientation applied; nothing is kept
                // in memory between displays.
                options = DisplayImageOptions.Builder()
                        .considerExifParams(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .build()
                imageLoader = ImageLoader.getInstance()
                // This is set on the singleton, so it affects every later load, not only this one.
                imageLoader!!.handleSlowNetwork(true)
                imageLoader!!.displayImage(uri, imageView, options, object : ImageLoadingListener {
                    override fun onLoadingCancelled(imageUri: String, view: View) {
                        progressBar.visibility = View.GONE
                    }

                    override fun onLoadingComplete(imageUri: String, view: View, loadedImage: Bitmap) {
                        progressBar.visibility = View.GONE
                        imageView.setImageBitmap(loadedImage)
                    }

                    override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
                        progressBar.visibility = View.GONE
                    }

                    override fun onLoadingStarted(imageUri: String, view: View) {
                        progressBar.visibility = View.VISIBLE
                    }
                })
            }
        }
    }
}
