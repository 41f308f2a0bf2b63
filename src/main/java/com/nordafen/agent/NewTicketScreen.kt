/*
 * Builds the new-complaint form and posts it. NewTicketScreen keeps every form value in remembered
 * MutableState<Any?> holders. It hands those same holders, in sendTicket's parameter order, to the
 * SendTicket click handler. sendTicket reads the holders, posts on the IO dispatcher and writes
 * the outcome back into them, and Compose redraws the form from those writes. The key holder is
 * left untouched by any failed send and replaced only after a saved one, which also empties the
 * form. Field errors have their own holders, and editing a field clears its error.
 */
package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import org.json.JSONObject

/**
 * Sends a new complaint: the chosen type and the comment, under the complaint's key. The key stays
 * the same while one complaint is retried, so the server files it once, and is renewed when it is
 * saved. Field errors the server names show under their field; any other failure under the form.
 */
internal fun sendTicket(
    arabic: Boolean,
    store: Store,
    scope: CoroutineScope,
    sending: MutableState<Any?>,
    onSaved: (Any?) -> Unit,
    tx: Tx,
    type: MutableState<Any?>,
    text: MutableState<Any?>,
    key: MutableState<Any?>,
    error: MutableState<Any?>,
    typeError: MutableState<Any?>,
    textError: MutableState<Any?>,
) {
    // Repeats the button's enabled rule, so a second tap while sending posts nothing.
    if (sending.value == true) return
    // No chosen type, or a value that is not an Int, ends the call before anything is set; the
    // button is disabled without a type anyway.
    val typeId = type.value as? Int ?: return
    // Without a stored token the call also ends silently: no error shows and sending stays false.
    val token = store.token ?: return
    // Set before launching, so the guard above and the button's enabled rule see the send in
    // progress at once.
    sending.value = true
    // Old messages are cleared before the request, so only this reply's errors show.
    error.value = null; typeError.value = null; textError.value = null
    scope.launch {
        val answer = withContext(Dispatchers.IO) {
            // The key and text are read when the request runs; the casts rely on NewTicketScreen
            // filling both holders with Strings.
            Api.openTicket(token, key.value as String, typeId, text.value as String, arabic)
        }
        // Reset before the branches, so saved, offline and refused replies all let the button work
        // again.
        sending.value = false
        if (answer.ok) {
            key.value = UUID.randomUUID().toString()
            // Emptying the form also clears the type, which disables the button until a new type
            // is picked.
            type.value = null; text.value = ""
            onSaved(answer.json)
        } else if (answer.offline) {
            // The offline case shows only the internet message; no field errors are looked for.
            error.value = tx.ticketNeedsInternet
        } else {
            val errors = answer.json.optJSONObject("errors")
            // first gives the first message listed for a field, or null when the errors object,
            // the field, its array or the message is missing or blank. For example,
            // {"errors":{"text":["Too short"]}} gives "Too short" for text and null for type.
            fun first(k: String) = errors?.optJSONArray(k)?.optString(0)?.takeIf { it.isNotBlank() }
            typeError.value = first("type")
            textError.value = first("text")
            // Errors for other fields, the message, then the generic failure.
            if (typeError.value == null && textError.value == null) {
                // keys() follows the JSON object's own order, so with several other fields the
                // first one that has a message wins. For example, {"errors":{"phone":["Bad"]}}
                // alone shows "Bad" under the form.
                error.value = errors?.keys()?.asSequence()?.firstNotNullOfOrNull { first(it) }
                    ?: answer.message ?: tx.failed
            }
        }
    }
}

/**
 * A new complaint: its type and an optional comment. The types come from the tickets list the app
 * holds; when it holds none yet, its caller loads it first.
 */
@Composable
fun NewTicketScreen(
    tx: Tx,
    tickets: Tickets?,
    busy: Boolean,
    arabic: Boolean,
    onSaved: (JSONObject) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Kept across recompositions; sendTicket reads its token.
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    // Every holder is typed Any? to match sendTicket's parameters, and each reader casts it back
    // to its real type.
    val sending = remember { mutableStateOf<Any?>(false) }
    val type = remember { mutableStateOf<Any?>(null) }
    val text = remember { mutableStateOf<Any?>("") }
    // One key per complaint, made when the screen opens.
    val key = remember { mutableStateOf<Any?>(UUID.randomUUID().toString()) }
    val error = remember { mutableStateOf<Any?>(null) }
    val typeError = remember { mutableStateOf<Any?>(null) }
    val textError = remember { mutableStateOf<Any?>(null) }

    // Without a tickets list no types show, so no type can be picked and the button stays
    // disabled.
    val types = tickets?.types.orEmpty()
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(tx.newComplaint, tx, onBack)

        // The spinner shows only while the caller is busy and no types are held yet; a refresh
        // with types already in hand shows none.
        if (busy && types.isEmpty()) CircularProgressIndicator(color = Brand.maroon)

        Text(tx.complaintType, color = Brand.ink, fontWeight = FontWeight.SemiBold)
        types.forEach { t ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            ) {
                // The radio and its label both pick the type and clear its error, so a tap on
                // either removes a type error at once.
                RadioButton(selected = type.value == t.id, onClick = { type.value = t.id; typeError.value = null })
                TextButton(onClick = { type.value = t.id; typeError.value = null }) { Text(t.label, color = Brand.ink) }
            }
        }
        (typeError.value as String?)?.let { Text(it, color = Brand.red) }

        // Typing clears the comment's error; supportingText is null while there is no error.
        OutlinedTextField(
            value = text.value as String,
            onValueChange = { text.value = it; textError.value = null },
            label = { Text(tx.complaintComment) },
            isError = textError.value != null,
            supportingText = (textError.value as String?)?.let { e -> { Text(e) } },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )

        (error.value as String?)?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }

        // Enabled only while no send runs and a type is chosen; the comment may stay empty.
        Button(
            onClick = SendTicket(
                arabic, store, scope, sending, { fresh -> onSaved(fresh as JSONObject) }, tx,
                type, text, key, error, typeError, textError,
            ),
            enabled = sending.value != true && type.value != null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(tx.send) }
    }
}
