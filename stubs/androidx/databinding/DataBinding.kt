/*
 * Stand-in for the androidx.databinding runtime's ViewDataBinding and DataBindingUtil, which no
 * registry here serves: a binding class is found by its type and built by its static bind(View),
 * as the generated bindings offer it.
 */
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class ViewDataBinding(private val rootView: View) {
    val root: View get() = rootView
}

object DataBindingUtil {
    inline fun <reified T : ViewDataBinding> inflate(
        inflater: LayoutInflater,
        layoutId: Int,
        parent: ViewGroup?,
        attachToParent: Boolean,
    ): T {
        val view = inflater.inflate(layoutId, parent, attachToParent)
        val root = if (attachToParent && parent != null) parent.getChildAt(parent.childCount - 1) else view
        return T::class.java.getMethod("bind", View::class.java).invoke(null, root) as T
    }
}
