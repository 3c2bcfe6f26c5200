package com.brinodex.vds

import android.os.Build
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers

/** Runs each test on Android 10 (SDK_INT 29: plain files, no MediaStore copies) and restores SDK_INT after. */
class PlainStorageRule : ExternalResource() {
    private var saved = 0

    override fun before() {
        saved = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
    }

    override fun after() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
}
