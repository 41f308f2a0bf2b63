package com.nordafen.agent

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/*
 * The supervisor tab's requests, each a blocking Api call to run on Dispatchers.IO, and the
 * camera start its rows share.
 */

/** The supervisor page. */
internal fun fetchPage(token: String, arabic: Boolean): Answer = Api.supervisor(token, arabic)

/**
 * Sends a row action under its answer key: confirm with the contract photo, not signed or refused
 * with the picked reason and note, signed and no-show to their interview path.
 */
internal fun sendAnswer(
    row: SupRow, action: SupAction, token: String, arabic: Boolean, key: String,
    photo: File?, reason: String?, note: String,
): Answer = when (action.key) {
    "confirm" -> Api.supervisorConfirm(token, row.id, key, photo, arabic)
    "not_signed" -> Api.supervisorNotSigned(token, row.id, key, reason.orEmpty(), note, arabic)
    "interview_refused" -> Api.supervisorRefused(token, row.id, key, reason.orEmpty(), note, arabic)
    // RowActions offers only the known keys, so what is left here is signed or no-show.
    else -> Api.supervisorInterview(token, SupAction.interviewPath(row.id, action.key).orEmpty(), key, arabic)
}

/** The PIN gate: setting up sends the PIN with its repeat, entering sends the PIN alone. */
internal fun pinAnswer(token: String, state: String, arabic: Boolean, pin: String, again: String): Answer =
    Api.supervisorPin(token, pin, if (state == "setup") again else null, arabic)

/** Uploads a paper photo of the row's lead for one paper type; the capture is consumed. */
internal fun photoAnswer(type: SupPaperType, token: String, row: SupRow, key: String, file: File, arabic: Boolean): Answer =
    try {
        Api.supervisorPaper(token, row.id, type.id, key, file, arabic)
    } finally {
        file.delete()
    }

/**
 * Shrinks a row's contract photo to the home's size and posts it. True when the server took it;
 * false without a token, when the photo can't be shrunk or the server refuses it. Demo mode sends
 * nothing and counts as taken.
 */
internal suspend fun postContractPhoto(
    context: Context, file: File, leadId: Long, hasDemo: Boolean, maxPx: Int, quality: Int, store: Store,
): Boolean {
    if (hasDemo) return true
    val token = store.token ?: return false
    return withContext(Dispatchers.IO) {
        // shrunkCopy consumes the capture; the copy is removed once sent.
        val small = Photos.shrunkCopy(context, file, maxPx, quality) ?: return@withContext false
        try {
            Api.supervisorContractPhoto(token, leadId, small, store.arabic).ok
        } finally {
            small.delete()
        }
    }
}

/** Why a row photo did not go up: no internet, or any other failure. */
internal fun photoFailedNotice(context: Context, tx: Tx): String =
    if (Api.online(context)) tx.photoFailed else tx.supervisorNeedsInternet

/** Creates the capture file, remembers it and opens the camera on it. */
internal fun takePhoto(c: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>, pendingCapture: MutableState<File?>) {
    // The file is stored before launching because the result callback has no other way to find
    // it.
    val file = Photos.newCapture(c)
    pendingCapture.value = file
    // The authority must match a FileProvider declared for this package with the ".photos"
    // suffix. If none matches, getUriForFile throws.
    val uri = FileProvider.getUriForFile(c, c.packageName + ".photos", file)
    launcher.launch(uri)
}
