/*
 * Draws numbered steps of a guide, each with a small mock picture of what the user will see. Step
 * puts a maroon number badge beside a column holding the step's text above whatever picture
 * composable it is given. The three picture functions supply those pictures, using UpdateTx
 * strings and the shared chat color palette.
 */
package com.nordafen.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordafen.chat.ChatColors.Card
import com.nordafen.chat.ChatColors.Ink
import com.nordafen.chat.ChatColors.Line
import com.nordafen.chat.ChatColors.Maroon
import com.nordafen.chat.ChatColors.Orange

// خطوة مرقّمة من دليل السماح بالتثبيت: الرقم والنص، وتحتهما صورة مبسّطة لما يراه المستخدم.
@Composable
internal fun Step(n: Int, text: String, picture: @Composable () -> Unit) {
    // Twelve dp separate the number badge from the text column.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The circle has a fixed 30 dp size, so every step's badge lines up at the same width.
        Box(Modifier.size(30.dp).background(Maroon, CircleShape), contentAlignment = Alignment.Center) {
            Text("$n", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // Text sits above its picture, 8 dp apart, and the column gets whatever width the row
        // leaves after the badge.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, color = Ink, fontSize = 15.sp)
            // The caller's picture is composed in place, so it is laid out within this column's
            // width.
            picture()
        }
    }
}

// صورة الخطوة الأولى: زر «افتح الإعدادات» كما يظهر تحت.
@Composable
internal fun OpenSettingsPicture(tx: UpdateTx) {
    // The background comes before the padding, so the orange fill also covers the padding and the
    // label sits inset within it.
    Box(Modifier.background(Orange, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(tx.guideOpen, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

// صورة الخطوة الثانية: شاشة الإعدادات ومفتاح «السماح من هذا المصدر» مفعّلاً.
@Composable
internal fun AllowSwitchPicture(tx: UpdateTx) {
    // Modifier order matters here: background and border are drawn over the full width, then
    // padding insets the content by 10 dp inside them.
    Column(
        Modifier.fillMaxWidth().background(Card, RoundedCornerShape(10.dp))
            .border(1.dp, Line, RoundedCornerShape(10.dp)).padding(10.dp),
    ) {
        Text(tx.pictureScreen, color = Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the space the switch leaves, which pushes the switch
            // to the row's end.
            Text(tx.pictureSetting, color = Ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // With a null onCheckedChange the switch only displays its state, so it always shows
            // as on and does not respond to taps.
            Switch(checked = true, onCheckedChange = null)
        }
    }
}

// صورة الخطوة الثالثة: سهم الرجوع.
@Composable
internal fun BackArrowPicture() {
    // It has no content description, so accessibility services skip it. The auto-mirrored icon
    // flips direction in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Maroon)
}
