/*
 * Binds one paper type and a flag for whether location is wanted into a no-argument action.
 * Invoking it forwards those two values, the captured scope, context and home, and the state
 * holders to paperTypeSelected.
 */
package com.nordafen.agent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SelectPaperType(
    private val paperType: PaperType,
    private val wantsLocation: Boolean,
    private val scope: CoroutineScope,
    private val uri: MutableState<Any?>,
    private val file: MutableState<Any?>,
    private val tx: Tx,
    private val context: Context,
    private val home: com.nordafen.agent.Home,
    private val takenAt: MutableState<Any?>,
    private val fix: MutableState<Any?>,
    private val utility: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val sentAny: MutableState<Any?>,
    private val index: MutableIntState,
) : () -> Unit {
    /**
     * Each call reuses the same captured MutableState objects, so repeated invocations act on
     * shared state, not fresh copies.
     */
    override fun invoke() {
        paperTypeSelected(paperType, wantsLocation, scope, uri, file, tx, context, home, takenAt, fix, utility, error, sentAny, index)
    }
}
