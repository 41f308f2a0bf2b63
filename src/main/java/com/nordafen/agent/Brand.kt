package com.nordafen.agent

import androidx.compose.ui.graphics.Color
import com.nordafen.chat.ChatColors

/** The app's palette; the shared tones come from ChatColors so chat and app match. */
object Brand {
    val maroon = ChatColors.Maroon
    val maroonSoft = ChatColors.MaroonSoft
    val orange = ChatColors.Orange
    val orangeSoft = ChatColors.OrangeSoft
    val cream = ChatColors.Cream
    val card = ChatColors.Card
    val ink = ChatColors.Ink
    val ink2 = ChatColors.Ink2
    val line = ChatColors.Line
    val green = ChatColors.Green
    val greenSoft = Color(0xFFE3F2E9)
    val red = ChatColors.Red
    val redSoft = Color(0xFFFBE4E2)
    val amber = ChatColors.Amber
    val amberSoft = ChatColors.AmberSoft
    val WhatsApp = Color(0xFF1FA855)
}
