package com.nordafen.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// يستقبل نتيجة جلسة التثبيت من PackageInstaller ويسلّمها لـ Updates.installAnswer؛
// في حالة طلب التأكيد تحمل النية نيّة التأكيد التي تعرضها الواجهة.
class InstallStatus : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        Updates.installAnswer(context, status, confirm, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
