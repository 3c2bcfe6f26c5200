/*
 * Builds the Math menu page from channel_menu_math and binds its radio groups to MathViewModel
 * fields. Each choice group is filled with buttons at construction and writes the picked index
 * into its ObservableInt; refresh(true) pushes the model's values back into the buttons and shows
 * the arithmetic or FFT layout for the math type. Any pick refreshes the label text from vm.label.
 */
package mathmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModelStoreOwner
import com.brinodex.vds.launch.mainActivity.MenuPage
import com.brinodex.vds.launch.math.model.MathModel
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.brinodex.vds.launch.scope.DeviceScope
import com.carscope.scope.R

/** The Math page: arithmetic of two channels or the spectrum (FFT) of one. */
class MathChannelMenu(context: Context, owner: ViewModelStoreOwner, private val vm: MathViewModel) : MenuPage() {
    private val view = LayoutInflater.from(context).inflate(R.layout.channel_menu_math, null)
    private val typeGroup: RadioGroup = view.findViewById(R.id.math_type_rg)
    private val label: TextView = view.findViewById(R.id.math_label)
    /**
     * One label per channel that options.channelCount() gives, CH1 upwards; with 4 channels each
     * source group gets CH1 to CH4.
     */
    private val channels = List(DeviceScope.scope.options.channelCount()) { "CH${it + 1}" }

    /** Checks each choice group's button of its field's value. */
    private val checks = listOf(
        choice(R.id.math_first_source_rg, channels, vm.firstSource),
        choice(R.id.math_operator_rg, MathModel.OPERATORS, vm.operator),
        choice(R.id.math_second_source_rg, channels, vm.secondSource),
        choice(R.id.math_fft_source_rg, channels, vm.fftSource),
        choice(R.id.math_fft_window_rg, context.resources.getStringArray(R.array.math_fft_window).toList(), vm.fftWindow)
    )

    init {
        typeGroup.setOnCheckedChangeListener { _, checkedId ->
            vm.mathTypeState.set(if (checkedId == R.id.math_type_fft) MATHTYPE.FFT else MATHTYPE.MATH)
            showType()
        }
    }

    /** One radio button a label in the group [groupId]; a pick sets [field] to its index. */
    private fun choice(groupId: Int, labels: List<String>, field: ObservableInt): () -> Unit {
        val group: RadioGroup = view.findViewById(groupId)
        // Generated ids let a checked id be mapped back to its position in buttons, which is the
        // index stored in the field.
        val buttons = labels.map { RadioButton(group.context).apply { id = View.generateViewId(); text = it; group.addView(this) } }
        group.setOnCheckedChangeListener { _, checkedId ->
            buttons.indexOfFirst { it.id == checkedId }.takeIf { it >= 0 }?.let { field.set(it) }
            label.text = vm.label
        }
        // Checking a button fires the listener above, which writes the same index back; an index
        // outside the labels checks nothing.
        return { buttons.getOrNull(field.get())?.isChecked = true }
    }

    private fun showType() {
        val fft = vm.mathTypeState.get() == MATHTYPE.FFT
        view.findViewById<View>(R.id.math_arithmetic_layout).visibility = if (fft) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.math_fft_layout).visibility = if (fft) View.VISIBLE else View.GONE
        label.text = vm.label
    }

    override fun refresh(force: Boolean) {
        // Without force the page keeps its current buttons.
        if (!force) return
        // check fires the type listener only when the checked button changes, so showType is also
        // called below to cover an unchanged type.
        typeGroup.check(if (vm.mathTypeState.get() == MATHTYPE.FFT) R.id.math_type_fft else R.id.math_type_math)
        checks.forEach { it() }
        showType()
    }

    override fun getView(): View = view
}
