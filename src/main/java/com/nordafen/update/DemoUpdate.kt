/*
 * Builds one fixed sample Release and passes it to Updates.demo. The kind string picks the phase
 * and progress, so each update screen state can be shown without a server.
 */
package com.nordafen.update

// يعرض واجهة التحديث ببيانات وهمية دون سيرفر حقيقي لإظهار الحالات.
// لا يوجد ختم SHA; الرابط وهمي.
object DemoUpdate {
    fun show(kind: String?, serverUrl: String) {
        // A null kind means no demo was requested, so nothing is shown. An unknown kind builds the
        // release but matches no branch.
        val k = kind ?: return
        val r = Release(
            build = 999,
            version = "2.0.999",
            forced = k != "banner",
            notesAr = "تحسينات وإصلاحات",
            notesEn = "Improvements and fixes",
            apkUrl = "${serverUrl.trimEnd(*charArrayOf())}/api/update/demo/apk",
            sha256 = null,
            size = 0,
        )
        when (k) {
            "banner" -> Updates.demo(r, Updates.Phase.READY, 100)
            "forced" -> Updates.demo(r, Updates.Phase.DOWNLOADING, 64)
            "guide" -> Updates.demo(r, Updates.Phase.READY, 100, guide = true)
            "ready" -> Updates.demo(r, Updates.Phase.READY, 100)
        }
    }
}
