package com.nordafen.agent

/**
 * A photo kind that counts for a paper. [gallery] allows a picture from the gallery, [location]
 * asks for the place with a camera capture, and [kind] asks which utility the bill is for.
 */
data class PaperType(
    val key: String,
    val label: String,
    val instruction: String,
    val gallery: Boolean,
    val location: Boolean,
    val kind: Boolean,
)
