/*
 * Stops the player, then cancels the recorder, when its Compose disposable effect is disposed.
 */
package com.nordafen.chat

import androidx.compose.runtime.DisposableEffectResult

class ChatThreadDisposable(
    private val player: VoicePlayer,
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
        recorder.cancel()
    }
}
