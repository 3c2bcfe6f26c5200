/*
 * Reads the screen size from the context's display metrics and returns it as a pixel Rect.
 */
package util

import android.content.Context
import android.graphics.Rect

object DisplayUtils {
    /** The screen in pixels, from (0, 0). */
    fun getScreenRect(context: Context): Rect {
        val metrics = context.resources.displayMetrics
        return Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
}
