/*
 * Horizontal scroll view whose touch handling depends on RuntimeConfig.appName, which is read
 * again on each dispatched event.
 */
package com.brinodex.vds.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import com.brinodex.vds.launch.model.RuntimeConfig

class NoTouchHorizontalScrollView : HorizontalScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * For the three listed app names, events take the normal HorizontalScrollView path. For any
     * other name the second expression repeats the same condition, now false, so it returns false
     * without calling super. Neither the view nor its children get the event, and it cannot be
     * scrolled by touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 如果是 CNLAUNCH 等类型，沿用默认触摸逻辑
        if (RuntimeConfig.appName == RuntimeConfig.TYPE.cnlaunch.name ||
            RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopea.name ||
            RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopeaBlue.name) return super.dispatchTouchEvent(ev)

        // 否则直接拦截触摸事件
        return RuntimeConfig.appName == RuntimeConfig.TYPE.cnlaunch.name ||
            RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopea.name ||
            RuntimeConfig.appName == RuntimeConfig.TYPE.max4cscopeaBlue.name
    }

}
