/*
 * Holds the objects a device connection is built from: the scope and its model, a session that
 * gathers serial receivers announced on the event bus, and a factory that passes them all to
 * DeviceLink.
 */
package com.brinodex.vds.domain

import adapter.IoAdapter
import api.EventBus
import com.brinodex.impl.instr.scope.ScopeModel
import com.brinodex.instr.scope.ScopeDevice
import com.brinodex.instr.scope.SerialReceiver
import com.brinodex.instr.scope.SerialReceiverEvent
import link.DeviceLink
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.CopyOnWriteArrayList

class DeviceContext(val scope: ScopeDevice, val instrumentation: ScopeModel)

/** One connection's state: the serial receivers added while it is open. */
class DeviceSession {
    /**
     * Copy-on-write, so the list can be read while bus events add to it.
     */
    val receivers = CopyOnWriteArrayList<SerialReceiver>()
    private val handle = EventBus.register(this)

    @Subscribe
    fun onEvent(e: SerialReceiverEvent.Add) {
        receivers += e.receiver
    }

    /**
     * Stops further additions; receivers already gathered stay in the list.
     */
    fun close() = handle.unsubscribe()
}

object DeviceLinkFactory {
    fun create(
        io: IoAdapter,
        context: DeviceContext,
        session: DeviceSession,
        isExtended: Boolean,
        busEnabled: () -> Boolean,
    ): DeviceLink = DeviceLink(io, context, session, isExtended, busEnabled)
}
