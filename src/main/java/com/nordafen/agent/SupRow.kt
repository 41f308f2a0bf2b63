/*
 * Immutable row of texts, actions and optional signing details; flags derive from state, and
 * blocked checks actions against canSign.
 */
package com.nordafen.agent

data class SupRow(
    val id: Long,
    val title: String,
    val lines: List<String>,
    val call: String?,
    val badge: String?,
    val tone: String?,
    val actions: List<SupAction>,
    val papers: List<SupPaper> = emptyList(),
    val contract: SupContract? = null,
    val reasonLine: String? = null,
    val canSign: Boolean = true,
    val missing: List<String> = emptyList(),
    val signNote: String? = null,
    val state: String? = null,
) {
    /**
     * Each flag matches one literal, so a null state makes all three false.
     */
    val waitingConfirm: Boolean get() = state == "waiting_confirm"
    val confirmed: Boolean get() = state == "confirmed"
    val returned: Boolean get() = state == "returned"

    // When the row can't be signed, the signing and confirm actions are blocked.
    fun blocked(action: SupAction): Boolean =
        !canSign && (action.key == "interview_signed" || action.key == "confirm")
}
