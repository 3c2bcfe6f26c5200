/*
 * Adapters that turn a list into FlowLayout tags. One inflates a text layout per item; the other
 * builds a padded ImageView per drawable resource id.
 */
package ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

/** Tags showing each item's text (enum names for enums), inflated from [layoutId], a TextView layout. */
class TextTagAdapter<T>(
    private val context: Context,
    data: List<T>,
    @LayoutRes private val layoutId: Int
) : TagAdapter<T>(data) {
    override fun getView(parent: FlowLayout, position: Int, t: T): View {
        // The cast requires the root of [layoutId] to be a TextView, or this throws
        // ClassCastException; false leaves attaching the view to the layout that asked for it.
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false) as TextView
        // Enums show their declared name, so a toString override on an enum is not used here.
        view.text = if (t is Enum<*>) t.name else t.toString()
        return view
    }
}

/** Tags showing one picture each. */
class ImageTagAdapter(private val context: Context, icons: Array<Int>) : TagAdapter<Int>(icons.toList()) {
    override fun getView(parent: FlowLayout, position: Int, t: Int): View =
        ImageView(context).apply {
            setImageResource(t)
            // 4 dp in pixels: at density 2.0 the padding is 8 px on each side.
            val pad = (4 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
}
