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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends the problem the agent confirmed: its type and the note, under the report's key. In demo
 * mode nothing is sent and only the sent note shows. The first field error the server names, its
 * message or the generic failure shows on a refusal.
 */
internal fun problemInfoConfirmed(
    hasDemo: Boolean,
    info: ProblemInfo,
    tx: Tx,
    store: Store,
    scope: CoroutineScope,
    busy: MutableState<Any?>,
    error: MutableState<Any?>,
    sent: MutableState<Any?>,
    note: String,
    arabic: Boolean,
    type: MutableState<Any?>,
    key: MutableState<Any?>,
) {
    // Repeats the button's enabled rule, so a second tap while sending posts nothing.
    if (busy.value == true) return
    // The picked kind must be one the report offers.
    val typeId = info.types.firstOrNull { it.key == type.value }?.key?.toIntOrNull() ?: return
    if (hasDemo) { sent.value = tx.complaintSent; return }
    val token = store.token ?: return
    busy.value = true
    error.value = null
    scope.launch {
        val answer = withContext(Dispatchers.IO) { Api.problem(token, key.value as String, typeId, note, arabic) }
        busy.value = false
        if (answer.ok) {
            sent.value = answer.message ?: tx.complaintSent
        } else if (answer.offline) {
            error.value = tx.problemNeedsInternet
        } else {
            error.value = answer.json.optJSONObject("errors")?.let { errors ->
                errors.keys().asSequence()
                    .firstNotNullOfOrNull { k -> errors.optJSONArray(k)?.optString(0)?.takeIf(String::isNotBlank) }
            } ?: answer.message ?: tx.failed
        }
    }
}

/**
 * Report a problem: the last report with its answer, then the kind of problem and an optional
 * note. Once sent, the note replaces the form until home is refreshed.
 */
@Composable
fun ProblemScreen(
    tx: Tx,
    info: ProblemInfo?,
    arabic: Boolean,
    hasDemo: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf<Any?>(false) }
    val error = remember { mutableStateOf<Any?>(null) }
    val sent = remember { mutableStateOf<Any?>(null) }
    val note = remember { mutableStateOf("") }
    val type = remember { mutableStateOf<Any?>(null) }
    // One key per report, made when the screen opens, so a retry is filed once.
    val key = remember { mutableStateOf<Any?>(UUID.randomUUID().toString()) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(info?.title ?: tx.problemButton, tx, onBack)
        if (info == null) return@Column

        // The current report: its kind, its state and, once answered, what was done.
        if (info.id != null) {
            Column(
                Modifier.fillMaxWidth().background(Brand.card, RoundedCornerShape(16.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                info.typeLabel?.let { Text(it, color = Brand.ink, fontWeight = FontWeight.SemiBold) }
                info.statusLabel?.let { Text(it, color = if (info.answer != null) Brand.green else Brand.amber) }
                info.answer?.let { Text(tx.problemSolution(it), color = Brand.ink) }
            }
        }

        val done = sent.value as String?
        if (done != null) {
            Text(done, color = Brand.green, fontWeight = FontWeight.SemiBold)
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.back) }
            return@Column
        }

        Text(tx.problemType, color = Brand.ink, fontWeight = FontWeight.SemiBold)
        info.types.forEach { t ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) {
                RadioButton(selected = type.value == t.key, onClick = { type.value = t.key })
                TextButton(onClick = { type.value = t.key }) { Text(t.label, color = Brand.ink) }
            }
        }
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            label = { Text(tx.problemNote) },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )

        (error.value as String?)?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }

        Button(
            onClick = ConfirmProblemInfo(
                hasDemo, info, tx, store, scope, busy, error, sent, note.value, arabic, type, key,
            ),
            enabled = busy.value != true && type.value != null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(tx.send) }
    }
}
