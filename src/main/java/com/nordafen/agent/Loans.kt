package com.nordafen.agent

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sends a loan request with the proof photo, then shows the reply: on success the new loans info,
 * otherwise the first error the server names, its message, or a generic failure.
 */
private suspend fun sendLoanAsk(
    strings: Tx,
    photo: MutableState<File?>,
    token: String,
    arabic: Boolean,
    payCode: MutableState<String>,
    wallet: MutableState<String>,
    amount: MutableState<String>,
    busy: MutableState<Boolean>,
    sent: MutableState<String?>,
    info: MutableState<LoansInfo?>,
    values: MutableState<Map<String, String>>,
    error: MutableState<String?>,
) {
    // The upload runs on IO; the result is applied back here.
    val proof = photo.value
    // The photo is read before switching to IO so the request uses the file chosen at send time.
    val answer = withContext(Dispatchers.IO) {
        Api.loanAsk(token, payCode.value, wallet.value, amount.value, proof, arabic)
    }
    busy.value = false
    // The photo is cleared whatever the outcome, so a retry needs a new photo.
    photo.value = null

    if (answer.ok) {
        sent.value = answer.message
        amount.value = ""
        showLoans(info, payCode, wallet, values, LoansInfo.parse(answer.json))
    } else if (answer.offline) {
        error.value = strings.problemNeedsInternet
    } else {
        // Shows the first non-blank message from the first key whose array has one, in the
        // object's key order; e.g. {"errors":{"amount":["Too low"]}} shows "Too low".
        error.value = answer.json.optJSONObject("errors")
            ?.let { errors ->
                errors.keys().asSequence()
                    .firstNotNullOfOrNull { k -> errors.optJSONArray(k)?.optString(0)?.takeIf { s -> s.isNotBlank() } }
            }
            ?: answer.message
            ?: strings.failed
    }
}

/**
 * Sends the filled-in loan form with its photos, then shows the reply the same way as [sendLoanAsk].
 */
private suspend fun sendForm(
    strings: Tx,
    formPhotos: MutableState<Map<String, File>>,
    token: String,
    loan: LoansInfo,
    arabic: Boolean,
    values: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
    sent: MutableState<String?>,
    info: MutableState<LoansInfo?>,
    payCode: MutableState<String>,
    wallet: MutableState<String>,
    error: MutableState<String?>,
) {
    // The map is read once so the files deleted below are exactly the ones sent, even if the state
    // changes meanwhile.
    val photos = formPhotos.value
    val answer = withContext(Dispatchers.IO) {
        try {
            Api.loanAskForm(token, LoanRules.answers(loan.form, values.value), photos, arabic)
        } finally {
            // The photo files are removed once the request is done, whatever its outcome.
            photos.values.forEach { it.delete() }
        }
    }
    busy.value = false
    // The state is emptied because its files were already deleted above.
    formPhotos.value = emptyMap()

    if (answer.ok) {
        sent.value = answer.message
        // The entered amount is cleared after a successful request.
        values.value = values.value - "amount"
        showLoans(info, payCode, wallet, values, LoansInfo.parse(answer.json))
    } else if (answer.offline) {
        error.value = strings.problemNeedsInternet
    } else {
        error.value = answer.json.optJSONObject("errors")
            ?.let { errors ->
                errors.keys().asSequence()
                    .firstNotNullOfOrNull { k -> errors.optJSONArray(k)?.optString(0)?.takeIf { s -> s.isNotBlank() } }
            }
            ?: answer.message
            ?: strings.failed
    }
}

/* Take the loan record on display. The pay code and wallet are seeded
   from it only while they are blank, so what was already typed stays;
   the form values are seeded through [LoanRules.startValues]. */
private fun showLoans(
    info: MutableState<LoansInfo?>,
    payCode: MutableState<String>,
    wallet: MutableState<String>,
    values: MutableState<Map<String, String>>,
    loansInfo: LoansInfo,
) {
    info.value = loansInfo
    // A blank field takes the record's value. A field already filled keeps what the agent
    // typed, even after a fresh record arrives.
    if (payCode.value.isBlank()) payCode.value = loansInfo.payCode
    if (wallet.value.isBlank()) wallet.value = loansInfo.wallet
    // The current answers are passed in, so starting values are derived with what was already
    // entered.
    values.value = LoanRules.startValues(loansInfo.form, values.value)
}

/**
 * Copies the picked image, shrinks it to [maxPx] at [quality] and keeps it: as the answer of the
 * photo field named by [pickKey] when one is set, else as the single photo. A failed copy or
 * shrink shows the photo failure text.
 */
private suspend fun addPhoto(
    tx: Tx,
    context: Context,
    uri: Uri,
    maxPx: Int,
    quality: Int,
    pickKey: MutableState<String?>,
    files: MutableState<Map<String, File>>,
    photo: MutableState<File?>,
    error: MutableState<String?>,
) {
    val small = withContext(Dispatchers.IO) {
        LoanRules.copyOf(context, uri)?.let { Photos.shrunkCopy(context, it, maxPx, quality) }
    }
    if (small == null) { error.value = tx.photoFailed; return }
    val key = pickKey.value
    pickKey.value = null
    // A photo already held for the same target is replaced, and its file removed.
    if (key != null) {
        files.value[key]?.delete()
        files.value = files.value + (key to small)
    } else {
        photo.value?.delete()
        photo.value = small
    }
}

@Composable
fun LoansScreen(tx: Tx, arabic: Boolean, hasDemo: Boolean, maxPx: Int, quality: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    // A null record means nothing has loaded yet, and the screen shows the loading or error note.
    val info = remember { mutableStateOf<LoansInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val payCode = remember { mutableStateOf("") }
    val wallet = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<File?>(null) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val files = remember { mutableStateOf<Map<String, File>>(emptyMap()) }
    // This holds the form field that the next picked photo belongs to. The form's pick button sets
    // it just before opening the picker.
    val pickKey = remember { mutableStateOf<String?>(null) }
    /* Photo picker. The picked image is scaled to the given size and kept,
       either as the single photo of a simple loan or as the answer of the
       photo field being picked. */
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // This runs in the screen's coroutine scope, so a pick that is still being processed
            // when the screen leaves composition is cancelled with it. The pick key and the single
            // photo are both passed, so the result can land on either target.
            addPhoto(tx, context, uri, maxPx, quality, pickKey, files, photo, error)
        }
    }
    /* Send the loan request. A record with its own form posts the form's
       answers; otherwise the pay code, the wallet number, the amount and
       the photo if one is chosen are sent. In demo mode nothing is sent:
       only the sent note shows. Without a session token nothing happens. */
    fun send() {
        val current = info.value ?: return
        /* A record with its own form sends its answers instead. */
        if (current.form.isNotEmpty()) {
            // This re-checks the button's enabled rule, because a tap can arrive before
            // recomposition greys the button.
            if (sending.value) return
            if (!LoanRules.formReady(current.form, values.value, files.value.keys)) return
            // Demo mode shows only the sent note. It needs no token and never sets the sending
            // flag.
            if (hasDemo) { message.value = current.label("sent", ""); return }
            // With no session token this returns before sending is set, so nothing changes and the
            // button stays enabled.
            val token = store.token ?: return
            // Sending is set before the coroutine starts, so a second tap in the same frame hits
            // the guard above and posts nothing.
            sending.value = true; error.value = null
            scope.launch {
                sendForm(tx, files, token, current, arabic, values, sending, message, info, payCode, wallet, error)
            }
            // Returning here keeps a record with a form from ever reaching the pay code, wallet
            // and amount path below.
            return
        }
        /* Guard every tap: already sending, or not ready, sends nothing. */
        if (sending.value) return
        // The amount is checked against this record's cap, the same rule that enables the send
        // button.
        if (!LoanRules.ready(payCode.value, wallet.value, amount.value, current.maxAmount)) return
        if (hasDemo) { message.value = current.label("sent", ""); return }
        val token = store.token ?: return
        sending.value = true; error.value = null
        scope.launch {
            sendLoanAsk(tx, photo, token, arabic, payCode, wallet, amount, sending, message, info, values, error)
        }
    }
    // The Unit key makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A missing token is passed as an empty string, so the load is still attempted, for
        // example in demo mode.
        val answer = withContext(Dispatchers.IO) { Api.loans(store.token ?: "", arabic) }
        if (answer.ok) showLoans(info, payCode, wallet, values, LoansInfo.parse(answer.json))
        else error.value = if (answer.offline) tx.problemNeedsInternet else tx.failed
        // Loading ends after success or a failed reply alike, so the screen moves from the loading
        // note to the record or the error.
        loading.value = false
    }
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Before a record loads, or when the record has no title label, the fixed title shows.
            Text(info.value?.label("title", tx.loansTitle) ?: tx.loansTitle, color = Brand.maroon, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text(tx.back) }
        }
        // The record is read once, so every branch below renders from the same record.
        val current = info.value
        when {
            /* No record yet: the loading note, or the error once loading ended. */
            current == null -> Text(
                if (loading.value) tx.loansLoading else error.value ?: tx.failed,
                color = if (loading.value) Brand.ink2 else Brand.red
            )
            else -> {
                /* The note that explains this service reads above it. */
                if (current.text.isNotBlank()) Text(current.text, color = Brand.ink2)
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    /* The profile rows show only when the record carries
                       no form of its own. */
                    if (current.form.isEmpty()) {
                        // A missing label falls back to an empty string, so the line reads ": "
                        // followed by the value.
                        Text("${current.label("name", "")}: ${current.name}", color = Brand.ink, fontWeight = FontWeight.SemiBold)
                        current.client?.let { Text("${current.label("client", "")}: $it", color = Brand.ink) }
                        current.hub?.let { Text("${current.label("hub", "")}: $it", color = Brand.ink) }
                        current.area?.let { Text("${current.label("area", "")}: $it", color = Brand.ink) }
                    }
                    /* The days at work — always shown, profile or not. */
                    Text("${current.label("work_days", "")}: ${current.workDays}", color = Brand.ink)
                    /* The loan cap. */
                    Text("${current.label("max", "")}: ${current.maxAmount}", color = Brand.ink2)
                }
                /* The note after a request was sent. */
                message.value?.let { Text(it, color = Brand.green, fontWeight = FontWeight.SemiBold) }
                when {
                    /* A reason the agent cannot take a loan stands in place of
                       the panel — no pay code, number, or amount to fill in. */
                    !current.can -> current.blockedText?.let { Text(it, color = Brand.amber, fontWeight = FontWeight.SemiBold) }
                    /* A guided form replaces the fixed panel when the
                       record carries its own questions. */
                    current.form.isNotEmpty() -> {
                        LoanFormFields(
                            form = current.form, values = values.value, photos = files.value.keys,
                            tx = tx,
                            onValue = { key, v -> values.value = values.value + (key to v); error.value = null },
                            onPick = { key -> pickKey.value = key; pick.launch("image/*") },
                            onClearPhoto = { key ->
                                files.value[key]?.delete(); files.value = files.value - key
                            },
                        )
                        /* The last error, below the form and above the submit. */
                        error.value?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
                        /* Named when the send is disabled for a missing
                           required answer — not just a greyed button. */
                        if (!LoanRules.formReady(current.form, values.value, files.value.keys)) {
                            // This shows whenever the form is not ready, whether or not a send is
                            // in progress.
                            Text(tx.loansRequired, color = Brand.ink2)
                        }
                        // The enabled rule matches the guards in send(), so a greyed button and an
                        // ignored tap agree.
                        Button(
                            onClick = { send() }, enabled = !sending.value && LoanRules.formReady(current.form, values.value, files.value.keys),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon)
                        ) { Text(current.label("send", tx.loansSend)) }
                    }
                    else -> {
                        /* The send panel — a pay code, a wallet number, an
                           amount, and one photo. It is enabled once the
                           three fields are ready. */
                        OutlinedTextField(value = payCode.value, onValueChange = { payCode.value = it.take(60) }, modifier = Modifier.fillMaxWidth(), label = { Text(current.label("pay_code", tx.loansPayCode)) }, singleLine = true)
                        /* The wallet number keeps only digits, at most 20. */
                        OutlinedTextField(value = wallet.value, onValueChange = { wallet.value = it.filter(Char::isDigit).take(20) }, modifier = Modifier.fillMaxWidth(), label = { Text(current.label("wallet", tx.loansWallet)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        /* The amount keeps only digits, at most 9. */
                        OutlinedTextField(value = amount.value, onValueChange = { amount.value = it.filter(Char::isDigit).take(9) }, modifier = Modifier.fillMaxWidth(), label = { Text(current.label("amount", tx.loansAmount)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                        /* One photo — pick it, and a status with a remove
                           button shows once it is chosen. */
                        OutlinedButton(
                            onClick = { pick.launch("image/*") },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            shape = RoundedCornerShape(14.dp)
                        ) { Text(if (photo.value == null) tx.loansScreenshot else tx.loansScreenshotAgain) }
                        // The status row shows only while a photo file is held.
                        photo.value?.let {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                Text(tx.nameFixPhotoTaken, color = Brand.green, modifier = Modifier.weight(1f))
                                // The same goes for the single photo: its file is deleted before
                                // the state is cleared.
                                TextButton(onClick = { photo.value?.delete(); photo.value = null }) { Text(tx.nameFixPhotoRemove) }
                            }
                        }
                        /* The last error, below the fields and above the submit. */
                        error.value?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
                        /* Send — sends the amount, the pay code, the wallet
                           number, and the one photo if one is chosen. */
                        Button(
                            onClick = { send() }, enabled = !sending.value && LoanRules.ready(payCode.value, wallet.value, amount.value, current.maxAmount),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon)
                        ) { Text(current.label("send", tx.loansSend)) }
                    }
                }
                /* The request list — each row carries its status and any
                   approved amount, reason, payment date and transfer reference. */
                Text(current.label("my_requests", tx.loansMine), color = Brand.maroon, style = MaterialTheme.typography.titleMedium)
                // With an empty list, only the "none" label shows, which may itself be empty.
                if (current.loans.isEmpty()) Text(current.label("none", ""), color = Brand.ink2)
                current.loans.forEach { row ->
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Only "paid", "refused" and "approved" get their own colours. Any other
                        // state text uses the plain ink colour.
                        val stateColor = when (row.state) {
                            "paid" -> Brand.green
                            "refused" -> Brand.red
                            "approved" -> Brand.amber
                            else -> Brand.ink
                        }
                        // The row shows the state label as given, while the colour comes from the
                        // raw state.
                        Text("${row.date} · ${row.asked} · ${row.stateLabel}", color = stateColor, fontWeight = FontWeight.SemiBold)
                        row.approved?.let { Text("${current.label("approved", "")}: $it", color = Brand.ink) }
                        row.reason?.let { Text("${current.label("reason", "")}: $it", color = Brand.ink) }
                        row.paidOn?.let { Text("${current.label("paid_on", "")}: $it", color = Brand.ink) }
                        row.transferRef?.let { Text("${current.label("transfer_ref", "")}: $it", color = Brand.ink) }
                    }
                }
            }
        }
    }
}

/* One question per [LoanField], in the record's order. A photo is a
   button that opens the picker; once a file is held a status and a
   remove button sit under it. A choice is rendered inline as
   press-to-pick options; the others are text inputs whose typing goes
   through [LoanRules.typed]. */
@Composable
fun LoanFormFields(
    form: List<LoanField>, values: Map<String, String>, photos: Set<String>, tx: Tx,
    onValue: (String, String) -> Unit, onPick: (String) -> Unit, onClearPhoto: (String) -> Unit,
) {
    // Questions render in the list's order, the same order send() builds its parts in.
    form.forEach { field ->
        val q = field.label + if (field.required) " *" else ""
        when {
            field.isPhoto -> {
                OutlinedButton(
                    onClick = { onPick(field.key) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text(q, color = Brand.ink) }
                // The status depends only on whether the field's key is among the held photos.
                if (field.key in photos) Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(tx.nameFixPhotoTaken, color = Brand.green, modifier = Modifier.weight(1f))
                    TextButton(onClick = { onClearPhoto(field.key) }) { Text(tx.nameFixPhotoRemove) }
                }
            }
            field.type == "choice" -> Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                Text(q, color = Brand.ink, fontWeight = FontWeight.SemiBold)
                /* Marks a question whose answer comes from the agent's record. */
                if (field.fromRecord) Text(
                    tx.loansFromRecord, color = Brand.ink2,
                    style = MaterialTheme.typography.bodySmall
                )
                field.choices.forEach { choice ->
                    /* The radio shows the current pick; both the radio and
                       the label pick the choice. */
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    ) {
                        // A stored value that matches none of the choices leaves every radio
                        // unselected.
                        RadioButton(selected = values[field.key] == choice, onClick = { onValue(field.key, choice) })
                        // The label sets the same value as the radio, so either one picks the
                        // choice.
                        TextButton(onClick = { onValue(field.key, choice) }) { Text(choice) }
                    }
                }
            }
            else -> {
                // A question with no answer yet shows as empty.
                val value = values[field.key].orEmpty()
                // The stored value is whatever LoanRules.typed returns from the field, the old
                // value and the new text, not the raw input.
                OutlinedTextField(
                    value = value, onValueChange = { onValue(field.key, LoanRules.typed(field, value, it)) },
                    modifier = Modifier.fillMaxWidth(), label = { Text(q) },
                    placeholder = if (field.type == "date") ({ Text(tx.loansDateHint) }) else null,
                    supportingText = if (field.fromRecord) ({ Text(tx.loansFromRecord) }) else null,
                    keyboardOptions = KeyboardOptions(keyboardType = if (field.isNumber) KeyboardType.Number else KeyboardType.Text),
                    singleLine = true
                )
            }
        }
    }
}
