package com.nordafen.agent

import android.content.Context
import com.nordafen.chat.ChatHttp

/** عميل HTTP مشترك لمحادثة الوكيل. */
object DaChat {
    @Volatile private var http: ChatHttp? = null

    /**
     * Token and language are lambdas, so a changed login or language setting is picked up without
     * rebuilding the cached client.
     */
    fun http(context: Context): ChatHttp = http ?: ChatHttp(
        context = context.applicationContext,
        base = "https://agent-api.example/api/da/v1",
        token = { Store(context.applicationContext).token },
        locale = { if (Store(context.applicationContext).arabic) "ar" else "en" },
        userAgent = "AgentApp/1.0.363",
    ).also { http = it }

    /** عدد غير المقروء وآخر معرّف؛ أخطاء فحص المشكلة تُتجاهل. */
    suspend fun unread(context: Context): Pair<Int, Long> {
        // This request sits outside the try, so a failed fetch still throws to the caller.
        val j = http(context).get("/chat/unread")
        try {
            ProblemRing.check(context.applicationContext, j.optJSONObject("problem"))
        } catch (e: Exception) {
            // فحص المشكلة لا يُفشل عدّ غير المقروء
        }
        return j.optInt("unread") to j.optLong("last_id")
    }
}
