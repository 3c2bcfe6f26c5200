/*
 * check stores the id and sets updating while it ticks the matching buttons and unticks the rest
 * anywhere in the subtree. It then tells the listener. The hooks added in onViewAdded turn a
 * user's tick on a button into a check call. They ignore changes made while updating, so check's
 * own changes don't loop back into it.
 */
package com.brinodex.vds.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

/**
 * A radio group whose buttons may sit anywhere below it (in nested layouts): checking one unchecks
 * the others, and the listener hears the checked id.
 */
class MyRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * NO_ID until the first check.
     */
    private var checkedId = View.NO_ID
    private var listener: ((MyRadioGroup, Int) -> Unit)? = null
    private var updating = false

    fun setOnCheckedChangeListener(listener: (group: MyRadioGroup, checkedId: Int) -> Unit) {
        this.listener = listener
    }

    fun check(id: Int) {
        // Checking the current id again does nothing and doesn't notify.
        if (id == checkedId) return
        checkedId = id
        updating = true
        // Every button with a matching id is ticked, so duplicate ids all end up checked.
        buttons(this).forEach { it.isChecked = it.id == id }
        updating = false
        listener?.invoke(this, id)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // Hooks only buttons that are inside the child when it is added, and replaces any
        // checked-change listener those buttons already had. Buttons added later to nested layouts
        // are not hooked.
        buttons(child).forEach { button ->
            button.setOnCheckedChangeListener { b, isChecked ->
                if (!updating && isChecked) check(b.id)
            }
        }
    }

    private fun buttons(view: View): List<CompoundButton> = when (view) {
        is CompoundButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
