package com.nordafen.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import java.util.UUID

/** The "supervisor of" panel: its title and one line per entry. */
@Composable
internal fun PageOfContent(page: SupervisorPage) {
    page.ofTitle?.let { Text(it, color = Brand.maroon, style = MaterialTheme.typography.titleMedium) }
    page.of.forEach { Text("• $it", color = Brand.ink) }
}

/**
 * One camera button per paper type of a paper still to upload. The row and type wait in
 * [cameraTargetState] for the camera result; a type without a label shows the page's upload label.
 */
@Composable
internal fun PaperActions(
    paper: SupPaper, row: SupRow, context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraTargetState: MutableState<Pair<SupRow, SupPaperType?>?>,
    pendingCaptureState: MutableState<File?>,
    busy: MutableState<Boolean>, tx: Tx, page: MutableState<SupervisorPage?>,
) {
    paper.types.forEach { type ->
        OutlinedButton(
            onClick = { cameraTargetState.value = row to type; takePhoto(context, launcher, pendingCaptureState) },
            enabled = !busy.value,
            shape = RoundedCornerShape(12.dp),
            contentPadding = PaddingValues(horizontal = 10.dp),
        ) { Text("📷 " + type.label.ifBlank { pageLabel(page.value, "paper_upload", tx.camera) }) }
    }
}

/** The contract photo button's label: the camera and the server's text. */
@Composable
internal fun ContractButtonLabel(contract: SupContract) {
    Icon(Icons.Filled.PhotoCamera, null)
    Spacer(Modifier.width(6.dp))
    Text(contract.label)
}

/**
 * The row's actions the app knows, main ones filled and the rest outlined, each opening the
 * confirm dialog; a blocked action stays off. A row with a call link ("tel:…") adds a call button.
 */
@Composable
internal fun RowActions(
    row: SupRow, answerKey: MutableState<String>, asking: MutableState<Pair<SupRow, SupAction>?>,
    done: MutableState<String?>, error: MutableState<String?>, context: Context,
) {
    row.actions.filter { it.key in SupAction.KNOWN }.forEach { action ->
        val open = {
            // Each opening gets a fresh key, "sup-<epoch millis>-<first 8 UUID chars>": a retry
            // from the same dialog resends it, a later opening never reuses it.
            answerKey.value = String.format(Locale.ROOT, "sup-%d-%s", System.currentTimeMillis(),
                UUID.randomUUID().toString().take(8))
            done.value = null; error.value = null
            asking.value = row to action
        }
        if (action.main) {
            Button(onClick = open, enabled = !row.blocked(action), shape = RoundedCornerShape(12.dp),
                   colors = ButtonDefaults.buttonColors(containerColor = Brand.orange, contentColor = Color.White),
            ) { Text(action.label) }
        } else {
            OutlinedButton(onClick = open, enabled = !row.blocked(action), shape = RoundedCornerShape(12.dp),
            ) { Text(action.label) }
        }
    }
    row.call?.let { call ->
        OutlinedButton(
            onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(call))) } },
            shape = RoundedCornerShape(12.dp),
        ) { Text("📞 " + call.removePrefix("tel:")) }
    }
}
