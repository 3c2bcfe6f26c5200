package androidx.databinding

import android.view.View
import com.carscope.scope.R
import databinding.CursorInfoViewBinding

/** The app's binding mapper, which DataBindingUtil looks up by this name: its one binding layout. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.cursor_info_view) CursorInfoViewBinding(component, view) else null

    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? =
        if (views.size == 1) getDataBinder(component, views[0], layoutId) else null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(id: Int): String? = null
}

/** The app's binding component, which the runtime names: this app has no binding adapters. */
interface DataBindingComponent
