/*
 * Offer for one need, with pay entries and a joined summary line.
 */
package com.nordafen.agent

data class Offer(
    val needId: Long,
    val client: String,
    val clientLabel: String,
    val hub: String,
    val zone: String?,
    val vehicle: String?,
    val distance: String?,
    val notInZone: Boolean,
    val pay: List<OfferPay>,
    val picked: Boolean,
    val icon: String? = null,
) {
    /**
     * A blank hub is dropped like the nulls, but blank zone, vehicle or distance remain; e.g. hub
     * "", zone "A", vehicle null, distance "3 km" gives "A · 3 km".
     */
    val line: String get() = listOf(hub.ifBlank { null }, zone, vehicle, distance).filterNotNull().joinToString(" · ")
}
