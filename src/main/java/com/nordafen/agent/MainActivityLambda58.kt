package com.nordafen.agent

import androidx.compose.runtime.Composable

/**
 * Used as composable content. Every flag, count, text and size is captured when this is built, so
 * a changed value needs a new instance to take effect.
 */
class MainActivityLambda58(
    private val tx: Tx,
    private val home: com.nordafen.agent.Home,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val count: Int,
    private val action1: Function0<Unit>,
    private val change1: Function1<Any?, Unit>,
    private val action2: Function0<Unit>,
    private val action3: Function0<Unit>,
    private val action4: Function0<Unit>,
    private val action5: Function0<Unit>,
    private val action6: Function0<Unit>,
    private val action7: Function0<Unit>,
    private val action8: Function0<Unit>,
    private val action9: Function0<Unit>,
    private val action10: Function0<Unit>,
    private val action11: Function0<Unit>,
    private val action12: Function0<Unit>,
    private val change2: Function1<Any?, Unit>,
    private val flag3: Boolean,
    private val text1: String,
    private val action13: Function0<Unit>,
    private val flag4: Boolean,
    private val text2: String,
    private val action14: Function0<Unit>,
    private val action15: Function0<Unit>,
    private val action16: Function0<Unit>,
    private val change3: Function1<Any?, Unit>,
    private val size1: Int,
    private val size2: Int,
    private val size3: Int,
    private val size4: Int,
) : @Composable () -> Unit {
    /**
     * Keep this annotation: the declared function type is composable, and the override must match
     * it.
     */
    @Composable
    override fun invoke() {
        // Most arguments share a type, so the compiler cannot catch a wrong order here.
        agentContent(tx, home, flag1, flag2, count, action1, change1, action2, action3, action4, action5, action6, action7, action8, action9, action10, action11, action12, change2, flag3, text1, action13, flag4, text2, action14, action15, action16, change3, size1, size2, size3, size4)
    }
}
