package com.nordafen.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Keeps a fresh tickets payload: saved in the store, so the last list still shows offline and on
 * the next start, and shown at once. A payload that does not parse changes nothing.
 */
internal fun keepTickets(store: Store, tickets: MutableState<Tickets?>, fresh: JSONObject) {
    val parsed = runCatching { Tickets.parse(fresh) }.getOrNull() ?: return
    store.tickets = fresh.toString()
    tickets.value = parsed
}

/**
 * The agent's complaints with their replies: the list the app holds, which its caller loads afresh
 * each time the screen opens. Offline, the kept list stays on screen under the no-internet note.
 */
@Composable
fun TicketsScreen(
    tx: Tx,
    tickets: Tickets?,
    busy: Boolean,
    onNew: () -> Unit,
    onBack: () -> Unit,
    noProblem: Boolean,
) {
    val context = LocalContext.current
    val list = tickets
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(tx.myTickets, tx, onBack)

        if (list?.canOpen == true) {
            Button(
                onClick = onNew,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.newComplaint) }
        }

        if (!Api.online(context)) Text(tx.noInternet, color = Brand.red, fontWeight = FontWeight.SemiBold)

        if (busy && list == null) {
            CircularProgressIndicator(color = Brand.maroon)
        } else if (list != null && list.tickets.isEmpty()) {
            // With a problem report on home, the empty list speaks of open complaints only.
            Text(if (noProblem) tx.noTickets else tx.openTickets(0), color = Brand.ink2)
        }

        list?.tickets?.forEach { t ->
            Column(
                Modifier.fillMaxWidth().background(Brand.card, RoundedCornerShape(16.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${t.number} · ${t.type}", modifier = Modifier.weight(1f),
                        color = Brand.ink, fontWeight = FontWeight.SemiBold)
                    // Only a solved ticket gets the green status; the others stay amber.
                    Text(t.statusLabel, color = if (t.status == "solved") Brand.green else Brand.amber)
                }
                Text(t.openedAt, color = Brand.ink2, style = MaterialTheme.typography.bodySmall)
                t.text?.let { Text(it, color = Brand.ink) }
                if (t.hasPhoto) Text(tx.withPhoto, color = Brand.ink2, style = MaterialTheme.typography.bodySmall)
                t.replies.forEach { r ->
                    Column(
                        Modifier.fillMaxWidth().background(Brand.greenSoft, RoundedCornerShape(12.dp)).padding(8.dp),
                    ) {
                        Text(tx.ticketReply, color = Brand.green, style = MaterialTheme.typography.labelSmall)
                        Text(r.body, color = Brand.ink)
                        Text(r.at, color = Brand.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
