package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Coroutine block that reloads the agent's home data. */
internal fun refreshBlock(
    demo: Demo?,
    store: Store,
    scope: CoroutineScope,
    context: Context,
    tx: Tx,
    busy: MutableState<Boolean>,
    arabic: MutableState<Boolean>,
    pending: MutableIntState,
    offline: MutableState<Boolean>,
    home: MutableState<Home?>,
    chatUnread: MutableIntState,
    signedOutNote: MutableState<String?>,
    screen: MutableState<Screen>,
): suspend CoroutineScope.() -> Unit = {
    refreshHome(
        demo, store, scope, context, tx, busy, arabic, pending,
        offline, home, chatUnread, signedOutNote, screen,
    )
}
