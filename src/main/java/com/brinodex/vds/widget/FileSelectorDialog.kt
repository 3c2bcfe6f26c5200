/*
 * The panel only carries a title. Any choice launches ACTION_OPEN_DOCUMENT through the hosting
 * activity, so the result arrives there with REQUEST_OPEN_FILE.
 */
package com.brinodex.vds.widget

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.carscope.scope.R
import dialog.ChoicePanel

/** Opens the system's file picker; the main screen receives the picked file (onActivityResult). */
class FileSelectorDialog : ChoicePanel() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        title = getString(R.string.file_selector_title)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onChosen(index: Int, level: Int) {
        // Any MIME type, limited to documents that can be opened as a stream.
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        @Suppress("DEPRECATION")
        requireActivity().startActivityForResult(pick, REQUEST_OPEN_FILE)
    }

    companion object {
        /**
         * The activity must match this request code to pick out the result.
         */
        const val REQUEST_OPEN_FILE = 7
    }
}
