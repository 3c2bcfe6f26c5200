/*
 * Loads per-tag log filters from a properties file through LogSettings, checks which log names
 * isLogNameAllowed accepts, then confirms that only accepted names reach the installed LogHandler
 * once logging is enabled. All of this state lives in the global LogConfig, so restore resets it
 * after each test.
 */
package com.brinodex.util

import com.brinodex.instr.CollapseLog
import com.brinodex.instr.InitLog
import com.brinodex.instr.InstrScopeLog
import com.brinodex.util.log.LogConfig
import com.brinodex.util.log.LogHandler
import com.brinodex.util.log.LogSettings
import com.brinodex.util.log.Loggable
import com.brinodex.util.log.Loggable.LoggableHelper.isLogNameAllowed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class LoggingTest {
    /**
     * LogConfig is one object for the whole JVM, so any filter, enabled flag or handler left
     * behind would change what later tests log.
     */
    @After
    fun restore() {
        LogConfig.tagFilters.clear()
        LogConfig.enabled = false
        LogConfig.handler = null
    }

    @Test
    fun settingsFileFiltersLogNamesPerTag() {
        val file = File.createTempFile("logSetting", ".properties")
        // Each line configures one tag. "[All], -Avg" admits every InstrScopeLog name except Avg.
        // InitLog lists only VMInit. CollapseLog has no line, and the asserts below expect its
        // names to be refused.
        file.writeText("InstrScopeLog=[All], -Avg\nInitLog=VMInit\n")
        LogSettings.loadSettings(file)
        assertTrue(isLogNameAllowed(InstrScopeLog.Detail))
        assertFalse(isLogNameAllowed(InstrScopeLog.Avg))
        assertTrue(isLogNameAllowed(InitLog.VMInit))
        assertFalse(isLogNameAllowed(InitLog.ViewCreate))
        assertFalse(isLogNameAllowed(CollapseLog.error))

        val printed = mutableListOf<String>()
        LogConfig.enabled = true
        LogSettings.setLogHandler(object : LogHandler {
            override fun printInfo(loggable: Loggable, msg: Any?) { printed += "${loggable.logName}:$msg" }
            override fun printError(loggable: Loggable, msg: Any?) {}
            override fun printWarn(loggable: Loggable, msg: Any?) {}
            override fun printXml(loggable: Loggable, msg: String) {}
            override fun printJson(loggable: Loggable, msg: String) {}
            override fun printDebug(loggable: Loggable, msg: Any?) {}
        })
        InstrScopeLog.Detail.logi("shown")
        InstrScopeLog.Avg.logi("hidden")
        // Avg passes through logi like Detail, but only Detail reaches printInfo, so the filter is
        // applied before the handler is called.
        assertEquals(listOf("Detail:shown"), printed)
        file.delete()
    }
}
