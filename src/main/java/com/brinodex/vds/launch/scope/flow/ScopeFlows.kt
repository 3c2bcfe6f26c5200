package com.brinodex.vds.launch.scope.flow

import adapter.IoAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.ScopeController
import com.brinodex.instr.scope.ScopeControllers
import com.brinodex.instr.scope.ScopeDevice
import com.brinodex.vds.domain.DeviceSession
import com.brinodex.vds.launch.model.RuntimeConfig
import frames.channelData
import frames.publish
import link.DeviceLink
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/** Where the scope's frames come from: nothing, a connected device, or the demo. */
interface ScopeFlowState

abstract class ScopeFlow : ScopeFlowState {
    abstract fun stop()
    abstract fun getController(): ScopeController
}

class IdleScopeFlow : ScopeFlow() {
    override fun stop() = Unit
    override fun getController(): ScopeController = ScopeControllers.getInstance()
}

/**
 * Produces a frame every [PERIOD_MS] on a worker thread from [launch] until [stop]; its controller
 * pauses (stop) and resumes (start) it, and reset ends it.
 */
abstract class FrameFlow : ScopeFlow() {
    @Volatile private var running = true
    @Volatile private var ended = false
    private var worker: Thread? = null

    private val controller = object : ScopeController {
        override fun start() {
            running = true
        }

        override fun stop() {
            running = false
        }

        override fun reset() = this@FrameFlow.stop()
    }

    protected abstract fun produce()

    protected fun launch() {
        worker = thread(isDaemon = true, name = javaClass.simpleName) {
            while (!ended) {
                if (running) produce()
                Thread.sleep(PERIOD_MS)
            }
        }
    }

    override fun stop() {
        ended = true
        worker?.takeIf { it !== Thread.currentThread() }?.join()
    }

    override fun getController(): ScopeController = controller

    companion object {
        const val PERIOD_MS = 20L
    }
}

class DeviceScopeFlow(
    io: IoAdapter,
    private val link: DeviceLink,
    scope: ScopeDevice,
    private val session: DeviceSession,
) : FrameFlow() {
    init {
        launch()
    }

    override fun produce() = link.poll()

    override fun stop() {
        super.stop()
        session.close()
    }
}

/** Demo signals for the open channels: CH n is a sine of n periods across the screen. */
class DemoScopeFlow(
    private val scope: ScopeDevice,
    private val instrumentation: ScopeModel,
    owner: LifecycleOwner,
) : FrameFlow() {
    private var phase = 0.0

    init {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) stop() }
        owner.lifecycle.addObserver(observer)
        launch()
    }

    override fun produce() {
        val points = scope.options.horizontalGrids() * scope.options.pixelsPerGrid()
        val channels = RuntimeConfig.openChannels.filter { it.ordinal < scope.options.channelCount() }.map {
            val n = it.ordinal + 1
            val offset = scope.getChannels()[it.ordinal].offset()
            val samples = ShortArray(points) { i -> (offset + 80 / n * sin(2 * PI * n * i / points + phase)).toInt().toShort() }
            channelData(it.ordinal, samples)
        }
        phase += 0.1
        instrumentation.publish(channels)
    }
}
