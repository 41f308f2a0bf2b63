package com.nordafen.update

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// لغة واجهة التحديث الحالية؛ تضبطها UpdateGate في كل رسم.
object UpdateLanguage {
    @Volatile var isEn: Boolean = false
}

// نص يصغّر خطه خطوةً خطوة حتى يتسع، ولا ينزل تحت minSize؛ tall يسمح بسطرين.
@Composable
fun AutoText(text: String, maxSize: TextUnit = 16.sp, minSize: TextUnit = 12.sp, tall: Boolean = false) {
    var size by remember(text) { mutableStateOf(maxSize) }
    Text(
        text, fontSize = size, fontWeight = FontWeight.SemiBold,
        maxLines = if (tall) 2 else 1, softWrap = tall,
        onTextLayout = { if (it.hasVisualOverflow && size.value > minSize.value) size = (size.value - 1).sp },
    )
}
