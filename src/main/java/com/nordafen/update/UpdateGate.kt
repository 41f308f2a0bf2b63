package com.nordafen.update

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * In-app guide for enabling the "install unknown apps" permission: numbered steps
 * plus a button that opens the system Settings page. State detection uses
 * Updates.canInstall() only.
 */

// Scrollable guide content: shows a confirmation once installing is allowed, otherwise the
// steps and the "Open Settings" button; a close button is always shown at the bottom.
@Composable
fun GuideContent(tx: UpdateTx, ctx: Context) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tx.guideTitle, color = Maroon, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text(tx.guideIntro, color = Ink, fontSize = 15.sp)
        // Checked on every composition. Once it returns true, the steps and the Settings button
        // are dropped, so the user is never sent to Settings for a permission already granted.
        if (Updates.canInstall(ctx)) {
            Text(tx.guideAllowed, color = Green, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Step(1, tx.guideStep1) { Step1Content(tx) }
            Step(2, tx.guideStep2) { Step2Content(tx) }
            Step(3, tx.guideStep3) { Step3Content() }
            // A minimum height rather than a fixed one, so a taller non-English label can grow the
            // button instead of being clipped.
            Button(onClick = { Updates.openUnknownAppsSettings(ctx) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(Orange, Color.White),
                shape = RoundedCornerShape(14.dp)) { OpenSettingsLabel(tx) }
        }
        // Outside the if, so the guide can be closed in both states.
        TextButton({ Updates.closeGuide() }, Modifier.align(Alignment.CenterHorizontally)) {
            CloseLabel(tx)
        }
    }
}

@Composable
private fun CloseLabel(tx: UpdateTx) {
    if (L.isEn) Text(tx.guideClose)
    else AutoText(tx.guideClose)
}

@Composable
private fun OpenSettingsLabel(tx: UpdateTx) {
    // English keeps a fixed 17 sp. Other languages go through AutoText with a 14–17 sp range.
    if (L.isEn) Text(tx.guideOpenSettings, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    else AutoText(tx.guideOpenSettings, maxSize = 17.sp, minSize = 14.sp, tall = true)
}
