/*
 * Holds one lazily built scope instrumentation and the flow (idle, device or demo) that currently
 * drives it. The instrumentation asks for its controller through currentFlow on each call, so
 * swapping the flow redirects it without rebuilding it; prefManager and vdsInstrument are built on
 * it. Connecting stops the running flow, identifies the device over the IoAdapter, wires a
 * DeviceLink into a new DeviceScopeFlow and re-applies trigger state. setTriggerViewModel and
 * setMathManageViewModel must run before connectDevice, because its lateinit reads throw
 * otherwise.
 */
package com.brinodex.vds.launch.scope

import adapter.IoAdapter
import android.os.Build
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import com.brinodex.instr.Preconditions
import api.ScopeModelInterface
import com.brinodex.instr.scope.ScopeOption
import com.brinodex.serialization.PrefManager
import com.brinodex.util.sleep
import com.brinodex.vds.domain.DeviceContext
import com.brinodex.vds.domain.DeviceLinkFactory
import com.brinodex.vds.domain.DeviceSession
import com.brinodex.vds.instr.VdsInstrument
import com.brinodex.vds.launch.math.vm.MATHTYPE
import com.brinodex.vds.launch.math.vm.MathViewModel
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.flow.DemoScopeFlow
import com.brinodex.vds.launch.scope.flow.DeviceScopeFlow
import com.brinodex.vds.launch.scope.flow.IdleScopeFlow
import com.brinodex.vds.launch.scope.flow.ScopeFlow
import com.brinodex.vds.launch.scope.flow.ScopeFlowState
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.brinodex.vds.launch.trigger.vm.UserTriggerType
import com.brinodex.vds.launch.usb.UsbLog
import engine.InstrumentationFactory
import frames.ChannelFrames
import link.DeviceLink
import result.DeviceFailure
import result.DeviceResult
import result.DeviceSuccess

object DeviceScope {
    private var deviceLink: DeviceLink? = null
    private lateinit var triggerVM: TriggerVM
    private lateinit var mathManageVM: MathViewModel
    private var currentFlow: ScopeFlow = IdleScopeFlow()

    private val instrumentationLazy =
        lazy {
            InstrumentationFactory.create(ScopeOption.defaultOption()) { currentFlow.getController() }
        }

    private val prefManagerLazy =
        lazy {
            PrefManager(ScopeSettings.instance.storage, scope)
        }

    private val vdsInstrumentLazy =
        lazy {
            VdsInstrument(ScopeSettings.instance.storage, scope)
        }

    val currentFlowState: ScopeFlowState
        get() = currentFlow

    private val instrumentation by instrumentationLazy

    /**
     * Makes up to ten tries. A *IDN? reply that splits into exactly four fields is accepted, with
     * model, serial and hardware taken from fields 1 to 3, and firmware is then queried. Any other
     * reply waits 500 ms and retries, and after ten misses the result is null.
     */
    private fun detectDevice(ioAdapter: IoAdapter): DeviceInfo? {
        for (i in 0 until 10) {
            val queryResponse = ioAdapter.query("*IDN?")
            Log.e("测试", "bindIOAdapter.length: " + queryResponse.length)
            UsbLog.Connect.logi("bindIOAdapter: ${queryResponse.length}")

            Log.e("测试", "it: $queryResponse")
            val fields = queryResponse.split(" ") // 使用一个空格作为分隔符

            UsbLog.Connect.logi("bindIOAdapter: $fields")
            Log.e("测试", "bindIOAdapter: $fields")
            if (fields.size == 4) {
                Log.e("测试", "延迟没有执行")
            } else {
                sleep(500L)
                Log.e("测试", "延迟500ms")
                continue
            }

            val firmware = ioAdapter.query(":SYSTem:FIRMware?")
            Log.e("测试", "firmware$firmware")
            val device = fields[1]
            val sn = fields[2]
            val hardware = fields[3]
            return DeviceInfo(device, sn, hardware, "100M", queryResponse, firmware)
        }
        return null
    }

    fun connectDevice(ioAdapter: IoAdapter): DeviceResult<String, DeviceInfo> {
        currentFlow.stop()

        ioAdapter.setTimeout(400_000)

        // A null from detection ends the connect with a failure, after the old flow has already
        // been stopped.
        val deviceInfo =
            detectDevice(ioAdapter)
                ?: return DeviceFailure("Device unrecognized by query *idn? with response")

        val session = DeviceSession()
        val device =
            DeviceLinkFactory
                .create(ioAdapter, DeviceContext(scope, instrumentation), session, deviceInfo.isExtended) {
                    scope.waveSource.bus1.isEnabled || scope.waveSource.bus2.isEnabled
                }

        // currentFlow is replaced before deviceLink is stored, so the instrumentation's controller
        // lookup reaches the new flow.
        currentFlow = DeviceScopeFlow(ioAdapter, device, scope, session)
        deviceLink = device
        // 还原触发源

        val recent = triggerVM.triggerType.get()
        val bus1Enabled = scope.waveSource.bus1.isEnabled
        val bus2Enabled = scope.waveSource.bus2.isEnabled
        triggerVM.s1Bus.switchEnabled.set(false)
        triggerVM.s2Bus.switchEnabled.set(false)
        if (bus1Enabled) {
            triggerVM.s1Bus.switchEnabled.set(true)
            triggerVM.triggerType.set(UserTriggerType.S1Bus)
        }
        if (bus2Enabled) {
            triggerVM.s2Bus.switchEnabled.set(true)
            triggerVM.triggerType.set(UserTriggerType.S2Bus)
        }
        triggerVM.triggerType.set(recent)
        if (mathManageVM.mathTypeState.get() == MATHTYPE.FFT) {
            mathManageVM.mathTypeState.set(MATHTYPE.FFT)
        }

        return DeviceSuccess(deviceInfo)
    }

    /**
     * Starts as a failure and afterwards holds the last result from setupDevice.
     */
    var cachedResult: DeviceResult<String, DeviceInfo> = DeviceFailure("")
        private set

    fun setupDevice(ioAdapter: IoAdapter): DeviceResult<String, DeviceInfo> {
        val r = connectDevice(ioAdapter)
        // A failed connect sets isMuted false but leaves workMode unchanged; only success switches
        // it to Real.
        return r.apply {
            cachedResult = r
            RuntimeConfig.isMuted = r.isSuccess
            r.onSuccess { RuntimeConfig.workMode = RuntimeConfig.WorkMode.Real }
        }
    }

    val prefManager: PrefManager by prefManagerLazy

    val scope: ScopeModelInterface
        get() = instrumentation

    val vdsInstrument: VdsInstrument by vdsInstrumentLazy

    val device: DeviceLink?
        get() = deviceLink

    fun initialize() {
        // Checks through Preconditions for API 30 (Android 11) or later, then forces the three
        // lazy values so that later reads find them built.
        Preconditions.check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        instrumentation
        prefManager
        vdsInstrument
    }

    fun enterDemoMode(owner: LifecycleOwner) {
        currentFlow.stop()
        RuntimeConfig.workMode = RuntimeConfig.WorkMode.Demo
        // The current state is saved and the settings reset before the demo flow takes over.
        scope.saveState { }
        vdsInstrument.settings.reset()
        currentFlow = DemoScopeFlow(scope, instrumentation, owner)
    }

    fun stopCurrentFlow() {
        currentFlow.stop()
    }

    fun setTriggerViewModel(triggerVM: TriggerVM) {
        this.triggerVM = triggerVM
    }

    fun pushChannelFrames(channelFrames: ChannelFrames) {
        // Frames go straight into the instrumentation's acquisition events, whichever flow is
        // running.
        instrumentation.getAcquisitionEvents().accept(channelFrames)
    }

    fun setMathManageViewModel(mathManageVM: MathViewModel) {
        this.mathManageVM = mathManageVM
    }
}
