/*
 * Adapts a JSON callback so that each received JSONObject reaches demoCleanup together with the
 * context, Box scope, store, demo and state holders captured at construction.
 */
package com.nordafen.agent

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Same captures and order as ShowDemoHome, but the JSON goes to demoCleanup
 * instead of showDemoHome.
 */
internal class DemoCleanup(
    private val context: Context,
    private val scope: BoxScope,
    private val store: Store,
    private val demo: Demo,
    private val home: MutableState<Any?>,
    private val chatUnread: MutableIntState,
    private val screen: MutableState<Any?>,
    private val startAt: MutableState<Any?>,
) : (JSONObject) -> Unit {
    /**
     * The JSON goes last, after the eight captured values, matching demoCleanup's parameter order;
     * the holders are the same objects on every call.
     */
    override fun invoke(json: JSONObject) {
        demoCleanup(context, scope, store, demo, home, chatUnread, screen, startAt, json)
    }
}
