/*
 * Gives the chat screens their text in Arabic or English, chosen by the ar flag fixed at
 * construction. Each property is a getter that calls t on every read and returns the Arabic text
 * when ar is true and the English text otherwise. The two functions build their text the same way,
 * from an integer argument. Nothing is cached, and ar is a val, so switching the language needs a
 * new ChatTx instance.
 */
package com.nordafen.chat

// Chat strings, Arabic or English.
class ChatTx(val ar: Boolean) {

    /**
     * Kotlin evaluates both arguments before the call, so both languages' strings are built each
     * time. Here they are literals or simple templates, so this costs little.
     */
    private fun t(a: String, e: String) = if (ar) a else e

    val title        get() = t("الشات", "Chat")
    val search       get() = t("دوّر بالاسم", "Search by name")
    val empty        get() = t("لسه مفيش شاتات.", "No chats yet.")
    val nothingFound get() = t("مفيش شات بالاسم ده.", "No chat by that name.")
    val sayHello     get() = t("لسه مفيش رسايل. قول أهلاً 👋", "No messages yet. Say hello 👋")
    val older        get() = t("رسايل أقدم", "Older messages")
    val placeholder  get() = t("اكتب رسالتك…", "Write your message…")
    val send         get() = t("ابعت", "Send")
    val you          get() = t("إنت", "You")
    val daTag        get() = t("مندوب", "DA")
    val today        get() = t("النهارده", "Today")
    val sent         get() = t("اتبعتت", "Sent")
    val read         get() = t("اتقرت", "Read")
    val offline      get() = t("مفيش نت. الشات محتاج نت.", "No internet. The chat needs the internet.")
    val failed       get() = t("متبعتتش. دوس عشان تبعت تاني.", "Not sent. Tap to try again.")
    val loadFailed   get() = t("مقدرناش نجيب الرسايل. جرّب تاني.",
                               "Could not load the messages. Try again.")
    val retry        get() = t("جرّب تاني", "Try again")

    val tooLong get() = t("الرسالة طويلة قوي. قسّمها على كذا رسالة.",
        "The message is too long. Split it.")

    /**
     * mb is inserted unchanged in both languages. For example, tooBig(25) in English gives "The
     * file is over 25 MB. Send a smaller one." No conversion or range check happens here, so the
     * caller must already pass megabytes.
     */
    fun tooBig(mb: Int) = t(
        "الملف أكبر من $mb ميجا. ابعت ملف أصغر.",
        "The file is over $mb MB. Send a smaller one."
    )
    /**
     * The English text joins two literals with +. The trailing space in the first part keeps
     * "note," and "or" apart.
     */
    val wrongType get() = t(
        "النوع ده مينفعش. ابعت صورة أو فيديو أو رسالة صوتية أو وورد أو إكسل أو باوربوينت أو بي دي إف.",
        "That type is not allowed. Send a photo, a video, a voice note, " +
            "or a Word, Excel, PowerPoint or PDF file."
    )

    val attach       get() = t("ابعت ملف", "Send a file")
    val cameraPhoto  get() = t("صوّر صورة", "Take a photo")
    val gallery      get() = t("صورة أو فيديو من الموبايل", "Photo or video from the phone")
    val cameraVideo  get() = t("صوّر فيديو", "Record a video")
    val document     get() = t("ملف (وورد، إكسل، باوربوينت، بي دي إف)", "File (Word, Excel, PowerPoint, PDF)")

    val shrinkingPhoto get() = t("بيصغّر الصورة…", "Making the photo smaller…")
    val shrinkingVideo get() = t("بيصغّر الفيديو…", "Making the video smaller…")
    /**
     * percent is not clamped. For example, sending(42) gives "Sending… 42%", and a value above 100
     * would show as given.
     */
    fun sending(percent: Int) = t("بيبعت… $percent%", "Sending… $percent%")

    val holdToRecord get() = t("دوس واستمر عشان تسجّل رسالة صوتية", "Hold to record a voice note")
    val recording    get() = t("بيسجّل…", "Recording…")
    val slideToCancel get() = t("اسحب للجنب عشان تلغي", "Slide aside to cancel")
    val cancelled    get() = t("اتلغت", "Cancelled")
    val tooShort     get() = t("الرسالة الصوتية قصيرة قوي.", "The voice note is too short.")
    val noMic get() = t(
        "محتاجين إذن المايك عشان تسجّل. اسمح بيه وجرّب تاني.",
        "The microphone permission is needed to record. Allow it and try again."
    )

    val voiceNote get() = t("رسالة صوتية", "Voice note")
    val photo     get() = t("صورة", "Photo")
    val video     get() = t("فيديو", "Video")

    val open        get() = t("افتح", "Open")
    val download    get() = t("نزّل", "Download")
    val downloaded  get() = t("الملف اتنزل في «التنزيلات».", "The file is in «Downloads».")
    val noApp       get() = t("مفيش برنامج على الموبايل يفتح الملف ده.",
        "No app on the phone opens this file.")
    val opening     get() = t("بيفتح…", "Opening…")
    val close       get() = t("اقفل", "Close")
    val deleted     get() = t("الرسالة اتمسحت", "This message was deleted")
    val readOnly    get() = t("تقدر تقرا بس، مش تبعت.", "You can read only, not send.")
    /**
     * Every entry passes the Arabic text first and the English text second. Swapping them would
     * show English when ar is true.
     */
    val back        get() = t("رجوع", "Back")
}
