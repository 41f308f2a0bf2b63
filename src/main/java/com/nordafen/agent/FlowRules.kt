package com.nordafen.agent

import org.json.JSONObject

/** قواعد عرض تدفق الحجز، بصرف محض. */
object FlowRules {

    /** زر المتابعة: مفعّل حين ينتظر التدفق ويمكن المتابعة، ولا عمل جارٍ، والشبكة متاحة. */
    fun continueEnabled(flow: BookingFlow?, busy: Boolean, online: Boolean): Boolean =
        flow != null && flow.waiting && flow.canContinue && !busy && online

    /** أسطر المكان، للمؤكدة فقط. */
    fun whereLines(flow: BookingFlow?): List<String> =
        if (flow != null && flow.confirmed) flow.where else emptyList()

    /** سطر الناقص بعد البادئة [prefix]؛ فارغ حين لا انتظار أو لا ناقص. */
    fun missingLine(flow: BookingFlow?, prefix: String): String =
        if (flow != null && flow.waiting && flow.missing.isNotEmpty())
            "$prefix ${flow.missing.joinToString("، ")}" else ""

    /** يظهر الرفع حين ينتظر التدفق وهناك ناقص. */
    fun showUpload(flow: BookingFlow?): Boolean =
        flow != null && flow.waiting && flow.missing.isNotEmpty()

    /** سطر تواصل المشرف من عنوان المكتب: تُقصّ الأسطر وتُسقط الفارغة والروابط. */
    fun supervisorContact(office: Office?): String {
        if (office == null || office.kind != "supervisor") return ""
        // A line is dropped if it contains http anywhere, not just at the start; " Tel 123 \n\n
        // Floor 2" gives "Tel 123 — Floor 2".
        return (office.address ?: "").lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("http") && !it.contains("http") }
            .joinToString(" — ")
    }

    /** يُلحق سطر تواصل المشرف بنص البطاقة إن وُجد. */
    fun withSupervisor(text: String, office: Office?): String {
        val c = supervisorContact(office)
        // A non-empty contact line is added on a new line; otherwise the text is returned
        // unchanged.
        return if (c.isEmpty()) text else "$text\n$c"
    }

    /** صحيح حين يكون حقل الخطأ في الرد no_access. */
    fun isNoAccess(json: JSONObject): Boolean = json.optString("error") == "no_access"
}
