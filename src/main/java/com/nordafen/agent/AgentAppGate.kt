/*
 * Wraps the whole agent UI in UpdateGate and, inside it, a full-screen Surface that hosts
 * AgentAppSurfaceContent. The caller owns all the screen, busy, error and data states. This
 * function reads only the language flag and forwards every state object unchanged, so children
 * share and update the same hoisted state.
 */
package com.nordafen.agent

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.nordafen.update.UpdateGate
import kotlinx.coroutines.CoroutineScope

/** Update gate over the whole app. */
@Composable
internal fun AgentAppGate(
    demo: Demo?,
    arabic: MutableState<Boolean>,
    tx: Tx,
    store: Store,
    scope: CoroutineScope,
    context: Context,
    locationAsk: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    screen: MutableState<Screen>,
    signedOutNote: MutableState<String?>,
    registerMobile: MutableState<String>,
    home: MutableState<Home?>,
    chatUnread: MutableIntState,
    startAt: MutableState<String?>,
    offline: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    pending: MutableIntState,
    nameBusy: MutableState<Boolean>,
    nameError: MutableState<String?>,
    flowBusy: MutableState<Boolean>,
    flowError: MutableState<String?>,
    workSaved: MutableState<String?>,
    workError: MutableState<String?>,
    homeSaved: MutableState<String?>,
    homeError: MutableState<String?>,
    homeBusy: MutableState<Boolean>,
    workBusy: MutableState<Boolean>,
    tickets: MutableState<Tickets?>,
    ticketsBusy: MutableState<Boolean>,
    noticeBusy: MutableState<Boolean>,
    noticeError: MutableState<String?>,
) {
    // The flag is resolved once through agentAppArabic for the gate. The raw arabic state is still
    // passed down so that content can change the language.
    val isArabic = agentAppArabic(arabic)
    // The second argument is true only when demo is null, which tells UpdateGate whether a demo is
    // running. The trailing lambda is the content that UpdateGate hosts.
    UpdateGate(isArabic, demo == null) {
            // The Surface fills the available space and paints the Brand.cream background behind
            // every screen.
            Surface(modifier = Modifier.fillMaxSize(), color = Brand.cream) {
            // Each argument is passed by name under the same name. A new piece of hoisted state
            // must be added to this signature and to this call.
            AgentAppSurfaceContent(
                tx = tx, demo = demo, store = store, scope = scope, context = context,
                locationAsk = locationAsk, screen = screen,
                signedOutNote = signedOutNote, arabic = arabic, registerMobile = registerMobile,
                home = home, chatUnread = chatUnread, startAt = startAt, offline = offline,
                busy = busy, pending = pending, nameBusy = nameBusy, nameError = nameError,
                flowBusy = flowBusy, flowError = flowError, workSaved = workSaved,
                workError = workError, homeSaved = homeSaved, homeError = homeError,
                homeBusy = homeBusy, workBusy = workBusy, tickets = tickets,
                ticketsBusy = ticketsBusy, noticeBusy = noticeBusy, noticeError = noticeError,
            )
            }
        }
}
