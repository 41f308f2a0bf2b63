package com.nordafen.agent

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nordafen.update.DemoUpdate
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** The home kinds DemoDa draws, in the order the demo bar steps through them. */
private val DEMO_KINDS = listOf(
    "applicant", "registered", "current", "waiting", "exam", "to_hub", "comeback", "monitored", "notice",
    "agent", "papers_missing", "uploaded",
)

/** The update states DemoUpdate shows when the demo kind names one. */
private val DEMO_UPDATES = setOf("banner", "forced", "guide", "ready")

/**
 * Demo mode: the app's screens on DemoDa's sample home for [Demo.kind], opened on [Demo.screen],
 * with [Demo.paper] for the upload screen. Nothing is sent or stored; when the demo leaves, the
 * stored home comes back. A small bar above the app steps through the kinds and screens.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun AgentAppDemo(
    demo: Demo, store: Store, scope: CoroutineScope, context: Context, tx: Tx, arabic: MutableState<Boolean>,
    home: MutableState<Home?>, chatUnread: MutableIntState, screen: MutableState<Screen>,
    startAt: MutableState<String?>, pending: MutableIntState, tickets: MutableState<Tickets?>,
    content: @Composable () -> Unit,
) {
    val kind = remember { mutableStateOf<Any?>(demo.kind) }
    val shown = screen.value
    val homeAny = home as MutableState<Any?>
    val screenAny = screen as MutableState<Any?>
    val startAny = startAt as MutableState<Any?>
    Box(Modifier.fillMaxSize()) {
        val show = ShowDemoHome(context, this, store, demo, homeAny, chatUnread, screenAny, startAny)
        val cleanup = DemoCleanup(context, this, store, demo, homeAny, chatUnread, screenAny, startAny)
        LaunchedEffect(demo) {
            show(DemoDa.home(demo.kind, demo.arabic))
            tickets.value = Tickets.parse(DemoDa.tickets(demo.arabic))
            DemoUpdate.show(demo.kind.takeIf { it in DEMO_UPDATES }, BuildConfig.SERVER_URL)
        }
        DisposableEffect(demo) { onDispose { cleanup(JSONObject(store.home ?: "{}")) } }
        val pickKind = PickDemoKind(
            scope, demo, store, context, tx, kind, homeAny, chatUnread, screenAny, startAny, pending,
            tickets as MutableState<Any?>, arabic as MutableState<Any?>,
        )
        val pickScreen = PickDemoScreen(
            scope, demo, store, context, tx, kind, homeAny, chatUnread, screenAny, startAny, pending,
            tickets as MutableState<Any?>, arabic as MutableState<Any?>,
        )
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(Brand.maroonSoft).padding(horizontal = 4.dp)) {
                TextButton({ pickKind((DEMO_KINDS.indexOf(kind.value) + 1) % DEMO_KINDS.size) }) { Text("${kind.value}") }
                TextButton({ pickScreen((shown.ordinal + 1) % Screen.entries.size) }) { Text(shown.name) }
            }
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

/** Shows a demo home: its data, its unread count, the demo's screen and paper. */
internal fun showDemoHome(
    context: Context, scope: BoxScope, store: Store, demo: Demo, home: MutableState<Any?>,
    chatUnread: MutableIntState, screen: MutableState<Any?>, startAt: MutableState<Any?>, json: JSONObject,
) {
    val parsed = Home.parse(json)
    home.value = parsed
    chatUnread.intValue = parsed.chatUnread
    screen.value = Screen.entries.firstOrNull { it.name.equals(demo.screen, ignoreCase = true) } ?: Screen.HOME
    startAt.value = demo.paper
}

/** Ends the demo: the stored home (json) comes back, or sign-in when there is none. */
internal fun demoCleanup(
    context: Context, scope: BoxScope, store: Store, demo: Demo, home: MutableState<Any?>,
    chatUnread: MutableIntState, screen: MutableState<Any?>, startAt: MutableState<Any?>, json: JSONObject,
) {
    val kept = if (json.length() == 0) null else runCatching { Home.parse(json) }.getOrNull()
    home.value = kept
    chatUnread.intValue = kept?.chatUnread ?: 0
    screen.value = if (store.token != null) Screen.HOME else Screen.LOGIN
    startAt.value = null
}

/** Switches the demo to the home kind at [index] (with the demo tickets), on home. */
internal fun pickDemoKind(
    scope: CoroutineScope, demo: Demo, store: Store, context: Context, tx: Tx, kind: MutableState<Any?>,
    home: MutableState<Any?>, chatUnread: MutableIntState, screen: MutableState<Any?>,
    startAt: MutableState<Any?>, pending: MutableIntState, tickets: MutableState<Any?>,
    arabic: MutableState<Any?>, index: Int,
) {
    val k = DEMO_KINDS[index]
    kind.value = k
    val parsed = Home.parse(DemoDa.home(k, tx.ar))
    home.value = parsed
    chatUnread.intValue = parsed.chatUnread
    tickets.value = Tickets.parse(DemoDa.tickets(tx.ar))
    pending.intValue = 0
    startAt.value = demo.paper
    screen.value = Screen.HOME
}

/** Opens the screen at [index] on the current demo home. */
internal fun pickDemoScreen(
    scope: CoroutineScope, demo: Demo, store: Store, context: Context, tx: Tx, kind: MutableState<Any?>,
    home: MutableState<Any?>, chatUnread: MutableIntState, screen: MutableState<Any?>,
    startAt: MutableState<Any?>, pending: MutableIntState, tickets: MutableState<Any?>,
    arabic: MutableState<Any?>, index: Int,
) {
    if (tickets.value == null) tickets.value = Tickets.parse(DemoDa.tickets(tx.ar))
    screen.value = Screen.entries[index]
}
