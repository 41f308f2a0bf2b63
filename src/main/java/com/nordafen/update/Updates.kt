package com.nordafen.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Mashwary one-APK in-app updates. Silent fetch + download off the UI thread, background
 * checks via [UpdateJob].
 *
 * The next release's APK is safe to keep on disk: it is only ever used if the server's
 * current release carries the same build number and that APK verifies against it.
 *
 * Every step of getting an update on the phone (find / fetch / save / install) is reported
 * to the server.
 */
object Updates {

    private const val PREFS = "mashwary_update"
    internal const val DAY_MS = 24L * 60 * 60 * 1000

    data class Config(val serverUrl: String, val app: String, val versionCode: Int, val versionName: String)

    /** NONE = checked, nothing available. CHECKING = first look. DOWNLOADING = new version on screen, fetching. */
    enum class Phase { NONE, CHECKING, DOWNLOADING, READY, INSTALLING, FAILED }

    /** Why an update failed. */
    enum class Problem {
        /** Not online, or the download kept failing. */
        OFFLINE,
        /** The downloaded file could not be saved or did not verify. */
        BAD_FILE,
        /** Android refused the install (not because it is full). */
        INSTALL_FAILED,
        /** Not enough storage for the update. */
        NO_SPACE,
    }

    /**
     * @property retryInSec seconds until the next automatic retry; null while not waiting.
     * @property missingMb megabytes still needed, when a failure is the phone being full.
     * @property guide show the unknown-sources guidance card.
     */
    data class State(
        val release: Release? = null,
        val phase: Phase = Phase.NONE,
        val progress: Int = 0,
        val problem: Problem? = null,
        val bannerClosed: Boolean = false,
        val fetchedAt: Long = 0L,
        val guide: Boolean = false,
        /** Install via the phone's own installer. */
        val phoneInstaller: Boolean = false,
        val failures: Int = 0,
        val retryInSec: Int? = null,
        val missingMb: Long = 0L,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    // Confirmation intent from the package installer, for the UI to start.
    internal val confirm = MutableStateFlow<Intent?>(null)

    private val io = Executors.newSingleThreadExecutor()
    private val lock = Any()

    @Volatile private var config: Config? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var requiredAt = 0L

    /** True once the user tapped Install and the permission dialog opened; we install after returning. */
    @Volatile private var installAfterAllow = false

    /** Set by retry() to cut the visible retry pause short. */
    @Volatile private var skipWait = false

    // Demo mode: a fake state to preview the update screen. Real updates cannot touch it,
    // and it is never persisted.
    @Volatile private var demo = false

    fun init(context: Context, cfg: Config) {
        config = cfg
        appContext = context.applicationContext
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("server", cfg.serverUrl)
            .putString("app", cfg.app)
            .putInt("code", cfg.versionCode)
            .putString("name", cfg.versionName)
            .apply()
        UpdateJob.schedule(context)
        reportInstalledIfDone(context, cfg)
    }

    /** If an update was just installed, say so. */
    private fun reportInstalledIfDone(context: Context, cfg: Config) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val target = prefs.getInt("installing_target", 0)
        if (target <= 0) return
        if (installedCode(context, cfg.versionCode) >= target) {
            prefs.edit().remove("installing_target").apply()
            report(context, "installed", target = target)
        }
    }

    /** Tell the server what this device is doing. Best-effort; runs off the UI thread. */
    internal fun report(
        context: Context,
        step: String,
        reason: String? = null,
        freeMb: Long? = null,
        attempt: Int? = null,
        target: Int? = null,
    ) {
        val app = context.applicationContext
        val cfg = configFrom(app) ?: return
        if (demo) return
        val deviceId = deviceId(app)
        val build = installedCode(app, cfg.versionCode)
        val targetBuild = target ?: _state.value.release?.build ?: 0
        val body = UpdateSteps.Report(
            step,
            deviceId,
            build,
            targetBuild,
            reason,
            freeMb,
            Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            attempt,
        ).toJson().toString()
        Thread {
            try {
                val url = URL(
                    cfg.serverUrl.trimEnd(*charArrayOf()) + "/api/update/" + cfg.app + "/problem",
                )
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "MashwaryUpdate/${cfg.versionName}")
                    try {
                        outputStream.use { it.write(body.toByteArray()) }
                        responseCode
                    } finally {
                        disconnect()
                    }
                }
            } catch (_: Exception) {
                // Best-effort.
            }
        }.start()
    }

    /** Android ID, or "unknown" when there is none. */
    private fun deviceId(context: Context): String =
        android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID,
        ).takeUnless { it.isNullOrEmpty() } ?: "unknown"

    /** Open the release's download page in a browser. */
    fun openBrowser(context: Context) {
        val url = _state.value.release?.browserUrl ?: return
        report(context, "browser")
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
            // No browser installed.
        }
    }

    internal fun configFrom(context: Context): Config? {
        config?.let { return it }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val server = prefs.getString("server", null) ?: return null
        val app = prefs.getString("app", null) ?: return null
        return Config(server, app, prefs.getInt("code", 0), prefs.getString("name", "") ?: "")
            .also { config = it }
    }

    /** Show the update screen with fake data. [guide] opens the unknown-sources guide. */
    fun demo(release: Release, phase: Phase, progress: Int = 0, guide: Boolean = false) {
        demo = true
        _state.value = State(release = release, phase = phase, progress = progress, guide = guide)
    }

    /** Stores whether the update screen is shown in Arabic. */
    fun setArabic(context: Context, ar: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("", ar).apply()
    }

    internal fun arabic(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("", true)

    /** Fire-and-forget check on the background thread. */
    fun check(context: Context) {
        if (demo) return
        val app = context.applicationContext
        io.execute { checkNow(app) }
    }

    /** Asks for a check when an update is required; at most one every 15 seconds. */
    @JvmStatic
    fun required() {
        if (demo) return
        val app = appContext ?: return

        // An update already in progress: do not start another check.
        val current = _state.value
        if (current.release != null &&
            current.phase in setOf(Phase.CHECKING, Phase.DOWNLOADING, Phase.READY, Phase.INSTALLING)) return

        val now = System.currentTimeMillis()
        if (now - requiredAt < 15_000) return
        requiredAt = now

        check(app)
    }

    fun onResume(context: Context) {
        if (demo) return
        val app = context.applicationContext

        // Back from Settings with installs allowed: close the guide, and install if that was promised.
        if (_state.value.guide) {
            if (canInstall(app)) {
                _state.update { it.copy(guide = false) }
                if (installAfterAllow) {
                    installAfterAllow = false
                    install(app)
                    return
                }
            }
        }

        // Check at most once a day on resume.
        val lastChecked = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("checked_at", 0)
        if (System.currentTimeMillis() - lastChecked > DAY_MS) check(app)
    }

    fun closeBanner() = _state.update { it.copy(bannerClosed = true) }

    // Declining the permission ends the flow - it must not remain armed, or the next install starts by itself.
    fun closeGuide() {
        installAfterAllow = false
        _state.update { it.copy(guide = false) }
    }
    fun openGuide() = _state.update { it.copy(guide = true) }

    /** "Try again now" - from a failure screen, or to stop a visible back-off early. */
    fun retry(context: Context) {
        skipWait = true
        check(context)
    }

    /**
     * Ask the server. Returns the release when it is downloaded and ready to install.
     * Serialised so only one check or download runs at a time.
     */
    internal fun checkNow(context: Context): Release? = synchronized(lock) { checkLocked(context) }

    private fun checkLocked(context: Context): Release? {
        val cfg = configFrom(context) ?: return null
        // Version actually installed, not the compiled-in one.
        val cfgFresh = cfg.copy(versionCode = installedCode(context, cfg.versionCode))
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply()

        if (!online(context)) {
            // Only an update already discovered and not yet downloaded is marked failed.
            if (_state.value.release != null && _state.value.phase != Phase.READY) {
                _state.update { it.copy(phase = Phase.FAILED, problem = Problem.OFFLINE) }
            }
            return null
        }

        if (_state.value.release == null) _state.update { it.copy(phase = Phase.CHECKING) }

        // A check that fails says nothing of the release, so a download already on disk stays.
        val release = try { fetch(cfgFresh) } catch (_: Exception) {
            if (_state.value.release == null) _state.value = State()
            return null
        }

        if (release == null || !release.isNewerThan(cfgFresh.versionCode)) {
            if (_state.value.release == null) _state.value = State()
            cleanUp(context, keep = null)
            return null
        }

        // The same build is already being fetched or is ready: do not start a second copy.
        val current = _state.value
        if (current.release?.build == release.build &&
            current.phase in setOf(Phase.READY, Phase.INSTALLING, Phase.DOWNLOADING)) {
            _state.update { it.copy(release = release, fetchedAt = SystemClock.elapsedRealtime()) }
            // Only a release already on disk is returned; a running download delivers it when finished.
            return if (current.phase == Phase.READY) release else null
        }

        _state.update {
            val same = it.release?.build == release.build
            State(
                release = release,
                phase = Phase.DOWNLOADING,
                bannerClosed = it.bannerClosed && same,
                fetchedAt = SystemClock.elapsedRealtime(),
                guide = it.guide,
                phoneInstaller = it.phoneInstaller && same,
                failures = if (same) it.failures else 0,
            )
        }

        // A new version on the screen is reported once, not on every re-check.
        val offeredKey = "offered_build"
        if (prefs.getInt(offeredKey, 0) != release.build) {
            prefs.edit().putInt(offeredKey, release.build).apply()
            report(context, "offered")
        }

        return if (download(context, cfgFresh, release)) release else null
    }

    // ---- network ----

    private fun fetch(cfg: Config): Release? {
        val url = URL(cfg.serverUrl.trimEnd(*charArrayOf()) + "/api/update/${cfg.app}/${cfg.versionCode}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MashwaryUpdate/${cfg.versionName}")
        }
        try {
            if (conn.responseCode != 200) throw IOException("update check: HTTP ${conn.responseCode}")
            val text = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
            if (text.isBlank() || text.trim() == "null") return null // 200 OK, no release for this build
            return Release.parse(JSONObject(text), cfg.serverUrl)
        } finally {
            conn.disconnect()
        }
    }

    // ---- download ----

    private fun folder(context: Context): File {
        val dir = File(context.filesDir, "update").apply { mkdirs() }
        return dir
    }

    private fun fileFor(context: Context, cfg: Config, r: Release) =
        File(folder(context), "${cfg.app}-${r.build}.apk")

    private fun cleanUp(context: Context, keep: File?) {
        folder(context).listFiles()?.forEach { if (it != keep) it.delete() }
    }

    private fun download(context: Context, cfg: Config, r: Release): Boolean {
        val apk = fileFor(context, cfg, r)
        cleanUp(context, keep = apk)

        // Already downloaded on a previous run - only the checks still have to pass.
        if (apk.exists() && verify(context, cfg, r, apk) == null) {
            _state.update { it.copy(phase = Phase.READY, progress = 100, problem = null, retryInSec = null) }
            return true
        }
        apk.delete()

        // Too little space: say so before downloading anything.
        val missing = UpdateSteps.missingMb(r.size, folder(context).usableSpace)
        if (missing > 0) {
            _state.update { it.copy(phase = Phase.FAILED, problem = Problem.NO_SPACE, missingMb = missing) }
            report(context, "failed", "no space: missing $missing", freeMb = folder(context).usableSpace / 1024 / 1024)
            return false
        }

        val part = File(apk.path + ".part")
        var cleanRetries = 0

        while (true) {
            var attempt = 0
            while (true) {
                attempt++
                report(context, "downloading", attempt = attempt)
                val err = downloadOnce(cfg, r, part)
                if (err == null) break

                _state.update { it.copy(failures = it.failures + 1) }
                report(context, "failed", err, freeMb = folder(context).usableSpace / 1024 / 1024, attempt = attempt)

                if (!UpdateSteps.mayRetry(attempt, r.retries)) {
                    _state.update { it.copy(phase = Phase.FAILED, problem = Problem.OFFLINE, retryInSec = null) }
                    return false
                }
                if (!waitBeforeRetry(attempt)) {
                    _state.update { it.copy(phase = Phase.FAILED, problem = Problem.OFFLINE, retryInSec = null) }
                    return false
                }
            }

            _state.update { it.copy(retryInSec = null) }

            if (!part.renameTo(apk)) {
                part.delete()
                _state.update { it.copy(phase = Phase.FAILED, problem = Problem.BAD_FILE) }
                report(context, "failed", "could not save the file")
                return false
            }
            report(context, "downloaded")

            val verifyErr = verify(context, cfg, r, apk)
            if (verifyErr == null) {
                report(context, "sha_ok")
                _state.update { it.copy(phase = Phase.READY, progress = 100, problem = null) }
                return true
            }

            // Bad file: delete it; cleanRetry decides whether to fetch it again from zero.
            part.delete()
            apk.delete()
            report(context, "failed", verifyErr, freeMb = folder(context).usableSpace / 1024 / 1024)

            if (!UpdateSteps.cleanRetry(verifyErr, cleanRetries)) {
                _state.update { it.copy(phase = Phase.FAILED, problem = Problem.BAD_FILE, failures = it.failures + 1) }
                return false
            }
            cleanRetries++
        }
    }

    /**
     * @return null on success, or a one-line reason for the server.
     *
     * Resuming uses an HTTP Range request, so an interrupted download can continue from where
     * it was instead of starting over.
     */
    private fun downloadOnce(cfg: Config, r: Release, part: File): String? {
        try {
            var done = UpdateSteps.resumeFrom(part.length(), r.size)
            val conn = (URL(r.apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                useCaches = false
                setRequestProperty("User-Agent", "MashwaryUpdate/${cfg.versionName}")
                UpdateSteps.rangeHeader(done)?.let { setRequestProperty("Range", it) }
            }
            try {
                val code = conn.responseCode

                val resume = if (done > 0) UpdateSteps.resumeAnswer(code)
                             else if (code == 200) UpdateSteps.Resume.RESTART else UpdateSteps.Resume.FAILED

                if (resume == UpdateSteps.Resume.FAILED) {
                    if (code == 416) part.delete() // our partial is bigger than the file: it went bad
                    return "HTTP $code"
                }

                // A 200 to a Range request means the server sent the whole file - write instead of appending.
                val append = resume == UpdateSteps.Resume.CONTINUE
                if (!append) done = 0

                val length = conn.contentLengthLong
                val total = if (length > 0) length + done else r.size

                conn.inputStream.use { input ->
                    FileOutputStream(part, append).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var lastPct = -2
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val pct = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 99) else -1
                            if (pct != lastPct) {
                                lastPct = pct
                                _state.update { it.copy(progress = pct) }
                            }
                        }
                        out.fd.sync()
                    }
                }
                // A truncated download throws nothing - only a size that disagrees shows it.
                val truncated = r.size > 0 && part.length() != r.size
                return if (truncated) "short file: ${part.length()}${r.size}" else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            return "${e.javaClass.simpleName}: ${e.message.orEmpty().take(80)}"
        }
    }

    /** Waits before the next attempt, showing a real countdown. Returns false if the thread was interrupted. */
    private fun waitBeforeRetry(attempt: Int): Boolean {
        var left = (UpdateSteps.backoffMs(attempt) / 1000).toInt()
        // Cleared here, not by the caller - otherwise the next backoff short-circuits at once.
        skipWait = false
        while (left > 0 && !skipWait) {
            _state.update { it.copy(phase = Phase.DOWNLOADING, retryInSec = left) }
            try { Thread.sleep(1000) } catch (_: InterruptedException) { return false }
            left--
        }
        skipWait = false
        _state.update { it.copy(retryInSec = null) }
        return true
    }

    // ---- verification ----

    /** @return null when the file is good, otherwise the reason it is not. */
    private fun verify(context: Context, cfg: Config, r: Release, apk: File): String? {
        val fileHash = if (r.sha256 != null) sha256(apk) else null
        if (r.sha256 != null && fileHash != r.sha256) return "checksum mismatch"

        val pm = context.packageManager
        val onDisk = try { archiveInfo(pm, apk) } catch (_: Exception) { null }
        val installed = try { installedInfo(pm, context.packageName) } catch (_: Exception) { null }
        // Signer keys of the file; fall back to the old (v1) scheme when the new one shows none.
        var fileSigners: Set<String> = onDisk?.let { signers(it) } ?: emptySet()
        if (onDisk != null && fileSigners.isEmpty()) fileSigners = oldSigners(pm, apk)
        return UpdateSteps.verifyProblem(
            r.sha256,
            fileHash,
            onDisk != null,
            onDisk?.packageName == context.packageName,
            onDisk?.let { versionCode(it) } ?: 0L,
            cfg.versionCode.toLong(),
            installed?.let { signers(it) },
            fileSigners,
        )
    }

    /** The old (v1) scheme, which GET_SIGNATURES reads - `signingInfo` does not see it. */
    private fun oldSigners(pm: PackageManager, apk: File): Set<String> = try {
        @Suppress("DEPRECATION")
        val p = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        p?.signatures?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }?.toSet().orEmpty()
    } catch (_: Exception) { emptySet() }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ---- version + signer ----

    // Signing certificates from API 28, the old signatures flag before.
    @Suppress("DEPRECATION")
    private fun getSignFlags() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= 33)
            pm.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(getSignFlags().toLong()))
        else pm.getPackageArchiveInfo(apk.path, getSignFlags())

    @Suppress("DEPRECATION")
    private fun installedInfo(pm: PackageManager, pkg: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= 33)
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(getSignFlags().toLong()))
        else pm.getPackageInfo(pkg, getSignFlags())

    @Suppress("DEPRECATION")
    private fun versionCode(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else p.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signers(p: PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners else p.signatures
        val md = MessageDigest.getInstance("SHA-256")
        return (sigs ?: emptyArray()).map { md.digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }.toSet()
    }

    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** Opens the unknown-sources permission screen, falling back to general security settings. */
    fun openUnknownAppsSettings(context: Context) {
        // Install on return if an update is ready.
        installAfterAllow = installAfterAllow || _state.value.phase == Phase.READY
        val perApp = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(perApp)
        } catch (_: Exception) {
            // No per-app screen: fall back to the general one.
            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Install through PackageInstaller, or through the phone's own installer when that was chosen. */
    fun install(context: Context) {
        if (demo) return
        val app = context.applicationContext
        val cfg = configFrom(app) ?: return
        val cfgFresh = cfg.copy(versionCode = installedCode(app, cfg.versionCode))
        val release = _state.value.release ?: return
        if (_state.value.phase != Phase.READY && _state.value.problem != Problem.INSTALL_FAILED) return

        // Installs from this app are not allowed yet: show the guide and open the setting.
        if (!canInstall(app)) {
            installAfterAllow = true  // onResume installs once the user has come back allowing it
            _state.update { it.copy(guide = true) }
            openUnknownAppsSettings(app)
            return
        }

        // Whether to use the phone's own installer.
        val phoneInstaller = _state.value.phoneInstaller

        _state.update { it.copy(phase = Phase.INSTALLING, problem = null) }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("installing_target", release.build).apply()
        report(app, "installing", target = release.build)

        io.execute {
            synchronized(lock) {
                // Re-check under the lock - a background check may have removed it meanwhile.
                val apk = fileFor(app, cfgFresh, release)
                if (!apk.exists() || verify(app, cfgFresh, release, apk) != null) {
                    _state.update { it.copy(phase = Phase.FAILED, problem = Problem.BAD_FILE) }
                    return@execute
                }

                if (phoneInstaller) {
                    openPhoneInstaller(app, apk)
                    return@execute
                }

                val installer = app.packageManager.packageInstaller
                // Clear our own stale sessions before adding another.
                try { installer.mySessions.forEach { s -> runCatching { installer.abandonSession(s.sessionId) } } } catch (_: Exception) {}
                var sessionId = -1
                try {
                    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    params.setAppPackageName(app.packageName)
                    params.setSize(apk.length())
                    if (Build.VERSION.SDK_INT >= 31) {
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }

                    sessionId = installer.createSession(params)
                    installer.openSession(sessionId).use { session ->
                        apk.inputStream().use { input ->
                            session.openWrite("base.apk", 0, apk.length()).use { out ->
                                input.copyTo(out, 64 * 1024)
                                session.fsync(out)
                            }
                        }
                        val flags = (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or
                            PendingIntent.FLAG_UPDATE_CURRENT
                        val intent = Intent(app, InstallStatus::class.java).setPackage(app.packageName)
                        val pending = PendingIntent.getBroadcast(app, sessionId, intent, flags)
                        session.commit(pending.intentSender)
                    }
                } catch (e: Exception) {
                    if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
                    failed(app, InstallResult.EXCEPTION, "${e.javaClass.simpleName}: ${e.message.orEmpty()}")
                }
            }
        }
    }

    /** Give the APK to the phone's own installer instead. */
    private fun openPhoneInstaller(context: Context, apk: File) {
        try {
            val uri = UpdateFileProvider.uriFor(context, apk)
            context.startActivity(
                Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, false)
            )
            _state.update { it.copy(phase = Phase.READY, problem = null) }
        } catch (e: Exception) {
            failed(context, InstallResult.EXCEPTION, "phone installer: ${e.javaClass.simpleName}")
        }
    }

    /** Called from InstallStatus's receiver once PackageInstaller reports back. */
    internal fun installAnswer(context: Context?, status: Int, confirmIntent: Intent?, message: String? = null) {
        when (InstallResult.of(status)) {
            InstallResult.Kind.ASK -> confirm.value = confirmIntent
            InstallResult.Kind.DONE -> {}
            InstallResult.Kind.CANCELLED -> _state.update { it.copy(phase = Phase.READY, problem = null) }
            else -> if (context != null) failed(context, status, message) else _state.update {
                it.copy(phase = Phase.READY, problem = Problem.INSTALL_FAILED, phoneInstaller = true)
            }
        }
    }

    private fun failed(context: Context, status: Int, message: String?) {
        val noSpace = InstallResult.of(status) == InstallResult.Kind.NO_SPACE
        _state.update {
            // Read the free space now, at the time of the failure.
            val missing = if (noSpace)
                UpdateSteps.missingMb(it.release?.size ?: 0L, folder(context.applicationContext).usableSpace)
            else 0L
            it.copy(phase = Phase.READY, problem = if (noSpace) Problem.NO_SPACE else Problem.INSTALL_FAILED,
                phoneInstaller = !noSpace, failures = it.failures + 1, missingMb = missing)
        }
        val reason = (if (noSpace) "no space; " else "") + "status $status" +
            (if (message.isNullOrBlank()) "" else ": ${message.take(120)}")
        report(context, "failed", reason, freeMb = folder(context.applicationContext).usableSpace / 1024 / 1024)
    }

    // ---- helpers ----

    private fun installedCode(context: Context, fallback: Int): Int = try {
        val info = installedInfo(context.packageManager, context.packageName)
        versionCode(info).toInt()
    } catch (_: Exception) { fallback }

    private fun online(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
