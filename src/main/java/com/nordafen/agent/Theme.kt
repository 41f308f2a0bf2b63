/*
 * Builds the app's Material 3 theme from the Brand palette and the Cairo font family, and applies
 * it through AgentTheme. The color scheme and typography are private and reach other code only
 * through AgentTheme, which hands both to MaterialTheme. TitleRow reads MaterialTheme.typography,
 * so it shows its title in Cairo only when it is drawn inside AgentTheme.
 */
package com.nordafen.agent

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Cairo everywhere.
val Cairo = FontFamily(
    Font(R.font.cairo_regular, FontWeight.Normal),
    Font(R.font.cairo_semibold, FontWeight.SemiBold),
    Font(R.font.cairo_bold, FontWeight.Bold),
)

/**
 * Light scheme that maps each role to a Brand color. All surface containers use Brand.card except
 * the highest one, which gets its own literal color. surfaceVariant shares Brand.cream with
 * background.
 */
private val colors = lightColorScheme(
    primary = Brand.maroon,
    onPrimary = Color.White,
    primaryContainer = Brand.maroonSoft,
    onPrimaryContainer = Brand.maroon,
    secondary = Brand.orange,
    onSecondary = Color.White,
    background = Brand.cream,
    onBackground = Brand.ink,
    surface = Brand.card,
    onSurface = Brand.ink,
    surfaceVariant = Brand.cream,
    onSurfaceVariant = Brand.ink2,
    error = Brand.red,
    outline = Brand.line,
    outlineVariant = Brand.line,
    surfaceContainer = Brand.card,
    surfaceContainerHigh = Brand.card,
    surfaceContainerHighest = Color(0xFFF4ECDF),
    surfaceContainerLow = Brand.card,
)

// Cairo text styles for the headline, title, body and primary label slots.
private val type = Typography(
    headlineSmall = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 32.sp),
    titleLarge = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 30.sp),
    titleMedium = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 26.sp),
    titleSmall = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 25.sp),
    bodyMedium = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 23.sp),
    bodySmall = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 24.sp),
)

/**
 * Passes only colors and typography, so shapes stay at the Material defaults. Typography slots not
 * set above, such as labelMedium or displayLarge, also keep the default font rather than Cairo.
 */
@Composable
fun AgentTheme(content: @Composable () -> Unit) {
    // Content runs inside this MaterialTheme, so any composable within it reads these values
    // through MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(colorScheme = colors, typography = type, content = content)
}

/** A screen's title row: the title in maroon, with the back button at the end. */
@Composable
internal fun TitleRow(title: String, tx: Tx, onBack: () -> Unit) {
    // The row fills the full width so that the title's weight can take all the space the button
    // leaves. This pushes the button to the row's end, which follows the layout direction.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A long title wraps inside its weighted share instead of pushing the back button out of
        // the row.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = Brand.maroon)
        // The button shows tx.back in Brand.ink2, set here rather than taken from the theme.
        TextButton(onClick = onBack) { Text(tx.back, color = Brand.ink2) }
    }
}
