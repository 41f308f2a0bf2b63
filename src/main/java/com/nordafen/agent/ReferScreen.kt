/*
 * Shows the agent's referral page and lets the agent refer a friend. One load on entry fills a
 * Referrals value from the server, or from an empty parse in demo mode, and the page is drawn from
 * that value. While the value is null the page shows only a spinner or an error. sendReferral
 * reads the form's shared MutableState holders and posts them off the main thread. On success it
 * clears those same holders and hands the answer JSON to onFresh, and the screen's callback
 * re-parses Referrals from it. Name, mobile and other errors go to separate holders that the
 * fields and the form read. ChoiceField is the drop-down used for governorate, area and vehicle,
 * and it stores each choice's key.
 */
package com.nordafen.agent

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Refers a friend: his name, mobile, governorate, area and vehicle. On success the fields are
 * cleared and the fresh referrals (list and counts) go to [onFresh]. The name and mobile errors
 * the server names show under their fields; any other failure under the form.
 */
internal fun sendReferral(
    scope: CoroutineScope,
    busy: MutableState<Any?>,
    store: Store,
    onFresh: (Any?) -> Unit,
    tx: Tx,
    name: MutableState<Any?>,
    mobile: MutableState<Any?>,
    governorate: MutableState<Any?>,
    area: MutableState<Any?>,
    vehicle: MutableState<Any?>,
    nameError: MutableState<Any?>,
    mobileError: MutableState<Any?>,
    error: MutableState<Any?>,
    sent: MutableState<Any?>,
) {
    // Repeats the button's enabled rule, so a second tap while sending posts nothing.
    if (busy.value == true) return
    // With no stored token the call returns quietly: busy stays false and no message shows.
    val token = store.token ?: return
    // This is set before the launch, so the button disables and a second tap stops at the guard
    // above.
    busy.value = true
    // Clears every note from the last attempt, the success line included, so only this send's
    // outcome shows.
    nameError.value = null; mobileError.value = null; error.value = null; sent.value = null
    // Blank fields are left out by Api.refer.
    val fields = mapOf(
        "name" to name.value as String, "phone" to mobile.value as String,
        "governorate" to governorate.value as String, "area" to area.value as String,
        "vehicle_type" to vehicle.value as String,
    )
    // The coroutine runs in the screen's remembered scope, so it is cancelled if the screen leaves
    // composition before the answer comes.
    scope.launch {
        val answer = withContext(Dispatchers.IO) { Api.refer(token, fields, tx.ar) }
        // This is reset before any branch, so every outcome, success or failure, enables the
        // button again.
        busy.value = false
        if (answer.ok) {
            // Emptying all five holders readies the form for another friend; with governorate back
            // to "" the area lookup below uses the empty key.
            name.value = ""; mobile.value = ""; governorate.value = ""; area.value = ""; vehicle.value = ""
            sent.value = answer.message
            // ReferScreen's callback re-parses this body as the new Referrals, so the counts and
            // friends list update without a second request.
            onFresh(answer.json)
        } else if (answer.offline) {
            error.value = tx.problemNeedsInternet
        } else {
            // When the answer has no errors object, every first() lookup gives null and the
            // fallback chain below is used.
            val errors = answer.json.optJSONObject("errors")
            // Gives the first non-blank message under key k, or null if the array or its first
            // entry is missing or blank; for {"phone":["Invalid number"]} first("phone") is
            // "Invalid number" and first("name") is null.
            fun first(k: String) = errors?.optJSONArray(k)?.optString(0)?.takeIf { it.isNotBlank() }
            nameError.value = first("name")
            mobileError.value = first("phone")
            // Errors for the other fields, the message, then the generic failure.
            if (nameError.value == null && mobileError.value == null) {
                // Only runs when neither name nor phone got its own error; for
                // {"area":["Required"]} the form shows "Required", but for
                // {"phone":[...],"area":[...]} only the phone error shows.
                error.value = errors?.keys()?.asSequence()?.firstNotNullOfOrNull { first(it) }
                    ?: answer.message ?: tx.failed
            }
        }
    }
}

/** A choice picked from a drop-down; the button shows the picked label, or the prompt. */
@Composable
private fun ChoiceField(label: String, prompt: String, choices: List<Choice>, picked: String, onPick: (String) -> Unit) {
    // Each ChoiceField keeps its own open flag, so the drop-downs open and close independently.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Brand.ink2, style = MaterialTheme.typography.labelMedium)
        // The Box anchors the menu to the button, so it opens from the button.
        Box {
            // A picked key that matches no choice, such as the starting "", shows the prompt
            // instead of a label.
            OutlinedButton(
                onClick = { open = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text(choices.firstOrNull { it.key == picked }?.label ?: prompt, color = Brand.ink) }
            // Dismissing by tapping outside closes the menu without calling onPick, so the value
            // is unchanged.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each item passes its key, not its label, so the caller stores keys.
                choices.forEach { c ->
                    DropdownMenuItem(text = { Text(c.label) }, onClick = { onPick(c.key); open = false })
                }
            }
        }
    }
}

/**
 * Referrals: the agent's link to share, the counts and money, the friends referred, and the form
 * to refer one more. Demo mode loads and sends nothing.
 */
@Composable
fun ReferScreen(tx: Tx, arabic: Boolean, hasDemo: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    // This stays null until a load succeeds; null together with loading false means the load
    // failed or was skipped.
    val info = remember { mutableStateOf<Referrals?>(null) }
    val loading = remember { mutableStateOf(true) }
    // The form holders are typed Any? to match sendReferral's parameters. Each text holder starts
    // at "", so the String casts below hold.
    val busy = remember { mutableStateOf<Any?>(false) }
    val name = remember { mutableStateOf<Any?>("") }
    val mobile = remember { mutableStateOf<Any?>("") }
    val governorate = remember { mutableStateOf<Any?>("") }
    val area = remember { mutableStateOf<Any?>("") }
    val vehicle = remember { mutableStateOf<Any?>("") }
    val nameError = remember { mutableStateOf<Any?>(null) }
    val mobileError = remember { mutableStateOf<Any?>(null) }
    val error = remember { mutableStateOf<Any?>(null) }
    val sent = remember { mutableStateOf<Any?>(null) }

    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // Demo mode has no referrals data: the page opens empty.
        if (hasDemo) { info.value = Referrals.parse(JSONObject()); loading.value = false; return@LaunchedEffect }
        // With no token nothing is requested and info stays null, so the page falls to the error
        // line with tx.failed.
        val token = store.token
        if (token != null) {
            val answer = withContext(Dispatchers.IO) { Api.referrals(token, arabic) }
            // On failure info stays null, so the message takes the whole page in place of the
            // referral content.
            if (answer.ok) info.value = Referrals.parse(answer.json)
            else error.value = if (answer.offline) tx.problemNeedsInternet else answer.message ?: tx.failed
        }
        // This runs after every branch, so the spinner stops whether the load succeeded, failed or
        // had no token.
        loading.value = false
    }

    val r = info.value
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Uses the server's "title" label once loaded, and tx.referButton while loading or after a
        // failure.
        TitleRow(r?.label("title", tx.referButton) ?: tx.referButton, tx, onBack)
        if (r == null) {
            if (loading.value) CircularProgressIndicator(color = Brand.maroon)
            else Text(error.value as String? ?: tx.failed, color = Brand.red, fontWeight = FontWeight.SemiBold)
            return@Column
        }

        // The link card, shared as Supervisor's is: WhatsApp, WhatsApp Business, then the chooser.
        r.link?.let { link ->
            val shareText = r.shareText ?: link
            Column(
                Modifier.fillMaxWidth().background(Brand.greenSoft, RoundedCornerShape(16.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                r.inviteText?.let { Text(it, color = Brand.ink2) }
                Text(link, color = Brand.ink)
                Button(
                    onClick = { sendOnWhatsApp(context, shareText) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.WhatsApp, contentColor = Color.White),
                ) { Text(r.label("whatsapp", tx.referWhatsApp)) }
                // Any exception from starting the chooser is swallowed, so a failed share leaves
                // the screen as it is.
                OutlinedButton(
                    onClick = {
                        runCatching {
                            context.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText), null))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) { Text(r.label("share", tx.referShare)) }
            }
        }

        // The counts, each under the server's label, and the money lines.
        r.countLine?.let { Text(it, color = Brand.ink, fontWeight = FontWeight.SemiBold) }
        // A count whose key has no server label shows the raw key; for example {"joined": 3} with
        // no label gives "joined: 3".
        r.counts.forEach { (k, n) -> Text("${r.countsLabels[k] ?: k}: $n", color = Brand.ink) }
        r.moneyReady?.let { Text(it, color = Brand.green, fontWeight = FontWeight.SemiBold) }
        r.moneyPaid?.let { Text(it, color = Brand.ink2) }

        (sent.value as String?)?.let { Text(it, color = Brand.green, fontWeight = FontWeight.SemiBold) }

        // When canRefer is false the whole form is hidden: fields, send button and its error line.
        if (r.canRefer) {
            // Typing clears that field's server error at once, so the red state goes when the
            // agent starts correcting.
            OutlinedTextField(
                value = name.value as String,
                onValueChange = { name.value = it; nameError.value = null },
                label = { Text(r.label("name", tx.referName)) },
                isError = nameError.value != null,
                supportingText = (nameError.value as String?)?.let { e -> { Text(e) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Non-digits are dropped as typed, so pasting "+964 770" stores "964770".
            OutlinedTextField(
                value = mobile.value as String,
                onValueChange = { mobile.value = it.filter(Char::isDigit); mobileError.value = null },
                label = { Text(r.label("phone", tx.referMobile)) },
                isError = mobileError.value != null,
                supportingText = (mobileError.value as String?)?.let { e -> { Text(e) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            ChoiceField(r.label("governorate", tx.referGovernorate), tx.choose, r.governorates, governorate.value as String) {
                // A new governorate drops the area picked under the old one.
                if (it != governorate.value) area.value = ""
                governorate.value = it
            }
            // The area picker shows only when the picked governorate has a non-empty area list;
            // otherwise the area value stays as it is.
            r.areas[governorate.value as String]?.takeIf { it.isNotEmpty() }?.let { areas ->
                ChoiceField(r.label("area", tx.referArea), tx.choose, areas, area.value as String) { area.value = it }
            }
            // With no vehicles from the server the vehicle picker is hidden, and vehicle stays "".
            if (r.vehicles.isNotEmpty()) {
                ChoiceField(r.label("vehicle_type", tx.referVehicle), tx.choose, r.vehicles, vehicle.value as String) { vehicle.value = it }
            }
            (error.value as String?)?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            // The button is disabled only while sending; in demo mode a tap does nothing and no
            // note appears.
            Button(
                onClick = {
                    // Demo mode sends nothing.
                    if (!hasDemo) SendReferral(
                        scope, busy, store, { fresh -> info.value = Referrals.parse(fresh as JSONObject) }, tx,
                        name, mobile, governorate, area, vehicle, nameError, mobileError, error, sent,
                    ).invoke()
                },
                enabled = busy.value != true,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(r.label("send", tx.send)) }
        }

        Text(r.label("friends", tx.referFriends), color = Brand.maroon, style = MaterialTheme.typography.titleMedium)
        // An empty list shows the "none" line under the heading instead of cards.
        if (r.friends.isEmpty()) Text(r.label("none", tx.referNone), color = Brand.ink2)
        r.friends.forEach { f ->
            Column(
                Modifier.fillMaxWidth().background(Brand.card, RoundedCornerShape(12.dp)).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(f.name, color = Brand.ink, fontWeight = FontWeight.SemiBold)
                // The status and the since value share one line, joined by a middle dot.
                Text("${f.statusLabel} · ${f.since}", color = Brand.ink2, style = MaterialTheme.typography.bodySmall)
                f.stateLabel?.let { Text(it, color = Brand.amber) }
                f.amountLabel?.let { Text(it, color = Brand.green) }
            }
        }
    }
}
