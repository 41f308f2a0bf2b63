/*
 * Binds today, maxDays and both text states to setFrom, so a date picker can pass only the chosen
 * date.
 */
package com.nordafen.agent

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class FromDateCallback(
    private val today: LocalDate,
    private val maxDays: Int,
    private val toState: MutableState<String>,
    private val fromState: MutableState<String>
) : (LocalDate) -> Unit {
    override fun invoke(d: LocalDate) = setFrom(today, maxDays, toState, fromState, d)
}
