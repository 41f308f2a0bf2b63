package com.nordafen

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.CertificateFactory
import org.robolectric.Shadows.shadowOf

/**
 * Runs the stub server (stubs/, standing in for the app's servers) as a child JVM on 127.0.0.1:443.
 * Tests call restart() in @Before so each one starts from the seed state. Paths are relative to the
 * project root, the working directory of the test JVM; `stubs/prepare.sh` made target/stub.
 */
object Stub {
    // Kept in the JVM's properties: each Robolectric sandbox loads its own Stub, and all of them
    // must stop the one server that holds the port.
    private var process: Process?
        get() = System.getProperties()["nordafen.stub"] as Process?
        set(v) {
            if (v == null) System.getProperties().remove("nordafen.stub") else System.getProperties()["nordafen.stub"] = v
        }
    private val log = File("target/stub/server.log")

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    /** Stops the stub started before, if any, and starts a fresh one; returns once it listens. */
    @Synchronized
    fun restart() {
        stop()
        log.delete()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(
            java, "-cp", "target/test-classes", "com.nordafen.stub.StubServer",
            "--port", "443", "--keystore", "target/stub/stub.p12", "--apk", "target/stub/update.apk",
        ).redirectErrorStream(true).redirectOutput(log).start()
        process = started
        // The server prints its "stub server on" line once it listens; a failed bind ends the process.
        val until = System.currentTimeMillis() + 15_000
        while (!(log.exists() && log.readText().contains("stub server on"))) {
            check(started.isAlive && System.currentTimeMillis() < until) {
                "stub server did not start: " + (if (log.exists()) log.readText() else "no log")
            }
            Thread.sleep(50)
        }
    }

    /**
     * Gives the installed app a signing key, as a phone's installed release carries one; by default the
     * stub's own, which it signs its update with.
     */
    fun signApp(context: Context, key: Signature = Signature(File("target/stub/stub.crt").inputStream()
        .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }.encoded)) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(key)) }
    }

    @Synchronized
    fun stop() {
        process?.let {
            it.destroy()
            it.waitFor()
        }
        process = null
    }
}
