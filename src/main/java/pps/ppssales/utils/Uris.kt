package pps.ppssales.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

/**
 * Turns the uris that the gallery and document pickers return into local file paths.
 */
class Uris {
    companion object {

        /**
         * Copies the picked image's content into file and returns file's path, or "" when the
         * content cannot be read.
         */
        fun getImagePathFromGoogleUri(context: Context, uri: Uri?, file: File): String {
            if (uri == null || !copy(context, uri, file)) {
                return ""
            }
            return file.absolutePath
        }

        /**
         * Returns the MediaStore data path of a picked image, or "" when the provider gives none.
         */
        fun getRealPathFromURI_API11to18(context: Context, uri: Uri): String {
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null) ?: return ""
            cursor.use {
                if (!it.moveToFirst()) {
                    return ""
                }
                return it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) ?: ""
            }
        }

        /**
         * Returns a local path for a picked PDF. A file uri gives its own path; any other uri is
         * copied, under the name its provider gives it, into the app's cache directory. "" when
         * the content cannot be read.
         */
        fun getPathOfPdfFile(context: Context, uri: Uri): String {
            if (uri.scheme == null || uri.scheme == "file") {
                return uri.path ?: ""
            }
            var name = "${System.currentTimeMillis()}.pdf"
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    name = File(it.getString(0)).name
                }
            }
            val file = File(context.cacheDir, name)
            if (!copy(context, uri, file)) {
                return ""
            }
            return file.absolutePath
        }

        private fun copy(context: Context, uri: Uri, file: File): Boolean {
            try {
                val input = context.contentResolver.openInputStream(uri) ?: return false
                input.use { source -> file.outputStream().use { source.copyTo(it) } }
                return true
            } catch (e: IOException) {
                return false
            } catch (e: SecurityException) {
                return false
            }
        }
    }
}
