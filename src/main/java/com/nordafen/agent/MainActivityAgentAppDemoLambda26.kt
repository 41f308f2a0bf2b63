package com.nordafen.agent

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class MainActivityAgentAppDemoLambda26(
    private val context: Context,
    private val scope: BoxScope,
    private val store: Store,
    private val demo: Demo,
    private val state1: MutableState<Any?>,
    private val intState: MutableIntState,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
) : (JSONObject) -> Unit {
    /**
     * Each call forwards its JSON with the same captured context, scope and holders, so repeated
     * calls touch the same state objects.
     */
    override fun invoke(json: JSONObject) {
        demoResponse(context, scope, store, demo, state1, intState, state2, state3, json)
    }
}
