/*
 * RecyclerView adapter that shows a replaceable list of strings as menu tabs. The entry at
 * selectedIndex is drawn in the theme's common_text_color and every other entry in
 * common_border_color. Item clicks are only forwarded to the OnItemClickListener with their
 * adapter position. The adapter never changes the selection itself, so the owner must call
 * setSelectedIndex to move the highlight.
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

class MainMenuAdapter(private val context: Context) :
    RecyclerView.Adapter<MainMenuAdapter.MainMenuViewHolder>() {
    private val items = mutableListOf<String>()
    /**
     * -1 means no tab is highlighted.
     */
    private var selectedIndex = -1
    private var itemClickListener: OnItemClickListener? = null

    override fun getItemCount(): Int = items.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        itemClickListener = onItemClickListener
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: MainMenuViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item
        val typedValue = TypedValue()
        // Resolved on every bind with references followed, so typedValue.data holds the final
        // colour value.
        context.theme.resolveAttribute(R.attr.common_text_color, typedValue, true)
        if (position == selectedIndex) {
            holder.textView.setTextColor(typedValue.data)
        } else {
            // Every bind sets a colour in both branches, so a recycled view never keeps a stale
            // highlight.
            holder.textView.setTextColor(context.resources.getColor(R.color.common_border_color))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainMenuViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_main_menu_tab, parent, false)
        return MainMenuViewHolder(itemView)
    }

    /**
     * Replaces the whole list and rebinds every row; selectedIndex is kept as it was.
     */
    fun setItems(dataList: List<String>) {
        items.clear()
        items.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * Example: with 2 selected, setSelectedIndex(5) rebinds rows 2 and 5; calling it again with 5
     * does nothing.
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

    inner class MainMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.item_main_menu_tab_text)

        init {
            itemView.setOnClickListener { view ->
                onItemClicked(view)
            }
        }

        private fun onItemClicked(view: View) {
            // bindingAdapterPosition is passed on unchanged, including RecyclerView.NO_POSITION if
            // the row is no longer bound.
            itemClickListener?.onItemClick(view, bindingAdapterPosition)
        }
    }

}
