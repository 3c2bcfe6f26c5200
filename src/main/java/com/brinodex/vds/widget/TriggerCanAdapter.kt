/*
 * RecyclerView adapter that shows a replaceable list of strings as buttons. The entry at
 * selectedIndex gets the background the theme names in dialog_btn_select, and every other entry a
 * fixed unselected drawable. Clicks only go to the OnItemClickListener. Selection moves only
 * through setSelectedIndex, which rebinds just the old and new rows.
 */
package com.brinodex.vds.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.carscope.scope.R
import com.brinodex.widget.OnItemClickListener

class TriggerCanAdapter(private val context: Context) :
    RecyclerView.Adapter<TriggerCanAdapter.TriggerCanViewHolder>() {
    private val items = mutableListOf<String>()
    private var selectedIndex = -1
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Filled once in init from the constructor context's theme; a later theme change is not picked
     * up by this adapter.
     */
    private val selectedBackground = TypedValue()

    init {
        // With references followed, resourceId names the drawable used for the selected
        // background, so the attribute must resolve to a drawable resource.
        context.theme.resolveAttribute(R.attr.dialog_btn_select, selectedBackground, true)
    }

    override fun getItemCount(): Int = items.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        itemClickListener = onItemClickListener
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: TriggerCanViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item
        // Both branches set a background so a recycled view never keeps the selected look.
        if (position == selectedIndex) {
            holder.textView.background =
                context.resources.getDrawable(selectedBackground.resourceId)
        } else {
            holder.textView.background =
                context.resources.getDrawable(R.drawable.dialog_trigger_bus_btn_unselect)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TriggerCanViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_trigger_can_btn, parent, false)
        return TriggerCanViewHolder(itemView)
    }

    /**
     * Replaces all entries and rebinds every row; the selected index is left unchanged.
     */
    fun setItems(dataList: List<String>) {
        items.clear()
        items.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * Example: with 0 selected, setSelectedIndex(2) rebinds rows 0 and 2; repeating 2 does
     * nothing.
     */
    fun setSelectedIndex(index: Int) {
        if (index != selectedIndex) {
            if (selectedIndex != -1) {
                notifyItemChanged(selectedIndex)
            }
            selectedIndex = index
            notifyItemChanged(selectedIndex)
        }
    }

    inner class TriggerCanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.trigger_can_text)

        init {
            itemView.setOnClickListener { view ->
                onItemClicked(view)
            }
        }

        private fun onItemClicked(view: View) {
            // Passes bindingAdapterPosition unchanged, which may be RecyclerView.NO_POSITION.
            itemClickListener?.onItemClick(view, bindingAdapterPosition)
        }
    }

}
