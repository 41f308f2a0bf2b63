/*
 * Holds a fixed palette of Compose colors as constants on a singleton object, read directly by
 * name.
 */
package com.nordafen.chat

import androidx.compose.ui.graphics.Color

object ChatColors {
    /**
     * Each value is a packed ARGB long; the 0xFF top byte makes every color fully opaque.
     */
    val Maroon = Color(0xFF6B1522)
    val MaroonSoft = Color(0xFFF3E3E5)
    val Orange = Color(0xFFED6517)
    val OrangeSoft = Color(0xFFFDEBDF)
    val Cream = Color(0xFFF9F3E9)
    val Card = Color(0xFFFFFDF8)
    val Raised = Color(0xFFF4ECDF)
    val Ink = Color(0xFF2B1A1A)
    val Ink2 = Color(0xFF6E5C5A)
    val Line = Color(0xFFEADFD2)
    val Green = Color(0xFF1E7B4A)
    val Red = Color(0xFFB42318)
    val Amber = Color(0xFF9A6300)
    val AmberSoft = Color(0xFFFFF1D6)
    val Read = Color(0xFF7FD6A4)
}
