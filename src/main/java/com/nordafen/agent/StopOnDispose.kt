/*
 * Stops the given tracker when the enclosing DisposableEffect leaves composition or restarts.
 */
package com.nordafen.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

fun DisposableEffectScope.stopOnDispose(tracker: Gps.Tracker): DisposableEffectResult =
    onDispose { tracker.stop() }
