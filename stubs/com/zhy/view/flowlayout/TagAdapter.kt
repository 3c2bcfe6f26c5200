/*
 * Stand-in for the flow-layout library's TagAdapter (com.zhy.view.flowlayout), which no registry
 * here serves: the data of a TagFlowLayout and its selected positions, with the members this app
 * calls.
 */
package com.zhy.view.flowlayout

import android.view.View

abstract class TagAdapter<T>(private val data: List<T>) {
    private val selected = linkedSetOf<Int>()
    internal var onChanged: (() -> Unit)? = null

    open fun getCount(): Int = data.size

    fun getItem(position: Int): T = data[position]

    abstract fun getView(parent: FlowLayout, position: Int, t: T): View

    /** Replaces the selection; positions outside the data are ignored. The select listener is not called. */
    fun setSelectedList(vararg positions: Int) = setSelectedList(positions.toSet())

    fun setSelectedList(positions: Set<Int>) {
        selected.clear()
        positions.filterTo(selected) { it in 0 until getCount() }
        onChanged?.invoke()
    }

    fun getPreCheckedList(): Set<Int> = selected
}
