package com.nordafen.agent

/** بيانات وضع العرض: الشاشة والنوع واللغة والورقة. */
internal data class Demo(val screen: String, val kind: String, val arabic: Boolean, val paper: String?)
