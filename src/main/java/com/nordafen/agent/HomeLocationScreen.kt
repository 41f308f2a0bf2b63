package com.nordafen.agent

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Sends the home location: the GPS fix is taken when the agent taps, at home. A missing
 * permission is asked for first; a refused permission or location off shows the way to the
 * settings. [onSend] gets the fix; [onLater] says the agent is not at home now.
 */
@Composable
fun HomeLocationScreen(
    tx: Tx,
    info: HomeLocationInfo?,
    busy: Boolean,
    error: String?,
    saved: String?,
    onSend: (Fix) -> Unit,
    onLater: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tracker = remember { Gps.Tracker(context) }
    DisposableEffect(tracker) { stopOnDispose(tracker) }
    val fix = remember { mutableStateOf<Fix?>(null) }
    val locating = remember { mutableStateOf(false) }
    // "permission" or "off" while a location problem stops the send.
    var problem by remember { mutableStateOf<String?>(null) }
    var noFix by remember { mutableStateOf(false) }

    fun locate() {
        noFix = false
        problem = if (!Gps.on(context)) "off" else null
        if (problem != null) return
        locating.value = true
        tracker.start()
        scope.launch {
            awaitLocationFix(tracker, fix, locating)
            // No fix in time: nothing is sent, the agent tries again.
            fix.value?.let(onSend) ?: run { noFix = true }
        }
    }

    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (Gps.allowed(context)) locate() else problem = "permission"
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(tx.homeTitle, tx, onBack)

        if (saved != null) {
            Text(saved, color = Brand.green, fontWeight = FontWeight.SemiBold)
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.gotIt) }
            return@Column
        }

        if (info?.sent == true) Text(tx.homeSentLine, color = Brand.green, fontWeight = FontWeight.SemiBold)
        Text(tx.homeExplain, color = Brand.ink)
        Button(
            onClick = { if (Gps.allowed(context)) locate() else ask.launch(Gps.PERMISSIONS) },
            enabled = !busy && !locating.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(tx.homeSend) }
        if (locating.value) Text(tx.locating, color = Brand.ink2)
        Soft(tx.homeLater, onLater, enabled = !busy && !locating.value)

        problem?.let { p ->
            // "off" leads to the location switch, a refused permission to the app's settings page.
            Text(if (p == "off") tx.homeLocOff else tx.homeAllow, color = Brand.red, fontWeight = FontWeight.SemiBold)
            Soft(if (p == "off") tx.openLocationSettings else tx.openAppSettings, {
                val intent = if (p == "off") Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            })
        }
        if (noFix) Text(tx.homeNoFix, color = Brand.red, fontWeight = FontWeight.SemiBold)
        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
    }
}
