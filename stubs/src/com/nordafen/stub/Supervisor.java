/*
 * Stands in for the app's server (test stub, not shipped): the supervisor tab under
 * /api/da/v1/supervisor. The page is locked until the supervisor sets (first time) or enters the page
 * PIN in this session, and locks again after 15 minutes unused; actions on a locked page answer 423.
 * Every action answers {"message", "tab": <page>, "home": <home>}.
 * Test control: POST /api/da/v1/supervisor/clock {"minutes": n} moves the clock the lapse reads on.
 */
package com.nordafen.stub;

import static com.nordafen.stub.Da.t;

import com.nordafen.stub.Da.Agent;
import com.nordafen.stub.Da.Lead;
import com.nordafen.stub.Da.Session;
import com.nordafen.stub.StubServer.Reply;
import com.nordafen.stub.StubServer.Req;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Supervisor {
    static final long IDLE_MS = 15 * 60_000;
    static long skewMs;

    static long now() { return System.currentTimeMillis() + skewMs; }

    static Reply handle(Req q, Agent a, String p, long id) {
        if (q.method.equals("POST") && p.equals("/supervisor/clock")) {
            skewMs += ((Number) q.json.get("minutes")).longValue() * 60_000;
            return Reply.json(200, Json.obj("ok", true));
        }
        if (!a.kind.equals("supervisor")) return Reply.json(403, Json.obj("message", t("الصفحة دي للمشرفين بس", "This page is for supervisors only")));
        Session s = Da.session(q);
        if (s.supUnlocked && now() - s.supUsedAt > IDLE_MS) s.supUnlocked = false;
        if (s.supUnlocked) s.supUsedAt = now();
        if (q.method.equals("GET") && p.equals("/supervisor")) return Reply.json(200, page(a, s));
        if (q.method.equals("POST") && p.equals("/supervisor/pin")) return pin(q, a, s);
        if (!s.supUnlocked) return Reply.json(423, Json.obj("message", t("الصفحة مقفولة، اكتب الرقم السري", "The page is locked; enter the PIN")));
        Lead lead = null;
        for (Lead l : a.leads) if (l.id == id) lead = l;
        if (lead == null) return Reply.json(404, Json.obj("message", t("المرشح مش موجود", "No such candidate")));
        if (!q.has("key") && !p.endsWith("/contract-photo")) throw StubServer.invalid("key", "key");
        String action = p.replaceAll("^/supervisor(/interviews)?/\\d+/", "").replaceAll("/\\d+$", "");
        boolean interview = lead.state.equals("interview"), confirm = lead.state.equals("to_confirm");
        String msg;
        switch (action) {
            case "signed":
                need(interview);
                if (!lead.licence) throw StubServer.invalid("papers", t("ارفع الورق الناقص الأول", "Upload the missing papers first"));
                lead.state = "signed";
                msg = t("اتسجل إنه مضى", "Recorded as signed");
                break;
            case "no-show":
                need(interview);
                lead.state = "no_show";
                msg = t("اتسجل إنه مجاش", "Recorded as no-show");
                break;
            case "refused":
                need(interview);
                reason(q, Da.REFUSED);
                lead.state = "refused";
                lead.reason = Da.label(Da.REFUSED, q.str("reason"));
                msg = t("اتسجل الرفض", "Refusal recorded");
                break;
            case "not-signed":
                need(confirm);
                reason(q, Da.NOT_SIGNED);
                lead.state = "not_signed";
                lead.reason = Da.label(Da.NOT_SIGNED, q.str("reason"));
                msg = t("اتسجل إنه ممضاش", "Recorded as not signed");
                break;
            case "confirm":
                need(confirm);
                if (!q.files.containsKey("photo")) throw StubServer.invalid("photo", t("صوّر العقد", "Take a photo of the contract"));
                lead.contract = true;
                lead.state = "confirmed";
                msg = t("اتأكد العقد", "Contract confirmed");
                break;
            case "papers":
                need(interview);
                long req = Long.parseLong(p.replaceAll(".*/", ""));
                if (req != 3 && req != 1) throw StubServer.invalid("photo", t("الورقة دي مش مطلوبة", "That paper is not asked for"));
                if (!q.files.containsKey("photo")) throw StubServer.invalid("photo", t("الصورة ناقصة", "The photo is missing"));
                if (req == 3) lead.licence = true;
                msg = t("الورقة اترفعت", "Paper uploaded");
                break;
            case "contract-photo":
                if (!q.files.containsKey("photo")) throw StubServer.invalid("photo", t("صوّر العقد", "Take a photo of the contract"));
                lead.contract = true;
                msg = t("صورة العقد اترفعت", "Contract photo uploaded");
                break;
            default:
                return Reply.json(404, Json.obj("message", t("مش موجود", "Not found")));
        }
        return Reply.json(200, Json.obj("message", msg, "tab", page(a, s), "home", Da.home(a)));
    }

    private static void need(boolean ok) {
        if (!ok) throw StubServer.invalid("key", t("الخطوة دي مش متاحة للمرشح ده دلوقتي", "That step is not open for this candidate now"));
    }

    private static void reason(Req q, String[][] list) {
        if (Da.label(list, q.str("reason")) == null) throw StubServer.invalid("reason", t("اختار السبب", "Choose the reason"));
        if (q.str("reason").equals("other") && !q.has("note")) throw StubServer.invalid("note", t("اكتب السبب", "Type the reason"));
    }

    static Reply pin(Req q, Agent a, Session s) {
        String pin = Da.Pin.clean(q.str("pin"));
        if (!pin.matches("\\d{4}")) throw StubServer.invalid("pin", t("الرقم السري 4 أرقام", "The PIN is 4 digits"));
        if (a.supPin == null) {
            if (!pin.equals(Da.Pin.clean(q.str("confirm")))) throw StubServer.invalid("confirm", t("الرقمين مش زي بعض", "The two PINs do not match"));
            a.supPin = pin;
        } else if (!pin.equals(a.supPin)) throw StubServer.invalid("pin", t("الرقم السري غلط", "Wrong PIN"));
        s.supUnlocked = true;
        s.supUsedAt = now();
        return Reply.json(200, Json.obj("message", t("الصفحة اتفتحت", "Page unlocked"), "tab", page(a, s), "home", Da.home(a)));
    }

    static Map<String, Object> page(Agent a, Session s) {
        List<Object> interviews = new ArrayList<>(), confirm = new ArrayList<>(), done = new ArrayList<>();
        for (Lead l : a.leads) {
            Map<String, Object> r = Json.obj("id", l.id, "title", l.name, "lines", Json.arr(l.mobile), "call", "tel:+2" + l.mobile, "state", l.state);
            List<Object> actions = new ArrayList<>();
            if (l.state.equals("interview")) {
                actions.add(action("interview_signed", t("مضى", "Signed"), null, false, false, null));
                actions.add(action("interview_no_show", t("مجاش", "No-show"), t("متأكد إنه مجاش؟", "Sure he did not come?"), false, false, null));
                actions.add(action("interview_refused", t("اترفض", "Refused"), t("ليه اترفض؟", "Why refused?"), false, true, "refused"));
                r.put("papers", Json.arr(
                    Json.obj("key", "type:1", "label", t("صورة البطاقة", "ID copy"), "status_label", t("اتقبل", "Approved"), "accepted", true,
                        "by_supervisor", false, "types", Json.arr(Json.obj("id", 1L, "label", t("صورة البطاقة", "ID copy"))), "uploaded", true),
                    Json.obj("key", "type:3", "label", t("رخصة القيادة", "Driving licence"), "status_label", l.licence ? t("اترفعت", "Uploaded") : t("ناقص", "Missing"),
                        "accepted", l.licence, "by_supervisor", l.licence && l.id == 501, "types", Json.arr(Json.obj("id", 3L, "label", t("رخصة القيادة", "Driving licence"))),
                        "uploaded", l.licence)));
                r.put("contract_photo", Json.obj("label", t("صورة العقد", "Contract photo"), "taken", l.contract));
                r.put("can_sign", l.licence);
                r.put("missing", l.licence ? Json.arr() : Json.arr(t("رخصة القيادة", "Driving licence")));
                r.put("sign_note", l.licence ? null : t("ارفع الورق الناقص الأول", "Upload the missing papers first"));
                r.put("badge", Json.obj("label", t("مقابلة النهارده", "Interview today"), "tone", "amber"));
                interviews.add(r);
            } else if (l.state.equals("to_confirm")) {
                actions.add(action("confirm", t("أكّد العقد", "Confirm contract"), t("صوّر العقد الممضي", "Take a photo of the signed contract"), true, false, null));
                actions.add(action("not_signed", t("ممضاش", "Not signed"), t("ليه ممضاش؟", "Why not signed?"), false, true, "reasons"));
                r.put("badge", Json.obj("label", t("مستني التأكيد", "Waiting to confirm"), "tone", "amber"));
                confirm.add(r);
            } else {
                boolean good = l.state.equals("signed") || l.state.equals("confirmed");
                r.put("badge", Json.obj("label", Da.label(new String[][] {{"signed", "مضى", "Signed"}, {"confirmed", "اتأكد", "Confirmed"},
                    {"no_show", "مجاش", "No-show"}, {"refused", "اترفض", "Refused"}, {"not_signed", "ممضاش", "Not signed"}}, l.state), "tone", good ? "green" : "red"));
                r.put("reason", l.reason);
                done.add(r);
            }
            r.put("actions", actions);
        }
        Map<String, Object> pg = Json.obj("title", t("صفحة المشرف", "Supervisor page"),
            "intro", t("مقابلات النهارده والعقود اللي مستنية تأكيدك", "Today's interviews and the contracts waiting for you"),
            "supervisor_of", Json.obj("title", t("مشرف على", "Supervisor of"), "rows", Json.arr(t("مخزن المعادي", "Maadi hub"))),
            "sections", Json.arr(
                section("interviews", t("مقابلات النهارده", "Today's interviews"), interviews),
                section("confirm", t("عقود تتأكد", "Contracts to confirm"), confirm),
                section("done", t("خلصت", "Done"), done)),
            "link", Json.obj("title", t("لينك التسجيل بتاعك", "Your sign-up link"), "help", t("ابعته للي عايز يشتغل", "Send it to people who want to work"),
                "url", "https://northwind.example/s/" + a.mobile, "share_text", t("سجّل من هنا: ", "Sign up here: ") + "https://northwind.example/s/" + a.mobile,
                "copy", t("انسخ", "Copy"), "copied", t("اتنسخ", "Copied"), "share", t("شارك", "Share"),
                "send_whatsapp", t("ابعته واتساب", "Send on WhatsApp")),
            "reasons", Da.choices(Da.NOT_SIGNED), "refused_reasons", Da.choices(Da.REFUSED),
            "labels", Json.obj("note", t("ملاحظة", "Note"), "send", t("ابعت", "Send"), "cancel", t("إلغاء", "Cancel"),
                "pick_reason", t("اختار السبب", "Pick the reason"), "reason", t("السبب", "Reason"),
                "confirm_photo", t("صوّر العقد الممضي", "Take a photo of the signed contract"),
                "contract_photo_taken", t("اتصورت", "Photo taken"), "papers_title", t("الورق", "Papers"),
                "missing_title", t("ناقص", "Missing"), "paper_upload", t("صوّر", "Photo"), "paper_uploaded", t("اترفعت", "Uploaded"),
                "paper_accepted", t("اتقبلت", "Accepted"), "paper_by_supervisor", t("رفعها المشرف", "By the supervisor")),
            "locked", !s.supUnlocked);
        if (!s.supUnlocked) pg.put("pin", Json.obj("state", a.supPin == null ? "setup" : "enter",
            "title", a.supPin == null ? t("اختار رقم سري للصفحة", "Choose a PIN for the page") : t("اكتب الرقم السري", "Enter the PIN"),
            "help", t("الرقم السري بيحمي بيانات المرشحين", "The PIN protects the candidates' data"),
            "label", t("الرقم السري", "PIN"), "confirm", t("اكتبه تاني", "Type it again"), "send", t("افتح", "Open"),
            "wait", null, "forgot", t("نسيت الرقم؟ كلّم الدعم", "Forgot it? Call support"),
            "contact", Json.obj("name", t("الدعم", "Support"), "phone", "01000000070")));
        return pg;
    }

    private static Map<String, Object> section(String key, String title, List<Object> rows) {
        return Json.obj("key", key, "title", title, "help", null, "empty", t("مفيش حاجة هنا", "Nothing here"),
            "total", null, "note", null, "rows", rows); // no row carries an amount to total
    }

    private static Map<String, Object> action(String key, String label, String ask, boolean photo, boolean reasons, String list) {
        return Json.obj("key", key, "label", label, "ask", ask, "photo", photo, "reasons", reasons, "reason_list", list);
    }
}
