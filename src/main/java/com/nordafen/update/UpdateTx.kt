/*
 * Supplies every user-facing string in the update flow as a getter or small formatter. Each one
 * passes an Arabic and an English text to the private selector, which reads the fixed `ar` flag.
 * Getters build their string on each read, with no caching. Switching language therefore takes a
 * new `UpdateTx`. Several texts quote other labels word for word, such as `tryAgain`, `updateNow`
 * and `guideOpen`, so a label change must be copied into every text that quotes it.
 */
package com.nordafen.update

/**
 * Every word the user reads in the update flow — one place, one tone.
 *
 * Each text comes in Arabic and English; [ar] picks which one is shown.
 */
internal class UpdateTx(val ar: Boolean) {

    /**
     * Both arguments are evaluated before the choice, so templated texts are built in both
     * languages even though only one is returned.
     */
    private fun s(arText: String, en: String) = if (ar) arText else en

    val bannerTitle: String get() = s("في نسخة جديدة من التطبيق", "A new version of the app")
    /**
     * The version string is inserted as given, with no formatting or check.
     */
    fun version(v: String): String = s("النسخة $v", "Version $v")

    val forcedTitle: String get() = s("لازم تحدّث التطبيق", "Please update the app")
    val forcedBody: String
        get() = s(
            "النسخة اللي معاك قديمة. حدّث عشان تكمل شغلك — دوسة واحدة بس.",
            "This version is out of date. Update to carry on working — it takes one tap.",
        )

    /**
     * The percent is not clamped, so 120 shows as "120%". The Arabic text uses the Arabic percent
     * sign after the number.
     */
    fun downloading(percent: Int): String =
        s("جاري التحميل… $percent٪", "Downloading… $percent%")
    /**
     * For downloads whose total size is unknown, where no percent can be computed.
     */
    val downloadingNoSize: String get() = s("جاري التحميل…", "Downloading…")

    /**
     * Same wording as `downloadingNoSize` but without the trailing ellipsis.
     */
    val downloadingBig: String get() = s("جاري التحميل", "Downloading")
    val dontUninstall: String
        get() = s(
            "متمسحش التطبيق القديم. التحديث بيتثبّت فوقه ودخولك وشغلك بيفضلوا زي ما هم.",
            "Do not uninstall the old app. The update installs over it and your sign-in and work stay.",
        )

    /** The countdown before the next attempt. */
    fun retryingIn(seconds: Int): String =
        s("هنحاول تاني كمان $seconds ثانية…", "Trying again in $seconds s…")

    /**
     * `fromBrowserHelp` tells the user to install over the old app, which matches the warning in
     * `dontUninstall`.
     */
    val fromBrowser: String get() = s("نزّله من المتصفح", "Download it from the browser")
    val fromBrowserHelp: String
        get() = s(
            "لو التحميل مش بيكمّل، نزّل التطبيق من المتصفح وثبّته فوق القديم.",
            "If the download will not finish, download the app from the browser and install it over the old one.",
        )

    val allowInstall: String get() = s("اسمح بالتثبيت", "Allow installing")
    val allowInstallHelp: String
        get() = s(
            "الموبايل محتاج إذنك مرة واحدة عشان يثبّت التحديث. دوس الزرار وشغّل المفتاح، وبعدين ارجع.",
            "Your phone needs your permission once to install the update. Tap the button, turn the switch on, then come back.",
        )

    val waiting: String get() = s("بيدوّر على التحديث…", "Looking for the update…")
    val ready: String get() = s("التحديث جاهز", "The update is ready")
    /**
     * installFailed quotes this label in both languages, so a change here has to be repeated there.
     */
    val updateNow: String get() = s("حدّث الآن", "Update now")
    val installing: String
        get() = s("اضغط تثبيت في الشاشة اللي هتفتح", "Tap “Install” on the screen that opens")
    /**
     * `badFile`, `noSpace` and `noSpaceBy` quote this label in both languages, so they must follow
     * any change here.
     */
    val tryAgain: String get() = s("جرّب تاني", "Try again")
    val later: String get() = s("بعدين", "Later")

    val offline: String
        get() = s(
            "مفيش نت. التحميل هيكمل لوحده لما النت يرجع.",
            "No internet. The download carries on by itself when it is back.",
        )
    /**
     * Quotes the `tryAgain` label inside guillemets in Arabic and curly quotes in English.
     */
    val badFile: String
        get() = s(
            "الملف اللي اتحمّل مش سليم، فمش هيتسطّب. دوس «جرّب تاني».",
            "The downloaded file is not genuine, so it was not installed. Tap “Try again”.",
        )
    /**
     * Besides quoting `updateNow`, this text names the system installer's own "Update" button,
     * which is not one of these strings.
     */
    val installFailed: String
        get() = s(
            "التسطيب ماكملش. دوس «حدّث الآن» تاني — هتفتح شاشة التسطيب بتاعة الموبايل، دوس فيها «تحديث». متمسحش التطبيق.",
            "The install did not finish. Tap “Update now” again — your phone's own install screen opens; tap “Update” there. Do not uninstall the app.",
        )
    /** Used when no missing size is known. */
    val noSpace: String
        get() = s(
            "المساحة على الموبايل مش كفاية للتحديث. امسح شوية صور أو فيديوهات وبعدين دوس «جرّب تاني».",
            "Your phone is too full for the update. Delete a few photos or videos, then tap “Try again”.",
        )

    /**
     * Same message, told in megabytes to free; falls back to [noSpace] when [mb] is not positive.
     */
    fun noSpaceBy(mb: Long): String = if (mb <= 0) noSpace else s(
        "المساحة مش كفاية — فضّي حوالي $mb ميجا (صور أو فيديوهات) وبعدين دوس «جرّب تاني».",
        "Not enough space — free about $mb MB (photos or videos), then tap “Try again”.",
    )
    val whatsNew: String get() = s("الجديد:", "What is new:")

    /**
     * The clock text is inserted verbatim; the caller decides its format, for example "4:59".
     */
    fun countdown(clock: String): String =
        s("فيه تحديث جديد — هيتحدث بعد $clock", "Update ready — installs in $clock")

    /**
     * Alternative to `countdown` for when installing is held back until a call ends.
     */
    val waitForCall: String
        get() = s("فيه تحديث جديد — هيتحدث لما المكالمة تخلص", "Update ready — installs when your call ends")

    /** The walkthrough to "Allow from this source". */
    val guideTitle: String get() = s("اسمح للتطبيق يحدّث نفسه", "Let the app update itself")
    val guideIntro: String
        get() = s(
            "مرة واحدة بس: الموبايل محتاج إذنك عشان التطبيق يقدر يسطّب تحديثاته.",
            "Once only: your phone needs your permission so the app can install its own updates.",
        )
    /**
     * Quotes `guideOpen`, so both must carry the same words.
     */
    val guideStep1: String get() = s("دوس «افتح الإعدادات» تحت.", "Tap “Open settings” below.")
    /**
     * The quoted switch name repeats `pictureSetting`, and the alternatives in parentheses cover
     * other wordings of the same switch.
     */
    val guideStep2: String
        get() = s(
            "شغّل «السماح من هذا المصدر» (اسمها ممكن يبقى «تثبيت التحديثات» أو «تثبيت التطبيقات»).",
            "Turn on “Allow from this source” (it may be called “Install updates” or “Install apps”).",
        )
    val guideStep3: String
        get() = s("ارجع بسهم الرجوع — التحديث هيكمل لوحده.", "Come back with the back arrow — the update carries on by itself.")
    val guideOpen: String get() = s("افتح الإعدادات", "Open settings")
    val guideAllowed: String get() = s("الإذن متفعّل ✅", "The permission is on ✅")

    /** Names of the system's settings screen and switch. */
    val pictureScreen: String get() = s("تثبيت التطبيقات غير المعروفة", "Install unknown apps")
    /**
     * Must stay identical to the name quoted in `guideStep2`.
     */
    val pictureSetting: String get() = s("السماح من هذا المصدر", "Allow from this source")

    /** Notification channel — shown in the system's notification settings. */
    val channel: String get() = s("تحديثات التطبيق", "App updates")
    /**
     * Same wording as `ready`. `notifyBody` quotes `updateNow`, so that label's text must match
     * here too.
     */
    val notifyTitle: String get() = s("التحديث جاهز", "The update is ready")
    val notifyBody: String get() = s("افتح التطبيق ودوس «حدّث الآن».", "Open the app and tap “Update now”.")
}
