/*
 * Shrinks text in steps until no line break splits a word and nothing overflows, and hides it
 * until the layout settles. Each onTextLayout that still finds a split or overflow lowers scale,
 * which recomposes with a smaller font and line height. Once the layout fits or the scale hits its
 * minimum, ready is set and drawing begins.
 */
package com.nordafen.agent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

@Composable
fun NoSplitText(text: String, style: TextStyle, modifier: Modifier = Modifier,
                color: Color = Color.Unspecified, weight: FontWeight? = null,
                align: TextAlign? = null, maxLines: Int = 2) {
    // Both states reset when text changes, so the shrink restarts from full size.
    val scale = remember(text) { mutableFloatStateOf(1f) }
    val ready = remember(text) { mutableStateOf(false) }
    // An unspecified font size falls back to 16 sp, giving scaling a base.
    val baseSize = if (style.fontSize.isSpecified) style.fontSize else 16.sp
    // Only the ends of lines before the last are checked. From 1.0, the scale goes to 0.92, then
    // 0.84, and so on, and is clamped at 0.6.
    Text(text, modifier.drawWithContent { if (ready.value) drawContent() }, color, fontWeight = weight,
        textAlign = align, maxLines = maxLines,
        onTextLayout = { l ->
            val splits = NoSplit.splitsAWord(text, (0 until l.lineCount - 1).map { l.getLineEnd(it) })
            if (scale.floatValue > NoSplit.MIN_SCALE && (splits || l.hasVisualOverflow))
                scale.floatValue = (scale.floatValue - NoSplit.STEP).coerceAtLeast(NoSplit.MIN_SCALE)
            else ready.value = true
        },
        style = style.copy(fontSize = baseSize * scale.floatValue, lineHeight = if (style.lineHeight.isSpecified) style.lineHeight * scale.floatValue else TextUnit.Unspecified))
}
