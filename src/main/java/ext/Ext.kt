package ext

import android.content.Context
import android.widget.Toast
import androidx.databinding.ObservableField
import binding.observeField

/** Runs [cb] on each later change of the field's value, on the thread that set it. */
fun <T> ObservableField<T>.observe(cb: (T) -> Unit) = observeField(cb)

fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastOn")
fun Context.showToast(text: String) = showToast(this, text)
