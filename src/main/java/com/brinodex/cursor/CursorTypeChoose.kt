/*
 * Cursor type choices: along the Y axis, along the X axis, or both.
 */
package com.brinodex.cursor

enum class CursorTypeChoose {
    YAxial, XAxial, XAndY
}
