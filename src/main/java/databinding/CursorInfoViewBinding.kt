/*
 * Binds one dirty flag to the CursorInfoVM's three observable fields. Setting vm and construction
 * both call invalidateAll, which marks the binding dirty and requests a rebind. executeBindings
 * registers vm's fields under ids 0 to 2, matching the count of 3 passed to the superclass, and
 * copies their values into the views. A field change then lands in onFieldChange, which marks the
 * binding dirty again.
 */
package databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.brinodex.vds.launch.cursor.vm.CursorInfoVM
import com.carscope.scope.R

/** The binding of layout cursor_info_view: its views follow the fields of [vm]. */
class CursorInfoViewBinding(
    bindingComponent: DataBindingComponent?,
    root: View,
) : ViewDataBinding(bindingComponent, root, 3) {
    private val xInfo: TextView = root.findViewById(R.id.cursor_info_x)
    private val yInfo: TextView = root.findViewById(R.id.cursor_info_y)

    private var dirty = false

    var vm: CursorInfoVM? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        setRootTag(root)
        invalidateAll()
    }

    /**
     * No variables are bound by id; vm is set only through the property.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Returning true has the base class schedule a rebind.
        dirty = true
        return true
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = dirty

    override fun executeBindings() {
        dirty = false
        val vm = vm
        // Re-registered on every pass, so a new vm's fields replace the old ones and a null vm
        // clears them.
        updateRegistration(0, vm?.visible)
        updateRegistration(1, vm?.xInfo)
        updateRegistration(2, vm?.yInfo)
        // A null vm or a visible value that is not true hides the whole view.
        root.visibility = if (vm?.visible?.get() == true) View.VISIBLE else View.GONE
        xInfo.text = vm?.xInfo?.get()
        yInfo.text = vm?.yInfo?.get()
    }
}
