/*
 * Displays one uploaded image whose URL comes in the "url" intent extra, handing the URL, a
 * progress bar and the target ImageView to ImageLoaderUtils; the back image closes the screen.
 */
package pps.ppssales.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import pps.ppssales.R
import pps.ppssales.utils.ImageLoaderUtils

class ViewUploadedImageScreen : BasicAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_uploaded_image_screen)
    }

    override fun initViews() {

    }

    override fun initValues() {
        val url: String? = intent.getStringExtra("url")
        // A missing or empty URL skips loading, leaving the image view and progress bar as the
        // layout defines them.
        if (url != null && url != "") {
            val progressBar : ProgressBar = findViewById(R.id.imageProgress)
            val imageView: ImageView = findViewById(R.id.uploadedImage)
            ImageLoaderUtils.loadImage(url,progressBar,imageView)
        }
    }

    override fun initValuesInViews() {

    }

    override fun setOnViewClickListener() {
        val backView: ImageView? = findViewById(R.id.backImageViewScreen)
        backView?.setOnClickListener {
            finish()
        }

    }

}
