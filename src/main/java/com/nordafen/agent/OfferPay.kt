package com.nordafen.agent

/** One pay line of an offer, e.g. "Fixed per day" with "300 EGP". */
data class OfferPay(val label: String, val value: String)
