package com.nordafen.agent

/** Pure eligibility rules for the self-booking flow. */
object SelfBookingRules {
    /** The screen for the current self-booking step, or empty when no step applies. */
    fun nextScreen(self: SelfBooking?): String = when (self?.step) {
        "place" -> "place"; "offers" -> "offers"; "papers" -> "papers"; "book" -> "book"; else -> ""
    }

    /** The cities of the given governorate, or empty when it is unknown. */
    fun citiesOf(form: PlaceForm, governorate: String?): List<Choice> =
        form.governorates.find { it.key == governorate }?.cities ?: emptyList()

    /** The action only renders when server facts grant it AND the app can reach the server. */
    fun canSavePlace(
        form: PlaceForm,
        governorate: String?,
        area: String?,
        vehicle: String?,
        name: String,
        busy: Boolean,
        online: Boolean
    ): Boolean = !busy && online && form.canChange &&
        !governorate.isNullOrBlank() && !vehicle.isNullOrBlank() &&
        // a governorate with cities needs one of them chosen
        (citiesOf(form, governorate).isEmpty() || citiesOf(form, governorate).any { it.key == area }) &&
        !(form.needsName && name.isBlank())

    /** The label of the pick button: change once a line is picked, pick otherwise. */
    fun pickLabel(data: OffersData, pick: String, change: String): String =
        if (data.pickedLine != null) change else pick

    /** The Pick action stays off the wire until the server granted the
     *  offer AND the app can reach it. */
    fun canPick(data: OffersData, offer: Offer, busy: Boolean, online: Boolean): Boolean =
        !busy && online && data.canChange && !offer.picked

    /** An interest signal only offers itself when the server hasn't
     *  already recorded one. */
    fun showInterest(data: OffersData): Boolean = data.none && !data.interestSent

    /** A window may only be sent when the server granted
     *  booking, online, the day exists and its chosen window is open. */
    fun canSend(data: BookData, date: String?, window: String?, busy: Boolean, online: Boolean): Boolean =
        !busy && online && data.canBook && date != null && window != null &&
            data.days.find { it.date == date }?.windows?.any { it.key == window && !it.full } == true
}
