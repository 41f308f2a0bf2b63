/*
 * Stands in for the app's server (test stub, not shipped): the DA chat at
 * https://agent-api.example/api/da/v1/chat...
 *   GET  /chat?after=&before=&read=1   a page {messages, has_older, read_up_to, unread, limits}
 *   GET  /chat/unread                  {unread, last_id, problem}
 *   POST /chat/messages {body,key}     {message}; the DA team acknowledges each text on the next load
 *   POST /chat/files (multipart)       one piece: fields upload_id, index (0-based), total, name,
 *                                      optional kind, mime, duration, key; the file part "chunk".
 *                                      Answers {ok, done:false, received, next} until every piece is in,
 *                                      then {ok, done:true, message} with the reassembled file.
 *   GET  /chat/files/{id}              the file's bytes
 */
package com.nordafen.stub;

import static com.nordafen.stub.Da.t;

import com.nordafen.stub.Da.Agent;
import com.nordafen.stub.StubServer.Reply;
import com.nordafen.stub.StubServer.Req;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Chat {
    static final int PIECE = 256 * 1024, MAX_TEXT = 4000, PAGE = 30;
    static final List<String> EXT = List.of("jpg", "jpeg", "png", "mp4", "m4a", "aac", "ogg", "pdf", "docx", "xlsx", "txt");

    static final class Msg {
        long id, at, fileId;
        boolean mine, ackDue;
        String type, bodyAr, bodyEn, key;
    }

    static final class Stored { String name, mime, kind; byte[] bytes; Integer duration; }

    static final class Upload { int total; String name, kind, mime, key; Integer duration; TreeMap<Integer, byte[]> parts = new TreeMap<>(); }

    static final Map<Long, Stored> FILES = new LinkedHashMap<>();
    static final Map<String, Upload> UPLOADS = new LinkedHashMap<>();
    static long nextId = 100;

    static void seed(Agent a) {
        long day = 86_400_000L, now = System.currentTimeMillis();
        add(a, "system", false, "بدأت المحادثة مع فريق المناديب", "Chat with the DA team started", now - 2 * day);
        add(a, "text", false, "أهلاً بيك في نورس! لو عندك أي سؤال ابعتلنا هنا.", "Welcome to Nawras! Send us any question here.", now - 2 * day + 60_000);
        add(a, "text", true, "شكرًا", "Thanks", now - day);
        a.readUpTo = a.chat.get(a.chat.size() - 1).id;
        add(a, "text", false, "متنساش ترفع ورقك الناقص النهارده.", "Do not forget to upload your missing papers today.", now - 3_600_000L);
    }

    private static Msg add(Agent a, String type, boolean mine, String ar, String en, long at) {
        Msg m = new Msg();
        m.id = ++nextId; m.type = type; m.mine = mine; m.bodyAr = ar; m.bodyEn = en; m.at = at;
        a.chat.add(m);
        return m;
    }

    static int unread(Agent a) {
        int n = 0;
        for (Msg m : a.chat) if (!m.mine && m.id > a.readUpTo) n++;
        return n;
    }

    /** The team's acknowledgement of each text the agent sent, made when the chat is next read. */
    private static void acknowledge(Agent a) {
        for (Msg m : new ArrayList<>(a.chat)) if (m.ackDue) {
            m.ackDue = false;
            String quote = m.bodyAr.length() > 30 ? m.bodyAr.substring(0, 30) + "…" : m.bodyAr;
            add(a, "text", false, "وصلتنا رسالتك «" + quote + "» وهنرد عليك حالًا.", "We got your message \"" + quote + "\" and will answer shortly.", System.currentTimeMillis());
        }
    }

    static Reply handle(Req q) {
        Da.ar = q.ar;
        Agent a = Da.auth(q);
        String p = q.path.substring("/api/da/v1".length());
        if (q.method.equals("GET") && p.equals("/chat")) return page(q, a);
        if (q.method.equals("GET") && p.equals("/chat/unread")) {
            acknowledge(a);
            return Reply.json(200, Json.obj("unread", (long) unread(a), "last_id", a.chat.get(a.chat.size() - 1).id, "problem", Da.problem(a)));
        }
        if (q.method.equals("POST") && p.equals("/chat/messages")) return send(q, a);
        if (q.method.equals("POST") && p.equals("/chat/files")) return piece(q, a);
        if (q.method.equals("GET") && p.matches("/chat/files/\\d+")) {
            Stored f = FILES.get(Long.parseLong(p.substring(12)));
            boolean own = false;
            for (Msg m : a.chat) own |= f != null && m.fileId == Long.parseLong(p.substring(12));
            if (!own) return Reply.json(404, Json.obj("message", t("الملف مش موجود", "No such file")));
            return new Reply(200, f.mime, f.bytes);
        }
        return Reply.json(404, Json.obj("message", t("مش موجود", "Not found")));
    }

    static Reply page(Req q, Agent a) {
        acknowledge(a);
        long after = num(q.query.get("after")), before = num(q.query.get("before"));
        List<Msg> pick = new ArrayList<>();
        for (Msg m : a.chat) if ((after < 0 || m.id > after) && (before < 0 || m.id < before)) pick.add(m);
        if (after < 0 && pick.size() > PAGE) pick = pick.subList(pick.size() - PAGE, pick.size());
        long first = pick.isEmpty() ? (before < 0 ? Long.MAX_VALUE : before) : pick.get(0).id;
        boolean older = a.chat.stream().anyMatch(m -> m.id < first) && after < 0;
        if ("1".equals(q.query.get("read"))) a.readUpTo = a.chat.get(a.chat.size() - 1).id;
        List<Object> list = new ArrayList<>();
        for (Msg m : pick) list.add(json(a, m));
        return Reply.json(200, Json.obj("messages", list, "has_older", older, "read_up_to", a.readUpTo, "unread", (long) unread(a),
            "limits", Json.obj("max_file_mb", 50L, "max_voice_seconds", 300L, "max_text", (long) MAX_TEXT, "piece_bytes", (long) PIECE, "extensions", EXT)));
    }

    private static long num(String s) {
        try { return s == null ? -1 : Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    static Map<String, Object> json(Agent a, Msg m) {
        ZonedDateTime at = Instant.ofEpochMilli(m.at).atZone(Da.CAIRO);
        LocalDate d = at.toLocalDate(), today = LocalDate.now(Da.CAIRO);
        String body = t(m.bodyAr, m.bodyEn);
        Map<String, Object> file = null;
        if (m.fileId > 0) {
            Stored f = FILES.get(m.fileId);
            String ext = f.name.contains(".") ? f.name.substring(f.name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            file = Json.obj("id", m.fileId, "kind", f.kind, "name", f.name, "extension", ext,
                "size_label", f.bytes.length < 1024 ? f.bytes.length + " B" : String.format(Locale.ROOT, "%.1f KB", f.bytes.length / 1024.0),
                "type_label", ext.toUpperCase(Locale.ROOT), "duration", f.duration == null ? null : (long) f.duration,
                "width", null, "height", null, "removed", false, "removed_text", null,
                "url", "https://agent-api.example/api/da/v1/chat/files/" + m.fileId,
                "thumb_url", f.kind.equals("image") ? "https://agent-api.example/api/da/v1/chat/files/" + m.fileId : null, "mime", f.mime);
        }
        String preview = m.fileId > 0 ? (FILES.get(m.fileId).kind.equals("image") ? t("صورة", "Photo") : FILES.get(m.fileId).kind.equals("voice") ? t("رسالة صوتية", "Voice note") : FILES.get(m.fileId).name) : body;
        return Json.obj("id", m.id, "type", m.type, "mine", m.mine, "system", m.type.equals("system") ? body : null,
            "sender", m.mine ? Json.obj("name", a.name, "user_id", null, "photo", false, "da", true)
                : Json.obj("name", t("سلمى — فريق المناديب", "Salma — DA team"), "user_id", 7L, "photo", false, "da", false),
            "body", m.type.equals("text") ? body : null, "deleted", false, "preview", preview, "at", m.at,
            "time", String.format(Locale.ROOT, "%d:%02d %s", at.getHour() % 12 == 0 ? 12 : at.getHour() % 12, at.getMinute(), at.getHour() < 12 ? t("ص", "AM") : t("م", "PM")),
            "day", d.equals(today) ? t("النهارده", "Today") : d.equals(today.minusDays(1)) ? t("امبارح", "Yesterday") : Da.dmy(d),
            "file", file);
    }

    static Reply send(Req q, Agent a) {
        String body = q.str("body");
        if (body.isEmpty()) throw StubServer.invalid("body", t("اكتب رسالة", "Type a message"));
        if (body.length() > MAX_TEXT) throw StubServer.invalid("body", t("الرسالة طويلة أوي", "The message is too long"));
        String key = q.str("key");
        for (Msg m : a.chat) if (!key.isEmpty() && key.equals(m.key)) return Reply.json(200, Json.obj("message", json(a, m)));
        Msg m = add(a, "text", true, body, body, System.currentTimeMillis());
        m.key = key;
        m.ackDue = true;
        return Reply.json(200, Json.obj("message", json(a, m)));
    }

    static Reply piece(Req q, Agent a) {
        String id = q.has("upload_id") ? q.str("upload_id") : q.str("upload");
        int index, total;
        try {
            index = Integer.parseInt(q.has("index") ? q.str("index") : q.str("piece"));
            total = Integer.parseInt(q.has("total") ? q.str("total") : q.str("pieces"));
        } catch (NumberFormatException e) { throw StubServer.invalid("index", "index/total"); }
        if (id.isEmpty()) throw StubServer.invalid("upload_id", "upload_id");
        if (total < 1 || index < 0 || index >= total) throw StubServer.invalid("index", "index " + index + " of " + total);
        byte[] chunk = q.files.get("chunk");
        if (chunk == null || chunk.length == 0) throw StubServer.invalid("chunk", t("الجزء فاضي", "The piece is empty"));
        if (chunk.length > PIECE) throw StubServer.invalid("chunk", t("الجزء أكبر من المسموح", "The piece is too large"));
        String name = q.has("name") ? q.str("name") : q.fileNames.getOrDefault("chunk", "file");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (!EXT.contains(ext)) throw StubServer.invalid("name", t("نوع الملف ده مش مسموح", "That file type is not allowed"));
        Upload u = UPLOADS.computeIfAbsent(a.mobile + "/" + id, k -> new Upload());
        if (u.total != 0 && u.total != total) throw StubServer.invalid("total", "total changed");
        u.total = total; u.name = name; u.key = q.str("key");
        if (q.has("kind")) u.kind = q.str("kind");
        if (q.has("mime")) u.mime = q.str("mime");
        if (q.has("duration")) u.duration = (int) Double.parseDouble(q.str("duration"));
        u.parts.put(index, chunk);
        if (u.parts.size() < total) {
            int next = 0;
            while (u.parts.containsKey(next)) next++;
            return Reply.json(200, Json.obj("ok", true, "done", false, "received", (long) u.parts.size(), "next", (long) next));
        }
        UPLOADS.remove(a.mobile + "/" + id);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : u.parts.values()) all.writeBytes(b);
        Stored f = new Stored();
        f.name = name; f.bytes = all.toByteArray(); f.duration = u.duration;
        f.kind = u.kind != null ? u.kind : List.of("jpg", "jpeg", "png").contains(ext) ? "image" : ext.equals("mp4") ? "video"
            : List.of("m4a", "aac", "ogg").contains(ext) ? "voice" : "file";
        f.mime = u.mime != null ? u.mime : f.kind.equals("image") ? "image/jpeg" : f.kind.equals("video") ? "video/mp4"
            : f.kind.equals("voice") ? "audio/mp4" : ext.equals("pdf") ? "application/pdf" : "application/octet-stream";
        long fid = ++nextId;
        FILES.put(fid, f);
        Msg m = add(a, "file", true, "", "", System.currentTimeMillis());
        m.fileId = fid;
        m.key = u.key;
        return Reply.json(200, Json.obj("ok", true, "done", true, "message", json(a, m)));
    }
}
