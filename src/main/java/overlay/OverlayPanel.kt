/*
 * Adds a full-screen layer with a centred spinner to the given root and drives its visibility from
 * MainActivityViewModel's ShowLoadingEvent stream. The event only toggles visibility, with no
 * counting. One false therefore hides it even after several shows.
 */
package overlay

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.vds.launch.mainActivity.vm.MainActivityViewModel
import event.TextInputEvent
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * A busy overlay over the whole screen, shown while a ShowLoadingEvent(true) is in force (a mail
 * being sent, ...); it takes the touches meanwhile.
 */
class OverlayPanel(context: Context, owner: LifecycleOwner, root: ViewGroup) {
    private val overlay = FrameLayout(context).apply {
        setBackgroundColor(0x66000000)
        // Being clickable, the layer consumes touches, so views beneath get none while it is
        // shown.
        isClickable = true
        visibility = View.GONE
        addView(ProgressBar(context), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    init {
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // owner must also be a ViewModelStoreOwner, or the cast throws; the view model comes from
        // its store.
        val viewModel = ViewModelProvider(owner as ViewModelStoreOwner).get(MainActivityViewModel::class.java)
        viewModel.viewEvents.ofType(TextInputEvent.ShowLoadingEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                overlay.visibility = if (it.show) View.VISIBLE else View.GONE
                // Bringing it to the front keeps it above views added to root after it.
                if (it.show) overlay.bringToFront()
            }
    }
}
