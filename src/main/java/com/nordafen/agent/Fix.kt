package com.nordafen.agent

/** قياس موقع: خط العرض والطول والدقة إن وُجدت. */
data class Fix(val lat: Double, val lng: Double, val accuracy: Float?)
