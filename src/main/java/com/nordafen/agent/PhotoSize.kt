package com.nordafen.agent

import kotlin.math.max
import kotlin.math.roundToInt

/** Pure image-downscaling math. */
object PhotoSize {

    /** Power-of-two sample size so that, after decoding with it, the image's
     *  longest edge is still >= [maxPx] where possible. */
    fun inSampleSize(width: Int, height: Int, maxPx: Int): Int {
        var size = 1
        // Doubles only while the next halving still leaves the longest edge >= maxPx, e.g. 4000 px
        // with maxPx 1000 gives 4.
        while (max(width, height) / (size * 2) >= maxPx) size *= 2
        return size
    }

    /** Final dimensions after scaling the longest edge to [maxPx]
     *  (preserving aspect ratio). Never upscales. */
    fun scaled(width: Int, height: Int, maxPx: Int): Pair<Int, Int> {
        val longest = max(width, height)
        if (longest <= maxPx || longest <= 0) return width to height
        val scale = maxPx.toDouble() / longest
        // Keeps thin edges from rounding to zero, e.g. 4000x1 at maxPx 1000 gives 1000x1.
        val newW = max(1, (width * scale).roundToInt())
        val newH = max(1, (height * scale).roundToInt())
        return newW to newH
    }
}
