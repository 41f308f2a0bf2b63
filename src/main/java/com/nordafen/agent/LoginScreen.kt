/*
 * Runs sign-in as a two-step screen held in remembered Compose state: the number step checks a
 * mobile number, and the PIN step appears only when a login answer asks for one, as read by
 * Pin.modeOf. signIn sends the number to Api.login off the main thread. It sends the PIN too while
 * a PIN box shows, and the repeat as well while setting one. It then hands the answer's JSON to
 * onSignedIn, shows an offline or refusal message, or switches mode and empties both PIN boxes.
 * The busy flag stops overlapping requests and disables the buttons bound to it while one is out.
 */
package com.nordafen.agent

import android.content.Intent
import android.net.Uri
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** An Egyptian mobile number: 11 digits starting with 01. */
private fun mobileOk(mobile: String): Boolean =
    mobile.length == 11 && mobile.startsWith("01") && mobile.all { it in '0'..'9' }

/**
 * Sign-in screen: the mobile number, then the PIN step when the server asks for one (enter it, or
 * set it and confirm it). Also leads to registering and to the "I already work here" request, and
 * switches the language.
 */
@Composable
fun LoginScreen(
    tx: Tx,
    signedOutNote: String?,
    onToggleLanguage: () -> Unit,
    onRegister: (String) -> Unit,
    onWorking: (String) -> Unit,
    onSignedIn: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so recomposition reuses one Store; signIn reads its device value for each login.
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()

    var mobile by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var pinAgain by remember { mutableStateOf("") }
    // NONE shows the number step; ENTER and SET show the PIN box the server asked for.
    var mode by remember { mutableStateOf(Pin.Mode.NONE) }
    // Filled from a PIN ask and kept until a later ask carries a different one; it feeds the
    // forgotten-PIN buttons.
    var contact by remember { mutableStateOf<Contact?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Shared by both steps; any new attempt or the back button clears it.
    var error by remember { mutableStateOf<String?>(null) }

    fun signIn() {
        // Keyboard or repeated taps can reach signIn while a request is out, so this guard keeps a
        // single login in flight.
        if (busy) return
        // An empty or malformed number is caught here and never sent.
        if (!mobileOk(mobile)) {
            error = tx.mobileInvalid
            return
        }
        // Captured before launching, so the request carries what was typed at the tap: NONE sends
        // no PIN, ENTER sends the PIN only, SET sends the PIN and its repeat.
        val setting = mode == Pin.Mode.SET
        val typedPin = if (mode == Pin.Mode.NONE) null else pin
        val typedAgain = if (setting) pinAgain else null
        busy = true
        error = null
        scope.launch {
            // The network call runs on the IO dispatcher; the rest of the coroutine runs back in
            // the screen's scope, where state can be written.
            val answer = withContext(Dispatchers.IO) {
                Api.login(mobile, store.device, tx.ar, typedPin, typedAgain)
            }
            // Cleared before any branch, so every outcome, even a refusal, re-enables the buttons.
            busy = false
            if (answer.ok) {
                onSignedIn(answer.json)
                return@launch
            }
            if (answer.offline) {
                error = tx.needInternet
                return@launch
            }
            // A non-NONE mode here means the server wants a PIN, whether or not one was just sent.
            val next = Pin.modeOf(answer)
            if (next != Pin.Mode.NONE) {
                // The first ask opens the box quietly; an ask after a typed PIN means it was refused.
                if (typedPin != null) error = answer.message ?: tx.failed
                mode = next
                pin = ""
                pinAgain = ""
                // An answer without contact details keeps the one already shown.
                contact = Pin.contactOf(answer) ?: contact
                return@launch
            }
            // Falls back from the signed-elsewhere note to the server message to a generic failure
            // text.
            error = SignedElsewhere.note(answer.json, tx.signedInElsewhere) ?: answer.message ?: tx.failed
        }
    }

    // Failures such as no app to handle the URI are swallowed, so a bad link leaves the screen as
    // it was.
    fun open(uri: String) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tx.appName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                color = Brand.maroon,
            )
            TextButton(onClick = onToggleLanguage) { Text(tx.language, color = Brand.ink2) }
        }

        // Shown above both steps whenever the caller passes a note.
        signedOutNote?.let { Text(it, color = Brand.amber, fontWeight = FontWeight.SemiBold) }

        // The number step; it ends with an early return so the PIN step below is never drawn with
        // it.
        if (mode == Pin.Mode.NONE) {
            Text(tx.welcome, style = MaterialTheme.typography.titleMedium, color = Brand.ink)
            Text(tx.loginIntro, color = Brand.ink2)
            // take(11) caps the field at the length mobileOk requires, so extra digits never reach
            // the check.
            OutlinedTextField(
                value = mobile,
                // Arabic-Indic digits become Latin ones; anything else is dropped.
                onValueChange = { mobile = Pin.clean(it).filter { c -> c in '0'..'9' }.take(11) },
                label = { Text(tx.mobile) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            // Enabled for any number; signIn itself rejects a bad one and shows mobileInvalid.
            Button(
                onClick = ::signIn,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.signIn) }

            Text(tx.registerHelp, color = Brand.ink2)
            // Passes on whatever digits are typed so far, possibly none, without the mobileOk
            // check.
            OutlinedButton(
                onClick = { onRegister(mobile) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(tx.register, color = Brand.maroon) }

            Text(tx.workingHelp, color = Brand.ink2)
            OutlinedButton(
                onClick = { onWorking(mobile) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(tx.workingButton, color = Brand.maroon) }
            // Leaves the Column content lambda, not the composable, so the layout still completes.
            return@Column
        }

        // The PIN step: SET asks twice and needs both to match, ENTER asks once.
        val setting = mode == Pin.Mode.SET
        Text(
            if (setting) tx.pinSetupTitle else tx.pinEnterTitle,
            style = MaterialTheme.typography.titleMedium,
            color = Brand.maroon,
        )
        // The number is shown but not editable here; the back button at the bottom returns to
        // change it.
        Text(mobile, color = Brand.ink2)
        if (setting) Text(tx.pinSetupHelp, color = Brand.ink2)
        // Each change goes through Pin.typing before it is stored.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = Pin.typing(it) },
            label = { Text(tx.pinField) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        if (setting) {
            OutlinedTextField(
                value = pinAgain,
                onValueChange = { pinAgain = Pin.typing(it) },
                label = { Text(tx.pinAgainField) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            // The mismatch shows only once both boxes are full.
            if (Pin.valid(pin) && Pin.valid(pinAgain) && !Pin.canSet(pin, pinAgain)) {
                Text(tx.pinMismatch, color = Brand.red)
            }
        }
        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
        // While setting, the button waits for Pin.canSet on both boxes; while entering, for
        // Pin.canEnter on the one box.
        Button(
            onClick = ::signIn,
            enabled = !busy && if (setting) Pin.canSet(pin, pinAgain) else Pin.canEnter(pin),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(tx.signIn) }

        // A forgotten PIN is reset by the agent's contact, by a call or on WhatsApp.
        if (!setting) {
            Text(tx.pinForgot, fontWeight = FontWeight.SemiBold, color = Brand.ink)
            Text(tx.pinForgotHelp, color = Brand.ink2)
            // Nothing is shown until a login answer has supplied a contact.
            contact?.let { c ->
                c.name?.let { Text(it, color = Brand.ink) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Uses the contact's call URI unless it is blank; a blank one with phone 0100
                    // becomes "tel:0100".
                    OutlinedButton(
                        onClick = { open(c.call.ifBlank { "tel:${c.phone}" }) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(tx.pinCall, color = Brand.maroon) }
                    // Without a WhatsApp link the call button is alone and its weight makes it
                    // fill the row.
                    c.whatsapp?.let { wa ->
                        OutlinedButton(
                            onClick = { open(wa) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        ) { Text(tx.pinWhatsapp, color = Brand.WhatsApp) }
                    }
                }
            }
        }

        // Returns to the number step and keeps the typed number and the contact, so asking again
        // needs only a new tap on sign in.
        TextButton(onClick = {
            mode = Pin.Mode.NONE
            pin = ""
            pinAgain = ""
            error = null
        }) { Text(tx.pinBack, color = Brand.ink2) }
    }
}
