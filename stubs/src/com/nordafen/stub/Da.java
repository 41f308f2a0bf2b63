/*
 * Stands in for the app's server (test stub, not shipped): the agent API under /api/da/v1 at
 * northwind.example, plus the photo upload at fernvale.example. Seed agents (mobile, what they show):
 *   01000000001  applicant: interview tomorrow, papers missing/rejected, booking flow waiting
 *   01000000002  working agent with a PIN set (1234): login answers pin_required / pin_wrong
 *   01000000003  working agent that must set a PIN first: login answers pin_setup
 *   01000000004  working agent: work check, monitoring on with notice pending, a ticket, problems
 *   01000000005  supervisor: supervisor tab + /supervisor rows (page PIN to be set), team numbers
 *   01000000006  working agent with loans (form) and my numbers
 *   01000000007  registered applicant with an open self booking (step place; offers, days, a full window)
 *   01000000008  working agent with loans asked by pay code, wallet and amount (no form)
 *   01000000009  applicant with every paper approved: home asks for the home location
 * Everyone sees the announcements (one important), referrals and a chat history.
 * Replies come from this state; requests change it. 401 {"error":"unauthenticated"} for a missing or
 * unknown token, {"error":"signed_in_elsewhere"} after the same mobile signed in on another device,
 * 422 {"message","errors":{field:[msg]}} for invalid input, 426 when UpdateHost's min build is above
 * the app's (User-Agent) build. Texts follow X-Locale (ar, the default, or en).
 */
package com.nordafen.stub;

import com.nordafen.stub.StubServer.Fail;
import com.nordafen.stub.StubServer.Reply;
import com.nordafen.stub.StubServer.Req;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Da {
    static final ZoneId CAIRO = ZoneId.of("Africa/Cairo");
    /** The language of the request being answered (all requests run under one lock). */
    static boolean ar = true;

    static String t(String a, String e) { return ar ? a : e; }

    // ── State ──────────────────────────────────────────────────────────────

    static final class Paper {
        final String key, labelAr, labelEn;
        final String[] types;
        String status, reason;
        Paper(String key, String labelAr, String labelEn, String status, String... types) {
            this.key = key; this.labelAr = labelAr; this.labelEn = labelEn; this.status = status; this.types = types;
        }
        boolean needsUpload() { return status.equals("missing") || status.equals("rejected"); }
        String label() { return t(labelAr, labelEn); }
    }

    static final class Lead {
        final long id;
        final String name, mobile;
        String state; // interview, to_confirm, signed, no_show, refused, not_signed, confirmed
        String reason;
        boolean licence, contract;
        Lead(long id, String name, String mobile, String state, boolean licence) {
            this.id = id; this.name = name; this.mobile = mobile; this.state = state; this.licence = licence;
        }
    }

    static final class Agent {
        String mobile, name, kind; // applicant, registered, agent, supervisor
        String pin, supPin, device;
        boolean mustSetPin;
        List<Paper> papers = new ArrayList<>();
        String ivDate, ivWindow;
        boolean flowConfirmed;
        Map<String, String> workAnswers = new LinkedHashMap<>();
        boolean monitoringOn, noticePending;
        boolean homeNeeded, homeSent, homeLater;
        String homeSentAt;
        List<Map<String, Object>> tickets = new ArrayList<>(), friends = new ArrayList<>(), loans = new ArrayList<>();
        boolean loansOn, numbersOn, loansForm = true;
        Map<String, String> booking; // open self booking: step, governorate, area, vehicle_type, ...
        List<Lead> leads = new ArrayList<>();
        Set<Long> annRead = new HashSet<>();
        List<Map<String, Object>> problems = new ArrayList<>(), nameFixes = new ArrayList<>();
        int points;
        List<Chat.Msg> chat = new ArrayList<>();
        long readUpTo;
        Set<String> keys = new HashSet<>(); // request keys already applied
    }

    static final class Session { String mobile, device; boolean elsewhere, supUnlocked; long supUsedAt; }

    static final Map<String, Agent> AGENTS = new LinkedHashMap<>();
    static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    static final List<Map<String, Object>> WORKING = new ArrayList<>();
    static final Map<String, Integer> BOOKED = new LinkedHashMap<>(); // date|window -> booked count
    static long nextId = 1000;

    static void seed() {
        LocalDate today = LocalDate.now(CAIRO);
        Agent a = agent("01000000001", "عمر طارق فوزي", "applicant");
        a.papers = papers();
        a.ivDate = today.plusDays(1).toString();
        a.ivWindow = "midday";
        agent("01000000002", "يوسف هاني فتحي", "agent").pin = "1234";
        agent("01000000003", "مصطفى كمال", "agent").mustSetPin = true;
        Agent w = agent("01000000004", "شريف رمزي", "agent");
        w.monitoringOn = true; w.noticePending = true;
        w.tickets.add(Json.obj("id", 31L, "number", "#31", "type_id", 13L, "text", "بقالي يومين مش بيجيلي شحنات كفاية",
            "has_photo", false, "status", "in_progress", "opened", today.toString() + " 11:20",
            "replies", Json.arr(Json.obj("body", "كلمنا المخزن، من بكرة هتاخد شحنات أكتر", "at", today + " 13:05"))));
        Agent s = agent("01000000005", "هالة سمير", "supervisor");
        s.numbersOn = true;
        s.leads.add(new Lead(501, "محمود علي", "01000000501", "interview", false));
        s.leads.add(new Lead(502, "حسن سعيد", "01000000502", "interview", true));
        s.leads.add(new Lead(503, "أحمد نبيل", "01000000503", "to_confirm", true));
        Agent l = agent("01000000006", "كريم عادل", "agent");
        l.loansOn = true; l.numbersOn = true;
        l.loans.add(Json.obj("id", 61L, "state", "paid", "asked", 1500L, "approved", 1000L,
            "date", today.minusDays(40).toString(), "reason", null, "paid_on", today.minusDays(38).toString(), "transfer_ref", "TR-6101"));
        Agent p = agent("01000000008", "نادر سامي", "agent");
        p.loansOn = true; p.loansForm = false;
        Agent b = agent("01000000007", "سمر فؤاد", "registered");
        b.papers = papers();
        b.booking = new LinkedHashMap<>(Map.of("step", "place"));
        Agent h = agent("01000000009", "طارق منير", "applicant");
        h.papers = papers();
        for (Paper x : h.papers) x.status = "approved";
        h.ivDate = today.plusDays(1).toString();
        h.ivWindow = "morning";
        // One window of the first bookable day is already full.
        BOOKED.put(days().get(0) + "|midday", 2);
        for (Agent x : AGENTS.values()) {
            x.friends.add(Json.obj("name", "حازم فريد", "status", "working", "since", today.minusDays(20).toString(), "state", "ready", "amount", 200L));
            x.friends.add(Json.obj("name", "نادر سامي", "status", "applied", "since", today.minusDays(2).toString(), "state", null, "amount", null));
            Chat.seed(x);
        }
    }

    private static Agent agent(String mobile, String name, String kind) {
        Agent a = new Agent();
        a.mobile = mobile; a.name = name; a.kind = kind;
        AGENTS.put(mobile, a);
        return a;
    }

    private static List<Paper> papers() {
        List<Paper> ps = new ArrayList<>();
        ps.add(new Paper("type:1", "صورة البطاقة", "ID copy", "approved", "id_copy"));
        Paper lic = new Paper("type:3", "رخصة القيادة", "Driving licence", "rejected", "driving_licence");
        lic.reason = "unclear";
        ps.add(lic);
        ps.add(new Paper("type:4", "رخصة العربية / الموتوسيكل", "Vehicle licence", "missing", "vehicle_licence"));
        ps.add(new Paper("group:1", "إثبات السكن", "Proof of address", "missing", "utility_bill", "criminal_record"));
        ps.add(new Paper("type:7", "صورة واجهة العمارة", "Building front photo", "missing", "address_front"));
        return ps;
    }

    static final String[][] TYPES = {
        {"id_copy", "صورة البطاقة", "ID copy", "صوّر وش البطاقة وضهرها", "Photograph the ID card, front and back"},
        {"driving_licence", "رخصة القيادة", "Driving licence", "صوّر رخصة القيادة", "Photograph the driving licence"},
        {"vehicle_licence", "رخصة العربية / الموتوسيكل", "Vehicle licence", "صوّر رخصة العربية أو الموتوسيكل", "Photograph the vehicle licence"},
        {"utility_bill", "إيصال مرافق", "Utility bill", "صوّر إيصال المرافق", "Photograph the utility bill"},
        {"criminal_record", "الفيش", "Criminal record", "صوّر الفيش", "Photograph the criminal record"},
        {"address_front", "صورة واجهة العمارة", "Building front photo", "صوّر واجهة العمارة وانت واقف قدامها", "Photograph the building front, standing in front of it"},
    };
    static final String[][] UTILITIES = {{"gas", "غاز", "Gas"}, {"water", "مياه", "Water"},
        {"electricity", "كهرباء", "Electricity"}, {"landline", "تليفون أرضي", "Landline phone"}};
    // Alexandria has no self-booking need (NEEDS), so a booking there shows no offers and asks for interest.
    static final String[][] GOVS = {{"cairo", "القاهرة", "Cairo"}, {"giza", "الجيزة", "Giza"}, {"alex", "الإسكندرية", "Alexandria"}};
    static final String[][] CITIES = {{"cairo", "maadi", "المعادي", "Maadi"}, {"cairo", "nasr_city", "مدينة نصر", "Nasr City"},
        {"giza", "dokki", "الدقي", "Dokki"}, {"giza", "haram", "الهرم", "Haram"}, {"alex", "smouha", "سموحة", "Smouha"}};
    static final String[][] VEHICLES = {{"motorcycle", "موتوسيكل", "Motorcycle"}, {"car", "عربية", "Car"}, {"other", "أخرى", "Other"}};
    static final String[][] CLIENTS = {{"noon", "قمر", "Qamar"}, {"sahm", "سهم", "Sahm"}, {"any", "أي شركة", "Any company"}};
    static final String[][] TICKET_TYPES = {{"11", "مشكلة في المخزن", "Hub problem"}, {"12", "عايز أغير العميل", "I want to change the client"},
        {"13", "محتاج شحنات", "I need shipments"}, {"7", "حاجة تانية", "Other"}};
    static final String[][] PROBLEM_TYPES = {{"1", "المخزن مش بيديني شحنات", "The hub gives me no shipments"},
        {"2", "مشكلة في التطبيق", "A problem with the app"}, {"3", "مشكلة في المرتب", "A salary problem"}};
    static final String[][] WINDOWS = {{"morning", "صباحًا (9–12)", "Morning (9–12)"}, {"midday", "الظهر (12–4)", "Midday (12–4)"},
        {"evening", "بالليل (4–8)", "Evening (4–8)"}};
    static final String[][] NOT_SIGNED = {{"no_papers", "ورقه مش كامل", "Papers not complete"}, {"changed_mind", "غيّر رأيه", "Changed his mind"},
        {"other", "سبب تاني", "Another reason"}};
    static final String[][] REFUSED = {{"not_fit", "مش مناسب للشغل", "Not fit for the job"}, {"no_vehicle", "معهوش وسيلة توصيل", "Has no vehicle"},
        {"other", "سبب تاني", "Another reason"}};
    // Self-booking needs: id, governorate, area, client, hub (ar, en), vehicle, fixed pay per day
    static final Object[][] NEEDS = {{71L, "cairo", "maadi", "fleetco", "مخزن المعادي", "Maadi hub", "car", 300L},
        {72L, "cairo", "nasr_city", "noon", "مخزن مدينة نصر", "Nasr City hub", "motorcycle", 250L},
        {73L, "giza", "dokki", "sahm", "مخزن الدقي", "Dokki hub", "motorcycle", 260L}};
    static final Object[][] ANNOUNCEMENTS = {
        {1L, false, "مواعيد العيد", "Eid hours", "المخازن هتشتغل من 10 الصبح لـ 6 المغرب أيام العيد.", "Hubs work from 10 AM to 6 PM during Eid."},
        {2L, true, "قاعدة أمان جديدة", "New safety rule", "لازم تلبس الخوذة طول الشغل، وإلا الشغل هيتوقف.", "Wear your helmet all through work, or work stops."}};

    static List<Object> choices(String[][] rows) {
        List<Object> l = new ArrayList<>();
        for (String[] r : rows) l.add(Json.obj("key", r[0], "label", t(r[r.length - 2], r[r.length - 1])));
        return l;
    }

    static String label(String[][] rows, String key) {
        for (String[] r : rows) if (r[0].equals(key)) return t(r[r.length - 2], r[r.length - 1]);
        return null;
    }

    static List<Object> governorates() {
        List<Object> l = new ArrayList<>();
        for (String[] g : GOVS) {
            List<Object> cities = new ArrayList<>();
            for (String[] c : CITIES) if (c[0].equals(g[0])) cities.add(Json.obj("key", c[1], "label", t(c[2], c[3])));
            l.add(Json.obj("key", g[0], "label", t(g[1], g[2]), "cities", cities));
        }
        return l;
    }

    static String stamp(LocalDate d, String hhmm) {
        LocalTime tm = LocalTime.parse(hhmm);
        int h = tm.getHour() % 12 == 0 ? 12 : tm.getHour() % 12;
        String ap = tm.getHour() < 12 ? t("ص", "AM") : t("م", "PM");
        return String.format(Locale.ROOT, "%02d/%02d/%04d %d:%02d %s", d.getDayOfMonth(), d.getMonthValue(), d.getYear(), h, tm.getMinute(), ap);
    }

    static String stamp(String isoDateTime) { // "2026-12-16 11:20"
        String[] p = isoDateTime.split(" ");
        return stamp(LocalDate.parse(p[0]), p.length > 1 ? p[1] : "00:00");
    }

    static String nowStamp() { return LocalDate.now(CAIRO) + " " + LocalTime.now(CAIRO).withSecond(0).withNano(0); }

    static String dmy(LocalDate d) { return String.format(Locale.ROOT, "%02d/%02d/%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear()); }

    static String dayName(LocalDate d) { return d.getDayOfWeek().getDisplayName(TextStyle.FULL, ar ? Locale.forLanguageTag("ar-EG") : Locale.ENGLISH); }

    static boolean mobileOk(String m) { return m.matches("01\\d{9}"); }

    // ── Home ───────────────────────────────────────────────────────────────

    static Map<String, Object> home(Agent a) {
        LocalDate today = LocalDate.now(CAIRO);
        boolean working = a.kind.equals("agent") || a.kind.equals("supervisor");
        Map<String, Object> h = Json.obj(
            "applicant", Json.obj("id", (long) a.mobile.hashCode() & 0xffff, "name", a.name, "mobile", a.mobile),
            "contact", Json.obj("name", t("مسؤول التعاقدات", "Hiring contact"), "phone", "01000000000",
                "call", "tel:+201000000000", "whatsapp", "https://wa.me/201000000000"),
            "reminders", Json.obj("missing_at", "12:00", "evening_at", "20:00", "morning_at", "09:00"),
            "photo", Json.obj("max_px", 1600L, "quality", 80L),
            "utility_types", choices(UTILITIES),
            "now", System.currentTimeMillis(),
            "agent", working, "current_da", working);
        List<Object> papers = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        int toUpload = 0;
        for (Paper p : a.papers) {
            List<Object> types = new ArrayList<>();
            for (String k : p.types) for (String[] ty : TYPES) if (ty[0].equals(k))
                types.add(Json.obj("key", k, "label", t(ty[1], ty[2]), "instruction", t(ty[3], ty[4]),
                    "gallery", false, "location", k.equals("address_front"), "kind", k.equals("utility_bill")));
            String st = p.status;
            papers.add(Json.obj("key", p.key, "label", p.label(), "required", true, "status", st,
                "status_label", st.equals("approved") ? t("اتقبل", "Approved") : st.equals("waiting") ? t("اتبعت ومستني المراجعة", "Sent, waiting for review")
                    : st.equals("rejected") ? t("اترفض", "Rejected") : t("ناقص", "Missing"),
                "reason", p.reason == null ? null : t("الصورة مش واضحة · صوّرها في النور", "The photo is not clear · take it in the light"),
                "needs_upload", p.needsUpload(), "types", types,
                "note", p.types.length > 1 ? t("واحد بس كفاية: إيصال مرافق او الفيش", "One is enough: utility bill or criminal record") : null));
            if (p.needsUpload()) { toUpload++; missing.add(p.label()); }
        }
        h.put("papers", papers);
        h.put("to_upload", (long) toUpload);
        h.put("all_uploaded", toUpload == 0);
        h.put("tickets", Json.obj("can_open", working, "open", a.tickets.stream().filter(x -> !"solved".equals(x.get("status"))).count()));
        h.put("chat", Json.obj("on", true, "unread", (long) Chat.unread(a)));
        h.put("referral", Json.obj("can", true, "button", t("رشّح صاحبك", "Refer a friend")));
        h.put("name_fix", Json.obj("open", a.nameFixes.stream().anyMatch(x -> "open".equals(x.get("status"))),
            "labels", Json.obj("title", t("تصحيح الاسم", "Name correction"))));
        List<Object> anns = new ArrayList<>();
        for (Object[] n : ANNOUNCEMENTS) if (!a.annRead.contains((Long) n[0]))
            anns.add(Json.obj("id", n[0], "important", n[1], "title", t((String) n[2], (String) n[3]), "body", t((String) n[4], (String) n[5])));
        h.put("announcements", anns);
        h.put("announcement_labels", Json.obj("got_it", t("تمام", "Got it"), "later", t("بعدين", "Later"), "important", t("مهم", "Important")));
        if (a.ivDate != null) {
            LocalDate d = LocalDate.parse(a.ivDate);
            boolean open = toUpload == 0;
            Map<String, Object> office = Json.obj("name", t("مكتب المعادي — المناديب", "Maadi office — Agents"),
                "address", open ? t("١٤ شارع النخيل، المعادي — مدخل ٢", "14 Palm St., Maadi — entrance 2") : null,
                "map_link", open ? "https://maps.google.com/?q=29.96,31.24" : null, "locked", !open,
                "locked_text", open ? null : t("ارفع ورقك كله في التطبيق وهيوصلك عنوان المقابلة على طول",
                    "Upload all your papers in the app and you will get the interview address right away"), "kind", "office");
            int startHour = a.ivWindow.equals("morning") ? 9 : a.ivWindow.equals("midday") ? 12 : 16;
            h.put("interview", Json.obj("date", a.ivDate, "date_label", dmy(d), "day_name", dayName(d), "window", a.ivWindow,
                "window_label", label(WINDOWS, a.ivWindow),
                "starts_at", d.atTime(startHour, 0).atZone(CAIRO).toInstant().toEpochMilli(), "office", office, "location_sent_at", null));
            h.put("deadline", Json.obj("ms", today.atTime(23, 59).atZone(CAIRO).toInstant().toEpochMilli(), "label", stamp(today, "23:59")));
            h.put("booking_flow", Json.obj("waiting", !a.flowConfirmed, "confirmed", a.flowConfirmed, "can_continue", toUpload == 0,
                "missing", missing, "where", a.flowConfirmed ? Json.arr(t("مكتب المعادي — المناديب", "Maadi office — Agents"),
                    t("١٤ شارع النخيل، المعادي — مدخل ٢", "14 Palm St., Maadi — entrance 2")) : Json.arr()));
            a.homeNeeded = toUpload == 0;
        }
        if (!working) {
            h.put("home_location", Json.obj("needed", a.homeNeeded && !a.homeSent, "sent", a.homeSent, "sent_at", a.homeSentAt,
                "later", a.homeLater, "remind_at", "20:00"));
            h.put("waiting_date", a.ivDate == null);
        }
        if (a.booking != null) {
            String step = a.booking.get("step");
            h.put("self_booking", Json.obj("step", step, "title", t("احجز ميعاد مقابلتك", "Book your interview"),
                "text", step.equals("place") ? t("اختار مكانك ووسيلة التوصيل", "Choose your place and vehicle")
                    : step.equals("offers") ? t("اختار الشغلانة اللي تناسبك", "Pick the job that suits you") : t("اختار يوم وميعاد", "Pick a day and a time")));
        }
        if (working) {
            List<Object> week = Json.arr(0L, 1L, 2L, 3L, 4L, 5L, 6L);
            h.put("hub", Json.obj("name", t("مخزن المعادي", "Maadi hub"), "company", t("سهم", "Sahm"),
                "address", t("شارع ٩، المعادي", "9 Street, Maadi"), "map_link", "https://maps.google.com/?q=29.96,31.25"));
            h.put("work_check", Json.obj("time", "00:00", "close", "23:59", "days", week, "day", today.toString(), "answer", a.workAnswers.get(today.toString())));
            h.put("monitoring", Json.obj("on", a.monitoringOn, "notice_pending", a.monitoringOn && a.noticePending,
                "start", "10:00", "end", "22:00", "interval_minutes", 5L, "days", week));
            h.put("working", Json.obj("title", t("مندوب شغال مع نورس", "Working with Nawras"),
                "text", t("من هنا تكلّم مسؤول الدعم بتاعك، وتقول اشتغلت النهارده ولا لأ، وتبلّغ عن أي مشكلة.",
                    "From here you call your Support Rep, say whether you worked today, and report any problem."),
                "salary", Json.obj("title", t("صفحة المرتب — قريب", "Salary page — soon"), "text", t("قريب هتقدر تشوف مرتبك من هنا", "Soon you will see your salary here")),
                "rep", Json.obj("name", t("سلمى خدمة المناديب", "Salma from DA support"), "phone", "01000000070",
                    "call", "tel:+201000000070", "whatsapp", "https://wa.me/201000000070"),
                "name_check", true));
            h.put("problem", problem(a));
        }
        if (a.kind.equals("supervisor")) {
            long waiting = a.leads.stream().filter(x -> x.state.equals("interview") || x.state.equals("to_confirm")).count();
            h.put("supervisor", Json.obj("on", true, "tab", t("مشرف", "Supervisor"), "waiting", waiting));
        }
        if (a.numbersOn) h.put("numbers", Json.obj("on", true, "title", t("أرقامي", "My numbers"), "mine", true, "supervisor", a.kind.equals("supervisor")));
        if (a.loansOn) {
            Map<String, Object> info = loansInfo(a);
            h.put("loans", Json.obj("can", info.get("can"), "blocked", info.get("blocked_text"), "button", t("اطلب سلفة", "Ask for a loan")));
        }
        return h;
    }

    static Map<String, Object> problem(Agent a) {
        Map<String, Object> cur = null;
        if (!a.problems.isEmpty()) {
            Map<String, Object> p = a.problems.get(a.problems.size() - 1);
            boolean answered = Boolean.TRUE.equals(p.get("answer"));
            cur = Json.obj("id", p.get("id"), "type", p.get("type"), "type_label", label(PROBLEM_TYPES, String.valueOf(p.get("type"))),
                "note", p.get("note"), "status", answered ? "answered" : "open",
                "status_label", answered ? t("اترد عليها", "Answered") : t("مستنية الرد", "Waiting for an answer"),
                "answer", answered ? t("كلمنا المخزن وهيتحل النهارده. لو فضلت المشكلة كلمنا.", "We called the hub; it is solved today. Call us if it goes on.") : null,
                "at", stamp((String) p.get("at")));
        }
        return Json.obj("title", t("عندك مشكلة؟", "Have a problem?"), "types", choices(PROBLEM_TYPES), "current", cur);
    }

    // ── Dispatch ───────────────────────────────────────────────────────────

    static Agent auth(Req q) {
        String h = q.header("Authorization");
        String tok = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        Session s = SESSIONS.get(tok);
        if (s == null) throw new Fail(Reply.json(401, Json.obj("error", "unauthenticated",
            "message", t("لازم تسجّل دخول تاني", "Please sign in again"))));
        if (s.elsewhere) throw new Fail(Reply.json(401, Json.obj("error", "signed_in_elsewhere",
            "message", t("دخلت بالرقم ده من موبايل تاني، فخرجناك من هنا.", "You signed in with this number on another phone, so you were signed out here."))));
        return AGENTS.get(s.mobile);
    }

    static Session session(Req q) {
        String h = q.header("Authorization");
        return SESSIONS.get(h == null ? "" : h.replaceFirst("^Bearer ", "").trim());
    }

    private static final Pattern NUM = Pattern.compile("/(\\d+)");

    static Reply handle(Req q) {
        ar = q.ar;
        String ua = q.header("User-Agent");
        Matcher bm = Pattern.compile("/\\d+\\.\\d+\\.(\\d+)").matcher(ua == null ? "" : ua);
        if (bm.find() && Integer.parseInt(bm.group(1)) < UpdateHost.minBuild)
            return Reply.json(426, Json.obj("error", "update_required", "message", t("لازم تحدّث التطبيق", "Please update the app")));
        String p = q.path.substring("/api/da/v1".length());
        String m = q.method;
        if (m.equals("POST") && p.equals("/login")) return login(q);
        if (m.equals("GET") && p.equals("/apply-form")) return Reply.json(200, applyForm());
        if (m.equals("POST") && p.equals("/register")) return register(q);
        if (m.equals("GET") && p.equals("/working-form")) return Reply.json(200, Json.obj("clients", choices(CLIENTS), "labels", Json.obj(
            "title", t("أنا شغال معاكم", "I already work with you"), "name", t("الاسم", "Name"), "phone", t("رقم الموبايل", "Mobile number"),
            "client", t("بتشتغل مع مين؟", "Who do you work with?"), "hub", t("المخزن", "Hub"), "submit", t("ابعت", "Send"))));
        if (m.equals("POST") && p.equals("/working")) return workingRequest(q);
        Agent a = auth(q);
        Matcher n = NUM.matcher(p);
        long id = n.find() ? Long.parseLong(n.group(1)) : -1;
        switch (m + " " + p.replaceAll("/\\d+", "/{id}")) {
            case "GET /me": answerProblems(a); return Reply.json(200, home(a));
            case "POST /logout": SESSIONS.remove(q.header("Authorization").substring(7).trim()); return Reply.json(200, Json.obj("ok", true));
            case "POST /interview/continue": return interviewContinue(a);
            case "GET /self-booking/place": return Reply.json(200, placeForm(a));
            case "POST /self-booking/place": return savePlace(q, a);
            case "GET /self-booking/offers": return Reply.json(200, offers(a));
            case "POST /self-booking/offer": return pickOffer(q, a);
            case "POST /self-booking/interest": return interest(a);
            case "GET /self-booking/days": return Reply.json(200, bookDays(a));
            case "POST /self-booking/book": return book(q, a);
            case "POST /name": return name(q, a);
            case "POST /work-day": return workDay(q, a);
            case "GET /tickets": return Reply.json(200, tickets(a));
            case "POST /tickets": return openTicket(q, a);
            case "POST /home-location": return homeLocation(q, a);
            case "POST /home-location/later": a.homeLater = true; return withHome(a, t("هنفكرك الساعة 8 بالليل", "We will remind you at 8 PM"));
            case "POST /locations": return locations(q, a);
            case "POST /monitoring/notice": a.noticePending = false; return withHome(a, t("شكرًا، اتسجلت موافقتك", "Thanks, your consent is saved"));
            case "POST /problem": return problemReport(q, a);
            case "GET /referrals": return Reply.json(200, referrals(a));
            case "POST /referrals": return refer(q, a);
            case "GET /loans": return Reply.json(200, loansInfo(a));
            case "POST /loans": return askLoan(q, a);
            case "GET /numbers": return numbers(q, a);
            case "POST /announcements/{id}/read": return announcementRead(id, a);
            case "POST /name-fix": return nameFix(q, a);
            case "POST /photos": return photo(q, a);
            default:
                if (p.startsWith("/supervisor")) return Supervisor.handle(q, a, p, id);
        }
        return Reply.json(404, Json.obj("message", t("مش موجود", "Not found")));
    }

    static Reply withHome(Agent a, String message) {
        Map<String, Object> h = home(a);
        h.put("message", message);
        h.put("home", home(a));
        return Reply.json(200, h);
    }

    // ── Sign-in and sign-up ────────────────────────────────────────────────

    static Reply login(Req q) {
        String mobile = Pin.clean(q.str("mobile"));
        String device = q.str("device");
        if (!mobileOk(mobile)) throw StubServer.invalid("mobile", t("رقم الموبايل لازم يكون 11 رقم ويبدأ بـ 01", "The mobile number must be 11 digits starting with 01"));
        Agent a = AGENTS.get(mobile);
        if (a == null) return Reply.json(404, Json.obj("error", "not_registered", "register", true,
            "message", t("الرقم ده مش متسجل عندنا. سجّل الأول.", "This number is not registered. Register first.")));
        Map<String, Object> contact = Json.obj("name", t("مسؤول التعاقدات", "Hiring contact"), "phone", "01000000000",
            "call", "tel:+201000000000", "whatsapp", "https://wa.me/201000000000");
        String pin = Pin.clean(q.str("pin")), confirm = Pin.clean(q.str("pin_confirm"));
        if (a.mustSetPin) {
            if (pin.isEmpty()) return Reply.json(403, Json.obj("error", "pin_setup", "contact", contact,
                "message", t("اختار رقم سري من 4 أرقام", "Choose a 4-digit PIN")));
            if (!pin.matches("\\d{4}")) throw StubServer.invalid("pin", t("الرقم السري 4 أرقام", "The PIN is 4 digits"));
            if (!pin.equals(confirm)) throw StubServer.invalid("pin_confirm", t("الرقمين مش زي بعض", "The two PINs do not match"));
            a.pin = pin;
            a.mustSetPin = false;
        } else if (a.pin != null) {
            if (pin.isEmpty()) return Reply.json(403, Json.obj("error", "pin_required", "contact", contact,
                "message", t("اكتب الرقم السري", "Enter your PIN")));
            if (!pin.equals(a.pin)) return Reply.json(403, Json.obj("error", "pin_wrong", "contact", contact,
                "message", t("الرقم السري غلط", "Wrong PIN")));
        }
        String token = signIn(a, device);
        Map<String, Object> h = home(a);
        h.put("token", token);
        return Reply.json(200, h);
    }

    static String signIn(Agent a, String device) {
        // Older sessions of this mobile end; on another device they answer signed_in_elsewhere.
        for (Session s : SESSIONS.values()) if (s.mobile.equals(a.mobile) && !s.elsewhere) s.elsewhere = true;
        SESSIONS.values().removeIf(s -> s.mobile.equals(a.mobile) && s.elsewhere && device.equals(s.device));
        Session s = new Session();
        s.mobile = a.mobile;
        s.device = device;
        String token = "tok-" + UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(token, s);
        a.device = device;
        return token;
    }

    static Map<String, Object> applyForm() {
        return Json.obj("request_key", UUID.randomUUID().toString(),
            "rows", Json.arr("contact_name", "phone", "place", "client", "vehicle_type"),
            "required", Json.obj("contact_name", false, "governorate", false, "area", false, "client", true, "vehicle_type", false, "phone", true, "consent", true),
            "governorates", governorates(), "clients", choices(CLIENTS), "vehicles", choices(VEHICLES), "vehicle_other", "other",
            "labels", Json.obj("title", t("سجّل في نورس", "Register with Nawras"),
                "intro", t("املا البيانات دي وابعت — وبعدها ترفع صور ورقك.", "Fill this in and send — then upload photos of your papers."),
                "contact_name", t("الاسم", "Name"), "phone", t("رقم الموبايل", "Mobile number"), "governorate", t("المحافظة", "Governorate"),
                "area", t("المدينة", "City"), "client", t("عايز تشتغل مع مين؟", "Who do you want to work with?"),
                "vehicle_type", t("وسيلة التوصيل", "Vehicle"), "vehicle_other", t("اكتب وسيلة التوصيل", "Type the vehicle"),
                "choose", t("اختار", "Choose"), "consent", t("موافق إن نورس تكلمني على الموبايل والواتساب بخصوص الشغل.",
                    "I agree that Nawras may call me and WhatsApp me about the job."),
                "privacy", t("الخصوصية", "Privacy"), "submit", t("ابعت وسجّل", "Send and register")));
    }

    static void place(Req q, boolean needVehicle) {
        String gov = q.str("governorate"), area = q.str("area"), veh = q.str("vehicle_type");
        if (!gov.isEmpty() && label(GOVS, gov) == null) throw StubServer.invalid("governorate", t("اختار محافظة من القائمة", "Choose a governorate from the list"));
        if (!area.isEmpty()) {
            boolean found = false;
            for (String[] c : CITIES) found |= c[0].equals(gov) && c[1].equals(area);
            if (!found) throw StubServer.invalid("area", t("المدينة مش في المحافظة دي", "The city is not in that governorate"));
        }
        if (needVehicle && veh.isEmpty()) throw StubServer.invalid("vehicle_type", t("اختار وسيلة التوصيل", "Choose the vehicle"));
        if (!veh.isEmpty() && label(VEHICLES, veh) == null) throw StubServer.invalid("vehicle_type", t("اختار وسيلة من القائمة", "Choose a vehicle from the list"));
        if (veh.equals("other") && q.str("vehicle_other").isEmpty()) throw StubServer.invalid("vehicle_other", t("اكتب وسيلة التوصيل", "Type the vehicle"));
    }

    static Reply register(Req q) {
        String phone = Pin.clean(q.str("phone"));
        if (!mobileOk(phone)) throw StubServer.invalid("phone", t("رقم الموبايل لازم يكون 11 رقم ويبدأ بـ 01", "The mobile number must be 11 digits starting with 01"));
        if (q.str("client").isEmpty() || label(CLIENTS, q.str("client")) == null) throw StubServer.invalid("client", t("اختار الشركة", "Choose the company"));
        place(q, false);
        String consent = q.str("consent");
        if (!(consent.equals("1") || consent.equals("true") || consent.equals("yes"))) throw StubServer.invalid("consent", t("لازم توافق الأول", "You need to agree first"));
        Agent a = AGENTS.get(phone);
        // Only a repeat of the same sign-up (same request_key) may answer for a known mobile.
        if (a != null && (!q.has("request_key") || a.booking == null || !q.str("request_key").equals(a.booking.get("request_key"))))
            throw StubServer.invalid("phone", t("الرقم ده متسجل قبل كده، سجّل دخول", "This number is already registered; sign in"));
        if (a == null) {
            a = agent(phone, q.has("contact_name") ? q.str("contact_name") : null, "registered");
            a.papers = papers();
            for (Paper p : a.papers) { p.status = "missing"; p.reason = null; }
            a.booking = new LinkedHashMap<>(Map.of("step", "place", "request_key", q.str("request_key")));
            for (String k : new String[] {"governorate", "area", "vehicle_type", "vehicle_other"}) if (q.has(k)) a.booking.put(k, q.str(k));
            Chat.seed(a);
        }
        Map<String, Object> h = home(a);
        h.put("token", signIn(a, q.str("device")));
        h.put("message", t("اتسجلت بنجاح", "You are registered"));
        return Reply.json(200, h);
    }

    static Reply workingRequest(Req q) {
        String phone = Pin.clean(q.str("phone"));
        if (q.str("name").length() < 3) throw StubServer.invalid("name", t("اكتب اسمك", "Type your name"));
        if (!mobileOk(phone)) throw StubServer.invalid("phone", t("رقم الموبايل لازم يكون 11 رقم ويبدأ بـ 01", "The mobile number must be 11 digits starting with 01"));
        if (label(CLIENTS, q.str("client")) == null) throw StubServer.invalid("client", t("اختار الشركة", "Choose the company"));
        for (Map<String, Object> w : WORKING) if (phone.equals(w.get("phone")))
            throw StubServer.invalid("phone", t("طلبك وصلنا قبل كده، هنكلمك", "We already have your request; we will call you"));
        WORKING.add(Json.obj("name", q.str("name"), "phone", phone, "client", q.str("client"), "hub", q.str("hub")));
        return Reply.json(200, Json.obj("ok", true, "message", t("وصلنا طلبك، وهنكلمك قريب", "We got your request and will call you soon")));
    }

    // ── Home actions ───────────────────────────────────────────────────────

    static Reply interviewContinue(Agent a) {
        if (a.ivDate == null) throw StubServer.invalid("interview", t("مفيش مقابلة محجوزة", "No interview is booked"));
        for (Paper p : a.papers) if (p.needsUpload())
            throw StubServer.invalid("papers", t("لسه فيه ورق ناقص: ", "Papers still missing: ") + p.label());
        a.flowConfirmed = true;
        return withHome(a, t("تمام، مقابلتك متأكدة", "Done, your interview is confirmed"));
    }

    static Reply name(Req q, Agent a) {
        String n = q.str("name");
        if (n.split("\\s+").length < 2) throw StubServer.invalid("name", t("اكتب اسمك كامل (اسمين على الأقل)", "Type your full name (at least two names)"));
        a.name = n;
        return withHome(a, t("اتحفظ الاسم", "Name saved"));
    }

    static Reply workDay(Req q, Agent a) {
        String ans = q.str("answer");
        if (!ans.equals("yes") && !ans.equals("no")) throw StubServer.invalid("answer", t("اختار أيوه أو لأ", "Choose yes or no"));
        if (!a.kind.equals("agent") && !a.kind.equals("supervisor")) throw StubServer.invalid("answer", t("السؤال ده للمناديب الشغالين بس", "This question is for working agents only"));
        a.workAnswers.put(LocalDate.now(CAIRO).toString(), ans);
        return withHome(a, ans.equals("yes") ? t("عاش! اتسجل إنك اشتغلت النهارده", "Great! Today is recorded as worked") : t("اتسجل إنك مشتغلتش النهارده", "Recorded: you did not work today"));
    }

    static Reply homeLocation(Req q, Agent a) {
        double lat, lng;
        try { lat = Double.parseDouble(q.str("lat")); lng = Double.parseDouble(q.str("lng")); }
        catch (NumberFormatException e) { throw StubServer.invalid("lat", t("المكان مش مظبوط", "The location is not valid")); }
        if (lat < 22 || lat > 32 || lng < 24 || lng > 37) throw StubServer.invalid("lat", t("المكان ده برا مصر", "That place is outside Egypt"));
        a.homeSent = true;
        a.homeLater = false;
        a.homeSentAt = stamp(nowStamp());
        return withHome(a, t("وصلنا مكان بيتك، شكرًا", "We got your home location, thanks"));
    }

    static Reply locations(Req q, Agent a) {
        Object pts = q.json.get("points");
        if (!(pts instanceof List)) throw StubServer.invalid("points", "points");
        a.points += ((List<?>) pts).size();
        return Reply.json(200, Json.obj("ok", true, "saved", (long) ((List<?>) pts).size(), "total", (long) a.points));
    }

    static Reply announcementRead(long id, Agent a) {
        for (Object[] n : ANNOUNCEMENTS) if ((Long) n[0] == id) {
            a.annRead.add(id);
            return withHome(a, null);
        }
        return Reply.json(404, Json.obj("message", t("الإعلان مش موجود", "No such announcement")));
    }

    /** A sent problem is answered by the time the agent next loads home. */
    static void answerProblems(Agent a) {
        for (Map<String, Object> p : a.problems) p.put("answer", true);
    }

    static Reply problemReport(Req q, Agent a) {
        if (label(PROBLEM_TYPES, q.str("type")) == null) throw StubServer.invalid("type", t("اختار نوع المشكلة", "Choose the kind of problem"));
        if (!a.keys.add("problem:" + q.str("key")) || !q.has("key")) return withHome(a, t("المشكلة وصلتنا", "We got the problem"));
        a.problems.add(Json.obj("id", ++nextId, "type", Long.parseLong(q.str("type")), "note", q.has("note") ? q.str("note") : null, "at", nowStamp(), "answer", false));
        return withHome(a, t("المشكلة وصلتنا وهنرد عليك قريب", "We got the problem and will answer soon"));
    }

    static Reply photo(Req q, Agent a) {
        byte[] img = q.files.get("photo");
        if (img == null || img.length < 4) throw StubServer.invalid("photo", t("الصورة ناقصة", "The photo is missing"));
        if ((img[0] & 0xff) != 0xff || (img[1] & 0xff) != 0xd8) throw StubServer.invalid("photo", t("الملف مش صورة JPEG", "The file is not a JPEG photo"));
        String paper = q.str("paper");
        Paper hit = null;
        for (Paper p : a.papers) {
            if (p.key.equals(paper)) hit = p;
            for (String ty : p.types) if (ty.equals(paper)) hit = p;
        }
        if (hit == null) throw StubServer.invalid("paper", t("الورقة دي مش مطلوبة", "That paper is not asked for"));
        if (q.has("utility_type") && label(UTILITIES, q.str("utility_type")) == null) throw StubServer.invalid("utility_type", t("اختار نوع الإيصال", "Choose the bill type"));
        if (a.keys.add("photo:" + q.str("key")) && !hit.status.equals("approved")) { hit.status = "waiting"; hit.reason = null; }
        return withHome(a, t("الصورة وصلت", "Photo received"));
    }

    static Reply nameFix(Req q, Agent a) {
        String n = q.str("name");
        if (n.split("\\s+").length < 3) throw StubServer.invalid("name", t("اكتب اسمك زي البطاقة (3 أسماء على الأقل)", "Type your name as on the ID (at least three names)"));
        if (!q.files.containsKey("photo")) throw StubServer.invalid("photo", t("صوّر البطاقة", "Take a photo of the ID"));
        a.nameFixes.add(Json.obj("name", n, "status", "open", "photo_bytes", (long) q.files.get("photo").length));
        return withHome(a, t("طلب تصحيح الاسم وصلنا", "Your name correction request was received"));
    }

    // ── Tickets, referrals ─────────────────────────────────────────────────

    static Map<String, Object> tickets(Agent a) {
        List<Object> list = new ArrayList<>();
        for (int k = a.tickets.size() - 1; k >= 0; k--) {
            Map<String, Object> x = a.tickets.get(k);
            List<Object> replies = new ArrayList<>();
            for (Object r : (List<?>) x.get("replies")) {
                Map<?, ?> rm = (Map<?, ?>) r;
                replies.add(Json.obj("body", rm.get("body"), "at", stamp((String) rm.get("at"))));
            }
            String st = (String) x.get("status");
            list.add(Json.obj("id", x.get("id"), "number", x.get("number"), "type", label(TICKET_TYPES, String.valueOf(x.get("type_id"))),
                "text", x.get("text"), "has_photo", x.get("has_photo"), "status", st,
                "status_label", st.equals("open") ? t("مفتوحة", "Open") : st.equals("in_progress") ? t("جاري الحل", "In progress") : t("اتحلت", "Solved"),
                "opened_at", stamp((String) x.get("opened")), "replies", replies));
        }
        boolean working = a.kind.equals("agent") || a.kind.equals("supervisor");
        return Json.obj("can_open", working, "types", choices(TICKET_TYPES).stream()
            .map(c -> Json.obj("id", Long.parseLong((String) ((Map<?, ?>) c).get("key")), "label", ((Map<?, ?>) c).get("label"))).toList(),
            "tickets", list);
    }

    static Reply openTicket(Req q, Agent a) {
        if (!a.kind.equals("agent") && !a.kind.equals("supervisor"))
            return Reply.json(403, Json.obj("message", t("التذاكر للمناديب الشغالين بس", "Tickets are for working agents only")));
        if (label(TICKET_TYPES, q.str("type")) == null) throw StubServer.invalid("type", t("اختار نوع التذكرة", "Choose the ticket type"));
        if (q.str("type").equals("7") && !q.has("text")) throw StubServer.invalid("text", t("اكتب المشكلة", "Describe the problem"));
        if (!q.has("key")) throw StubServer.invalid("key", "key");
        if (a.keys.add("ticket:" + q.str("key"))) {
            long id = ++nextId;
            a.tickets.add(Json.obj("id", id, "number", "#" + id, "type_id", Long.parseLong(q.str("type")), "text", q.has("text") ? q.str("text") : null,
                "has_photo", q.files.containsKey("photo"), "status", "open", "opened", nowStamp(), "replies", new ArrayList<>()));
        }
        Map<String, Object> r = tickets(a);
        r.put("message", t("التذكرة اتفتحت", "Ticket opened"));
        return Reply.json(200, r);
    }

    static Map<String, Object> referrals(Agent a) {
        List<Object> friends = new ArrayList<>();
        long working = 0, ready = 0;
        for (Map<String, Object> f : a.friends) {
            String st = (String) f.get("status");
            Object state = f.get("state");
            if (st.equals("working")) working++;
            if ("ready".equals(state)) ready += (Long) f.get("amount");
            friends.add(Json.obj("name", f.get("name"), "status", st,
                "status_label", st.equals("working") ? t("شغال", "Working") : t("قدّم", "Applied"),
                "since", dmy(LocalDate.parse((String) f.get("since"))), "state", state,
                "state_label", "ready".equals(state) ? t("المكافأة جاهزة", "Reward ready") : null,
                "amount_label", f.get("amount") == Json.NULL ? null : f.get("amount") + t(" جنيه", " EGP")));
        }
        Map<String, Object> areas = new LinkedHashMap<>();
        for (String[] g : GOVS) {
            List<Object> l = new ArrayList<>();
            for (String[] c : CITIES) if (c[0].equals(g[0])) l.add(Json.obj("key", c[1], "label", t(c[2], c[3])));
            areas.put(g[0], l);
        }
        String link = "https://northwind.example/r/" + a.mobile;
        return Json.obj("can_refer", true, "link", link,
            "share_text", t("اشتغل معانا في نورس: ", "Work with us at Nawras: ") + link,
            "invite_text", t("رشّح صاحبك وخد 200 جنيه لما يشتغل", "Refer a friend and get 200 EGP once they work"),
            "friends", friends, "governorates", choices(GOVS), "areas", areas, "vehicles", choices(VEHICLES),
            "labels", Json.obj("title", t("رشّح صاحبك", "Refer a friend"), "name", t("اسم صاحبك", "Friend's name"),
                "phone", t("موبايل صاحبك", "Friend's mobile"), "send", t("ابعت", "Send")),
            "counts", Json.obj("total", (long) a.friends.size(), "working", working),
            "counts_labels", Json.obj("total", t("رشّحت", "Referred"), "working", t("اشتغلوا", "Working")),
            "money", Json.obj("ready", ready > 0 ? ready + t(" جنيه", " EGP") : null, "paid", null),
            "count_line", String.format(Locale.ROOT, t("رشّحت %d، اشتغل منهم %d", "You referred %d; %d of them work"), a.friends.size(), working));
    }

    static Reply refer(Req q, Agent a) {
        String phone = Pin.clean(q.str("phone"));
        if (q.str("name").length() < 3) throw StubServer.invalid("name", t("اكتب اسم صاحبك", "Type your friend's name"));
        if (!mobileOk(phone)) throw StubServer.invalid("phone", t("رقم الموبايل لازم يكون 11 رقم ويبدأ بـ 01", "The mobile number must be 11 digits starting with 01"));
        if (phone.equals(a.mobile) || AGENTS.containsKey(phone)) throw StubServer.invalid("phone", t("الرقم ده متسجل عندنا قبل كده", "This number is already registered with us"));
        for (Map<String, Object> f : a.friends) if (phone.equals(f.get("phone"))) throw StubServer.invalid("phone", t("رشّحت الرقم ده قبل كده", "You already referred this number"));
        place(q, false);
        a.friends.add(Json.obj("name", q.str("name"), "phone", phone, "status", "applied", "since", LocalDate.now(CAIRO).toString(), "state", null, "amount", null));
        Map<String, Object> r = referrals(a);
        r.put("message", t("وصلنا ترشيحك، شكرًا", "We got your referral, thanks"));
        return Reply.json(200, r);
    }

    // ── Loans, numbers ─────────────────────────────────────────────────────

    static Map<String, Object> loansInfo(Agent a) {
        boolean pending = a.loans.stream().anyMatch(x -> "pending".equals(x.get("state")));
        List<Object> rows = new ArrayList<>();
        for (int k = a.loans.size() - 1; k >= 0; k--) {
            Map<String, Object> x = new LinkedHashMap<>(a.loans.get(k));
            String st = (String) x.get("state");
            x.put("state_label", st.equals("pending") ? t("تحت المراجعة", "Under review") : st.equals("paid") ? t("اتحولت", "Paid") : t("اترفضت", "Refused"));
            rows.add(x);
        }
        return Json.obj("can", a.loansOn && !pending,
            "blocked_text", !a.loansOn ? t("السلف مش متاحة ليك", "Loans are not open to you") : pending ? t("عندك طلب تحت المراجعة", "You have a request under review") : null,
            "text", t("تقدر تطلب سلفة لحد 3000 جنيه بعد 10 أيام شغل", "You can ask for up to 3000 EGP after 10 work days"),
            "me", Json.obj("name", a.name, "client", t("سهم", "Sahm"), "hub", t("مخزن المعادي", "Maadi hub"), "area", t("المعادي", "Maadi")),
            "pay_code", "PC-" + a.mobile.substring(7), "wallet", a.mobile, "work_days", 18L, "min_work_days", 10L, "max_amount", 3000L,
            "loans", rows,
            "labels", Json.obj("title", t("السلف", "Loans"), "amount", t("المبلغ", "Amount"), "send", t("اطلب", "Ask"),
                "pay_code", t("كود الدفع", "Pay code"), "wallet", t("رقم المحفظة", "Wallet number"),
                "name", t("الاسم", "Name"), "client", t("العميل", "Client"), "hub", t("المخزن", "Hub"), "area", t("المنطقة", "Area"),
                "work_days", t("أيام الشغل", "Work days"), "max", t("أقصى مبلغ", "Largest amount"), "none", t("مفيش طلبات", "No requests"),
                "approved", t("المبلغ المتوافق عليه", "Approved"), "reason", t("السبب", "Reason"), "paid_on", t("اتحولت يوم", "Paid on"),
                "transfer_ref", t("رقم التحويل", "Transfer ref"),
                "sent", t("طلبك وصلنا وهيتراجع", "Your request was received and will be reviewed")),
            "form", !a.loansForm ? null : Json.arr(
                Json.obj("key", "amount", "type", "number", "label", t("المبلغ", "Amount"), "required", true, "max", 3000L),
                Json.obj("key", "reason", "type", "choice", "label", t("السبب", "Reason"), "required", true,
                    "choices", Json.arr(t("مصاريف بيت", "Home expenses"), t("تصليح الموتوسيكل", "Motorcycle repair"), t("حاجة تانية", "Other"))),
                Json.obj("key", "wallet", "type", "text", "label", t("رقم المحفظة", "Wallet number"), "required", true,
                    "value", a.mobile, "masked", true, "from_record", true),
                Json.obj("key", "proof", "type", "photo", "label", t("صورة البطاقة", "ID photo"), "required", true)));
    }

    static Reply askLoan(Req q, Agent a) {
        Map<String, Object> info = loansInfo(a);
        if (!Boolean.TRUE.equals(info.get("can"))) throw StubServer.invalid("amount", (String) info.get("blocked_text"));
        boolean form = q.fields.keySet().stream().anyMatch(k -> k.startsWith("answers["));
        String amount = form ? q.str("answers[amount]") : q.str("amount");
        long value;
        try { value = Long.parseLong(Pin.clean(amount)); } catch (NumberFormatException e) { value = -1; }
        String field = form ? "answers.amount" : "amount";
        if (value <= 0) throw StubServer.invalid(field, t("اكتب المبلغ بالأرقام", "Type the amount in digits"));
        if (value > 3000) throw StubServer.invalid(field, t("أقصى مبلغ 3000 جنيه", "The most you can ask is 3000 EGP"));
        if (form) {
            if (!q.has("answers[reason]")) throw StubServer.invalid("answers.reason", t("اختار السبب", "Choose the reason"));
            if (!q.files.containsKey("photos[proof]")) throw StubServer.invalid("photos.proof", t("صوّر البطاقة", "Take the ID photo"));
        } else {
            if (!q.has("pay_code")) throw StubServer.invalid("pay_code", t("اكتب كود الدفع", "Type the pay code"));
            if (!q.str("wallet").matches("01\\d{9}")) throw StubServer.invalid("wallet", t("رقم المحفظة 11 رقم", "The wallet number is 11 digits"));
        }
        a.loans.add(Json.obj("id", ++nextId, "state", "pending", "asked", value, "approved", null,
            "date", LocalDate.now(CAIRO).toString(), "reason", form ? q.str("answers[reason]") : null, "paid_on", null, "transfer_ref", null));
        Map<String, Object> r = loansInfo(a);
        r.put("message", t("طلبك وصلنا وهيتراجع", "Your request was received and will be reviewed"));
        return Reply.json(200, r);
    }

    static Reply numbers(Req q, Agent a) {
        if (!a.numbersOn) return Reply.json(403, Json.obj("message", t("الأرقام مش متاحة ليك", "Numbers are not open to you")));
        LocalDate today = LocalDate.now(CAIRO), from, to;
        try { from = LocalDate.parse(q.query.getOrDefault("from", "")); }
        catch (RuntimeException e) { throw StubServer.invalid("from", t("تاريخ البداية مش مظبوط", "The start date is not valid")); }
        try { to = LocalDate.parse(q.query.getOrDefault("to", "")); }
        catch (RuntimeException e) { throw StubServer.invalid("to", t("تاريخ النهاية مش مظبوط", "The end date is not valid")); }
        if (to.isBefore(from)) throw StubServer.invalid("to", t("النهاية قبل البداية", "The end is before the start"));
        if (to.isAfter(today)) throw StubServer.invalid("to", t("مينفعش تختار يوم جاي", "You cannot pick a future day"));
        long days = to.toEpochDay() - from.toEpochDay() + 1;
        if (days > 62) throw StubServer.invalid("from", t("أقصى مدة 62 يوم", "The longest window is 62 days"));
        long delivered = 0, returned = 0, worked = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            int h = Math.abs((a.mobile + d).hashCode());
            if (d.getDayOfWeek().getValue() == 5) continue; // Fridays off
            worked++;
            delivered += 20 + h % 15;
            returned += h % 3;
        }
        boolean now = !to.isBefore(today);
        List<Object> sections = new ArrayList<>();
        sections.add(Json.obj("key", "mine", "title", t("شغلي", "My work"), "help", t("الأوردرات اللي سلمتها", "Orders you delivered"), "locked", false,
            "tiles", Json.arr(Json.obj("key", "delivered", "label", t("اتسلم", "Delivered"), "value", String.valueOf(delivered), "now", now),
                Json.obj("key", "returned", "label", t("مرتجع", "Returned"), "value", String.valueOf(returned), "now", now),
                Json.obj("key", "days", "label", t("أيام شغل", "Work days"), "value", String.valueOf(worked), "now", false))));
        if (a.kind.equals("supervisor")) {
            long team = a.leads.stream().filter(x -> x.state.equals("confirmed") || x.state.equals("signed")).count();
            sections.add(Json.obj("key", "team", "title", t("فريقي", "My team"), "help", null, "locked", false,
                "tiles", Json.arr(Json.obj("key", "signed", "label", t("مضوا", "Signed"), "value", String.valueOf(team), "now", now),
                    Json.obj("key", "interviews", "label", t("مقابلات", "Interviews"), "value", String.valueOf(a.leads.size()), "now", now))));
        }
        return Reply.json(200, Json.obj("title", t("أرقامي", "My numbers"),
            "label", from.equals(to) ? dmy(from) : dmy(from) + " – " + dmy(to),
            "fixed", now ? Json.arr(t("أرقام النهارده لسه بتتحدث", "Today's numbers are still updating")) : Json.arr(),
            "sections", sections, "today", today.toString(), "week_start", 6L, "max_days", 62L,
            "words", Json.obj("today", t("النهارده", "Today"), "from", t("من", "From"), "to", t("لحد", "To"), "show", t("اعرض", "Show"))));
    }

    // ── Self booking ───────────────────────────────────────────────────────

    static Map<String, String> booking(Agent a) {
        if (a.booking == null) throw new Fail(Reply.json(409, Json.obj("message", t("مفيش حجز مفتوح", "No open booking"), "cancelled", true, "home", home(a))));
        return a.booking;
    }

    static Map<String, Object> placeForm(Agent a) {
        Map<String, String> b = booking(a);
        return Json.obj("governorates", governorates(), "vehicles", choices(VEHICLES), "vehicle_other", "other",
            "value", Json.obj("governorate", b.get("governorate"), "area", b.get("area"), "vehicle_type", b.get("vehicle_type"), "vehicle_other", b.get("vehicle_other")),
            "needs_name", a.name == null, "can_change", b.get("date") == null,
            "warning", b.containsKey("need") ? t("لو غيّرت المكان هتختار شغلانة تاني", "Changing the place means picking a job again") : null,
            "labels", Json.obj("title", t("مكانك", "Your place"), "save", t("احفظ وكمّل", "Save and go on")));
    }

    static Reply savePlace(Req q, Agent a) {
        Map<String, String> b = booking(a);
        if (q.str("governorate").isEmpty()) throw StubServer.invalid("governorate", t("اختار المحافظة", "Choose the governorate"));
        place(q, true);
        if (a.name == null && q.str("name").length() < 3) throw StubServer.invalid("name", t("اكتب اسمك", "Type your name"));
        if (a.name == null) a.name = q.str("name");
        if (!q.str("governorate").equals(b.get("governorate")) || !q.str("area").equals(b.get("area"))) b.remove("need");
        for (String k : new String[] {"governorate", "area", "vehicle_type", "vehicle_other"}) b.put(k, q.str(k));
        b.put("step", "offers");
        return Reply.json(200, Json.obj("home", home(a), "cancelled", false, "message", t("اتحفظ", "Saved")));
    }

    static List<Object[]> needsFor(Map<String, String> b) {
        List<Object[]> l = new ArrayList<>();
        for (Object[] n : NEEDS) if (n[1].equals(b.get("governorate"))) l.add(n);
        return l;
    }

    static Map<String, Object> offers(Agent a) {
        Map<String, String> b = booking(a);
        List<Object> list = new ArrayList<>();
        String pickedLine = null;
        for (Object[] n : needsFor(b)) {
            boolean picked = String.valueOf(n[0]).equals(b.get("need"));
            String client = label(CLIENTS, (String) n[3]), zone = null;
            for (String[] c : CITIES) if (c[1].equals(n[2])) zone = t(c[2], c[3]);
            Map<String, Object> o = Json.obj("need_id", n[0], "client", n[3], "client_label", client == null ? "Fleetco" : client,
                "hub", t((String) n[4], (String) n[5]), "zone", zone, "vehicle", label(VEHICLES, (String) n[6]),
                "distance", n[2].equals(b.get("area")) ? t("~3 كم", "~3 km") : t("~12 كم", "~12 km"),
                "not_in_zone", !n[2].equals(b.get("area")),
                "lines", Json.arr(Json.obj("label", t("ثابت في اليوم", "Fixed per day"), "value", n[7] + t(" جنيه", " EGP"))),
                "picked", picked);
            if (picked) pickedLine = t((String) n[4], (String) n[5]);
            list.add(o);
        }
        return Json.obj("offers", list, "none", list.isEmpty(), "can_change", b.get("date") == null,
            "interest_sent", b.containsKey("interest"), "picked_line", pickedLine,
            "labels", Json.obj("title", t("الشغلانات المتاحة", "Jobs on offer"), "pick", t("اختار", "Pick")));
    }

    static Reply pickOffer(Req q, Agent a) {
        Map<String, String> b = booking(a);
        for (Object[] n : needsFor(b)) if (String.valueOf(n[0]).equals(q.str("need"))) {
            b.put("need", q.str("need"));
            b.put("step", "book");
            return Reply.json(200, Json.obj("home", home(a), "cancelled", false, "message", t("اخترت الشغلانة", "Job picked")));
        }
        throw StubServer.invalid("need", t("الشغلانة دي مش متاحة", "That job is not on offer"));
    }

    static Reply interest(Agent a) {
        Map<String, String> b = booking(a);
        if (!needsFor(b).isEmpty()) throw StubServer.invalid("need", t("فيه شغلانات متاحة، اختار واحدة", "Jobs are on offer; pick one"));
        b.put("interest", "1");
        return Reply.json(200, Json.obj("home", home(a), "cancelled", false, "message", t("هنكلمك أول ما يفتح مكان", "We will call you as soon as a place opens")));
    }

    static List<LocalDate> days() {
        List<LocalDate> l = new ArrayList<>();
        for (LocalDate d = LocalDate.now(CAIRO).plusDays(1); l.size() < 3; d = d.plusDays(1))
            if (d.getDayOfWeek().getValue() != 5) l.add(d);
        return l;
    }

    static Map<String, Object> bookDays(Agent a) {
        Map<String, String> b = booking(a);
        List<Object> list = new ArrayList<>();
        for (LocalDate d : days()) {
            List<Object> ws = new ArrayList<>();
            for (String[] w : WINDOWS) ws.add(Json.obj("key", w[0], "label", t(w[1], w[2]), "full", BOOKED.getOrDefault(d + "|" + w[0], 0) >= 2));
            list.add(Json.obj("date", d.toString(), "date_label", dmy(d), "day_name", dayName(d), "windows", ws));
        }
        String offer = null;
        for (Object[] n : NEEDS) if (String.valueOf(n[0]).equals(b.get("need"))) offer = t((String) n[4], (String) n[5]);
        return Json.obj("days", list, "place", t("مكتب المعادي", "Maadi office"), "offer", offer,
            "can_book", b.containsKey("need"), "labels", Json.obj("title", t("احجز ميعاد", "Book a time"), "book", t("احجز", "Book")));
    }

    static Reply book(Req q, Agent a) {
        Map<String, String> b = booking(a);
        if (!b.containsKey("need")) throw StubServer.invalid("need", t("اختار شغلانة الأول", "Pick a job first"));
        String date = q.str("date"), window = q.str("window");
        if (days().stream().noneMatch(d -> d.toString().equals(date))) throw StubServer.invalid("date", t("اليوم ده مش متاح", "That day is not open"));
        if (label(WINDOWS, window) == null) throw StubServer.invalid("window", t("اختار ميعاد", "Choose a time"));
        if (BOOKED.getOrDefault(date + "|" + window, 0) >= 2) throw StubServer.invalid("window", t("الميعاد ده اتملى، اختار غيره", "That time is full; choose another"));
        BOOKED.merge(date + "|" + window, 1, Integer::sum);
        a.ivDate = date;
        a.ivWindow = window;
        a.kind = "applicant";
        a.booking = null;
        return Reply.json(200, Json.obj("home", home(a), "cancelled", false, "message", t("اتحجزت مقابلتك", "Your interview is booked")));
    }

    /** Pin.clean's twin: trims and turns Arabic-Indic digits into Latin ones. */
    static final class Pin {
        static String clean(String s) {
            StringBuilder b = new StringBuilder();
            for (char c : s.trim().toCharArray()) b.append(c >= 1632 && c <= 1641 ? (char) ('0' + c - 1632) : c);
            return b.toString();
        }
    }
}
