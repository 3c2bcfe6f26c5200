/*
 * Checks two conversions. First, the mapping of cursor choices to line types, lock and axis flags,
 * and per-type indexes. Second, the way PixelMapper clamps each peak-detect sample into the value
 * bounds before splitting it into low, high and mid pixel rows.
 */
package com.brinodex.util

import com.brinodex.cursor.CursorLineChoose
import com.brinodex.cursor.CursorLineType
import com.brinodex.cursor.CursorTypeChoose
import com.brinodex.instr.scope.PixelMapper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import wavedata.AdData

class CursorAndPixelTest {
    @Test
    fun cursorChoiceMapsToLineAxisLockAndIndex() {
        // A locked pair maps to its first line, X1, and still counts as a lock on the X axis.
        assertEquals(CursorLineType.X1, CursorLineChoose.X1AndX2Lock.toCursorLineType())
        assertTrue(CursorLineChoose.X1AndX2Lock.isLock() && CursorLineChoose.X1AndX2Lock.isX())
        assertEquals(CursorLineChoose.Y2, CursorLineType.Y2.toCursorLineChoose())
        // The same choice gets a different index under each cursor type, as in X2 giving 1 for
        // XAxial but 4 for XAndY.
        assertEquals(1, CursorLineChoose.X2.toIndexByType(CursorTypeChoose.XAxial))
        assertEquals(0, CursorLineChoose.Y2.toIndexByType(CursorTypeChoose.XAxial))
        assertEquals(2, CursorLineChoose.Y1AndY2Lock.toIndexByType(CursorTypeChoose.YAxial))
        assertEquals(4, CursorLineChoose.X2.toIndexByType(CursorTypeChoose.XAndY))
    }

    @Test
    fun pixelMapperLimitsSamplesThenSplitsThem() {
        // each sample: highest value in the high byte, lowest in the low byte
        val data = AdData(shortArrayOf((200 shl 8 or 10).toShort(), (60 shl 8 or 50).toShort()))
        // Values are clamped to 20..100: the first sample's low 10 becomes 20 and its high 200
        // becomes 100, while 50 and 60 stay as they are.
        val mapper = PixelMapper(data, Bounds.Pixels(0, 2), Bounds.Values(20, 100), 1f, 1f)
        assertArrayEquals(intArrayOf(20, 50), mapper.createLowPixels().values)
        assertArrayEquals(intArrayOf(100, 60), mapper.createHighPixels().values)
        // Mid is the average of the clamped pair: (20 + 100) / 2 = 60 and (50 + 60) / 2 = 55.
        assertArrayEquals(intArrayOf(60, 55), mapper.createMidPixels().values)
    }
}
