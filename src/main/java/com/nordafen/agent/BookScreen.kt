package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self booking, last step: a day and one of its windows that isn't full, sent as the interview
 * booking; the reply goes to [onSaved]. Demo mode shows SelfBookingDemo's days and sends nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookScreen(tx: Tx, hasDemo: Boolean, onBack: () -> Unit, onSaved: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<BookData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var date by remember { mutableStateOf<String?>(null) }
    var window by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        if (hasDemo) { data = BookData.parse(SelfBookingDemo.days(tx.ar)); loading = false; return@LaunchedEffect }
        val token = store.token ?: run { loading = false; return@LaunchedEffect }
        val answer = withContext(Dispatchers.IO) { Api.selfDays(token, tx.ar) }
        loading = false
        // A booking cancelled meanwhile hands the reply on, which takes the app home.
        if (answer.json.optBoolean("cancelled")) onSaved(answer.json)
        else if (answer.ok) data = BookData.parse(answer.json)
        else error = selfProblem(answer, tx)
    }

    fun send(d: String, w: String) {
        if (hasDemo) { onSaved(JSONObject()); return }
        val token = store.token ?: return
        busy = true; error = null
        scope.launch {
            val answer = withContext(Dispatchers.IO) { Api.selfBook(token, d, w, tx.ar) }
            busy = false
            if (answer.ok || answer.json.optBoolean("cancelled")) onSaved(answer.json)
            else error = selfProblem(answer, tx)
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
           verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleRow(data?.label("title", tx.selfBookTitle) ?: tx.selfBookTitle, tx, onBack)
        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.maroon)
            }
        }
        val d = data ?: return@Column
        d.offer?.let { Text("${tx.selfPicked}: $it", color = Brand.ink2) }
        d.place?.let { Text("${tx.selfWhere}: $it", color = Brand.ink2) }
        if (!d.canBook) Text(tx.selfUploadFirst, color = Brand.amber, fontWeight = FontWeight.SemiBold)

        Text(d.label("day", tx.selfDay), color = Brand.maroon, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Another day clears the window, which belongs to the old one.
            d.days.forEach { day ->
                FilterChip(day.date == date, { if (day.date != date) { date = day.date; window = null } },
                           { Text("${day.dayName} ${day.dateLabel}".trim()) })
            }
        }
        d.days.find { it.date == date }?.let { day ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A full window is shown but can't be chosen.
                day.windows.forEach { w ->
                    FilterChip(w.key == window, { window = w.key },
                               { Text(if (w.full) "${w.label} · ${tx.selfFull}" else w.label) }, enabled = !w.full)
                }
            }
        }

        val online = hasDemo || Api.online(context)
        Button(
            onClick = { send(date ?: return@Button, window ?: return@Button) },
            enabled = SelfBookingRules.canSend(d, date, window, busy, online),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.orange, contentColor = Color.White),
        ) { Text(if (busy) "…" else d.label("book", tx.selfSend)) }
        if (!online) Text(tx.selfNeedsInternet, color = Brand.red)
    }
}
