package com.nordafen.agent

import androidx.compose.runtime.Composable

/**
 * Used as composable content. Every flag, count, text and size is captured when this is built, so
 * a changed value needs a new instance to take effect.
 */
class AgentContent(
    private val tx: Tx,
    private val home: Home,
    private val offline: Boolean,
    private val busy: Boolean,
    private val pending: Int,
    private val onRefresh: () -> Unit,
    private val onUpload: (Any?) -> Unit,
    private val onWork: () -> Unit,
    private val onNewTicket: () -> Unit,
    private val onTickets: () -> Unit,
    private val onToggleLanguage: () -> Unit,
    private val onSignOut: () -> Unit,
    private val onHomeLocation: () -> Unit,
    private val onProblem: () -> Unit,
    private val onRefer: () -> Unit,
    private val onNumbers: () -> Unit,
    private val onNameFix: () -> Unit,
    private val onLoans: () -> Unit,
    private val onSaveName: (Any?) -> Unit,
    private val nameBusy: Boolean,
    private val nameError: String,
    private val onContinue: () -> Unit,
    private val flowBusy: Boolean,
    private val flowError: String,
    private val onPlace: () -> Unit,
    private val onOffers: () -> Unit,
    private val onBook: () -> Unit,
    private val onGotIt: (Any?) -> Unit,
    private val logoWidth: Int,
    private val logoHeight: Int,
    private val height: Int,
    private val padding: Int,
) : @Composable () -> Unit {
    /**
     * Keep this annotation: the declared function type is composable, and the override must match
     * it.
     */
    @Composable
    override fun invoke() {
        // Most arguments share a type, so the compiler cannot catch a wrong order here.
        agentContent(tx, home, offline, busy, pending, onRefresh, onUpload, onWork, onNewTicket, onTickets, onToggleLanguage, onSignOut, onHomeLocation, onProblem, onRefer, onNumbers, onNameFix, onLoans, onSaveName, nameBusy, nameError, onContinue, flowBusy, flowError, onPlace, onOffers, onBook, onGotIt, logoWidth, logoHeight, height, padding)
    }
}
