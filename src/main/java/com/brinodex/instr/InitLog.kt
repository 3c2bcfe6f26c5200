/*
 * Names the stages of instrument start-up as logging categories under the InitLog tag and lets
 * each stage time itself: start resets that constant's stopwatch and logs, then cost logs the
 * elapsed reading.
 */
package com.brinodex.instr

import com.brinodex.util.Stopwatch
import com.brinodex.util.log.Loggable

enum class InitLog : Loggable {
    ViewCreate,
    VMInit,
    Initialize,
    VerifyCompatibility,
    HalInit,
    FirmInfo,
    TxtInit,
    ModelInit,
    Acquisition;

    var stopwatch = Stopwatch()
    override val tag: String
        get() = "InitLog"
    override val enable: Boolean by lazy { checkEnable() }
    override fun checkEnable(): Boolean {
        return super.checkEnable()
    }

    override fun shouldEnable(): Boolean {
        return super.shouldEnable()
    }

    override val logName: String get() = super.logName

    override fun logi(msg: Any?) = super.logi(msg)
    override fun logw(msg: Any?) = super.logw(msg)
    override fun loge(msg: Any?) = super.loge(msg)
    override fun logd(msg: Any?) = super.logd(msg)
    override fun logjson(json: String) = super.logjson(json)
    override fun logxml(xml: String) = super.logxml(xml)
    fun start() {
        stopwatch.reset()
        logi("start")
    }

    /**
     * Logs stopwatch.elapsed() with an mS suffix; call start first so the reading covers only this
     * stage.
     */
    fun cost() {
        logi("${stopwatch.elapsed()} mS")
    }

}
