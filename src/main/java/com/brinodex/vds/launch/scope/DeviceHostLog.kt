/*
 * Lists log categories that share one tag and compute their enabled flag once, on first read.
 */
package com.brinodex.vds.launch.scope

import com.brinodex.util.log.Loggable

enum class DeviceHostLog : Loggable {
    RuntimeSave,
    Hal,
    SimpleCommand,
    SerialDeep,
    ParallelDeep,
    Demo,
    ;

    override val tag: String = "DeviceHostLog"

    override val enable: Boolean by lazy { checkEnable() }
}
