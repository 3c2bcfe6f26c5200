/*
 * Shared mutable logging state: a global switch, per-tag name filters and the output handler.
 */
package com.brinodex.util.log

object LogConfig {
    var enabled: Boolean = false
    val tagFilters = mutableMapOf<String, List<String>>()
    var handler: LogHandler? = null
}
