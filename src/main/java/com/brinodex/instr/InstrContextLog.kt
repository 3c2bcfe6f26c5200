/*
 * Enumerates logging categories for instrument context work under the InstrContextLog tag; each
 * constant's enable flag is computed lazily once, and every log call forwards to the Loggable
 * defaults.
 */
package com.brinodex.instr

import com.brinodex.util.log.Loggable

enum class InstrContextLog : Loggable {
    Gen,
    Scope,
    Power,

    Utils,
    Trg,
    HwFreq, // 频率计

    Test,
    Dmm,
    StopStatus,  // 进入停止模式的状态
    Depth,
    /**
     * Ends the constant list, so new categories go above this semicolon.
     */
    ;

    override val tag: String
        get() = "InstrContextLog"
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
}
