/*
 * Keeps a single poster image in the app's private files directory under one fixed file name. The
 * download method fetches the image over HTTP on an IO coroutine, decodes it and rewrites it there
 * as a JPEG. The read method decodes that same file on the calling thread. The two share only the
 * file path, so a read before any download has finished returns null.
 */
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CacheUtil {
    private const val POSTER_FILE_NAME = "poster_cache.jpg"

    fun getCachedPoster(context: Context): Bitmap? {
        val file = File(context.filesDir, POSTER_FILE_NAME)
        if (file.exists()) {
            // The file's existence is checked first, so a missing poster returns null without
            // attempting a decode.
            return BitmapFactory.decodeFile(file.absolutePath)
        }
        return null
    }

    fun downloadAndCachePoster(context: Context, imageUrl: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val url = URL(imageUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.requestMethod = "GET"
                conn.connect()

                val inputStream: InputStream = conn.inputStream
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }

                val file = File(context.filesDir, POSTER_FILE_NAME)
                // Opening the stream truncates any earlier poster, so each completed download
                // replaces the previous image, re-encoded at JPEG quality 90.
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                    fos.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
