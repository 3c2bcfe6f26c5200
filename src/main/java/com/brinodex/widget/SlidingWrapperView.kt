/*
 * opened and visibility change together: the view starts hidden and closed. open and close act,
 * and notify the listener, only when the state actually flips. expand and collapse are aliases for
 * them.
 */
package com.brinodex.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A drawer that holds one content view and shows or hides it; the listener hears each change.
 */
open class SlidingWrapperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    interface OnSlidingDrawerListener {
        fun onOpened(view: SlidingWrapperView)
        fun onClosed(view: SlidingWrapperView)
    }

    private var opened = false
    private var listener: OnSlidingDrawerListener? = null

    init {
        visibility = View.GONE
    }

    fun setOnSlidingDrawerListener(listener: OnSlidingDrawerListener?) {
        this.listener = listener
    }

    fun setContentView(view: View, params: LayoutParams) {
        // If the view is already the only child, nothing is re-added.
        if (view.parent === this && childCount == 1) return
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        removeAllViews()
        addView(view, params)
    }

    fun isOpened(): Boolean = opened

    fun open() {
        // Repeated opens don't notify the listener again.
        if (opened) return
        opened = true
        visibility = View.VISIBLE
        listener?.onOpened(this)
    }

    fun close() {
        if (!opened) return
        opened = false
        visibility = View.GONE
        listener?.onClosed(this)
    }

    fun toggle() = if (opened) close() else open()

    fun expand() = open()

    fun collapse() = close()
}
