/*
 * Throws IllegalStateException with a fixed message when a condition is false.
 */
package com.brinodex.instr

object Preconditions {
    fun check(condition: Boolean) {
        if (!condition) throw IllegalStateException("Precondition failed")
    }
}
