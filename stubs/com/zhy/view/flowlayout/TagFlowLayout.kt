/*
 * Stand-in for the flow-layout library's FlowLayout and TagFlowLayout (com.zhy.view.flowlayout),
 * which no registry here serves: tags laid out in rows that wrap, one of them selectable by a
 * tap (a tap on the selected tag keeps it), with the members this app calls.
 */
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

open class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec).let {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else it
        } - paddingLeft - paddingRight
        var x = 0
        var rowHeight = 0
        var height = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight
                x = 0
                rowHeight = 0
            }
            x += w
            width = maxOf(width, x)
            rowHeight = maxOf(rowHeight, h)
        }
        height += rowHeight
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight
                x = 0
                rowHeight = 0
            }
            val left = paddingLeft + x + lp.leftMargin
            val top = paddingTop + y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}

class TagFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FlowLayout(context, attrs, defStyle) {

    fun interface OnSelectListener {
        fun onSelected(selectPosSet: Set<Int>)
    }

    private var selectListener: OnSelectListener? = null

    var adapter: TagAdapter<*> = EmptyAdapter
        set(value) {
            field.onChanged = null
            field = value
            value.onChanged = ::showSelection
            bindTags()
        }

    fun setOnSelectListener(listener: OnSelectListener?) {
        selectListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    private fun bindTags() {
        removeAllViews()
        val tags = adapter as TagAdapter<Any?>
        val selected = tags.getPreCheckedList()
        for (position in 0 until tags.getCount()) {
            val view = tags.getView(this, position, tags.getItem(position))
            addView(view)
            view.isSelected = position in selected
            view.setOnClickListener { onTagClick(position) }
        }
    }

    private fun showSelection() {
        val selected = adapter.getPreCheckedList()
        for (position in 0 until childCount) getChildAt(position).isSelected = position in selected
    }

    /**
     * In this stub a tap on the selected tag does nothing, and any other tap replaces the
     * selection with that single position. In the library's TagFlowLayout, a tap on a checked tag
     * unchecks it, and with no max select count set, taps add to the selection.
     */
    private fun onTagClick(position: Int) {
        if (position in adapter.getPreCheckedList()) return
        adapter.setSelectedList(position)
        selectListener?.onSelected(setOf(position))
    }

    private object EmptyAdapter : TagAdapter<Any?>(emptyList()) {
        override fun getView(parent: FlowLayout, position: Int, t: Any?): View = View(parent.context)
    }
}
