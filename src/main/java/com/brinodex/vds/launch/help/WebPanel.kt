/*
 * Stores a URL and loads it into the layout's WebView once the dismissible dialog's view is
 * created; a URL set after that is not loaded.
 */
package com.brinodex.vds.launch.help

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.carscope.scope.R
import dialog.BaseDialogFragment

/** Shows a help page from its URL. */
class WebPanel : BaseDialogFragment(R.layout.panel_web) {
    private var url = ""

    fun setUrl(url: String) {
        this.url = url
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDismissible(true)
        view.findViewById<WebView>(R.id.panel_web).loadUrl(url)
    }
}
