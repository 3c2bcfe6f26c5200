package mathmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.carscope.scope.R

/** The Math page: arithmetic of two channels or the spectrum (FFT) of one. */
class MathChannelMenu(context: Context, owner: ViewModelStoreOwner, private val vm: MathViewModel) : MenuPage() {
    private val view = LayoutInflater.from(context).inflate(R.layout.channel_menu_math, null)
    private val typeGroup: RadioGroup = view.findViewById(R.id.math_type_rg)

    init {
        typeGroup.setOnCheckedChangeListener { _, checkedId ->
            vm.mathTypeState.set(if (checkedId == R.id.math_type_fft) MATHTYPE.FFT else MATHTYPE.MATH)
        }
    }

    override fun refresh(force: Boolean) {
        if (force) typeGroup.check(if (vm.mathTypeState.get() == MATHTYPE.FFT) R.id.math_type_fft else R.id.math_type_math)
    }

    override fun getView(): View = view
}
