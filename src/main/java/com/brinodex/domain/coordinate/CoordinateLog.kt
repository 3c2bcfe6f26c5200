/*
 * Log category for coordinate code, with its enable flag computed once on first access.
 */
package com.brinodex.domain.coordinate

import com.brinodex.util.log.Loggable

enum class CoordinateLog : Loggable {

    PluginOn;

    override val tag: String = "CoordinateLog"

    override val enable: Boolean by lazy { checkEnable() }

}
