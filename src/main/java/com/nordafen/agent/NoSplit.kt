/*
 * Tells whether line breaks fall inside words, and holds the shrink limits.
 */
package com.nordafen.agent

object NoSplit {
    const val MIN_SCALE = 0.6f
    const val STEP = 0.08f

    /**
     * Ends at 0 or at the text length are ignored.
     */
    fun splitsAWord(text: String, lineEnds: List<Int>): Boolean =
        lineEnds.any { end -> end in 1 until text.length &&
            !text[end - 1].isWhitespace() && !text[end].isWhitespace() }
}
