package com.nordafen

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.incremental.IncrementalManager
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import com.nordafen.update.Updates
import java.io.FileDescriptor
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The tests' application (robolectric.properties). Robolectric reuses its sandbox between test
 * classes, but Compose's AndroidUiDispatcher.Main keeps the first test's Choreographer
 * (robolectric#7055), so later Compose tests never get idle: before each test, point it at this
 * test's Choreographer. Each test starts online, with notifications allowed.
 */
class TestApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val now = Choreographer.getInstance()
        fun set(target: Any, name: String, value: Any?) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(dispatcher, "choreographer", now)
        set(dispatcher.frameClock, "choreographer", now)
        set(dispatcher, "scheduledFrameDispatch", false)
        set(dispatcher, "scheduledTrampolineDispatch", false)
        val cm = getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(this).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each test stands for a fresh start of the app, so no test may leave the process-wide Updates its
        // state, its last check's time, or demo mode (where it checks and installs nothing). A check or
        // download that the last test started ends first, or it would write its release into this test.
        (Updates.javaClass.getDeclaredField("io").apply { isAccessible = true }.get(Updates) as ExecutorService)
            .submit {}.get(60, TimeUnit.SECONDS)
        set(Updates, "demo", false)
        @Suppress("UNCHECKED_CAST")
        (Updates.state as MutableStateFlow<Updates.State>).value = Updates.State()
        set(Updates, "requiredAt", 0L)
        // FileProvider keeps each authority's roots in a static cache: drop the last test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}

/**
 * Android maps an APK into a DirectByteBuffer to check its v2/v3 signature, which the JVM does not let
 * Robolectric's classes build; the path it takes for incremental files reads the same bytes
 * (robolectric.properties lists this shadow, as every test's app checks the stub's update).
 */
@Implements(IncrementalManager::class, isInAndroidSdk = false)
class ReadApkByReads {
    companion object {
        @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor) = true
    }
}
