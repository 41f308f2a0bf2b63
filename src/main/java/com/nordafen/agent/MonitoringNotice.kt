/*
 * Shows a dialog that blocks the screen until the user taps agree: back presses and outside taps
 * do nothing, and the only action is onAgree. The caller owns busy and error, so it can disable
 * the button during the agree request and show why it failed.
 */
package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The notice shown before monitoring starts. It can't be dismissed: agreeing is the only way on.
 */
@Composable
fun MonitoringNotice(
    tx: Tx,
    monitoring: MonitoringInfo,
    busy: Boolean,
    error: String?,
    onAgree: () -> Unit,
) {
    // An empty onDismissRequest together with both dismiss flags set to false means no gesture
    // closes the dialog.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = Brand.card,
        title = { Text(tx.noticeTitle, color = Brand.maroon) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The hours come straight from the monitoring start and end strings.
                Text(tx.noticeBody(monitoring.start, monitoring.end), color = Brand.ink)
                Text(tx.noticePoints, color = Brand.ink2)
                // Sits under the explanation, so a failed agree shows its reason while the dialog
                // stays open for another try.
                error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            }
        },
        confirmButton = {
            Button(
                onClick = onAgree,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.noticeAgree) }
        },
    )
}
