/*
 * Adapts a JSON callback: each received JSONObject goes to showDemoHome along with the context,
 * Box scope, store, demo and state holders captured at construction, passed in that order.
 */
package com.nordafen.agent

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ShowDemoHome(
    private val context: Context,
    private val scope: BoxScope,
    private val store: Store,
    private val demo: Demo,
    private val home: MutableState<Any?>,
    private val chatUnread: MutableIntState,
    private val screen: MutableState<Any?>,
    private val startAt: MutableState<Any?>,
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        showDemoHome(context, scope, store, demo, home, chatUnread, screen, startAt, json)
    }
}
