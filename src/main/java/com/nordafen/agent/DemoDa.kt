/*
 * Builds canned org.json payloads for a registration form, a home screen in one of several named
 * states, and a support-ticket list, with every visible text chosen in Arabic or English by the ar
 * flag through l. home starts each state from base, which supplies the applicant, contact,
 * reminder times, photo settings, utility kinds and the current time, and then adds the fields of
 * that state. The papers checklist comes from papers, which builds each entry through paper and
 * each accepted document kind through type. Dates come from the current day in the Reminders.CAIRO
 * zone at call time, so output changes from day to day, and nothing is kept between calls.
 */
package com.nordafen.agent

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Demo data for the agent screens, in Arabic or English.
 */
object DemoDa {

    /**
     * Returns the form description: field order in rows, which fields are required, the
     * governorates with their nested cities, the client and vehicle choices, and all labels. Each
     * call builds new objects.
     */
    fun applyForm(ar: Boolean): JSONObject {
        // Turns each key-label pair into an object with key and label fields, keeping the argument
        // order; two pairs give an array of two objects.
        fun list(vararg pairs: Pair<String, String>) =
            JSONArray(pairs.map { JSONObject().put("key", it.first).put("label", it.second) })

        // Each governorate carries its own cities array, so the governorate chosen fixes which
        // area choices exist; both governorates here list two cities each.
        val cairo = JSONObject().put("key", "cairo").put("label", l(ar, "القاهرة", "Cairo"))
            .put("cities", list(
                "maadi" to l(ar, "المعادي", "Maadi"),
                "nasr_city" to l(ar, "مدينة نصر", "Nasr City")))
        // Same shape as the first governorate: key, localized label and a cities array;
        // governorates lists the first one before this one.
        val giza = JSONObject().put("key", "giza").put("label", l(ar, "الجيزة", "Giza"))
            .put("cities", list(
                "dokki" to l(ar, "الدقي", "Dokki"),
                "haram" to l(ar, "الهرم", "Haram")))
        // Of the flags in required, only client, phone and consent are true. vehicle_other holds
        // "other", the same key as the last entry in vehicles.
        return JSONObject()
            .put("request_key", "00000000-0000-4000-8000-000000000064")
            .put("rows", JSONArray(listOf("contact_name", "phone", "place", "client", "vehicle_type")))
            .put("required", JSONObject()
                .put("contact_name", false).put("governorate", false).put("area", false)
                .put("client", true).put("vehicle_type", false).put("phone", true).put("consent", true))
            .put("governorates", JSONArray(listOf(cairo, giza)))
            .put("clients", list(
                "noon" to l(ar, "قمر", "Qamar"),
                "any" to l(ar, "أي شركة", "Any company")))
            .put("vehicles", list(
                "motorcycle" to l(ar, "موتوسيكل", "Motorcycle"),
                "car" to l(ar, "عربية", "Car"),
                "other" to l(ar, "أخرى", "Other")))
            .put("vehicle_other", "other")
            .put("labels", JSONObject()
                .put("title", l(ar, "سجّل في نورس", "Register with Nawras"))
                .put("intro", l(ar,
                    "املا البيانات دي وابعت — وبعدها على طول ترفع صور ورقك، وموظف التعاقدات هيحدد ميعاد مقابلتك.",
                    "Fill this in and send — then upload photos of your papers right away; the hiring officer will set your interview date."))
                .put("contact_name", l(ar, "الاسم", "Name"))
                .put("phone", l(ar, "رقم الموبايل", "Mobile number"))
                .put("governorate", l(ar, "المحافظة", "Governorate"))
                .put("area", l(ar, "المدينة", "City"))
                .put("client", l(ar, "عايز تشتغل مع مين؟", "Who do you want to work with?"))
                .put("vehicle_type", l(ar, "وسيلة التوصيل", "Vehicle"))
                .put("vehicle_other", l(ar, "اكتب وسيلة التوصيل", "Type the vehicle"))
                .put("choose", l(ar, "اختار", "Choose"))
                .put("consent", l(ar,
                    "موافق إن نورس تكلمني على الموبايل والواتساب بخصوص الشغل.",
                    "I agree that Nawras may call me and WhatsApp me about the job."))
                .put("privacy", l(ar, "الخصوصية", "Privacy"))
                .put("submit", l(ar, "ابعت وسجّل", "Send and register")))
    }

    /**
     * Picks the state by matching kind against each if block in order, and the first match
     * returns. Any kind not matched, including "uploaded" and unknown strings, reaches the final
     * interview block, where only "uploaded" marks the papers as sent.
     */
    fun home(kind: String, ar: Boolean): JSONObject {
        // One date read serves every branch, so the work check day, the exam day, the interview
        // day and the deadline all derive from the same day.
        val today = LocalDate.now(Reminders.CAIRO)

        // ── Before sending papers: applicant, no DA job yet ──
        if (kind == "registered") {
            // uploaded is false, so the checklist keeps its raw statuses: one approved, one
            // rejected and three missing.
            val ps = papers(ar, false)
            // Counts entries with needs_upload; with the list above that is the rejected one plus
            // the three missing ones, giving 4 for to_upload.
            var up = 0
            for (i in 0 until ps.length())
                if (ps.getJSONObject(i).optBoolean("needs_upload")) up++
            return base(ar, l(ar, "كريم عادل", "Karim Adel"), "01000009901")
                .put("agent", false)
                .put("work_check", JSONObject.NULL)
                .put("waiting_date", true)
                .put("tickets", JSONObject().put("can_open", false).put("open", 0))
                .put("interview", JSONObject.NULL)
                .put("deadline", JSONObject.NULL)
                .put("all_uploaded", false)
                .put("to_upload", up)
                .put("papers", ps)
                .put("hub", JSONObject.NULL)
                .put("home_location", JSONObject()
                    .put("needed", false).put("sent", false)
                    .put("sent_at", JSONObject.NULL).put("later", false).put("remind_at", "20:00"))
        }

        // ── A current agent with a DA job ──
        if (kind == "current") {
            // Seven entries, the integers 0 through 6, shared by the monitoring and work check
            // blocks.
            val week = JSONArray((0..6).toList())
            // The applicant name here is the same string in both languages, unlike the other
            // branches, which pass it through l.
            return base(ar, "Youssef Hany Fathy", "01000000069")
                .put("agent", true)
                .put("current_da", true)
                .put("monitoring", JSONObject()
                    .put("on", false).put("notice_pending", false)
                    .put("start", "10:00").put("end", "22:00")
                    .put("interval_minutes", 5).put("days", week))
                .put("work_check", JSONObject()
                    .put("time", "00:00").put("close", "23:59").put("days", week)
                    .put("day", today.toString()).put("answer", JSONObject.NULL))
                .put("tickets", JSONObject().put("can_open", true).put("open", 0))
                .put("hub", JSONObject()
                    .put("name", l(ar, "مخزن مدينة نصر", "Nasr City hub"))
                    .put("company", l(ar, "سهم", "Sahm"))
                    .put("address", JSONObject.NULL)
                    .put("map_link", JSONObject.NULL))
                .put("working", JSONObject()
                    .put("title", l(ar, "مندوب شغال مع نورس", "Working with Nawras"))
                    .put("text", l(ar,
                        "من هنا تكلّم مسؤول الدعم بتاعك، وتقول اشتغلت النهارده ولا لأ، وتبلّغ عن أي مشكلة.",
                        "From here you call your Support Rep, say whether you worked today, and report any problem."))
                    .put("salary", JSONObject()
                        .put("title", l(ar, "صفحة المرتب — قريب", "Salary page — soon"))
                        .put("text", l(ar,
                            "قريب هتقدر تشوف مرتبك والسلف والأقساط من هنا",
                            "Soon you will see your salary, advances and installments here")))
                    .put("rep", JSONObject()
                        .put("name", l(ar, "سلمى خدمة المناديب", "Salma from DA support"))
                        .put("phone", "01000000070")
                        .put("call", "tel:+201000000070")
                        .put("whatsapp", "https://wa.me/201000000070"))
                    .put("name_check", true))
                .put("all_uploaded", true)
                .put("to_upload", 0)
                .put("papers", JSONArray())
        }

        // ── Journey stages ──
        if (kind in setOf("waiting", "exam", "to_hub", "comeback")) {
            // Built for all four stages but attached at top level only for to_hub and exam; to_hub
            // also nests it inside its own block.
            val hub = JSONObject()
                .put("name", l(ar, "مخزن المعادي", "Maadi hub"))
                .put("company", l(ar, "سهم", "Sahm"))
                .put("address", l(ar, "شارع ٩، المعادي", "9 Street, Maadi"))
                .put("map_link", "https://maps.google.com/?q=29.96,31.25")
            // Holds the stage block sent under journey; each stage writes a stage_label and one
            // object named after the stage, except exam, whose object is named training.
            val j = JSONObject()
            // Only the four names in the enclosing set reach this when, so the else arm serves
            // comeback.
            when (kind) {
                "waiting" -> j.put("stage_label", l(ar, "مستني مكان", "Waiting for a place"))
                    .put("waiting", JSONObject()
                        .put("title", l(ar, "إنت في قائمة الانتظار", "You are on the waiting list"))
                        .put("text", l(ar,
                            "مخزن مدينة نصر مفيهوش أماكن دلوقتي. إنت في قائمة الانتظار ومكانك محفوظ، وأول ما يفتح هنكلمك. مش محتاج تعمل أي حاجة دلوقتي.",
                            "The Nasr City hub has no places right now. You are on the waiting list and your place is kept; we will call you as soon as it opens. You do not need to do anything now.")))
                "exam" -> {
                    // The session falls on the day after today, written as day/month/year with
                    // zero padding and Locale.ROOT, so the digits are the same in both languages;
                    // a fixed time text is then appended.
                    val d1 = today.plusDays(1)
                    val when_ = "%02d/%02d/%04d".format(Locale.ROOT, d1.dayOfMonth, d1.monthValue, d1.year) +
                        " " + l(ar, "11:00 ص", "11:00 AM")
                    // The result block reports a failed last try, while attempt and
                    // tries_left_label are fixed texts, not computed from each other.
                    j.put("stage_label", l(ar, "تدريب", "Training"))
                        .put("training", JSONObject()
                            .put("title", l(ar, "التدريب والامتحان", "Training and exam"))
                            .put("exam", true)
                            .put("client", l(ar, "سهم", "Sahm"))
                            .put("attempt", l(ar, "محاولة 2 من 3", "Try 2 of 3"))
                            .put("tries_left_label", l(ar, "فاضل محاولتين", "2 tries left"))
                            .put("session", when_)
                            .put("link", "https://meet.google.com/abc-defg-hij")
                            .put("result", JSONObject()
                                .put("key", "failed")
                                .put("label", l(ar, "المحاولة اللي فاتت ما نجحتش", "The last try did not pass")))
                            .put("out", false)
                            .put("text", l(ar,
                                "خليك في مكان هادي والنت كويس وقت السيشن. لو محتاج أي حاجة كلّم مسؤول خدمة العملاء.",
                                "Be somewhere quiet with good internet for the session. If you need anything, call your Customer Service rep.")))
                }
                "to_hub" -> j.put("stage_label", l(ar, "في الطريق للمخزن", "On the way to the hub"))
                    .put("to_hub", JSONObject()
                        .put("title", l(ar, "في الطريق للمخزن", "On the way to the hub"))
                        .put("hub", hub)
                        .put("steps", JSONArray(listOf(
                            l(ar, "روح المخزن في ميعادك، ومعاك البطاقة.", "Go to the hub on time, with your ID card."),
                            l(ar, "قول لمشرف المخزن إنك جاي من نورس.", "Tell the hub supervisor you come from Nawras."),
                            l(ar, "استلم أول أوردرات، وبعدين ابعت لمسؤول خدمة العملاء.", "Receive your first orders, then message your Customer Service rep."))))
                        .put("text", l(ar,
                            "مخزنك: مخزن المعادي. أول ما توصل وتستلم أوردرات ابعت لمسؤول خدمة العملاء.",
                            "Your hub: Maadi hub. As soon as you arrive and receive orders, message your Customer Service rep.")))
                else -> j.put("stage_label", l(ar, "راجع تاني", "Coming back"))
                    .put("comeback", JSONObject()
                        .put("title", l(ar, "أهلاً بيك تاني", "Welcome back"))
                        .put("text", l(ar,
                            "عشان ترجع الشغل محتاجين ورقك تاني. هات الورق ده معاك المكتب، وهنمضي العقد من جديد.",
                            "To come back to work we need your papers again. Bring these papers to the office and we sign the contract again."))
                        .put("papers", JSONArray(listOf(
                            l(ar, "صورة البطاقة", "ID copy"),
                            l(ar, "رخصة القيادة", "Driving licence"),
                            l(ar, "رخصة العربية / الموتوسيكل", "Vehicle licence"),
                            l(ar, "إثبات السكن", "Proof of address"))))
                        .put("office", JSONObject()
                            .put("name", l(ar, "مكتب المعادي", "Maadi office"))
                            .put("address", l(ar, "١٤ شارع النخيل، المعادي", "14 Palm St., Maadi"))
                            .put("map_link", "https://maps.google.com/?q=29.96,31.24")))
            }
            // All four stages share this shell: agent true, no work check, tickets may be opened,
            // an empty checklist with all_uploaded true, and the stage block under journey.
            return base(ar, l(ar, "شريف رمزي", "Sherif Ramzy"), "01000000032")
                .put("agent", true)
                .put("work_check", JSONObject.NULL)
                .put("tickets", JSONObject().put("can_open", true).put("open", 0))
                .put("hub", if (kind == "to_hub" || kind == "exam") hub else JSONObject.NULL)
                .put("all_uploaded", true)
                .put("to_upload", 0)
                .put("papers", JSONArray())
                .put("journey", j)
        }

        // ── Agent at the hub, with monitoring ──
        if (kind == "monitored" || kind == "notice" || kind == "agent") {
            val week = JSONArray((0..6).toList())
            // Three states share one payload and differ only in monitoring: on is false only for
            // agent, and notice_pending is true only for notice. This branch alone reports one
            // open ticket.
            return base(ar, l(ar, "شريف رمزي", "Sherif Ramzy"), "01000000032")
                .put("agent", true)
                .put("monitoring", JSONObject()
                    .put("on", kind != "agent")
                    .put("notice_pending", kind == "notice")
                    .put("start", "10:00").put("end", "22:00")
                    .put("interval_minutes", 5).put("days", week))
                .put("work_check", JSONObject()
                    .put("time", "00:00").put("close", "23:59").put("days", week)
                    .put("day", today.toString()).put("answer", JSONObject.NULL))
                .put("tickets", JSONObject().put("can_open", true).put("open", 1))
                .put("hub", JSONObject()
                    .put("name", l(ar, "مخزن المعادي", "Maadi hub"))
                    .put("company", l(ar, "شركة الشحن", "The shipping company"))
                    .put("address", l(ar, "شارع ٩، المعادي", "9 Street, Maadi"))
                    .put("map_link", "https://maps.google.com/?q=29.96,31.25"))
                .put("all_uploaded", true)
                .put("to_upload", 0)
                .put("papers", JSONArray())
        }

        // ── Working agent whose papers are still missing ──
        if (kind == "papers_missing") {
            // The same raw checklist as in the registered branch, so to_upload again comes to 4;
            // the missing list in papers_notice is a separate fixed pair of names, not derived
            // from ps.
            val ps = papers(ar, false)
            var up = 0
            for (i in 0 until ps.length())
                if (ps.getJSONObject(i).optBoolean("needs_upload")) up++
            return base(ar, l(ar, "شريف رمزي", "Sherif Ramzy"), "01000000032")
                .put("agent", true)
                .put("work_check", JSONObject.NULL)
                .put("tickets", JSONObject().put("can_open", true).put("open", 0))
                .put("hub", JSONObject()
                    .put("name", l(ar, "مخزن المعادي", "Maadi hub"))
                    .put("company", l(ar, "سهم", "Sahm"))
                    .put("address", l(ar, "شارع ٩، المعادي", "9 Street, Maadi"))
                    .put("map_link", "https://maps.google.com/?q=29.96,31.25"))
                .put("all_uploaded", false)
                .put("to_upload", up)
                .put("papers", ps)
                .put("papers_notice", JSONObject()
                    .put("title", l(ar, "ورقك لسه ناقص", "Your papers are still missing"))
                    .put("body", l(ar,
                        "إنت شغال معانا 👍 بس لسه فيه ورق ناقص. ارفعه من التطبيق في أقرب وقت.",
                        "You are working with us 👍 but some papers are still missing. Upload them from the app soon."))
                    .put("missing", JSONArray(listOf(
                        l(ar, "رخصة القيادة", "Driving licence"),
                        l(ar, "إثبات السكن", "Proof of address"))))
                    .put("button", l(ar, "ارفع ورقك", "Upload your papers")))
        }

        // ── Everything else: applicant with an interview set ──
        val uploaded = kind == "uploaded"
        // The interview is always set for the next calendar day in the zone, whatever the time of
        // the call.
        val nextDay = today.plusDays(1)
        // Day and month are zero-padded, so a single-digit day or month gains a leading zero
        // before the four-digit year.
        val dateNice = "%02d/%02d/%04d".format(Locale.ROOT, nextDay.dayOfMonth, nextDay.monthValue, nextDay.year)
        // Both weekday names are computed, and day_name keeps the Arabic one only when ar is true.
        val dayAr = nextDay.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("ar-EG"))
        val dayEn = nextDay.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)

        // The office block depends on uploaded: sent papers unlock the address and map link;
        // otherwise both are JSON null, locked is true and locked_text explains how to unlock
        // them.
        val office = JSONObject().put(
            "name", l(ar, "مكتب المعادي — المناديب", "Maadi office — Agents")
        )
        if (uploaded) {
            office.put("address", l(ar,
                "١٤ شارع النخيل، المعادي — مدخل ٢",
                "14 Palm St., Maadi — entrance 2"
            )).put("map_link", "https://maps.google.com/?q=29.96,31.24").put("locked", false)
        } else {
            office.put("address", JSONObject.NULL).put("map_link", JSONObject.NULL)
                .put("locked", true).put("locked_text", l(ar,
                    "ارفع ورقك كله في تطبيق مندوب نورس وهيوصلك عنوان المقابلة على طول",
                    "Upload all your papers in the Nawras Agent app and you will get the interview address right away"
                ))
        }

        // date holds the ISO form of the next day, date_label the padded form, and starts_at the
        // epoch milliseconds of 12:00 on that day in the zone, which matches the start of the
        // midday window label.
        val interview = JSONObject()
            .put("date", nextDay.toString())
            .put("date_label", dateNice)
            .put("day_name", if (ar) dayAr else dayEn)
            .put("window", "midday")
            .put("window_label", l(ar, "الضهر (12\u20134)", "Midday (12\u20134)"))
            .put("starts_at", nextDay.atTime(12, 0).atZone(Reminders.CAIRO).toInstant().toEpochMilli())
            .put("office", office)

        // Simulate the upload deadline: 11:59 PM tonight.
        val dl = today.atTime(LocalTime.of(23, 59))
        // ms is 23:59 today in the zone, in epoch milliseconds; the label's time text is written
        // separately and agrees with that time only because both say 11:59.
        val deadline = JSONObject()
            .put("ms", dl.atZone(Reminders.CAIRO).toInstant().toEpochMilli())
            .put("label", "%02d/%02d/%04d %s".format(
                Locale.ROOT, dl.dayOfMonth, dl.monthValue, dl.year, l(ar, "11:59 م", "11:59 PM")
            ))

        // With uploaded true, every paper that is not approved becomes waiting, so toUp is 0;
        // otherwise it is 4, as in the registered branch.
        val ps = papers(ar, uploaded)
        // toUp feeds to_upload; home_location further down is marked needed only when uploaded is
        // true.
        var toUp = 0
        for (i in 0 until ps.length())
            if (ps.getJSONObject(i).optBoolean("needs_upload")) toUp++

        return base(ar, l(ar, "عمر طارق فوزي", "Omar Tarek Fawzy"), "01000000002")
            .put("agent", false)
            .put("work_check", JSONObject.NULL)
            .put("tickets", JSONObject().put("can_open", false).put("open", 0))
            .put("interview", interview)
            .put("deadline", deadline)
            .put("all_uploaded", uploaded)
            .put("to_upload", toUp)
            .put("papers", ps)
            .put("hub", JSONObject.NULL)
            .put("home_location", JSONObject()
                .put("needed", uploaded).put("sent", false)
                .put("sent_at", JSONObject.NULL).put("later", false).put("remind_at", "20:00"))
    }

    /**
     * Describes one accepted document kind. gallery is always false, kind is true only for the
     * utility_bill key, and location is true only where a caller passes it, which in papers is the
     * building front photo.
     */
    private fun type(key: String, label: String, instruction: String, location: Boolean = false): JSONObject =
        JSONObject().put("key", key).put("label", label).put("instruction", instruction)
            .put("gallery", false).put("location", location).put("kind", key == "utility_bill")

    /**
     * Builds one checklist entry, always marked required; types may hold more than one kind, as in
     * the address proof group, whose note says one is enough.
     */
    private fun paper(
        ar: Boolean, key: String, label: String, status: String,
        types: List<JSONObject>, reason: String? = null
    ): JSONObject {
        // Any status other than approved, waiting or rejected gets the missing label, so an
        // unknown status shows as missing while needs_upload stays false for it.
        val stLabel = when (status) {
            "approved" -> l(ar, "اتقبل", "Approved")
            "waiting"  -> l(ar, "اتبعت ومستني المراجعة", "Sent, waiting for review")
            "rejected" -> l(ar, "اترفض", "Rejected")
            else       -> l(ar, "ناقص", "Missing")
        }
        // reason falls back to JSONObject.NULL, so the field stays present as JSON null instead of
        // being left out. needs_upload is true only for missing and rejected; approved and waiting
        // ask for nothing.
        return JSONObject()
            .put("key", key).put("label", label).put("required", true)
            .put("status", status).put("status_label", stLabel)
            .put("reason", reason ?: JSONObject.NULL)
            .put("needs_upload", status == "missing" || status == "rejected")
            .put("types", JSONArray(types))
    }

    // ── Papers checklist ──
    private fun papers(ar: Boolean, uploaded: Boolean): JSONArray {
        // Once everything is uploaded, whatever is not approved is waiting for review.
        fun st(s: String): String = if (uploaded) {
            // With uploaded true, rejected and missing both map to waiting; for example, the
            // driving licence goes from rejected to waiting and its rejection reason is dropped.
            if (s == "approved") "approved" else "waiting"
        } else s

        // Five entries in fixed order, with keys type:1, type:3, type:4, group:1 and type:7; the
        // group entry gets an extra note after paper returns.
        return JSONArray(listOf(
            paper(ar, "type:1", l(ar, "صورة البطاقة", "ID copy"),
                st("approved"), listOf(type("id_copy", l(ar, "صورة البطاقة", "ID copy"),
                    l(ar, "صوّر وش البطاقة وضهرها", "Photograph the ID card, front and back")))),
            paper(ar, "type:3", l(ar, "رخصة القيادة", "Driving licence"),
                st("rejected"), listOf(type("driving_licence", l(ar, "رخصة القيادة", "Driving licence"),
                    l(ar, "صوّر رخصة القيادة", "Photograph the driving licence"))),
                if (!uploaded) l(ar, "الصورة مش واضحة · صوّرها في النور", "The photo is not clear · take it in the light") else null),
            paper(ar, "type:4", l(ar, "رخصة العربية / الموتوسيكل", "Vehicle licence"),
                st("missing"), listOf(type("vehicle_licence", l(ar, "رخصة العربية / الموتوسيكل", "Vehicle licence"),
                    l(ar, "صوّر رخصة العربية أو الموتوسيكل", "Photograph the vehicle licence")))),
            paper(ar, "group:1", l(ar, "إثبات السكن", "Proof of address"), st("missing"), listOf(
                type("utility_bill", l(ar, "إيصال مرافق", "Utility bill"),
                    l(ar, "صوّر إيصال المرافق", "Photograph the utility bill")),
                type("criminal_record", l(ar, "الفيش", "Criminal record"),
                    l(ar, "صوّر الفيش", "Photograph the criminal record"))
            )).put("note", l(ar, "واحد بس كفاية: إيصال مرافق او الفيش",
                               "One is enough: utility bill or criminal record")),
            paper(ar, "type:7", l(ar, "صورة واجهة العمارة", "Building front photo"),
                st("missing"), listOf(type("address_front", l(ar, "صورة واجهة العمارة", "Building front photo"),
                    l(ar, "صوّر واجهة العمارة وانت واقف قدامها",
                       "Photograph the building front, standing in front of it"), true)))
        ))
    }

    // ── base fields shared by every state ──
    private fun base(ar: Boolean, name: String, mobile: String): JSONObject {
        // Four utility kinds, each a key with a localized label; the list is the same in every
        // state.
        val utilTypes = JSONArray(listOf(
            JSONObject().put("key", "gas").put("label", l(ar, "غاز", "Gas")),
            JSONObject().put("key", "water").put("label", l(ar, "مياه", "Water")),
            JSONObject().put("key", "electricity").put("label", l(ar, "كهرباء", "Electricity")),
            JSONObject().put("key", "landline").put("label", l(ar, "تليفون أرضي", "Landline phone"))
        ))
        // Three fixed clock times as HH:mm strings.
        val reminders = JSONObject()
            .put("missing_at", "12:00").put("evening_at", "20:00").put("morning_at", "09:00")
        // applicant id is always 901, whatever name and mobile are passed; now is the wall clock
        // at build time, so two calls give different values.
        return JSONObject()
            .put("applicant", JSONObject().put("id", 901).put("name", name).put("mobile", mobile))
            .put("contact", JSONObject()
                .put("name", l(ar, "مسؤول التعاقدات", "Hiring contact"))
                .put("phone", "01000000000").put("call", "tel:+201000000000")
                .put("whatsapp", "https://wa.me/201000000000"))
            .put("reminders", reminders)
            .put("photo", JSONObject().put("max_px", 1600).put("quality", 80))
            .put("utility_types", utilTypes)
            .put("now", System.currentTimeMillis())
    }

    // ── Demo support tickets with their replies ──
    fun tickets(ar: Boolean): JSONObject {
        // Ticket type ids are fixed and not consecutive: 11, 12, 13 and then 7 for the last entry.
        val types = JSONArray(listOf(
            JSONObject().put("id", 11).put("label", l(ar, "مشكلة في المخزن", "Hub problem")),
            JSONObject().put("id", 12).put("label", l(ar, "عايز أغير العميل", "I want to change the client")),
            JSONObject().put("id", 13).put("label", l(ar, "محتاج شحنات", "I need shipments")),
            JSONObject().put("id", 7).put("label", l(ar, "حاجة تانية", "Other"))
        ))
        // Read once, so both tickets' stamps are counted from the same day.
        val today = LocalDate.now(Reminders.CAIRO)
        // Prints a day as zero-padded day/month/year followed by the given time text.
        fun stamp(d: LocalDate, time: String) =
            "%02d/%02d/%04d %s".format(Locale.ROOT, d.dayOfMonth, d.monthValue, d.year, time)
        // The open ticket is stamped today, with one reply later the same day.
        val t1 = JSONObject().put("id", 31).put("number", "#31")
            .put("type", l(ar, "محتاج شحنات", "I need shipments"))
            .put("text", l(ar, "بقالي يومين مش بيجيلي شحنات كفاية", "I have not had enough shipments for two days"))
            .put("has_photo", false)
            .put("status", "in_progress").put("status_label", l(ar, "جاري الحل", "In progress"))
            .put("opened_at", stamp(today, l(ar, "11:20 ص", "11:20 AM")))
            .put("replies", JSONArray(listOf(
                JSONObject().put("body", l(ar, "كلمنا المخزن، من بكرة هتاخد شحنات أكتر", "We called the hub — from tomorrow you will get more shipments"))
                    .put("at", stamp(today, l(ar, "1:05 م", "1:05 PM")))
            )))
        // The solved ticket was opened three days before today, has no text (JSON null) and no
        // replies.
        val t2 = JSONObject().put("id", 27).put("number", "#27")
            .put("type", l(ar, "مشكلة في المخزن", "Hub problem")).put("text", JSONObject.NULL)
            .put("has_photo", false)
            .put("status", "solved").put("status_label", l(ar, "اتحلت", "Solved"))
            .put("opened_at", stamp(today.minusDays(3), l(ar, "10:00 ص", "10:00 AM")))
            .put("replies", JSONArray())
        // The open ticket is listed before the solved one, which is also the newer one first;
        // can_open is always true here.
        return JSONObject().put("can_open", true).put("types", types)
            .put("tickets", JSONArray(listOf(t1, t2)))
    }

    // Picks the Arabic or the English text.
    private fun l(ar: Boolean, a: String, e: String): String = if (!ar) e else a
}
