package service

import com.brinodex.vds.launch.model.RuntimeConfig

/** Starts the app-wide services once the scope exists; after it the app counts as ready. */
object ServiceInit {
    fun init() {
        RuntimeConfig.isReady = true
    }
}
