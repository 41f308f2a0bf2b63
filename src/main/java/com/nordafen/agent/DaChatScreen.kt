package com.nordafen.agent

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.nordafen.chat.ChatIcons
import com.nordafen.chat.ChatThread
import com.nordafen.chat.ChatTx
import com.nordafen.chat.DemoChat

/**
 * The chat with the DA team: the thread over the agent API (or the demo conversation), its unread
 * count handed to onUnread for the tab badge. While it is in front, ChatCheck posts nothing.
 */
@Composable
fun DaChatScreen(tx: Tx, hasDemo: Boolean, onBack: () -> Unit, onUnread: (Int) -> Unit) {
    val context = LocalContext.current
    val chatTx = remember(tx.ar) { ChatTx(tx.ar) }
    val backend = remember(hasDemo, tx.ar) {
        if (hasDemo) DemoChat(tx.ar, da = true) else DaChatBackend(DaChat.http(context))
    }
    BackHandler(onBack = onBack)
    LifecycleResumeEffect(Unit) {
        ChatCheck.onChat = true
        ChatCheck.clear(context)
        onPauseOrDispose { ChatCheck.onChat = false }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Brand.card).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(ChatIcons.back, contentDescription = chatTx.back, tint = Brand.maroon) }
            Text(tx.chatTab, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Brand.ink)
        }
        ChatThread(backend, chatTx, onPage = { onUnread(it.unread) }, modifier = Modifier.weight(1f))
    }
}
