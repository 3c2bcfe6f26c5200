/*
 * Single-method callbacks, usable as Kotlin lambdas: a tapped row's position, and an old and new
 * selection.
 */
package com.brinodex.widget

import android.view.View

fun interface OnItemClickListener {
    fun onItemClick(v: View, position: Int)
}

fun interface OnSelectedChangeListener {
    fun onSelectedChange(old: Int, new: Int)
}
