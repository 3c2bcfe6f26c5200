/*
 * Routes the logging library's output through the companion object. start installs it with
 * LogSettings.setLogHandler, after which each print method maps its call to an Android priority
 * and print filters, tags and writes it. configure and setOutput only change the companion's
 * fields, and start creates the parent folders only of the file set at that moment.
 */
package logging

import android.util.Log
import com.brinodex.util.log.LogHandler
import com.brinodex.util.log.LogSettings
import com.brinodex.util.log.Loggable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The log handler of the app: once started it receives every enabled Loggable's lines, prints
 * those at or above the configured level to logcat and, when asked, appends them to a file.
 */
class Logger private constructor() {
    companion object : LogHandler {
        private var level = Log.VERBOSE
        private var toLogcat = true
        private var output: File? = null
        private val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

        fun configure(level: Int, logcat: Boolean) {
            this.level = level
            toLogcat = logcat
        }

        fun setOutput(path: String, writeToFile: Boolean) {
            output = if (writeToFile) File(path) else null
        }

        fun start() {
            output?.parentFile?.mkdirs()
            LogSettings.setLogHandler(this)
        }

        private fun print(priority: Int, loggable: Loggable, msg: Any?) {
            // Priorities are android.util.Log constants, so a level of Log.WARN keeps WARN (5) and
            // ERROR (6) and drops DEBUG (3) and INFO (4).
            if (priority < level) return
            val tag = "${loggable.tag}.${loggable.logName}"
            if (toLogcat) Log.println(priority, tag, msg.toString())
            output?.let { file ->
                synchronized(this) {
                    runCatching { file.appendText("${time.format(Date())} $tag: $msg\n") }
                }
            }
        }

        override fun printInfo(loggable: Loggable, msg: Any?) = print(Log.INFO, loggable, msg)
        override fun printError(loggable: Loggable, msg: Any?) = print(Log.ERROR, loggable, msg)
        override fun printWarn(loggable: Loggable, msg: Any?) = print(Log.WARN, loggable, msg)
        /**
         * XML and JSON messages are printed as plain debug lines, without formatting.
         */
        override fun printXml(loggable: Loggable, msg: String) = print(Log.DEBUG, loggable, msg)
        override fun printJson(loggable: Loggable, msg: String) = print(Log.DEBUG, loggable, msg)
        override fun printDebug(loggable: Loggable, msg: Any?) = print(Log.DEBUG, loggable, msg)
    }
}
