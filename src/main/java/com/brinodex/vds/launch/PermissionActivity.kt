/*
 * Asks for the read and write external storage permissions when the screen is created, requesting
 * only the ones not yet granted.
 */
package com.brinodex.vds.launch

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Base of the main screen: asks for the storage permissions the save and record files need. */
open class PermissionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below Android 6 permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val missing = STORAGE.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // When both are already granted, no dialog is shown.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_STORAGE)
    }

    private companion object {
        const val REQUEST_STORAGE = 1
        val STORAGE = listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
