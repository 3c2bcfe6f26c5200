package com.brinodex.vds.widget

import android.content.Context
import android.util.AttributeSet
import com.brinodex.widget.SlidingWrapperView

/** Drawer of the channel, Math, Ref and S1/S2 pages. */
class ChannelMenuWrapperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SlidingWrapperView(context, attrs)

/** Right-hand drawer with the Math, S1/S2 and Ref controls. */
class RightMenuWrapperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SlidingWrapperView(context, attrs)

/** Drawer of the top menu pages. */
class TopMenuWrapperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SlidingWrapperView(context, attrs)

/** Drawer of the scale menu. */
class ScaleMenuWrapperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SlidingWrapperView(context, attrs)
