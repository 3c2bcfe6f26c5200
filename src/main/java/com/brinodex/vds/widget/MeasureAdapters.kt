/*
 * Three RecyclerView adapters share one row type, a centred wrap-content TextView built by
 * measureText. MeasureTypeAdapter shows the tile grid, MeasureSelectAdapter lists the chosen
 * measurements with their channel names, and MeasureBoxAdapter shows each label with its value.
 * Row colours come from channelColor, which falls back to white. Click handling is attached when a
 * holder is created, so setOnItemClickListener has to be called before the rows are first laid
 * out.
 */
package com.brinodex.vds.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinodex.base.ChannelType
import com.brinodex.measure.MeasureItem
import com.brinodex.vds.launch.measure.MeasureTypeItem
import com.brinodex.vds.launch.measure.MeasureTypeKey
import com.brinodex.vds.launch.measure.vm.MeasureSelectItem
import com.brinodex.widget.OnItemClickListener

/** A row of the measure lists: one TextView, reporting taps by position. */
class MeasureTextHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

private fun measureText(parent: ViewGroup): TextView =
    TextView(parent.context).apply {
        gravity = Gravity.CENTER
        /**
         * Padding is in raw pixels, not dp.
         */
        setPadding(8, 4, 8, 4)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

/** A holder whose taps report its position to [onClick]. */
private fun MeasureTextHolder.reportingTo(onClick: OnItemClickListener?) = apply {
    // The position is read at tap time, so a row that has moved reports where it is now. A tap
    // during a pending update (NO_POSITION) is dropped. With a null listener, no click handler is
    // set at all.
    if (onClick != null) textView.setOnClickListener { v ->
        bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onClick.onItemClick(v, it) }
    }
}

/** The colour of [channel] (a ChannelType ordinal) from [channelColors] (colour resources), white when it has none. */
private fun channelColor(context: Context, channelColors: Map<ChannelType, Int>, channel: Int): Int =
    ChannelType.values().getOrNull(channel)?.let { channelColors[it] }?.takeIf { it != 0 }
        ?.let { ContextCompat.getColor(context, it) } ?: Color.WHITE

/** The grid of measure tiles: each its icon as background and its label. */
class MeasureTypeAdapter(private val context: Context, private val items: List<MeasureTypeItem>) :
    RecyclerView.Adapter<MeasureTextHolder>() {
    /**
     * Read only when holders are created; a listener set later reaches only holders created after
     * it.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun getItemCount() = items.size

    /**
     * Tile text is always white, drawn over the tile's icon background.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MeasureTextHolder(measureText(parent).apply { setTextColor(Color.WHITE) }).reportingTo(listener)

    override fun onBindViewHolder(holder: MeasureTextHolder, position: Int) {
        holder.textView.setBackgroundResource(items[position].drawableRes)
        holder.textView.setText(items[position].textRes)
    }
}

/** The chosen measurements, each labelled with its channel in the channel's colour; a tap reports its position. */
class MeasureSelectAdapter(
    private val context: Context,
    private val channelColors: Map<ChannelType, Int>,
    private val displayMap: Map<MeasureTypeKey, MeasureTypeItem>
) : RecyclerView.Adapter<MeasureTextHolder>() {
    private var listener: OnItemClickListener? = null
    private var items: List<MeasureItem> = emptyList()

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateData(list: List<MeasureItem>) {
        // Copies the list, so later changes to the caller's list don't alter the rows before a
        // refresh.
        items = list.toList()
        // Rebinds every row; there is no per-item diff.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MeasureTextHolder(measureText(parent)).reportingTo(listener)

    override fun onBindViewHolder(holder: MeasureTextHolder, position: Int) {
        val item = items[position]
        // A key missing from displayMap gives an empty label.
        val label = displayMap[item.key]?.let { context.getString(it.textRes) } ?: ""
        // item.channel is indexed straight into ChannelType.values() here, so it must be a valid
        // ordinal; channelColor below accepts any number.
        holder.textView.text = "${ChannelType.values()[item.channel].name} $label"
        holder.textView.setTextColor(channelColor(context, channelColors, item.channel))
    }
}

/** The results box: each chosen measurement with its current value, in its channel's colour. */
class MeasureBoxAdapter(
    private val context: Context,
    private val channelColors: Map<ChannelType, Int>,
    private val displayMap: Map<MeasureTypeKey, MeasureTypeItem>
) : RecyclerView.Adapter<MeasureTextHolder>() {
    private var items: List<MeasureSelectItem> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: List<MeasureSelectItem>) {
        // The lists are compared element by element, so an equal list skips the redraw.
        if (items == this.items) return
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Rows in the results box take no clicks.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MeasureTextHolder(measureText(parent))

    override fun onBindViewHolder(holder: MeasureTextHolder, position: Int) {
        val item = items[position]
        val label = displayMap[item.key]?.let { context.getString(it.textRes) } ?: ""
        // With label "Freq" and text "1.00kHz", this shows "Freq: 1.00kHz".
        holder.textView.text = "$label: ${item.text}"
        holder.textView.setTextColor(channelColor(context, channelColors, item.channel))
    }
}
