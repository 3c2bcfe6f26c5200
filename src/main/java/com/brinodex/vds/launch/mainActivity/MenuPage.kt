package com.brinodex.vds.launch.mainActivity

import android.view.View

/**
 * A page shown in a menu drawer. The drawer calls refresh(true) and onVisibleChanged(true) when it
 * shows the page, refresh(false) and onVisibleChanged(false) when it hides it.
 */
abstract class MenuPage {
    abstract fun getView(): View

    open fun refresh(force: Boolean) {}

    open fun onVisibleChanged(visible: Boolean) {}
}
