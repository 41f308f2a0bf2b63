package com.nordafen.agent

/** A contract label and whether it is taken. */
data class SupContract(val label: String, val taken: Boolean)
