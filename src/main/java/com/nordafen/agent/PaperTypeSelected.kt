package com.nordafen.agent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The photo for the chosen paper [type] is confirmed: queues it under the type's key with
 * saveUpload, which moves on to the next paper when it was saved. The holders are those
 * UploadScreen hands SelectPaperType: the picked [uri] (Uri?), the camera [file] (File?),
 * then takenAt (Long), fix (Fix?), utility (String?), error (String?) and sentAny (Boolean).
 * The photo is consumed either way, so the holders are cleared first.
 */
@Suppress("UNCHECKED_CAST")
fun paperTypeSelected(
    type: PaperType, wantsLocation: Boolean, scope: CoroutineScope,
    uri: MutableState<Any?>, file: MutableState<Any?>, tx: Tx, context: Context, home: Home,
    takenAt: MutableState<Any?>, fix: MutableState<Any?>, utility: MutableState<Any?>,
    error: MutableState<Any?>, sentAny: MutableState<Any?>, index: MutableIntState,
) {
    val picked = uri.value as? Uri ?: return
    val shot = file.value as File?
    uri.value = null
    file.value = null
    scope.launch {
        saveUpload(
            tx, context, picked, shot, type.key, home, wantsLocation, type,
            takenAt as MutableState<Long>, fix as MutableState<Fix?>, utility as MutableState<String?>,
            error as MutableState<String?>, sentAny as MutableState<Boolean>, index,
        )
    }
}
