package com.nordafen.agent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the picked photo into the upload queue and kicks a send.
 * Sets [error] to the failure wording from [tx] when the photo couldn't be saved and
 * clears it otherwise. Touches no form fields.
 */
suspend fun saveUpload(
  tx: Tx, context: Context, uri: Uri, file: File?, key: String, home: Home,
  wantsLocation: Boolean, type: PaperType?,
  takenAt: MutableState<Long>, fix: MutableState<Fix?>, utility: MutableState<String?>,
  error: MutableState<String?>, sentAny: MutableState<Boolean>, index: MutableIntState
) {
  // Enqueue off the main thread.
  val id = withContext(Dispatchers.IO) {
    // Photos.enqueue returns null when the photo could not be queued. That null decides whether
    // the form advances.
    Photos.enqueue(
      context, uri, file, key, home.maxPx, home.quality,
      if (file != null) takenAt.value else null, // capture time only when a file was given
      fix.value,
      wantsLocation,
      if (type?.kind == true) utility.value else null // utility only for types that ask for it
    )
  }
  // On failure the index stays put, so the same photo can be picked again and retried.
  if (id == null) {
    // Nothing was saved.
    error.value = tx.photoFailed
  } else {
    // Clears a failure message left by an earlier photo.
    error.value = null
    sentAny.value = true
    // The send is started only after something was actually queued.
    Photos.sendSoon(context)
    index.intValue++ // move on to the next photo
  }
}
