/*
 * Names the four individual cursor lines. It provides axis tests and a mapping back to
 * CursorLineChoose that never yields a locked pair.
 */
package com.brinodex.cursor

enum class CursorLineType {
    X1,
    X2,
    Y1,
    Y2;

    fun isX(): Boolean = when (this) {
        X1, X2 -> true
        Y1, Y2 -> false
    }

    fun isY(): Boolean = when (this) {
        Y1, Y2 -> true
        X1, X2 -> false
    }

    fun toCursorLineChoose() = when (this) {
        X1 -> CursorLineChoose.X1
        X2 -> CursorLineChoose.X2
        Y1 -> CursorLineChoose.Y1
        Y2 -> CursorLineChoose.Y2
    }
}
