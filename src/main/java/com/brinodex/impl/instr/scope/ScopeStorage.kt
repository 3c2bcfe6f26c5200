/*
 * Holds the scope's FFT settings and an optional ShortBuffer consumer. Each FFT setter stores its
 * value and then posts a ScopeStorageChangeEvent of type FFT.
 */
package com.brinodex.impl.instr.scope

import com.brinodex.instr.scope.ScopeStorageApi
import com.brinodex.instr.scope.ScopeStorageChangeType
import com.brinodex.instr.scope.ScopeStorageChangeEvent
import java.nio.ShortBuffer
import function.Consumer
import api.EventBus

class ScopeStorage(scope: ScopeModel) : ScopeStorageApi {
    private var fftEnabled = false
    private var buffer: Consumer<ShortBuffer>? = null
    private var fftSize = 0
    override fun getBuffer(): Consumer<ShortBuffer>? {
        return buffer
    }

    override fun setFftEnabled(enabled: Boolean) {
        fftEnabled = enabled
        EventBus.post(ScopeStorageChangeEvent(this, ScopeStorageChangeType.FFT))
    }

    override fun getFftSize(): Int {
        return fftSize
    }

    override fun setFftSize(size: Int) {
        fftSize = size
        EventBus.post(ScopeStorageChangeEvent(this, ScopeStorageChangeType.FFT))
    }

    override fun isFftEnabled(): Boolean {
        return fftEnabled
    }

    /**
     * Unlike the FFT setters, replacing the buffer posts no change event, so listeners are not
     * told.
     */
    override fun setBuffer(buffer: Consumer<ShortBuffer>?) {
        this.buffer = buffer
    }
}
