package com.nordafen.update

// تفسير رمز حالة التثبيت إلى نوع النتيجة:
//   -1 → طلب تأكيد، 0 → تمّ، 3 → إلغاء، 6 → لا مساحة، غيرها → فشل.
object InstallResult {
    enum class Kind { ASK, DONE, CANCELLED, NO_SPACE, FAILED }

    fun of(status: Int): Kind = when (status) {
        -1 -> Kind.ASK
        0 -> Kind.DONE
        3 -> Kind.CANCELLED
        6 -> Kind.NO_SPACE
        else -> Kind.FAILED
    }

    // رموز داخلية
    const val NO_CONFIRM = -101
    const val EXCEPTION = -100
}
