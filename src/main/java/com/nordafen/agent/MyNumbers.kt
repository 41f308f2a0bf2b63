/*
 * Builds the My Numbers screen: a From/To day window chosen through localized platform date
 * dialogs, a fetch of that window's figures off the main thread, and cards drawn from the parsed
 * JSON reply. The window lives in two saveable date strings whose MutableStates go to the picker
 * callbacks, while only the Show and Today buttons copy them into a "from|to" key whose change
 * relaunches the fetch. MyNumbers.parse turns the reply into limits (window length, first weekday,
 * server today), page texts and sections. Those limits then bound the pickers, and its words
 * replace local labels. Until a reply arrives, local defaults and the current Cairo date are used.
 */
package com.nordafen.agent

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The screen's today is taken in this fixed zone, whatever zone the device is set to, so the
 * default window follows the Cairo calendar day.
 */
private val CAIRO: ZoneId = ZoneId.of("Africa/Cairo")

/** Open a day picker for one day. The dialog follows the chosen language (Arabic or English),
 *  and is open-ended below when no lower bound is given. */
private fun pickDay(
    context: Context,
    ar: Boolean,
    day: LocalDate,
    min: LocalDate?,
    max: LocalDate,
    weekStart: Int,
    todayLabel: String,
    today: LocalDate,
    onPick: (LocalDate) -> Unit,
) {
    // Arabic uses the Egypt region; any other choice falls back to plain English.
    val lang = if (ar) Locale("ar", "EG") else Locale.ENGLISH
    // This edits a copy of the configuration, so only the dialog's context gets the chosen locale
    // and layout direction. The dialog's context wraps the screen's, which keeps its window and theme.
    val config = Configuration(context.resources.configuration)
    // setLocale changes the month and weekday names, and setLayoutDirection makes the Arabic
    // dialog lay out right to left.
    config.setLocale(lang)
    config.setLayoutDirection(lang)
    // The app theme is wrapped around the screen context before the override is applied, so the
    // dialog keeps the app's look while using the copied configuration.
    val dialog = DatePickerDialog(
        ContextThemeWrapper(context, R.style.Theme_MashwaryAgent).apply { applyOverrideConfiguration(config) },
        { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d)) },
        day.year, day.monthValue - 1, day.dayOfMonth,
    )
    // Bounds are epoch milliseconds at the start of the day in the device's zone, which is where
    // the picker reads them back into days.
    dialog.datePicker.maxDate = max.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // With no lower bound, minDate is left at the picker's own default, which lets From go back as
    // far as the widget allows.
    if (min != null) dialog.datePicker.minDate = min.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // The server's weekStart number goes through DateRule.firstDayOfWeek before reaching the
    // picker, so the picker never receives the raw server number.
    dialog.datePicker.firstDayOfWeek = DateRule.firstDayOfWeek(weekStart)
    // The Today button is added only when today lies inside the allowed range, both ends
    // inclusive. For example, with no min and max equal to today, the button shows. If max were
    // yesterday, it would be left off, so it could not pick a day outside the range.
    if ((min == null || !today.isBefore(min)) && !today.isAfter(max)) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, todayLabel) { _, _ -> onPick(today) }
    }
    // show returns at once, and the picked day arrives later through onPick on the main thread.
    dialog.show()
}

/**
 * "My Numbers": shows the cards the server returns for a chosen day window. The screen owns
 * only the window; a fetch runs whenever the shown window changes.
 */
@Composable
fun MyNumbersScreen(tx: Tx, arabic: Boolean, hasDemo: Boolean, title: String, onBack: () -> Unit) {
    // The Store is remembered so one instance serves all recompositions, and it supplies the token
    // that gates the fetch.
    val context = LocalContext.current
    val store = remember { Store(context) }
    // This is recomputed on every recomposition. It is only the fallback until the server sends
    // its own today.
    val today = LocalDate.now(CAIRO)

    // These three use plain remember, so after a configuration change they start again (no data,
    // no error, loading true) and the fetch reruns for the saved window.
    var data by remember { mutableStateOf<MyNumbers?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The MutableState objects are kept, not just delegated, because the picker callbacks get the
    // states themselves and write the new days into them.
    val fromState = rememberSaveable { mutableStateOf(today.toString()) }
    val toState = rememberSaveable { mutableStateOf(today.toString()) }
    var from by fromState
    var to by toState
    // The shown window is a "from|to" signature that only Show or Today commits — never the
    // date pickers.
    var shown by rememberSaveable { mutableStateOf("$from|$to") }

    // Keyed on shown, the effect reruns only when the committed signature changes. Pressing Show
    // again with the same window, or Today when the window is already today, does not fetch again.
    LaunchedEffect(shown) {
        // In demo mode nothing is fetched and data stays null, so only the header and the window
        // controls render.
        if (hasDemo) { loading = false; return@LaunchedEffect }
        // Without a saved token the effect returns before any fetch and leaves the state as it is.
        val tok = store.token ?: return@LaunchedEffect
        // The signature splits into a two-item list, the From day then the To day, which is passed
        // unchanged to numbersAnswer.
        val days = shown.split("|")
        loading = true
        // The network call runs on the IO dispatcher, and the state writes after it run back in
        // the composition's coroutine.
        val r = withContext(Dispatchers.IO) {
            numbersAnswer(tok, days, arabic = arabic)
        }
        loading = false
        // Success replaces data and clears the error. Failure sets only the error, so cards from
        // an earlier window stay on screen under the message. An offline reply gets the internet
        // text, otherwise the server message or tx.failed.
        if (r.ok) { data = MyNumbers.parse(r.json); error = null }
        else error = if (r.offline) tx.problemNeedsInternet else r.message ?: tx.failed
    }

    val d = data
    // These fallbacks match MyNumbers.parse's defaults, so the pickers behave the same before and
    // after a reply that omits the limits.
    val maxDays = d?.maxDays ?: 62
    val weekStart = d?.weekStart ?: 6
    val todayLabel = d?.word("today", tx.numbersToday) ?: tx.numbersToday
    val pageTitle = d?.title ?: title
    // The server's today string, if any, is read through DateRule.parse with the local Cairo date
    // as the second argument. This value, not the device date, bounds both pickers and feeds the
    // Today button.
    val engineToday = DateRule.parse(d?.today, today)

    // The whole page scrolls as one column, so long section lists need no lazy list.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(pageTitle, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge, color = Brand.maroon)
            TextButton(onClick = onBack) { Text(tx.back, color = Brand.ink2) }
        }

        // The day window: picking From or To lets DateRule.fix adjust the other end. Changing
        // the window never re-fetches — only Show or Today does.
        Column(
            Modifier.fillMaxWidth()
                .background(Brand.card, RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The From picker has no lower bound and stops at the engine's today. Its callback
                // gets both states and maxDays, so the To end can be changed along with From.
                DayField(
                    d?.word("from", tx.numbersFrom) ?: tx.numbersFrom,
                    DateRule.show(DateRule.parse(from, engineToday)),
                    Modifier.weight(1f),
                ) {
                    val curFrom = DateRule.parse(from, engineToday)
                    pickDay(context, arabic, curFrom, null, engineToday, weekStart,
                        todayLabel, engineToday, FromDateCallback(engineToday, maxDays, toState, fromState))
                }
                DayField(
                    d?.word("to", tx.numbersTo) ?: tx.numbersTo,
                    DateRule.show(DateRule.parse(to, engineToday)),
                    Modifier.weight(1f),
                ) {
                    // The To picker starts at the current From day. Its upper end comes from
                    // DateRule.lastTo, using From, the engine's today and maxDays.
                    val curFrom = DateRule.parse(from, engineToday)
                    pickDay(context, arabic, DateRule.parse(to, engineToday), curFrom,
                        DateRule.lastTo(curFrom, engineToday, maxDays), weekStart,
                        todayLabel, engineToday, ToDateCallback(engineToday, maxDays, fromState, toState))
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both ends are set before shown is built, so the signature reads the new values.
                // For today D it commits "D|D" and fetches at once.
                OutlinedButton({ from = engineToday.toString(); to = engineToday.toString()
                    shown = "$from|$to" },
                    modifier = Modifier.weight(1f)) {
                    Text(todayLabel, color = Brand.maroon)
                }
                // Show commits the window as it stands. This is the only path besides Today that
                // starts a fetch.
                Button(
                    { shown = "$from|$to" },
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.orange),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(d?.word("show", tx.numbersShow) ?: tx.numbersShow,
                        fontWeight = FontWeight.Bold)
                }
            }
        }

        when {
            // Loading takes precedence, so an error from the previous fetch is hidden while a new
            // one runs.
            loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.maroon)
            }
            error != null -> Text(error!!, color = Brand.red, fontWeight = FontWeight.SemiBold)
        }

        // Cards show whenever data exists and nothing is loading, even if an error is also shown
        // above them.
        if (!loading && d != null) {
            Text(d.label, fontWeight = FontWeight.SemiBold, color = Brand.ink,
                style = MaterialTheme.typography.titleMedium)
            // The fixed lines are the non-blank strings of the reply's fixed array, drawn in amber
            // under the label.
            for (line in d.fixed) {
                Text(line, color = Brand.amber, style = MaterialTheme.typography.bodySmall)
            }
            for (section in d.sections) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(Brand.card, RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(section.title, fontWeight = FontWeight.Bold, color = Brand.maroon,
                        style = MaterialTheme.typography.titleMedium)
                    section.help?.let {
                        Text(it, color = Brand.ink2, style = MaterialTheme.typography.bodySmall)
                    }
                    // With weight 1 and at most two items per row, tiles pair up in equal halves,
                    // and a last odd tile fills its row alone.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        maxItemsInEachRow = 2,
                    ) {
                        for (tile in section.tiles) {
                            Column(
                                Modifier
                                    .weight(1f)
                                    .widthIn(min = 120.dp)
                                    .background(
                                        if (tile.now) Brand.amberSoft else Brand.cream,
                                        RoundedCornerShape(12.dp),
                                    )
                                    .padding(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(tile.value, fontWeight = FontWeight.ExtraBold,
                                    color = Brand.ink, style = MaterialTheme.typography.headlineSmall)
                                Text(tile.label, color = Brand.ink2,
                                    style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A picked From day: DateRule.fix moves To to keep the window valid. */
internal fun setFrom(
    today: LocalDate, maxDays: Int, toState: MutableState<String>, fromState: MutableState<String>, picked: LocalDate,
) {
    // To is parsed with the picked day as the second argument, then DateRule.fix returns the
    // corrected pair. Both ends are written back, even when only one of them changed.
    val (f, t) = DateRule.fix(picked, DateRule.parse(toState.value, picked), today, maxDays)
    fromState.value = f.toString(); toState.value = t.toString()
}

/** A picked To day: DateRule.fix moves From to keep the window valid. */
internal fun setTo(
    today: LocalDate, maxDays: Int, fromState: MutableState<String>, toState: MutableState<String>, picked: LocalDate,
) {
    // The mirror of setFrom: From is parsed with the picked day as the second argument, and the
    // pair from DateRule.fix replaces both states.
    val (f, t) = DateRule.fix(DateRule.parse(fromState.value, picked), picked, today, maxDays)
    fromState.value = f.toString(); toState.value = t.toString()
}

@Composable
private fun DayField(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The whole box is clickable, and the padding is applied after clickable so the touch area
    // includes it.
    Column(
        modifier
            .background(Brand.cream, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(label, color = Brand.ink2, style = MaterialTheme.typography.labelSmall)
        // The forced left-to-right direction keeps the date's digits and separators in order
        // inside an Arabic right-to-left layout.
        Text("\uD83D\uDCC5 $value", color = Brand.ink,
            style = MaterialTheme.typography.titleMedium.copy(textDirection = TextDirection.Ltr))
    }
}

/**
 * The numbers for one day window: the picker's limits, the page texts and the cards. Words the
 * server sends replace the local button and field texts.
 */
data class MyNumbers(
    val maxDays: Int,
    val weekStart: Int,
    val today: String?,
    val title: String?,
    val label: String,
    val fixed: List<String>,
    val sections: List<NumberSection>,
    val words: Map<String, String>,
) {
    /** A blank or missing word falls back to the local text. */
    fun word(key: String, fallback: String): String = words[key]?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * The helpers keep parsing tolerant: a missing field yields a default instead of an exception,
     * with optString giving an empty string.
     */
    companion object {
        /** A missing array gives an empty list; entries that are not objects are skipped. */
        private fun <T> list(a: JSONArray?, f: (JSONObject) -> T): List<T> =
            if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(f)

        /** JSON null and blank text read as null. */
        private fun str(o: JSONObject, k: String): String? =
            if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }

        /** Missing limits take the screen's defaults: a 62-day window and weekStart 6. */
        fun parse(o: JSONObject): MyNumbers {
            // Each key of the words object maps to its optString value, so a non-string value is
            // kept as its text form, and the word method later replaces blanks with the local
            // text.
            val w = o.optJSONObject("words")
            return MyNumbers(
                maxDays = o.optInt("max_days", 62),
                weekStart = o.optInt("week_start", 6),
                today = str(o, "today"),
                title = str(o, "title"),
                label = o.optString("label"),
                fixed = o.optJSONArray("fixed")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList(),
                sections = list(o.optJSONArray("sections")) { s ->
                    NumberSection(
                        s.optString("key"), s.optString("title"), str(s, "help"), s.optBoolean("locked"),
                        list(s.optJSONArray("tiles")) { t ->
                            NumberTile(t.optString("key"), t.optString("label"), t.optString("value"), t.optBoolean("now"))
                        },
                    )
                },
                words = w?.let { m -> m.keys().asSequence().associateWith { k -> m.optString(k) } } ?: emptyMap(),
            )
        }
    }
}
