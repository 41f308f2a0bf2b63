/*
 * Serves a fixed conversation in Arabic or English through ChatBackend, chosen once by ar. The
 * init block seeds six messages into one shared list, which load filters and send appends to.
 * Uploads through piece always report immediate success, while bytes always fails. The companion's
 * rows builds a separate, unchanging list of conversations.
 */
package com.nordafen.chat

import org.json.JSONObject

/**
 * Offline demo conversation held in memory. Sending only appends the message
 * locally; nothing is fetched or uploaded. See [ChatBackend] for the contract.
 */
class DemoChat(private val ar: Boolean, private val da: Boolean) : ChatBackend {

    /**
     * Every label passes through this, so the single ar flag switches the whole demo's language.
     */
    private fun l(a: String, e: String) = if (ar) a else e
    /**
     * Ids run 1 to 6 after init and send continues with size + 1, so they stay in order, which
     * load's id comparison relies on.
     */
    private val messages = mutableListOf<ChatMsg>()

    init {
        // The third ChatMsg argument is mine inverted when da is true, so message 2 (mine = true)
        // passes false there under da. The sender name and 3L follow mine alone, and a null body
        // becomes an empty string through orEmpty.
        fun msg(
            id: Long,
            mine: Boolean,
            body: String?,
            time: String,
            kind: String = "text",
            file: ChatFile? = null,
        ) = ChatMsg(
            id,
            kind,
            if (da) !mine else mine,
            null,
            if (mine) l("منى محمود", "Mona Mahmoud") else l("سمير عادل", "Samir Adel"),
            if (mine) 3L else null,
            false,
            !mine,
            body,
            false,
            body.orEmpty(),
            0L,
            time,
            l("النهارده", "Today"),
            file,
        )
        messages += msg(1, false, l("السلام عليكم، أنا سمير. المقابلة بكرة الساعة كام؟", "Hello, I am Samir. What time is the interview tomorrow?"), l("10:02 ص", "10:02 AM"))
        messages += msg(2, true, l("أهلاً يا سمير 👋 بكرة الساعة 12 الضهر في مكتب المعادي.", "Hi Samir 👋 Tomorrow at 12 noon at the Maadi office."), l("10:04 ص", "10:04 AM"))
        messages += msg(3, true, l("ابعتلي صورة البطاقة من هنا لو سمحت.", "Please send me your ID card photo here."), l("10:04 ص", "10:04 AM"))
        // Messages 4 and 5 have no body, so only their kind and attached ChatFile describe them.
        messages += msg(
            4, false, null, l("10:11 ص", "10:11 AM"), kind = "voice",
            file = ChatFile(40, "voice", "voice.m4a", "m4a", "42 KB", l("رسالة صوتية", "Voice note"), 14, null, null, false, null, null, null, "audio/mp4"),
        )
        messages += msg(
            5, false, null, l("10:12 ص", "10:12 AM"), kind = "file",
            file = ChatFile(41, "file", l("البطاقة.pdf", "ID-card.pdf"), "pdf", "310 KB", l("بي دي إف", "PDF"), null, null, null, false, null, null, null, "application/pdf"),
        )
        messages += msg(6, true, l("تمام، وصلت. نشوفك بكرة 🙌", "Got it. See you tomorrow 🙌"), l("10:15 ص", "10:15 AM"))
    }

    /**
     * after takes priority over before: after = 3 returns messages 4 to 6, while before alone
     * returns nothing, so paging back never finds older messages. The read flag is not used.
     */
    override suspend fun load(after: Long?, before: Long?, read: Boolean): ChatPage {
        val newer = when {
            after != null -> messages.filter { it.id > after }
            before != null -> emptyList()
            else -> messages.toList()
        }
        return ChatPage(newer, false, 6L, 0, ChatLimits(), JSONObject())
    }

    /**
     * Ids continue from the list size, so the first message sent gets 7.
     */
    override suspend fun send(body: String, key: String): ChatMsg {
        val sent = ChatMsg(
            messages.size + 1L, "text", true, null, null, null,
            false, da, body, false,
            body, 0L, "", l("النهارده", "Today"), null,
        )
        messages += sent
        return sent
    }

    /**
     * The arguments are ignored, so any upload finishes after a single call.
     */
    override suspend fun piece(fields: Map<String, String>, chunk: ByteArray, name: String): JSONObject =
        JSONObject().put("ok", true).put("done", true)

    /**
     * Every download fails, so callers fetching demo attachments always take their error path.
     */
    override suspend fun bytes(url: String): ByteArray =
        throw ChatError(true, "demo")

    companion object {
        // Declares its own l because the companion cannot see the instance's ar.
        fun rows(ar: Boolean): List<ChatRow> {
            fun l(a: String, e: String) = if (ar) a else e
            return listOf(
                ChatRow(1, "da", l("سمير عادل", "Samir Adel"), l("مهتم · آخر مرة فتح التطبيق 08/10/2026 10:11 ص", "Interested · Last opened the app 08/10/2026 10:11 AM"), true, 9L, null, l("تمام، وصلت. نشوفك بكرة 🙌", "Got it. See you tomorrow 🙌"), l("إنت", "You"), l("10:15 ص", "10:15 AM"), 0L, 0),
                ChatRow(2, "group", l("فريق التيلي سيلز", "Tele-sales team"), null, false, null, null, l("الاجتماع الساعة 4", "Meeting at 4"), l("سارة", "Sara"), l("9:40 ص", "9:40 AM"), 0L, 2),
                ChatRow(3, "da", l("كريم سعيد", "Karim Said"), l("حجز مقابلة · لسه مفتحش تطبيق «ساعي برو»", "Interview booked · Has not opened the app yet"), true, 12L, null, l("صورة", "Photo"), null, l("امبارح", "Yesterday"), 0L, 1),
                ChatRow(4, "direct", l("سارة المدير", "Sara Manager"), null, false, null, null, l("تمام كده", "That is fine"), null, l("امبارح", "Yesterday"), 0L, 0),
            )
        }
    }
}
