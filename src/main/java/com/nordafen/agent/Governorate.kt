package com.nordafen.agent

/** A governorate with its cities. */
data class Governorate(
    val key: String,
    val label: String,
    val cities: List<Choice>,
)
