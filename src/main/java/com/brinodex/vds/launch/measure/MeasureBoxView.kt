/*
 * Shows the selected measurements in a RecyclerView inside a horizontal scroll view, with one
 * color resource per channel. The constructor resolves the theme's four channel color attributes,
 * and only then does the lazy adapter build its channel-to-color map from them. It also watches
 * MainMenuMeasureVM's selection list and refills the adapter each time that list changes. A touch
 * listener on the scroll view checks RuntimeConfig.appName to decide whether touches are consumed.
 */
package com.brinodex.vds.launch.measure

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.carscope.scope.R
import com.brinodex.base.ChannelType
import com.brinodex.vds.launch.measure.vm.MainMenuMeasureVM
import com.brinodex.vds.launch.measure.vm.MeasureSelectItem
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.widget.MeasureBoxAdapter
import com.brinodex.vds.widget.NoTouchHorizontalScrollView
import com.brinodex.vds.widget.NoTouchRecyclerView

@SuppressLint("NotifyDataSetChanged")
class MeasureBoxView(
    context: Context,
    viewModelStoreOwner: ViewModelStoreOwner,
    rootView: View
) {

    private lateinit var measureSelectList: List<MeasureSelectItem>
    private val channel1Color = TypedValue()
    private val channel2Color = TypedValue()
    private val channel3Color = TypedValue()
    private val channel4Color = TypedValue()

    /**
     * Maps each ChannelType to a color resource id. CH1 to CH4 take the ids their theme attributes
     * resolved to, Math takes math_color, and Ref1 to Ref4 all share ref_color. associateBy keys
     * on the channel, so the repeated ref_color value causes no key clash.
     */
    private val channelColorMap: Map<ChannelType, Int> by lazy {
        val refColor = R.color.ref_color
        listOf(
            channel1Color.resourceId to ChannelType.CH1,
            channel2Color.resourceId to ChannelType.CH2,
            channel3Color.resourceId to ChannelType.CH3,
            channel4Color.resourceId to ChannelType.CH4,
            R.color.math_color to ChannelType.Math,
            refColor to ChannelType.Ref1,
            refColor to ChannelType.Ref2,
            refColor to ChannelType.Ref3,
            refColor to ChannelType.Ref4
        ).associateBy({ it.second }, { it.first })
    }

    /**
     * Lazy so that the color map is built on first use in init, after the theme attributes are
     * resolved. Built earlier, the four TypedValues would still hold unset resource ids.
     */
    private val adapter: MeasureBoxAdapter by lazy {
        MeasureBoxAdapter(context, channelColorMap, MeasureTypes.measureDisplayMap)
    }

    private val recyclerView: NoTouchRecyclerView =
        rootView.findViewById(R.id.measure_box_recyclerView)
    private val horizontalScrollView: NoTouchHorizontalScrollView =
        rootView.findViewById(R.id.hScrollView)

    private val viewModel: MainMenuMeasureVM =
        ViewModelProvider(viewModelStoreOwner).get(MainMenuMeasureVM::class.java)

    init {
        context.theme.apply {
            resolveAttribute(R.attr.channel1_color, channel1Color, true)
            resolveAttribute(R.attr.channel2_color, channel2Color, true)
            resolveAttribute(R.attr.channel3_color, channel3Color, true)
            resolveAttribute(R.attr.channel4_color, channel4Color, true)
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = MeasureBoxLayoutManager(context)
        recyclerView.isClickable = false
        recyclerView.isFocusable = false

        // Observed for the activity's lifetime (context is the activity), so the observer goes
        // when the activity is destroyed.
        viewModel.selectList().observe(context as LifecycleOwner) { list ->
            updateSelectList(list)
        }

        horizontalScrollView.setOnTouchListener { v, event ->
            shouldInterceptTouch(v, event)
        }
    }

    private fun updateSelectList(list: List<MeasureSelectItem>) {
        // Kept in a field as well as handed to the adapter; this is the only place the field is
        // assigned.
        measureSelectList = list
        adapter.setItems(measureSelectList)
    }

    // 拦截水平滚动
    private fun shouldInterceptTouch(view: View, event: MotionEvent): Boolean {
        val appName = RuntimeConfig.appName
        // For these five app types the listener returns true, which consumes the touch so the
        // scroll view cannot be dragged. Any other app name returns false and lets the view handle
        // the event normally.
        if (appName == RuntimeConfig.TYPE.thinkcar.name || appName == RuntimeConfig.TYPE.owon.name || appName == RuntimeConfig.TYPE.bosch.name || appName == RuntimeConfig.TYPE.auteltech.name || appName == RuntimeConfig.TYPE.carscope.name) {
            return true
        }
        return false
    }
}
