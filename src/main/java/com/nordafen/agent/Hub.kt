package com.nordafen.agent

/** The agent's hub: name, company, address and map link. */
data class Hub(
    val name: String,
    val company: String?,
    val address: String?,
    val mapLink: String?,
)
