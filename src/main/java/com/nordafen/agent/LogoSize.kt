package com.nordafen.agent

// The header logo's displayed width is derived from the logo's real pixel proportions:
// a fixed height and a width capped at 4:1 so a square logo can't look massive.
object LogoSize {
    @Volatile var height: Int = 22

    /**
     * E.g. a 300×100 logo at height 22 is 66 wide; 1000×100 is capped at 88.
     */
    fun width(w: Int, h: Int, height: Int): Float =
        if (w > 0 && h > 0) minOf(w.toFloat() / h * height, height * 4f) else height.toFloat()
}
