package com.nordafen.update

import android.content.pm.PackageInstaller

// تفسير رمز حالة التثبيت إلى نوع النتيجة:
//   -1 → طلب تأكيد، 0 → تمّ، 3 → إلغاء، 6 → لا مساحة، غيرها → فشل.
object InstallResult {
    enum class Kind { ASK, DONE, CANCELLED, NO_SPACE, FAILED }

    fun of(status: Int): Kind = when (status) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> Kind.ASK
        PackageInstaller.STATUS_SUCCESS -> Kind.DONE
        PackageInstaller.STATUS_FAILURE_ABORTED -> Kind.CANCELLED
        PackageInstaller.STATUS_FAILURE_STORAGE -> Kind.NO_SPACE
        else -> Kind.FAILED
    }

    // رموز داخلية
    const val NO_CONFIRM = -101
    const val EXCEPTION = -100
}
