/*
 * Shows a crash report built in code: a restart button above a scrolling stack trace, both taken
 * from the intent CustomActivityOnCrash opened it with.
 */
package com.brinodex.vds.launch

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import com.carscope.scope.R

/** The crash screen CustomActivityOnCrash opens: the error's stack trace and a restart button. */
class CustomErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = CustomActivityOnCrash.getConfigFromIntent(intent)
        val restart = Button(this).apply {
            setText(R.string.error_restart)
            setOnClickListener {
                // Without a config in the intent there is nothing to restart with, so the button
                // only closes this screen.
                if (config != null) CustomActivityOnCrash.restartApplication(this@CustomErrorActivity, config) else finish()
            }
        }
        val details = TextView(this).apply {
            // When the intent holds no stack trace, the error_unknown string is shown instead.
            text = CustomActivityOnCrash.getStackTraceFromIntent(intent) ?: getString(R.string.error_unknown)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(restart)
            addView(ScrollView(this@CustomErrorActivity).apply { addView(details) })
        })
    }
}
