/*
 * Models which cursor line or locked pair of lines the user has chosen, with axis tests, a mapping
 * to the single CursorLineType it drives, and an index within a given axis filter.
 */
package com.brinodex.cursor

enum class CursorLineChoose {
    Y1, Y2, Y1AndY2Lock,
    X1, X2, X1AndX2Lock;

    fun isLock(): Boolean = when (this) {
        Y1AndY2Lock, X1AndX2Lock -> true
        else -> false
    }

    fun isX(): Boolean = when (this) {
        X1, X2, X1AndX2Lock -> true
        else -> false
    }

    fun isY(): Boolean = when (this) {
        Y1, Y2, Y1AndY2Lock -> true
        else -> false
    }

    fun toCursorLineType(): CursorLineType = when (this) {
        Y1, Y1AndY2Lock -> CursorLineType.Y1
        Y2 -> CursorLineType.Y2
        X1, X1AndX2Lock -> CursorLineType.X1
        X2 -> CursorLineType.X2
    }

    fun toIndexByType(typeChoose: CursorTypeChoose): Int = when (typeChoose) {
        CursorTypeChoose.YAxial -> if (isY()) ordinal else 0
        // X1 has ordinal 3, so subtracting 3 counts X lines from zero (X2 ordinal 4 gives 1). A
        // choice on the other axis falls back to index 0.
        CursorTypeChoose.XAxial -> if (isX()) ordinal - 3 else 0
        CursorTypeChoose.XAndY -> ordinal
    }

}
