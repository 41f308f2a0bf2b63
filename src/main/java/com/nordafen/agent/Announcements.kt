/*
 * Renders announcements as tinted cards, each with an acknowledge button that reports the id
 * through onGotIt, and overlays a dialog for important announcements whose ids are not yet in
 * AnnouncementNotice.popupShownFor. Text comes from the labels map when an entry is non-blank,
 * otherwise from tx. The remembered dialog flag and the shared popupShownFor collection together
 * decide whether the popup shows. Confirming adds one id to that collection, while dismissing or
 * choosing later adds every pending id.
 */
package com.nordafen.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * In-dashboard announcement block. Every announcement shows as a card (with a "Got it"
 * to acknowledge); an IMPORTANT one additionally opens a one-shot popup, and IDs already
 * popped are tracked in [AnnouncementNotice.popupShownFor] so they don't pop again.
 */
@Composable
fun AnnouncementBlock(tx: Tx, list: List<Announcement>, labels: Map<String, String>, onGotIt: (Long) -> Unit) {
    // An empty list returns before anything is composed, so no card or dialog appears.
    if (list.isEmpty()) return
    // A missing or blank "got_it" label falls back to tx.annGotIt, and the later and important
    // labels below follow the same rule.
    val gotIt = labels["got_it"]?.takeIf { it.isNotBlank() } ?: tx.annGotIt
    // Important announcements that haven't popped yet; the dialog state resets whenever that set of IDs changes.
    val pending = list.filter { it.important && it.id !in AnnouncementNotice.popupShownFor }
    // Keyed on the id list, the flag is recreated with the value true whenever some important
    // announcement is pending, and it survives recomposition while the ids stay the same.
    val showDialog = remember(pending.map { it.id }) { mutableStateOf(pending.isNotEmpty()) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEach { a ->
            val bg = if (a.important) Brand.redSoft else Brand.maroonSoft
            val accent = if (a.important) Brand.red else Brand.maroon
            Column(Modifier.fillMaxWidth().background(bg, RoundedCornerShape(14.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(a.title, fontWeight = FontWeight.Bold, color = accent, style = MaterialTheme.typography.titleMedium)
                Text(a.body, color = Brand.ink)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // This card button only calls onGotIt and leaves popupShownFor unchanged, so
                    // acknowledging here does not stop a pending popup.
                    TextButton(onClick = { onGotIt(a.id) }) { Text(gotIt, color = accent, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
    // Important → one-shot popup, then it lingers inline like the standard cards.
    if (showDialog.value && pending.isNotEmpty()) {
        // The dialog shows only the first pending item. Confirming records its id, so the next
        // composition's first pending item is the following one. For example, with three pending,
        // the flag stays true after the first confirm.
        val first = pending.first()
        AlertDialog(
            onDismissRequest = { showDialog.value = false; AnnouncementNotice.popupShownFor = AnnouncementNotice.popupShownFor + pending.map { it.id } },
            confirmButton = {
                TextButton(onClick = {
                    onGotIt(first.id)
                    AnnouncementNotice.popupShownFor = AnnouncementNotice.popupShownFor + first.id
                    if (pending.size <= 1) showDialog.value = false
                }) { Text(gotIt, color = Brand.maroon, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog.value = false; AnnouncementNotice.popupShownFor = AnnouncementNotice.popupShownFor + pending.map { it.id } }) {
                    // Dismissing through the later button marks all pending ids as shown without
                    // calling onGotIt for any of them.
                    Text(labels["later"]?.takeIf { it.isNotBlank() } ?: tx.annLater, color = Brand.ink2)
                }
            },
            title = { Text(labels["important"]?.takeIf { it.isNotBlank() } ?: tx.annImportant, color = Brand.red, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(first.title, fontWeight = FontWeight.Bold, color = Brand.ink)
                    Text(first.body, color = Brand.ink)
                }
            },
        )
    }
}
