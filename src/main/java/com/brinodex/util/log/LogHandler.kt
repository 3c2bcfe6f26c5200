/*
 * Output sink for log messages; each method receives the Loggable that passed its enable check
 * together with the message.
 */
package com.brinodex.util.log

interface LogHandler {
    fun printInfo(loggable: Loggable, msg: Any?)
    fun printError(loggable: Loggable, msg: Any?)
    fun printWarn(loggable: Loggable, msg: Any?)
    fun printXml(loggable: Loggable, msg: String)
    fun printJson(loggable: Loggable, msg: String)
    fun printDebug(loggable: Loggable, msg: Any?)
}
