package com.brinodex.util.log

interface Loggable {
    val tag: String
    val enable: Boolean
    fun checkEnable(): Boolean
    val logName: String
    fun shouldEnable(): Boolean

    object LoggableHelper {
        /**
         * A missing or empty list for the tag disables every name. "[All]" enables all names
         * except those listed as "-Name"; a plain "Name" entry enables that name even then.
         */
        fun isLogNameAllowed(loggable: Loggable): Boolean {
            val logName = loggable.logName
            val list = LogConfig.tagFilters[loggable.tag]
            if (list.isNullOrEmpty()) {
                return false
            }

            return (list.contains("[All]") && !list.contains("-$logName")) || list.contains(logName)
        }

        fun defaultLogName(loggable: Loggable): String {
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

        /**
         * With LogConfig.enabled on, filters are re-read on each call, so reloaded settings apply;
         * otherwise the stored enable value is used.
         */
        fun isEnabled(loggable: Loggable): Boolean {
            return if (LogConfig.enabled) loggable.checkEnable() else loggable.enable
        }
    }
}
