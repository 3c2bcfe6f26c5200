/*
 * RecyclerView adapter for a fixed array of top menu titles. The selected tab is drawn with a
 * drawable under its text and fake-bold paint, and every other tab has both cleared. selectItem is
 * the only way the selection changes. It toggles the selection and always reports the old and new
 * index to the OnSelectedChangeListener. Row clicks are merely forwarded to the
 * OnItemClickListener, so the owner decides whether to call selectItem.
 */
package com.brinodex.vds.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.carscope.scope.R
import com.brinodex.widget.OnItemClickListener
import com.brinodex.widget.OnSelectedChangeListener

class TopMenuAdapter(private val context: Context, private val items: Array<String>) :
    RecyclerView.Adapter<TopMenuAdapter.TopMenuViewHolder>() {
    /**
     * -1 means no tab is selected; because selectItem can clear the selection, the listener may
     * receive -1 as either argument.
     */
    private var selectedIndex = -1
    private var itemClickListener: OnItemClickListener? = null
    private var selectedChangeListener: OnSelectedChangeListener? = null

    override fun getItemCount(): Int = items.size

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        itemClickListener = onItemClickListener
    }

    fun setOnSelectedChangeListener(listener: OnSelectedChangeListener) {
        selectedChangeListener = listener
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: TopMenuViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item
        if (position == selectedIndex) {
            // setCompoundDrawables draws with the drawable's current bounds, so the bounds are set
            // from its minimum size first or it would not appear.
            val selectIcon = context.resources.getDrawable(R.drawable.top_menu_item_select_bg)
            selectIcon.setBounds(0, 0, selectIcon.minimumWidth, selectIcon.minimumHeight)
            holder.textView.setCompoundDrawables(null, null, null, selectIcon)
            holder.textView.paint.isFakeBoldText = true
        } else {
            holder.textView.setCompoundDrawables(null, null, null, null)
            // Reset in the else branch because views are recycled and may still carry the bold
            // paint of an earlier selected row.
            holder.textView.paint.isFakeBoldText = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopMenuViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_top_menu_tab, parent, false)
        return TopMenuViewHolder(itemView)
    }


    // Selecting the already selected tab clears the selection.
    fun selectItem(position: Int) {
        // Example: with 1 selected, selectItem(3) rebinds 1 and 3 and reports (1, 3);
        // selectItem(3) again clears to -1, rebinds 3 and reports (3, -1).
        val oldSelectIndex = selectedIndex
        if (position != selectedIndex) {
            if (selectedIndex != -1) {
                notifyItemChanged(selectedIndex)
            }
            selectedIndex = position
            notifyItemChanged(position)
        } else {
            selectedIndex = -1
            notifyItemChanged(position)
        }
        selectedChangeListener?.onSelectedChange(oldSelectIndex, selectedIndex)
    }

    inner class TopMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.item_top_menu_tab_text)

        init {
            itemView.setOnClickListener { view ->
                onItemClicked(view)
            }
        }

        private fun onItemClicked(view: View) {
            // Forwards the raw adapter position, which can be RecyclerView.NO_POSITION for an
            // unbound row.
            itemClickListener?.onItemClick(view, bindingAdapterPosition)
        }
    }
}
