package com.nordafen.agent

/** جهة اتصال: الاسم والهاتف ورقم الاتصال وواتساب. */
data class Contact(val name: String?, val phone: String, val call: String, val whatsapp: String?)
