/*
 * Turns the home-screen JSON object into one immutable Home value, building the interview, papers,
 * contacts, reminders and other cards from their sub-objects. The org.json opt accessors are used
 * throughout, so absent keys give false, zero, empty strings or the stated defaults rather than
 * throwing. Several sections are handed to the parse functions of their own types. Besides
 * returning the value, parse writes the clamped logo height into the shared LogoSize.height, so
 * each call changes that state for later readers. The missing property derives the papers still
 * awaiting upload from the parsed list.
 */
package com.nordafen.agent

import org.json.JSONArray
import org.json.JSONObject

// Home payload model; parse() also applies the logo height to LogoSize.
data class Home(
    val name: String?,
    val mobile: String,
    val interview: Interview?,
    val deadlineMs: Long?,
    val deadlineLabel: String?,
    val allUploaded: Boolean,
    val toUpload: Int,
    val papers: List<Paper>,
    val hub: Hub?,
    val contact: Contact?,
    val reminders: ReminderTimes,
    val maxPx: Int,
    val quality: Int,
    val agent: Boolean = false,
    val workCheck: WorkCheck? = null,
    val ticketsCanOpen: Boolean = false,
    val ticketsOpen: Int = 0,
    val utilityTypes: List<UtilityType> = emptyList(),
    val homeLocation: HomeLocationInfo? = null,
    val monitoring: MonitoringInfo? = null,
    val chatOn: Boolean = true,
    val chatUnread: Int = 0,
    val waitingDate: Boolean = false,
    val currentDa: Boolean = false,
    val working: Working? = null,
    val journey: Journey? = null,
    val problem: ProblemInfo? = null,
    val canRefer: Boolean = false,
    val referLabel: String? = null,
    val nameFix: NameFixInfo? = null,
    val loans: LoansCard? = null,
    val papersNotice: PapersNotice? = null,
    val announcements: List<Announcement> = emptyList(),
    val announcementLabels: Map<String, String> = emptyMap(),
    val supervisor: SupervisorSummary? = null,
    val bookingFlow: BookingFlow? = null,
    val selfBooking: SelfBooking? = null,
    val numbers: NumbersSummary? = null,
    val showTarget: Boolean = true,
    val logoHeight: Int = 22,
) {
    /**
     * This is recomputed on every read from each paper's needsUpload flag, and it is not tied to
     * the separate toUpload count.
     */
    val missing: List<Paper> get() = papers.filter { it.needsUpload }

    companion object {
        /**
         * This gives null for a null object, an absent key, a JSON null or an empty string. Any
         * other value, including a number or a blank " ", comes back as its string form.
         */
        private fun str(o: JSONObject?, k: String): String? =
            if (o == null || o.isNull(k)) null else o.optString(k).takeIf { it.isNotEmpty() }

        /**
         * Elements are mapped in array order. getJSONObject throws JSONException when an element
         * is not an object, so a single such entry aborts the whole parse.
         */
        private fun <T> list(a: JSONArray?, f: (JSONObject) -> T): List<T> =
            if (a == null) emptyList() else (0 until a.length()).map { f(a.getJSONObject(it)) }

        /**
         * Only malformed nested arrays make this throw. Missing sections become null or their
         * defaults, as the expressions below show.
         */
        fun parse(o: JSONObject): Home {
            // An empty object stands in for a missing applicant, so name becomes null and mobile
            // becomes an empty string.
            val a = o.optJSONObject("applicant") ?: JSONObject()
            // The interview is built only when the object is present. starts_at and
            // location_sent_at become null when absent or JSON null, while a non-numeric value
            // reads as 0 through optLong.
            val iv = o.optJSONObject("interview")?.let { iv ->
                val off = iv.optJSONObject("office")?.let { x ->
                    Office(str(x, "name"), str(x, "address"), str(x, "map_link"),
                        x.optBoolean("locked"), str(x, "locked_text"), str(x, "kind"))
                }
                // The arguments are positional, so their order must match the Interview
                // constructor.
                Interview(
                    iv.optString("date"), iv.optString("date_label"), iv.optString("day_name"),
                    iv.optString("window_label"),
                    if (iv.isNull("starts_at")) null else iv.optLong("starts_at"), off,
                    if (iv.isNull("location_sent_at") || !iv.has("location_sent_at")) null
                    else iv.optLong("location_sent_at")
                )
            }
            // When the deadline object is absent, both deadline fields are null. When it exists
            // but lacks "ms", optLong yields 0, not null.
            val d = o.optJSONObject("deadline")
            // A missing reminders object gives the times 12:00, 20:00 and 09:00 through the
            // optString defaults below.
            val rm = o.optJSONObject("reminders") ?: JSONObject()
            // A missing photo object gives maxPx 1600 and quality 80.
            val ph = o.optJSONObject("photo") ?: JSONObject()
            // The fields are passed by name, so their order here is free. chatOn stays true when
            // the chat object or its "on" key is absent. logoHeight is clamped before being
            // stored: 40 becomes 32, 8 becomes 12 and an absent value gives 22. The same value is
            // assigned to LogoSize.height while the constructor arguments are being evaluated. In
            // the monitoring and workCheck blocks, a missing "days" array gives an empty list, and
            // non-numeric day entries read as 0.
            return Home(
                name = str(a, "name"),
                mobile = a.optString("mobile"),
                interview = iv,
                deadlineMs = d?.optLong("ms"),
                deadlineLabel = str(d, "label"),
                allUploaded = o.optBoolean("all_uploaded"),
                toUpload = o.optInt("to_upload"),
                papers = list(o.optJSONArray("papers")) { p ->
                    Paper(
                        p.optString("key"), p.optString("label"), p.optBoolean("required"),
                        p.optString("status"), p.optString("status_label"),
                        str(p, "reason"), p.optBoolean("needs_upload"),
                        list(p.optJSONArray("types")) { t ->
                            PaperType(
                                t.optString("key"), t.optString("label"),
                                t.optString("instruction"), t.optBoolean("gallery"),
                                t.optBoolean("location"), t.optBoolean("kind")
                            )
                        },
                        str(p, "note")
                    )
                },
                utilityTypes = list(o.optJSONArray("utility_types")) { ut ->
                    UtilityType(ut.optString("key"), ut.optString("label"))
                },
                homeLocation = o.optJSONObject("home_location")?.let { hl ->
                    HomeLocationInfo(
                        needed = hl.optBoolean("needed"),
                        sent = hl.optBoolean("sent"),
                        sentAt = str(hl, "sent_at"),
                        later = hl.optBoolean("later"),
                        remindAt = hl.optString("remind_at", "20:00"),
                    )
                },
                hub = o.optJSONObject("hub")?.let { h ->
                    Hub(h.optString("name"), str(h, "company"), str(h, "address"), str(h, "map_link"))
                },
                contact = o.optJSONObject("contact")?.let { c ->
                    Contact(str(c, "name"), c.optString("phone"), c.optString("call"), str(c, "whatsapp"))
                },
                reminders = ReminderTimes(
                    rm.optString("missing_at", "12:00"),
                    rm.optString("evening_at", "20:00"),
                    rm.optString("morning_at", "09:00"),
                ),
                maxPx = ph.optInt("max_px", 1600),
                quality = ph.optInt("quality", 80),
                agent = o.optBoolean("agent"),
                ticketsCanOpen = o.optJSONObject("tickets")?.optBoolean("can_open") == true,
                ticketsOpen = o.optJSONObject("tickets")?.optInt("open") ?: 0,
                chatOn = o.optJSONObject("chat")?.optBoolean("on", true) ?: true,
                chatUnread = o.optJSONObject("chat")?.optInt("unread") ?: 0,
                waitingDate = o.optBoolean("waiting_date"),
                currentDa = o.optBoolean("current_da"),
                working = o.optJSONObject("working")?.let { w ->
                    val sp = w.optJSONObject("salary") ?: JSONObject()
                    // A missing salary object gives empty salary title and text. The rep contact
                    // is null unless a "rep" object is present.
                    Working(
                        w.optString("title"), w.optString("text"),
                        sp.optString("title"), sp.optString("text"),
                        w.optJSONObject("rep")?.let { r ->
                            Contact(str(r, "name"), r.optString("phone"), r.optString("call"), str(r, "whatsapp"))
                        },
                        w.optBoolean("name_check"),
                    )
                },
                journey = Journey.parse(o.optJSONObject("journey")),
                problem = ProblemInfo.parse(o.optJSONObject("problem")),
                canRefer = o.optJSONObject("referral")?.optBoolean("can") == true,
                referLabel = o.optJSONObject("referral")?.optString("button")?.takeIf { it.isNotBlank() },
                nameFix = NameFixInfo.parse(o.optJSONObject("name_fix")),
                loans = LoansCard.parse(o.optJSONObject("loans")),
                papersNotice = o.optJSONObject("papers_notice")?.let { n ->
                    PapersNotice(
                        n.optString("title"), n.optString("body"),
                        n.optJSONArray("missing")?.let { a ->
                            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                        } ?: emptyList(),
                        str(n, "button"),
                    )
                },
                announcements = Announcement.list(o.optJSONArray("announcements")),
                announcementLabels = o.optJSONObject("announcement_labels")?.let { j ->
                    val m = LinkedHashMap<String, String>()
                    // The LinkedHashMap keeps the labels in the order that keys() yields them.
                    // Non-string values are stored in their string form through optString.
                    for (k in j.keys().asSequence()) m[k] = j.optString(k)
                    // The map is returned as the let result. A missing announcement_labels object
                    // falls back to an empty map.
                    m
                } ?: emptyMap(),
                supervisor = SupervisorSummary.parse(o.optJSONObject("supervisor")),
                bookingFlow = BookingFlow.parse(o.optJSONObject("booking_flow")),
                selfBooking = SelfBooking.parse(o.optJSONObject("self_booking")),
                numbers = NumbersSummary.parse(o.optJSONObject("numbers")),
                showTarget = o.optBoolean("show_target", true),
                logoHeight = o.optInt("logo_height", 22).coerceIn(12, 32).also { LogoSize.height = it },
                monitoring = o.optJSONObject("monitoring")?.let { m ->
                    MonitoringInfo(
                        m.optBoolean("on"), m.optBoolean("notice_pending"),
                        m.optString("start", "10:00"), m.optString("end", "22:00"),
                        m.optInt("interval_minutes", 5),
                        m.optJSONArray("days")?.let { a ->
                            (0 until a.length()).map { a.optInt(it) }
                        } ?: emptyList()
                    )
                },
                workCheck = o.optJSONObject("work_check")?.let { w ->
                    WorkCheck(
                        w.optString("time", "17:00"), w.optString("close", "23:59"),
                        w.optJSONArray("days")?.let { a ->
                            (0 until a.length()).map { a.optInt(it) }
                        } ?: emptyList(),
                        w.optString("day"), str(w, "answer")
                    )
                },
            )
        }
    }
}
