package com.brinodex.instr.scope

/** The time base index and the horizontal time offset in ps, which recordings keep and restore. */
interface Horizontal {
    val timeBaseIndex: Int
    val offset: Long

    /** The offsets the time base can take: whole pixels across half the screen either side. */
    val offsetList: List<Long>
    fun setOffset(offset: Long)
}
