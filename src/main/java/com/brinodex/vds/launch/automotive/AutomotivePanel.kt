/*
 * Stores a bitmap, then sets it into the dismissible dialog's root view, which must be an
 * ImageView, once that view is created.
 */
package com.brinodex.vds.launch.automotive

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.carscope.scope.R
import dialog.BaseDialogFragment

/** Shows the picture of an automotive test (sensor, wiring, expected waveform). */
class AutomotivePanel : BaseDialogFragment(R.layout.panel_image) {
    private var bitmap: Bitmap? = null

    /**
     * Takes effect only if called before the view is created.
     */
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDismissible(true)
        (view as ImageView).setImageBitmap(bitmap)
    }
}
