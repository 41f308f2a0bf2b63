package com.nordafen.agent

/** A utility a bill can be for (gas, water, …): the key sent with the photo and its label. */
data class UtilityType(val key: String, val label: String)
