package com.brinodex.instr.scope

/**
 * Shared controller that keeps every default no-op.
 */
object ScopeControllers {
    fun getInstance(): ScopeController = instance

    /**
     * One shared instance, so every getInstance call returns the same no-op object.
     */
    private val instance: ScopeController = object : ScopeController {}

}
