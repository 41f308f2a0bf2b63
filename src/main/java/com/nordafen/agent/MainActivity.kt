package com.nordafen.agent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.nordafen.update.Updates

class MainActivity : ComponentActivity() {

    // Set from the intent's "open_*" extras.
    private val openWork = mutableStateOf(false)
    private val openHome = mutableStateOf(false)
    private val openChat = mutableStateOf(false)
    private var demo: Demo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opening the app always clears office mode.
        Store(this).forgetOfficeMode()
        // Read once at creation; intents that arrive later go through onNewIntent.
        openWork.value = intent?.getBooleanExtra("open_work", false) == true
        openHome.value = intent?.getBooleanExtra("open_home", false) == true
        openChat.value = intent?.getBooleanExtra("open_chat", false) == true
        // Set up the self-update channel and check for an update.
        Updates.init(this, Updates.Config(
            "https://updates.example",
            "da",
            BuildConfig.VERSION_CODE,
            BuildConfig.VERSION_NAME,
        ))
        // Demo mode comes from launch extras named after Demo's fields; without them there is no demo.
        demo = intent?.getStringExtra("screen")?.let {
            Demo(it, intent.getStringExtra("kind").orEmpty(), intent.getBooleanExtra("arabic", true), intent.getStringExtra("paper"))
        }
        // Runs after init, which supplies the configuration the check uses. A demo sends nothing.
        if (demo == null) Updates.check(this)
        // The flags go in as state, so later changes from onNewIntent reach the UI.
        setContent { AgentApp(openWork, demo, openHome, openChat) }
    }

    // A new intent while the activity is running can request the same screens.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // These only ever set a flag to true, so an intent without the extra leaves an earlier
        // request in place.
        if (intent.getBooleanExtra("open_work", false)) openWork.value = true
        if (intent.getBooleanExtra("open_home", false)) openHome.value = true
        if (intent.getBooleanExtra("open_chat", false)) openChat.value = true
    }

    // On every resume outside a demo: evaluate monitoring, send pending photos soon and schedule the
    // chat check.
    override fun onResume() {
        super.onResume()
        if (demo != null) return
        Monitoring.evaluate(this)
        Photos.sendSoon(this)
        ChatCheck.schedule(this)
    }
}
