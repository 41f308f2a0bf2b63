/*
 * Stands in for the app's server (test stub, not shipped): the self-update host https://updates.example.
 *   GET  /api/update/{app}/{build}
 *        the release newer than {build} (build 364, version 1.0.364, apk_url under this host, the APK's
 *        real size and sha256), or the body "null" when {build} is already 364 or more
 *   GET  /api/update/{app}/apk/364       the APK (stubs/prepare.sh builds it); honours Range: bytes=N-
 *   POST /api/update/{app}/problem       records a step report (JSON body)
 * For tests:
 *   GET  /api/update/{app}/problems      {"reports":[...]} every recorded report, oldest first
 *   POST /api/update/{app}/mode          {"forced":bool, "grace_minutes":n, "min_build":n, "none":bool, "bad_sha":bool}
 *        forced: the release is forced (with a grace end when grace_minutes > 0); none: no release;
 *        min_build: the agent API answers 426 to app builds below it (0 = never);
 *        bad_sha: the release announces a sha256 the APK does not have.
 */
package com.nordafen.stub;

import com.nordafen.stub.StubServer.Reply;
import com.nordafen.stub.StubServer.Req;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateHost {
    static final int BUILD = 364;
    static final String BASE = "https://updates.example";
    static byte[] apk = new byte[0];
    static String sha = "";
    static boolean forced, none, badSha;
    static long graceMinutes;
    static int minBuild;
    static final List<Object> REPORTS = new ArrayList<>();

    static void load(String path) throws IOException {
        File f = new File(path);
        if (!f.isFile()) { System.err.println("stub: no update APK at " + path + " (run stubs/prepare.sh)"); return; }
        apk = Files.readAllBytes(f.toPath());
        try { sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static final Pattern CHECK = Pattern.compile("/api/update/([a-z_]+)/(\\d+)");

    static Reply handle(Req q) {
        String p = q.path;
        Matcher m = CHECK.matcher(p);
        if (q.method.equals("GET") && m.matches()) {
            int build = Integer.parseInt(m.group(2));
            if (none || build >= BUILD || apk.length == 0) return new Reply(200, "application/json", "null".getBytes());
            String app = m.group(1);
            long now = System.currentTimeMillis();
            return Reply.json(200, Json.obj("build", (long) BUILD, "version", "1.0." + BUILD, "forced", forced,
                "notes_ar", "تحسينات في رفع الصور والمحادثة", "notes_en", "Better photo upload and chat",
                "apk_url", BASE + "/api/update/" + app + "/apk/" + BUILD, "sha256", badSha ? "0".repeat(64) : sha, "size", (long) apk.length,
                "grace_ends_at", forced && graceMinutes > 0 ? now + graceMinutes * 60_000 : null, "server_now", now,
                "smooth", false, "link_ok", true, "retries", 3L, "browser_url", BASE + "/api/update/" + app + "/apk/" + BUILD));
        }
        if ((q.method.equals("GET") || q.method.equals("HEAD")) && p.matches("/api/update/[a-z_]+/apk/" + BUILD)) return download(q);
        if (q.method.equals("POST") && p.matches("/api/update/[a-z_]+/problem")) {
            if (q.json.isEmpty() || !q.json.containsKey("step")) throw StubServer.invalid("step", "step");
            Map<String, Object> r = q.json;
            r.put("received_at", System.currentTimeMillis());
            REPORTS.add(r);
            return Reply.json(200, Json.obj("ok", true));
        }
        if (q.method.equals("GET") && p.matches("/api/update/[a-z_]+/problems")) return Reply.json(200, Json.obj("reports", REPORTS));
        if (q.method.equals("POST") && p.matches("/api/update/[a-z_]+/mode")) {
            if (q.json.containsKey("forced")) forced = Boolean.TRUE.equals(q.json.get("forced"));
            if (q.json.containsKey("none")) none = Boolean.TRUE.equals(q.json.get("none"));
            if (q.json.containsKey("bad_sha")) badSha = Boolean.TRUE.equals(q.json.get("bad_sha"));
            if (q.json.get("grace_minutes") instanceof Long) graceMinutes = (Long) q.json.get("grace_minutes");
            if (q.json.get("min_build") instanceof Long) minBuild = (int) (long) (Long) q.json.get("min_build");
            return Reply.json(200, Json.obj("forced", forced, "none", none, "grace_minutes", graceMinutes, "min_build", (long) minBuild));
        }
        return Reply.json(404, Json.obj("message", "not found"));
    }

    static Reply download(Req q) {
        String range = q.header("Range");
        long from = 0;
        if (range != null) {
            Matcher r = Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (!r.matches()) return new Reply(416, "text/plain", new byte[0]);
            from = Long.parseLong(r.group(1));
            if (from >= apk.length) {
                Reply bad = new Reply(416, "text/plain", new byte[0]);
                bad.headers.put("Content-Range", "bytes */" + apk.length);
                return bad;
            }
        }
        byte[] part = java.util.Arrays.copyOfRange(apk, (int) from, apk.length);
        Reply r = new Reply(range == null ? 200 : 206, "application/vnd.android.package-archive", part);
        r.headers.put("Accept-Ranges", "bytes");
        if (range != null) r.headers.put("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        return r;
    }
}
