/*
 * Logging categories for scope data. Each constant is a Loggable, and all constants share the tag
 * ScopeDataLog, so a single filter entry under that key selects which constants log. The overrides
 * restate the interface defaults.
 */
package com.brinodex.vds.domain

import com.brinodex.util.log.Loggable

enum class ScopeDataLog : Loggable {

    Pkg, Status,
    Wf, FFT,
    Cmd, AcquisitionState,
    Deep, Zoom, Transform, PkgChannel, PkgBus;

    override val tag: String = ScopeDataLog::class.java.simpleName

    /**
     * Computed once, on first access, from the filters loaded at that moment; settings loaded
     * later do not change it. It is consulted only while LogConfig.enabled is false.
     */
    override val enable: Boolean by lazy {
        checkEnable()
    }

    override fun checkEnable(): Boolean {
        return Loggable.LoggableHelper.isLogNameAllowed(this)
    }

    override val logName: String
        get() = Loggable.LoggableHelper.defaultLogName(this)

    override fun logd(msg: Any?) {
        Loggable.LoggableHelper.logDebug(this, msg)
    }

    override fun loge(msg: Any?) {
        Loggable.LoggableHelper.logError(this, msg)
    }

    override fun logi(msg: Any?) {
        Loggable.LoggableHelper.logInfo(this, msg)
    }

    override fun logjson(msg: String) {
        Loggable.LoggableHelper.logJson(this, msg)
    }

    override fun logw(msg: Any?) {
        Loggable.LoggableHelper.logWarn(this, msg)
    }

    override fun logxml(msg: String) {
        Loggable.LoggableHelper.logXml(this, msg)
    }

    override fun shouldEnable(): Boolean {
        return Loggable.LoggableHelper.isEnabled(this)
    }
}
