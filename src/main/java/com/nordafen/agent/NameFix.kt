/*
 * Shows a name-correction form, an optional camera photo and the result of sending both. The
 * camera result callback shrinks the captured file on the IO dispatcher and swaps it in as the
 * held photo, deleting the one it replaces. send passes that photo to Api.nameFix and deletes it
 * afterwards. Compose state decides which of three views is drawn: the sent notice, the
 * open-request notice or the form.
 */
package com.nordafen.agent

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
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen for requesting a corrected name, with an optional photo.
 *
 * When [hasDemo] is set the request is not sent and the sent notice is shown directly.
 */
@Composable
fun NameFixScreen(
    tx: Tx,
    info: NameFixInfo?,
    arabic: Boolean,
    hasDemo: Boolean,
    maxPx: Int,
    quality: Int,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The Store is created once per composition and is only read for the token in send.
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<File?>(null) }
    // shot is the raw file handed to the camera and lives only from launch to result; photo is the
    // shrunk copy that send uploads.
    var shot by remember { mutableStateOf<File?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf<String?>(null) }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = shot
        shot = null
        if (saved && file != null) {
            scope.launch {
                val small = withContext(Dispatchers.IO) {
                    Photos.shrunkCopy(context, file, maxPx, quality)
                }
                // The previous photo is deleted even when shrinking failed, so a failed retake
                // leaves no photo and shows tx.photoFailed instead.
                photo?.delete()
                photo = small
                if (small == null) error = tx.photoFailed
            }
        } else {
            file?.delete()
        }
    }

    fun takePhoto() {
        // shot must be set before launching, because the result callback reads it to find the
        // file; the authority built here must match the one declared for the app's FileProvider.
        val file = Photos.newCapture(context)
        shot = file
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.photos", file))
    }

    fun send() {
        // This check repeats the send button's enabled rule, so a quick second tap while busy does
        // nothing.
        if (busy || !NameFixRules.ready(name)) return

        // Demo mode shows the sent notice without needing a token or calling Api.
        if (hasDemo) {
            sent = tx.nameFixSent
            return
        }
        // Without a stored token, send returns silently: busy stays false and no error appears.
        val token = store.token ?: return

        // busy is set before the coroutine starts, which disables the button at once; the old
        // error is cleared so it does not linger during the request.
        busy = true
        error = null
        scope.launch {
            // The photo is copied to a local, so the finally block deletes exactly the file that
            // was sent.
            val file = photo
            val result = withContext(Dispatchers.IO) {
                try {
                    Api.nameFix(token, name, file, arabic)
                } finally {
                    // The photo is deleted whether nameFix returns or throws.
                    file?.delete()
                }
            }
            busy = false
            // The photo is cleared after every attempt, including failed ones, because its file is
            // already gone; to resend with a photo, the user must take it again.
            photo = null

            if (result.ok) {
                sent = result.message ?: tx.nameFixSent
            } else if (result.offline) {
                error = tx.problemNeedsInternet
            } else {
                // Show the first non-blank field error under `errors`, else the message.
                val fieldError = result.json.optJSONObject("errors")?.let { errors ->
                    errors.keys().asSequence()
                        .firstNotNullOfOrNull { key -> errors.optJSONArray(key)?.optString(0)?.takeIf(String::isNotBlank) }
                }

                // The fallback order is the field error, then the server message, then the generic
                // tx.failed text.
                error = fieldError ?: result.message ?: tx.failed
            }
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
            // label takes a fallback, and the elvis operator covers a null info, so the title is
            // never missing.
            Text(
                info?.label("title", tx.nameFixTitle) ?: tx.nameFixTitle,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                color = Brand.maroon,
            )
            TextButton(onClick = onBack) { Text(tx.back, color = Brand.ink2) }
        }

        // Once a notice is set, it replaces the whole form until onRefresh.
        val done = sent
        if (done != null) {
            Text(done, color = Brand.green, fontWeight = FontWeight.SemiBold)
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.back) }
            // return@Column ends only the Column content, so nothing below is drawn while the
            // notice shows.
            return@Column
        }

        // An open request shows only its notice, not the form.
        if (info != null && info.open) {
            Text(
                info.label("open", tx.nameFixOpen),
                color = Brand.amber,
                fontWeight = FontWeight.SemiBold,
            )
            return@Column
        }

        Text(tx.nameFixHelp, color = Brand.ink2)

        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(255) },
            label = { Text(info?.label("new_name", tx.nameFixNew) ?: tx.nameFixNew) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // A photo is optional.
        OutlinedButton(
            onClick = ::takePhoto,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text(if (photo == null) info?.label("photo", tx.nameFixPhoto) ?: tx.nameFixPhoto else tx.nameFixPhotoAgain, color = Brand.maroon) }

        // The remove row appears only while a photo is held; removing it deletes the file and
        // clears the state.
        photo?.let {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(tx.nameFixPhotoTaken, modifier = Modifier.weight(1f), color = Brand.green)
                TextButton(onClick = {
                    photo?.delete()
                    photo = null
                }) { Text(tx.nameFixPhotoRemove, color = Brand.red) }
            }
        }

        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }

        // enabled uses the same rule as the guard at the top of send, so the two stay consistent.
        Button(
            onClick = ::send,
            enabled = !busy && NameFixRules.ready(name),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(info?.label("send", tx.nameFixSend) ?: tx.nameFixSend) }
    }
}
