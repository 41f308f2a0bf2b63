package com.nordafen.agent

import androidx.compose.runtime.MutableState

// Waits for a fix, stores it, ends the locating state and stops the tracker.
suspend fun awaitLocationFix(tracker: Gps.Tracker, fix: MutableState<Fix?>, locating: MutableState<Boolean>) {
    // Stores whatever await yields, null included, before locating ends.
    fix.value = tracker.await()
    locating.value = false
    tracker.stop()
}
