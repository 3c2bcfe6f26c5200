package com.brinodex.instr.scope

/** A device's answer to a command: done or not, with progress in percent. */
data class ScopeEvent(val done: Boolean, val progress: Int = 100, val message: String = "")

fun interface SubscriptionHandle {
    fun unsubscribe()
}

/** Receives decoded serial-bus bytes of bus 1 or 2. */
fun interface SerialReceiver {
    fun onReceive(bus: Int, data: ByteArray)
}

sealed class SerialReceiverEvent {
    class Add(val receiver: SerialReceiver) : SerialReceiverEvent()
}

interface ScopeStorageApi {
    fun getBuffer(): function.Consumer<java.nio.ShortBuffer>?
    fun setBuffer(buffer: function.Consumer<java.nio.ShortBuffer>?)
    fun isFftEnabled(): Boolean
    fun setFftEnabled(enabled: Boolean)
    fun getFftSize(): Int
    fun setFftSize(size: Int)
}

class ScopeStorageChangeEvent(val storage: ScopeStorageApi, val type: ScopeStorageChangeType)

enum class ScopeStorageChangeType { FFT }
