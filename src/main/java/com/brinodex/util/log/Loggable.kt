/*
 * Gives implementers tag-based filtering and leveled logging through default methods that delegate
 * to LoggableHelper. Each log call first asks shouldEnable. That check reads LogConfig.enabled to
 * choose between the live filter check and the implementer's own enable flag. The call then
 * forwards to LogConfig.handler; with no handler set, the message is dropped silently.
 */
package com.brinodex.util.log

interface Loggable {
    val tag: String
    val enable: Boolean
    fun checkEnable(): Boolean = LoggableHelper.isLogNameAllowed(this)
    val logName: String get() = LoggableHelper.defaultLogName(this)
    fun shouldEnable(): Boolean = LoggableHelper.isEnabled(this)
    fun logi(msg: Any?) = LoggableHelper.logInfo(this, msg)
    fun logw(msg: Any?) = LoggableHelper.logWarn(this, msg)
    fun loge(msg: Any?) = LoggableHelper.logError(this, msg)
    fun logd(msg: Any?) = LoggableHelper.logDebug(this, msg)
    fun logjson(json: String) = LoggableHelper.logJson(this, json)
    fun logxml(xml: String) = LoggableHelper.logXml(this, xml)

    object LoggableHelper {
        fun isLogNameAllowed(loggable: Loggable): Boolean {
            val logName = loggable.logName
            val list = LogConfig.tagFilters[loggable.tag]
            // A tag with no entry or an empty list denies every name.
            if (list.isNullOrEmpty()) {
                return false
            }

            // Example: with the list [All], -Zoom, the name Pkg is allowed and Zoom is denied; the
            // list Cmd allows only Cmd. An explicit name wins even over its own "-" exclusion.
            return (list.contains("[All]") && !list.contains("-$logName")) || list.contains(logName)
        }

        fun defaultLogName(loggable: Loggable): String {
            // For an enum constant that does not override toString, this is the constant's name,
            // which is what filter entries match.
            return loggable.toString()
        }

        fun logDebug(loggable: Loggable, msg: Any?) {
            if (loggable.shouldEnable()) {
                LogConfig.handler?.printDebug(loggable, msg)
            }
        }

        fun logError(loggable: Loggable, msg: Any?) {
            if (loggable.shouldEnable()) {
                LogConfig.handler?.printError(loggable, msg)
            }
        }

        fun logInfo(loggable: Loggable, msg: Any?) {
            if (loggable.shouldEnable()) {
                LogConfig.handler?.printInfo(loggable, msg)
            }
        }

        fun logJson(loggable: Loggable, msg: String) {
            if (loggable.shouldEnable()) {
                LogConfig.handler?.printJson(loggable, msg)
            }
        }

        fun logWarn(loggable: Loggable, msg: Any?) {
            if (loggable.shouldEnable()) {
                LogConfig.handler?.printWarn(loggable, msg)
            }
        }

        fun logXml(loggable: Loggable, msg: String) {
            if (loggable.shouldEnable()) {
                LogConfig.handler?.printXml(loggable, msg)
            }
        }

        fun isEnabled(loggable: Loggable): Boolean {
            // With the global switch on, the filters are evaluated on every call; with it off, the
            // implementer's enable value decides.
            return if (LogConfig.enabled) loggable.checkEnable() else loggable.enable
        }
    }
}
