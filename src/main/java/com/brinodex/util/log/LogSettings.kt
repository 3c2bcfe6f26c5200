/*
 * Fills LogConfig.tagFilters from a properties file, with each value split on commas and trimmed,
 * and installs the output handler.
 */
package com.brinodex.util.log

import java.io.File
import java.util.Properties

class LogSettings {
    companion object {
        fun loadSettings(settingFile: File): Map<String, List<String>> {
            val props = Properties()
            if (settingFile.exists() && settingFile.isFile) {
                settingFile.bufferedReader().use { props.load(it) }
                // Clearing happens only when the file exists, so a missing file leaves earlier
                // filters in place.
                LogConfig.tagFilters.clear()
                props.forEach {
                    // Example: a line ScopeDataLog = [All], -Zoom becomes the key ScopeDataLog
                    // with the list ["[All]", "-Zoom"].
                    LogConfig.tagFilters[it.key as String] = (it.value as String).split(",").map { s -> s.trim() }
                }

                LogConfig.tagFilters.forEach { tag, names -> println("logSetting $tag : ${names.joinToString { it }}") }
            }

            // Returns the shared map itself, so later changes to LogConfig show up in it.
            return LogConfig.tagFilters
        }

        fun setLogHandler(logHandler: LogHandler) {
            LogConfig.handler = logHandler
        }
    }
}
