package com.nordafen.agent

/** One option of a server list: the key sent back and the label shown. */
data class Choice(val key: String, val label: String)
