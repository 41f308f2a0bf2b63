package com.nordafen.agent

/**
 * Where the interview is held. While [locked] the address and map link are kept back and
 * [lockedText] says how to get them; [kind] "supervisor" means the governorate supervisor.
 */
data class Office(
    val name: String?,
    val address: String?,
    val mapLink: String?,
    val locked: Boolean,
    val lockedText: String?,
    val kind: String?,
)
