package com.nordafen.agent

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Same captures and order as MainActivityAgentAppDemoLambda26, but the JSON goes to demoCleanup
 * instead of demoResponse.
 */
internal class MainActivityAgentAppDemoLambda48(
    private val context: Context,
    private val scope: BoxScope,
    private val store: Store,
    private val demo: Demo,
    private val state1: MutableState<Any?>,
    private val intState: MutableIntState,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        demoCleanup(context, scope, store, demo, state1, intState, state2, state3, json)
    }
}
