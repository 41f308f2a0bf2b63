/*
 * Four composable lambdas each draw one ChatIcons vector tinted ChatColors.Maroon. Each passes a
 * null content description, so accessibility services treat every icon as decorative.
 */
package com.nordafen.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Leading icons of the attach menu in the chat thread.
internal val cameraPhotoIcon: @Composable () -> Unit = {
    Icon(ChatIcons.camera, contentDescription = null, tint = ChatColors.Maroon)
}

internal val galleryIcon: @Composable () -> Unit = {
    Icon(ChatIcons.image, contentDescription = null, tint = ChatColors.Maroon)
}

internal val cameraVideoIcon: @Composable () -> Unit = {
    Icon(ChatIcons.video, contentDescription = null, tint = ChatColors.Maroon)
}

/**
 * The tint is repeated in each lambda, so changing the menu colour means editing all four.
 */
internal val documentIcon: @Composable () -> Unit = {
    Icon(ChatIcons.document, contentDescription = null, tint = ChatColors.Maroon)
}
