/*
 * Shows the supervisor tab. It loads a page from the server with the stored token, then draws a
 * PIN form or the page's sections, rows and link card, and runs row actions through a confirm
 * dialog. SupervisorScreen holds all screen state in remembered MutableState holders, and several
 * holders go to SupRowContent so rows can change the page, busy flag, dialog and messages
 * directly. Every network call runs on Dispatchers.IO inside the composition's coroutine scope.
 * load, send, sendPin and sendPhoto all end in handle, except the contract photo path, which
 * reloads on its own. The single TakePicture launcher picks what to do with a capture from
 * cameraTarget and pendingCapture, which must already hold the target and output file when the
 * camera returns.
 */
package com.nordafen.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Shared card shell: full width, rounded, 16dp inner padding and 8dp between children. Content
 * runs in ColumnScope, so callers can use column modifiers such as weight.
 */
@Composable
private fun SupCard(color: Color = Brand.card, content: @Composable ColumnScope.() -> Unit) {
    Surface(color = color, shape = RoundedCornerShape(16.dp), shadowElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * Supervisor tab: loads the supervisor page and runs its row actions,
 * the PIN gate and the link card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SupervisorScreen(
    tx: Tx, arabic: Boolean, hasDemo: Boolean, maxPx: Int, quality: Int,
    onKeep: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the same Store is kept across recompositions; its token gates every request
    // below.
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    // The holder object is kept as well as the delegate because the holder itself is passed to
    // SupRowContent, which can write the page. The same holds for error, done, busy, asking,
    // answerKey, cameraTarget and pendingCapture.
    val pageState = remember { mutableStateOf<SupervisorPage?>(null) }
    var page by pageState
    // Starts true so the spinner shows before the first fetch; in demo mode load clears it at once
    // without fetching.
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val doneState = remember { mutableStateOf<String?>(null) }
    var done by doneState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Action dialog: row + action, its photo, reason and note.
    val askingState = remember { mutableStateOf<Pair<SupRow, SupAction>?>(null) }
    var asking by askingState
    // File captured for the open dialog; close deletes it from disk.
    var photo by remember { mutableStateOf<File?>(null) }
    // File the camera writes into; the launcher callback reads it and then clears it.
    val pendingCaptureState = remember { mutableStateOf<File?>(null) }
    var pendingCapture by pendingCaptureState
    var reason by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    // Sent with every row action by sendAnswer and shared with the row content through its holder.
    val answerKeyState = remember { mutableStateOf("") }
    var answerKey by answerKeyState
    // Row and paper type waiting for the camera result; no type means the row's contract photo.
    val cameraTargetState = remember { mutableStateOf<Pair<SupRow, SupPaperType?>?>(null) }
    var cameraTarget by cameraTargetState
    // PIN gate input: the PIN and, when setting one up, its repeat.
    var pin by remember { mutableStateOf("") }
    var pinAgain by remember { mutableStateOf("") }

    // With no stored token nothing is fetched. With a demo, loading is cleared and the page is
    // left as it is.
    fun load(message: String? = null) {
        if (hasDemo) { loading = false; return }
        val token = store.token ?: return
        scope.launch {
            // The spinner shows only while no page exists yet; later refreshes keep the current
            // page on screen during the fetch.
            loading = page == null
            val answer = withContext(Dispatchers.IO) { fetchPage(token, arabic) }
            loading = false
            // On success the error line becomes the message argument. A plain load passes null and
            // clears any old error, while the 423 path passes its text so it survives the reload.
            if (answer.ok) { page = SupervisorPage.parse(answer.json); error = message }
            else error = if (answer.offline) tx.supervisorNeedsInternet else answer.message ?: tx.failed
        }
    }

    // Apply an answer: show its message, replace the page if one came back
    // and pass a returned home object on.
    fun handle(answer: Answer) {
        // Each answer ends in one of four ways. On success, the message is shown, the page is
        // replaced and the home object is passed on. Offline gets the fixed internet message. A
        // 423 shows the message, kept over the reload of the page. Any other failure shows the
        // first message found in the "errors" object, then the answer's message, then a generic
        // failure text.
        if (answer.ok) {
            // Assigned even when the message is null, which clears an earlier success banner.
            done = answer.message
            answer.json.optJSONObject("tab")?.let { page = SupervisorPage.parse(it) }
            // The home object goes to onKeep only when the answer carries one; the page stays
            // unless "tab" is present.
            answer.json.optJSONObject("home")?.let(onKeep)
        } else if (answer.offline) error = tx.supervisorNeedsInternet
        else if (answer.code == 423) { error = answer.message; load(answer.message) }
        else error = answer.json.optJSONObject("errors")?.let { bag ->
            bag.keys().asSequence().firstNotNullOfOrNull { bag.optJSONArray(it)?.optString(0) }
        } ?: answer.message ?: tx.failed
    }

    // Resets the dialog for the next action. Deleting the photo file keeps discarded captures off
    // disk. answerKey and error are left as they are.
    fun close() {
        asking = null
        photo?.delete()
        photo = null
        reason = null
        note = ""
    }

    // The photo, reason and note are read when this runs, so they are the dialog's current values.
    fun send(row: SupRow, action: SupAction) {
        val token = store.token ?: return
        busy = true; error = null
        scope.launch {
            val answer = withContext(Dispatchers.IO) {
                sendAnswer(row, action, token, arabic, answerKey, photo, reason, note)
            }
            busy = false
            // The dialog closes only on success. On failure it stays open with the same photo,
            // reason and note, and the error appears inside it for a retry.
            val ok = answer.ok
            handle(answer)
            if (ok) close()
        }
    }

    // state is the gate's own state string, which the server gets back unchanged.
    fun sendPin(state: String) {
        val token = store.token ?: return
        busy = true; error = null
        scope.launch {
            val answer = withContext(Dispatchers.IO) { pinAnswer(token, state, arabic, pin, pinAgain) }
            busy = false
            // The fields are cleared only on success, so a mistyped PIN can be corrected rather
            // than retyped. handle may then replace the page and remove the gate.
            if (answer.ok) { pin = ""; pinAgain = "" }
            handle(answer)
        }
    }

    // Used for paper photos from a row's camera button. A missing file or token shows the photo
    // failure text and sends nothing.
    fun sendPhoto(row: SupRow, type: SupPaperType, file: File?) {
        val token = store.token
        if (file == null || token == null) { error = tx.photoFailed; return }
        busy = true; error = null; done = null
        // Builds a key such as "sup-" + current millis + "-" + the first 8 characters of a random
        // UUID, made once per call. Locale.ROOT keeps %d in ASCII digits even when the default
        // locale is Arabic.
        val key = String.format(Locale.ROOT, "sup-%d-%s", System.currentTimeMillis(),
            UUID.randomUUID().toString().take(8))
        scope.launch {
            val answer = withContext(Dispatchers.IO) { photoAnswer(type, token, row, key, file, arabic) }
            busy = false
            handle(answer)
        }
    }

    // The page loads once, when the screen first enters composition. After that it reloads only on
    // refresh, a 423 answer, or a posted contract photo.
    LaunchedEffect(Unit) { load() }

    // TakePicture reports only whether a picture was saved to the given file, so the file and
    // target come from state set before launch.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = pendingCapture
        // Both are cleared before anything else, so the next capture starts with no leftover
        // target.
        pendingCapture = null
        val pending = cameraTarget
        cameraTarget = null
        // On a cancelled or failed capture the unused file is deleted and nothing is sent.
        if (taken && file != null) scope.launch {
            // With no target, the capture came from the action dialog and becomes its photo. With a
            // target, it came from a row's photo button and is used at once.
            if (pending == null) {
                photo = file
            } else when (val type = pending.second) {
                // The contract photo is shrunk and posted on its own, then the page reloads.
                // Whether or not that succeeds, the file is deleted afterwards. Papers are
                // uploaded directly with sendPhoto.
                null -> if (postContractPhoto(context, file, pending.first.id,
                        hasDemo, maxPx, quality, store)) { load(); file.delete() }
                    else { error = photoFailedNotice(context, tx); file.delete() }
                else -> sendPhoto(pending.first, type, file)
            }
        } else file?.delete()
    }

    // One scrolling column holds the whole screen; statusBarsPadding keeps the title below the
    // status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
           verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the tab name while no page is loaded or when the page title is blank.
            Text(page?.title?.takeIf { it.isNotBlank() } ?: tx.supervisorTab,
                 color = Brand.maroon, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Refresh calls load with no message, so a successful reload clears the error line.
            TextButton(onClick = { load() }) { Text(tx.refresh, color = Brand.ink2) }
        }

        if (loading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.maroon)
            }
        } else {
            // The success card and the error line are independent, so both can show at once.
            done?.let { text -> SupCard(color = Brand.greenSoft) { Text(text, color = Brand.green, fontWeight = FontWeight.SemiBold) } }
            error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            // With no page, for example after a failed first load, only the header and messages
            // are drawn.
            page?.let { p ->
                // PIN gate: show the PIN form alone.
                val gate = p.pin
                // While the page carries a PIN gate, nothing else on the page is shown.
                if (gate != null) {
                    SupPinCard(gate, pin, pinAgain, busy,
                        onPin = { pin = Pin.typing(it) }, onAgain = { pinAgain = Pin.typing(it) },
                        onSend = { sendPin(gate.state) })
                } else {
                    p.intro?.let { Text(it, color = Brand.ink2) }
                    // The summary card appears only when the page lists something under of.
                    if (p.of.isNotEmpty()) {
                        SupCard(color = Brand.maroonSoft) { PageOfContent(p) }
                    }
                    p.sections.forEach { section ->
                        SupCard {
                            Text(section.title, color = Brand.maroon, style = MaterialTheme.typography.titleMedium)
                            section.help?.let { Text(it, color = Brand.ink2, style = MaterialTheme.typography.bodySmall) }
                            section.total?.let { Text("💰 $it", color = Brand.green, fontWeight = FontWeight.SemiBold) }
                            // The empty text shows only for a section with no rows; a section with
                            // rows ignores it.
                            if (section.rows.isEmpty()) section.empty?.let { Text(it, color = Brand.ink2) }
                            section.rows.forEach { row ->
                                Surface(color = Brand.cream, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                                    // Rows receive the state holders themselves instead of
                                    // callbacks, so a row can open the dialog, start the camera or
                                    // replace the page.
                                    SupRowContent(row, arabic, pageState, context, camera, cameraTargetState, pendingCaptureState,
                                        busyState, tx, answerKeyState, askingState, doneState, errorState).Content()
                                }
                            }
                            section.note?.let { Text(it, color = Brand.ink2, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    // The link card comes last, after all sections, followed by bottom spacing.
                    p.link?.let { link -> SupervisorLinkCard(context, link) }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Confirm dialog for a row action: photo actions add the camera,
    // reasoned actions add a reason picker and a note.
    asking?.let { (row, action) ->
        AlertDialog(
            onDismissRequest = { if (!busy) close() },
            confirmButton = {
                val canSend = when {
                    // While a send is running the button is off whatever the inputs are.
                    busy -> false
                    action.photo -> photo != null
                    // Example: with a fixed list and reason "other", sending stays disabled until
                    // the note has non-blank text. Any other picked key is enough.
                    action.reasonList != null -> reason != null && (reason != "other" || note.isNotBlank())
                    // Free reasons only need a non-blank key picked from the chips.
                    action.reasons -> reason?.isNotBlank() == true
                    else -> true
                }
                TextButton(onClick = { send(row, action) }, enabled = canSend) {
                    Text(tx.send)
                }
            },
            dismissButton = {
                TextButton(onClick = { close() }, enabled = !busy) { Text(pageLabel(page, "cancel", tx.back)) }
            },
            title = { Text(action.label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (action.photo) {
                        // Prompt falls back to an empty string when the page has no
                        // "confirm_photo" label.
                        Text(pageLabel(page, "confirm_photo", ""), color = Brand.ink2)
                        val file = photo
                        // Keyed on the file, so the bitmap is decoded once per capture, not on
                        // every recomposition. A failed decode gives no preview.
                        val bitmap = remember(file) {
                            file?.let { runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull() }
                        }
                        bitmap?.let {
                            Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(180.dp),
                                  contentScale = ContentScale.Fit)
                        }
                        // This call leaves cameraTarget null, so the launcher callback treats the
                        // result as the dialog's photo.
                        OutlinedButton(onClick = { takePhoto(context, camera, pendingCaptureState) },
                                       modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                            Icon(Icons.Filled.PhotoCamera, null)
                            Spacer(Modifier.width(6.dp))
                            // The label changes to the retake text once a photo exists.
                            Text(file?.let { "✓ ${tx.retakePhoto}" } ?: tx.camera)
                        }
                    }
                    if (action.reasons || action.reasonList != null) {
                        // The prompt label depends on the kind of reason: "pick_reason" for a
                        // fixed list (reason_list names the page's list: "refused" or its reasons),
                        // "reason" for free reasons (the page's reasons).
                        Text(pageLabel(page, if (action.reasonList != null) "pick_reason" else "reason", ""), color = Brand.ink2)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (action.reasonList != null) {
                                (if (action.reasonList == "refused") page?.refusedReasons else page?.reasons).orEmpty().forEach { option ->
                                    FilterChip(option.key == reason, { reason = option.key }, { Text(option.label) })
                                }
                            } else {
                                page?.reasons.orEmpty().forEach { (key, label) ->
                                    FilterChip(key == reason, { reason = key }, { Text(label) })
                                }
                            }
                        }
                        OutlinedTextField(
                            value = note, onValueChange = { note = it.take(300) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(pageLabel(page, "note", "")) },
                        )
                    }
                    // Send failures show here because the dialog stays open when a send fails.
                    error?.let { Text(it, color = Brand.red) }
                }
            },
        )
    }
}

@Composable
private fun SupPinCard(
    sp: SupPin, pin: String, again: String, busy: Boolean,
    onPin: (String) -> Unit, onAgain: (String) -> Unit, onSend: () -> Unit,
) {
    // Any state other than "setup" is treated as entering an existing PIN.
    val setup = sp.state == "setup"
    // Setup needs both fields to pass Pin.canSet; entry checks only the first field with
    // Pin.canEnter.
    val ready = if (setup) Pin.canSet(pin, again) else Pin.canEnter(pin)
    SupCard(color = Brand.maroonSoft) {
        Text(sp.title, color = Brand.maroon, style = MaterialTheme.typography.titleMedium)
        sp.help?.let { Text(it, color = Brand.ink2) }
        OutlinedTextField(
            value = pin, onValueChange = onPin,
            label = { Text(sp.label) },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        if (setup) {
            OutlinedTextField(
                value = again, onValueChange = onAgain,
                label = { Text(sp.confirm) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        sp.waitText?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
        // Disabled until the input is ready and no request is running; the label becomes an
        // ellipsis while busy.
        Button(onClick = onSend, enabled = ready && !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
               shape = RoundedCornerShape(12.dp),
               colors = ButtonDefaults.buttonColors(containerColor = Brand.orange, contentColor = Color.White)) {
            Text(if (busy) "…" else sp.send)
        }
        // Forgot and contact texts appear only when entering a PIN, not during setup.
        if (!setup) {
            sp.forgot?.let { Text(it, color = Brand.ink2, style = MaterialTheme.typography.bodySmall) }
            sp.contact?.let { Text(it, color = Brand.maroon, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Returns the fallback when there is no page yet as well as when the page lacks the key.
 */
internal fun pageLabel(page: SupervisorPage?, key: String, fallback: String): String =
    page?.label(key, fallback) ?: fallback

/** Try WhatsApp, then WhatsApp Business, then the system chooser. */
internal fun sendOnWhatsApp(context: Context, shareText: String) {
    val whatsApp = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText).setPackage("com.whatsapp")
    val business = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText).setPackage("com.whatsapp.w4b")
    val chooser = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText)
    // Each recoverCatching step runs only if the previous start threw, for example when that app
    // is not installed. A failure of the chooser too stays inside the returned Result and is not
    // thrown.
    runCatching { context.startActivity(whatsApp) }
        .recoverCatching { context.startActivity(business) }
        .recoverCatching { context.startActivity(Intent.createChooser(chooser, null)) }
}

/**
 * Link card: shows the link and lets the supervisor send it on WhatsApp,
 * share it or copy it.
 */
@Composable
private fun SupervisorLinkCard(context: Context, link: SupLink) {
    // Remembered per card, so after one copy the button keeps the copied label while the card
    // stays in composition.
    var copied by remember { mutableStateOf(false) }
    SupCard(color = Brand.greenSoft) {
        Text(link.title, color = Brand.maroon, style = MaterialTheme.typography.titleMedium)
        link.help?.let { Text(it, color = Brand.ink2) }
        // Without a URL only the title and help are drawn; the share buttons are skipped.
        val url = link.url ?: return@SupCard
        Text(url, color = Brand.ink)
        // Share text defaults to the bare URL when the page gives none.
        val shareText = link.shareText ?: url

        Button(
            onClick = { sendOnWhatsApp(context, shareText) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.WhatsApp, contentColor = Color.White),
        ) { Text(link.labels["send_whatsapp"].orEmpty()) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = {
                    runCatching {
                        // Share goes straight to the system chooser; runCatching keeps a failed
                        // start from crashing the screen.
                        context.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText), null))
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) { Text(link.labels["share"].orEmpty()) }
            OutlinedButton(
                onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("link", url))
                    copied = true
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) { Text(link.labels[if (copied) "copied" else "copy"].orEmpty()) }
        }
    }
}
