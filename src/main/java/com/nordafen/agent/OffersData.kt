package com.nordafen.agent

import org.json.JSONObject

/**
 * The offers page: the offers that fit the applicant, the one already picked, and whether none
 * fits and an interest was already noted.
 */
data class OffersData(
    val offers: List<Offer>,
    val pickedLine: String?,
    val none: Boolean,
    val interestSent: Boolean,
    val canChange: Boolean,
    val labels: Map<String, String>,
) {
    /** The server-provided label for [key], falling back to [fallback] when absent or blank. */
    fun label(key: String, fallback: String): String =
        labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        /**
         * A missing offers array gives no offers; an entry that is not an object makes
         * getJSONObject throw JSONException, as in BookData.parse.
         */
        fun parse(o: JSONObject): OffersData = OffersData(
            offers = o.optJSONArray("offers")?.let { a ->
                (0 until a.length()).map { i ->
                    val x = a.getJSONObject(i)
                    val lines = x.optJSONArray("lines")
                    Offer(
                        needId = x.optLong("need_id"),
                        client = x.optString("client"),
                        clientLabel = x.optString("client_label"),
                        hub = x.optString("hub"),
                        zone = x.text("zone"),
                        vehicle = x.text("vehicle"),
                        distance = x.text("distance"),
                        notInZone = x.optBoolean("not_in_zone"),
                        pay = lines?.let { la ->
                            (0 until la.length()).map { j ->
                                val p = la.getJSONObject(j)
                                OfferPay(p.optString("label"), p.optString("value"))
                            }
                        } ?: emptyList(),
                        picked = x.optBoolean("picked"),
                        icon = x.text("icon"),
                    )
                }
            } ?: emptyList(),
            pickedLine = o.text("picked_line"),
            none = o.optBoolean("none"),
            interestSent = o.optBoolean("interest_sent"),
            canChange = o.optBoolean("can_change"),
            labels = o.optJSONObject("labels").labelsOf(),
        )
    }
}
