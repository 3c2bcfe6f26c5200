/*
 * Turns AD samples into pixel arrays: construction applies the data range to the samples, then
 * each create method allocates a PixelData sized to the sample count and fills every index through
 * the matching low, mid or high conversion.
 */
package com.brinodex.instr.scope

import com.brinodex.util.Bounds
import com.brinodex.util.toHighPixel
import com.brinodex.util.toLowPixel
import com.brinodex.util.toMidPixel
import wavedata.AdData
import wavedata.PixelData
import wavedata.forEachPoint
import wavedata.set

/**
 * Converts AD samples into low, mid and high pixel data.
 */
class PixelMapper(
    val adData: AdData,
    val screenRange: Bounds.Pixels,
    val dataRange: Bounds.Values,
    val xScale: Float,
    val yScale: Float,
) {
    init {
        // Runs once at construction, before any create method reads the samples.
        adData.applyRange(dataRange.lower(), dataRange.upper())

    }


    /**
     * Each call builds a new PixelData, so repeated calls never share an array.
     */
    fun createLowPixels(): PixelData {
        val pixels = PixelData.Builder(adData.size()).build()
        adData.forEachPoint { index, dat ->
            pixels[index] = toLowPixel(dat)
        }
        return pixels
    }

    fun createMidPixels(): PixelData {
        val pixels = PixelData.Builder(adData.size()).build()
        adData.forEachPoint { index, dat ->
            pixels[index] = toMidPixel(dat)
        }
        return pixels
    }

    fun createHighPixels(): PixelData {
        val pixels = PixelData.Builder(adData.size()).build()
        adData.forEachPoint { index, dat ->
            pixels[index] = toHighPixel(dat)
        }
        return pixels
    }

}
