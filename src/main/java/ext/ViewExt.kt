package ext

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import com.brinodex.base.ChannelType
import java.io.File

/** The view's bounds in screen coordinates. */
fun View.viewRect(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

/** CH1..CH4, the scope's own channels. */
fun ChannelType.isMainChannel(): Boolean = ordinal <= ChannelType.CH4.ordinal

fun ChannelType.isMathChannel(): Boolean = this == ChannelType.Math

object UriPathUtils {
    /**
     * The file path behind a picked Uri: a file Uri's own path, else the content's copy in the
     * app's cache under its display name.
     */
    fun getPath(context: Context, uri: Uri): String {
        if (uri.scheme == null || uri.scheme == "file") return uri.path ?: ""
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "picked"
        val copy = File(context.cacheDir, File(name).name)
        context.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy.absolutePath
    }
}
