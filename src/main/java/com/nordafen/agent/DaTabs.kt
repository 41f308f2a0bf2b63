package com.nordafen.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The bottom tabs: home, chat with its unread badge (left out when [showChat] is false) and, when
 * the agent is a supervisor, the supervisor tab with the count waiting for them.
 */
@Composable
fun DaTabs(
    tx: Tx,
    chat: Boolean,
    unread: Int,
    onHome: () -> Unit,
    onChat: () -> Unit,
    showChat: Boolean,
    supervisor: SupervisorSummary?,
    supervisorOpen: Boolean,
    onSupervisor: () -> Unit,
) {
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = Brand.maroon, selectedTextColor = Brand.maroon,
        indicatorColor = Brand.maroonSoft, unselectedIconColor = Brand.ink2, unselectedTextColor = Brand.ink2,
    )
    NavigationBar(containerColor = Brand.card) {
        NavigationBarItem(
            selected = !chat && !supervisorOpen, onClick = onHome, colors = colors,
            icon = { Icon(Icons.Filled.Home, contentDescription = null) },
            label = { Text(tx.homeTab) },
        )
        if (showChat) {
            NavigationBarItem(
                selected = chat, onClick = onChat, colors = colors,
                icon = {
                    BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                        Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                    }
                },
                label = { Text(tx.chatTab) },
            )
        }
        if (supervisor != null) {
            NavigationBarItem(
                selected = supervisorOpen, onClick = onSupervisor, colors = colors,
                icon = {
                    BadgedBox(badge = { if (supervisor.waiting > 0) Badge { Text("${supervisor.waiting}") } }) {
                        Icon(Icons.Filled.Person, contentDescription = null)
                    }
                },
                label = { Text(supervisor.tab) },
            )
        }
    }
}
