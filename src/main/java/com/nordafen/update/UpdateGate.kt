/*
 * Wraps the app's content in an update gate that follows the Updates state and confirm flows and
 * shows the update UI in one of two forms. A full screen replaces the content, or a banner sits
 * above it, depending on the mode UpdateCountdown returns from the forced flag, the grace time
 * left and whether a call is going on. A one-second loop keeps the countdown current, and a
 * lifecycle observer asks Updates to recheck on every resume. Both forms use UpdateStatus for
 * progress, problems and buttons, and a dialog with GuideContent opens whenever the state asks for
 * the guide.
 */
package com.nordafen.update

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.nordafen.chat.ChatColors.Card
import com.nordafen.chat.ChatColors.Cream
import kotlinx.coroutines.delay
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
import com.nordafen.chat.ChatColors.Green
import com.nordafen.chat.ChatColors.Ink
import com.nordafen.chat.ChatColors.Maroon
import com.nordafen.chat.ChatColors.Orange

/**
 * In-app guide for enabling the "install unknown apps" permission: numbered steps
 * plus a button that opens the system Settings page. State detection uses
 * Updates.canInstall() only.
 */

// Scrollable guide content: shows a confirmation once installing is allowed, otherwise the
// steps and the "Open Settings" button; a close button is always shown at the bottom.
@Composable
internal fun GuideContent(tx: UpdateTx, ctx: Context) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(tx.guideTitle, color = Maroon, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text(tx.guideIntro, color = Ink, fontSize = 15.sp)
        // Read during composition, not observed, so the confirmation replaces the steps only when
        // this content recomposes.
        if (Updates.canInstall(ctx)) {
            Text(tx.guideAllowed, color = Green, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Step(1, tx.guideStep1) { OpenSettingsPicture(tx) }
            Step(2, tx.guideStep2) { AllowSwitchPicture(tx) }
            Step(3, tx.guideStep3) { BackArrowPicture() }
            Button(onClick = { Updates.openUnknownAppsSettings(ctx) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(Orange, Color.White),
                shape = RoundedCornerShape(14.dp)) { OpenSettingsLabel(tx) }
        }
        TextButton({ Updates.closeGuide() }, Modifier.align(Alignment.CenterHorizontally)) {
            CloseLabel(tx)
        }
    }
}

@Composable
private fun CloseLabel(tx: UpdateTx) {
    // English labels use plain Text; other languages go through AutoText, here with its default
    // sizes.
    if (UpdateLanguage.isEn) Text(tx.later)
    else AutoText(tx.later)
}

@Composable
private fun OpenSettingsLabel(tx: UpdateTx) {
    // The non-English label may shrink from the 17 sp used in English down to 14 sp.
    if (UpdateLanguage.isEn) Text(tx.guideOpen, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    else AutoText(tx.guideOpen, maxSize = 17.sp, minSize = 14.sp, tall = true)
}

/**
 * Gate over the whole app. An optional update shows a banner above the content; a forced one past
 * its grace (and not during a call) replaces the content. Both show the download, problems with
 * retry, the install button, the browser fallback and the unknown-apps guide. [enabled] is false in
 * demo mode, where the updater is not asked on resume.
 */
@Composable
fun UpdateGate(isArabic: Boolean, enabled: Boolean, content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val state by Updates.state.collectAsState()
    val confirm by Updates.confirm.collectAsState()
    // The strings object is rebuilt only when the language flag changes, not on every
    // recomposition.
    val tx = remember(isArabic) { UpdateTx(isArabic) }
    // Set on each composition before the children run, because CloseLabel, OpenSettingsLabel and
    // UpdateStatus read this shared flag instead of taking it as a parameter.
    UpdateLanguage.isEn = !isArabic
    // The installer's confirmation screen must reach the user.
    LaunchedEffect(confirm) {
        val intent = confirm ?: return@LaunchedEffect
        // Clearing the flow before launching means each confirm intent starts once; setting it
        // back to null makes this effect run again, but it then returns early.
        Updates.confirm.value = null
        // NEW_TASK is added because ctx may not be an Activity; a failed launch is caught and
        // dropped, and the intent is already cleared.
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, enabled) {
        // The observer captures enabled, so the effect is keyed on it and registers again when
        // demo mode toggles.
        val observer = LifecycleEventObserver { _, e -> if (enabled && e == Lifecycle.Event.ON_RESUME) Updates.onResume(ctx) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The countdown ticks once a second while a grace is running.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val release = state.release
    // Null when there is no release or when leftMs returns null; it is worked out again from now
    // on each tick.
    val left = release?.let { UpdateCountdown.leftMs(it, state.fetchedAt, now) }
    LaunchedEffect(release, state.fetchedAt) {
        while (release?.forced == true) {
            // Reads the clock directly rather than now, so the check is exact even if a
            // recomposition is late.
            val l = UpdateCountdown.leftMs(release, state.fetchedAt, SystemClock.elapsedRealtime()) ?: break
            // Past zero during a call the loop keeps ticking, so the call state is polled each
            // second and the screen switches to forced soon after the call ends.
            if (l <= 0 && !onCall(ctx)) break
            delay(1000)
            now = SystemClock.elapsedRealtime()
        }
        // One last update after the loop, so the mode is worked out again once the grace ends or
        // the release changes.
        now = SystemClock.elapsedRealtime()
    }
    // Nothing is shown without a release or while the phase is NONE or CHECKING, even if a forced
    // grace has run out.
    val shown = release != null && state.phase != Updates.Phase.NONE && state.phase != Updates.Phase.CHECKING
    val mode = UpdateCountdown.mode(release?.forced == true, left, onCall(ctx))
    Column(Modifier.fillMaxSize()) {
        // In forced mode the app content is not composed at all, so its composable state is lost
        // until the gate steps aside.
        if (shown && mode == UpdateCountdown.Mode.FORCED) {
            Column(
                Modifier.fillMaxSize().background(Cream).verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(tx.forcedTitle, color = Maroon, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(tx.forcedBody, color = Ink, fontSize = 15.sp)
                UpdateStatus(tx, state, ctx)
            }
        } else {
            // Only the optional banner can be dismissed; the countdown and waiting-for-call
            // banners stay until the mode changes.
            if (shown && (mode != UpdateCountdown.Mode.OPTIONAL || !state.bannerClosed)) {
                Column(
                    Modifier.fillMaxWidth().background(Card).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(tx.bannerTitle, color = Maroon, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    when (mode) {
                        // Mode COUNTDOWN implies a non-null left in practice; 0 only guards the
                        // type.
                        UpdateCountdown.Mode.COUNTDOWN -> Text(tx.countdown(UpdateCountdown.clockSmart(left ?: 0)), color = Ink)
                        UpdateCountdown.Mode.WAIT_CALL -> Text(tx.waitForCall, color = Ink)
                        else -> {}
                    }
                    UpdateStatus(tx, state, ctx)
                    if (mode == UpdateCountdown.Mode.OPTIONAL) TextButton({ Updates.closeBanner() }) { Text(tx.later) }
                }
            }
            // weight(1f) gives the content all the height left under the banner inside the
            // full-size Column.
            Box(Modifier.weight(1f)) { content() }
        }
    }
    // Sits outside both branches, so the guide can open over the forced screen or over the normal
    // content.
    if (state.guide) Dialog(onDismissRequest = { Updates.closeGuide() }) {
        Surface(shape = RoundedCornerShape(18.dp), color = Card) { GuideContent(tx, ctx) }
    }
}

// The version and notes, then what the updater is doing: progress, a problem with its retry, or the
// install button; the browser download once UpdateSteps offers it.
@Composable
private fun UpdateStatus(tx: UpdateTx, state: Updates.State, ctx: Context) {
    val r = state.release ?: return
    Text(tx.version(r.version), color = Ink, fontWeight = FontWeight.SemiBold)
    // Notes are requested in Arabic whenever the shared flag is not English.
    val notes = r.notes(!UpdateLanguage.isEn)
    if (notes.isNotBlank()) Text("${tx.whatsNew} $notes", color = Ink, fontSize = 14.sp)
    when (state.phase) {
        Updates.Phase.DOWNLOADING -> {
            // A size of zero or less means no percentage is given; the bar still maps progress,
            // e.g. 45 to 0.45.
            Text(if (r.size > 0) tx.downloading(state.progress) else tx.downloadingNoSize, color = Ink)
            LinearProgressIndicator(progress = { state.progress / 100f }, Modifier.fillMaxWidth(), color = Green)
            // A pending automatic retry shows its seconds under the bar while the phase is still
            // DOWNLOADING.
            state.retryInSec?.let { Text(tx.retryingIn(it), color = Ink) }
        }
        Updates.Phase.INSTALLING -> Text(tx.installing, color = Ink)
        Updates.Phase.READY, Updates.Phase.FAILED -> {
            val problem = when (state.problem) {
                Updates.Problem.OFFLINE -> tx.offline
                Updates.Problem.BAD_FILE -> tx.badFile
                Updates.Problem.INSTALL_FAILED -> tx.installFailed
                // NO_SPACE is the only problem that carries a number, the megabytes still missing.
                Updates.Problem.NO_SPACE -> tx.noSpaceBy(state.missingMb)
                null -> null
            }
            if (problem != null) Text(problem, color = Color(0xFFB42318))
            // READY may carry a problem such as INSTALL_FAILED; then the problem text replaces the
            // ready line, but the install button stays.
            if (state.phase == Updates.Phase.READY) {
                if (problem == null) Text(tx.ready, color = Green, fontWeight = FontWeight.SemiBold)
                Button({ Updates.install(ctx) }, Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    colors = ButtonDefaults.buttonColors(Maroon, Color.White)) { Text(tx.updateNow) }
            } else {
                Button({ Updates.retry(ctx) }, Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(Maroon, Color.White)) { Text(tx.tryAgain) }
            }
            // Whether the browser fallback appears depends on the failure count and the release's
            // browser URL, for both READY and FAILED.
            if (UpdateSteps.browserOffered(state.failures, r.browserUrl)) {
                Text(tx.fromBrowserHelp, color = Ink, fontSize = 14.sp)
                OutlinedButton({ Updates.openBrowser(ctx) }, Modifier.fillMaxWidth()) { Text(tx.fromBrowser) }
            }
        }
        else -> Text(tx.waiting, color = Ink)
    }
}

// A phone call is going on: a forced update waits for it to end.
private fun onCall(ctx: Context): Boolean {
    // With no AudioManager service, this counts as no call; MODE_IN_COMMUNICATION also covers VoIP
    // and video calls.
    val mode = ctx.getSystemService(AudioManager::class.java)?.mode ?: return false
    return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
}
