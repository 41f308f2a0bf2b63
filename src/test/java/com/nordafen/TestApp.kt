package com.nordafen

import android.app.Application
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.TestLifecycleApplication

/**
 * The tests' application (robolectric.properties). Robolectric reuses its sandbox between test
 * classes, but Compose's AndroidUiDispatcher.Main keeps the first test's Choreographer
 * (robolectric#7055), so later Compose tests never get idle: before each test, point it at this
 * test's Choreographer.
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
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}
