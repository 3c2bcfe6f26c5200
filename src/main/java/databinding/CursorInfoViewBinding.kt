package databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.Observable
import androidx.databinding.ViewDataBinding
import com.brinodex.vds.launch.cursor.vm.CursorInfoVM
import com.carscope.scope.R

/** The binding of layout cursor_info_view: its views follow the fields of [vm]. */
class CursorInfoViewBinding private constructor(
    root: View,
    val xInfo: TextView,
    val yInfo: TextView,
) : ViewDataBinding(root) {
    private val callback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            root.post { update() }
        }
    }

    var vm: CursorInfoVM? = null
        set(value) {
            field?.let { old -> listOf(old.visible, old.xInfo, old.yInfo).forEach { it.removeOnPropertyChangedCallback(callback) } }
            field = value
            value?.let { vm -> listOf(vm.visible, vm.xInfo, vm.yInfo).forEach { it.addOnPropertyChangedCallback(callback) } }
            update()
        }

    private fun update() {
        val vm = vm
        root.visibility = if (vm?.visible?.get() == true) View.VISIBLE else View.GONE
        xInfo.text = vm?.xInfo?.get()
        yInfo.text = vm?.yInfo?.get()
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = CursorInfoViewBinding(
            view,
            view.findViewById(R.id.cursor_info_x),
            view.findViewById(R.id.cursor_info_y),
        )
    }
}
