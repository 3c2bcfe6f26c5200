package com.brinodex.vds.launch.scope

import java.io.File

data class DeviceInfo(
    val device: String,
    val sn: String,
    val hardware: String,
    val bandwidth: String,
    val idn: String,
    val firmware: String,
) {
    /** Hardware V2 and later also decode serial buses. */
    val isExtended: Boolean
        get() = (hardware.removePrefix("V").substringBefore('.').toIntOrNull() ?: 0) >= 2
}

/** Where the app keeps the scope's saved settings. */
class ScopeSettings private constructor(val storage: File) {
    companion object {
        lateinit var instance: ScopeSettings
            private set

        fun setBaseDir(dir: File) {
            instance = ScopeSettings(dir)
        }
    }
}
