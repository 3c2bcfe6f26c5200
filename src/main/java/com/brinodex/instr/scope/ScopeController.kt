package com.brinodex.instr.scope

/**
 * Scope operations; each one does nothing unless an implementation overrides it.
 */
interface ScopeController {

    /**
     * The default never calls delegate, so callers waiting for progress or completion get no
     * event.
     */
    fun loadFile(filepath: String, progressQuery: String, delegate: (ScopeEvent) -> Unit) = Unit
    fun reset() = Unit
    fun start() = Unit
    fun stop() = Unit
    fun addDoneListener(delegate: (ScopeEvent) -> Unit) = Unit
    fun addReadyCallback(factoryCallback: () -> Unit) = Unit
    fun addProgressListener(delegate: (ScopeEvent) -> Unit) = Unit
}
