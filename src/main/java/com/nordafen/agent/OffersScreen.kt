/*
 * Shows the offers that fit the applicant and lets him pick one or note his interest. Three local
 * functions share the screen's state. load fills data or error, while pick and interest set busy
 * during their request and clear old messages first. Each request runs on the IO dispatcher in the
 * screen's coroutine scope. A cancelled booking or a picked offer is handed to onSaved, and any
 * other failure becomes selfProblem's text. In demo mode no request is made and the holders are
 * set directly.
 */
package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
 * Self booking, step two: the offers that fit the applicant's place. Picking one hands the reply
 * to [onSaved]; when none fits, the applicant can note his interest. Demo mode shows
 * SelfBookingDemo's offers and sends nothing.
 */
@Composable
fun OffersScreen(tx: Tx, hasDemo: Boolean, onBack: () -> Unit, onSaved: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    // Null until the first reply is parsed; the offers are drawn only once it is set.
    var data by remember { mutableStateOf<OffersData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }

    // Runs on first show and again after an interest is noted.
    fun load() {
        if (hasDemo) { data = OffersData.parse(SelfBookingDemo.offers(tx.ar)); loading = false; return }
        // With no stored token the spinner stops and nothing else shows, not even an error.
        val token = store.token ?: run { loading = false; return }
        scope.launch {
            val answer = withContext(Dispatchers.IO) { Api.selfOffers(token, tx.ar) }
            // Cleared before the reply is read, so the spinner stops for every outcome.
            loading = false
            // A booking cancelled meanwhile hands the reply on, which takes the app home.
            if (answer.json.optBoolean("cancelled")) onSaved(answer.json)
            else if (answer.ok) data = OffersData.parse(answer.json)
            else error = selfProblem(answer, tx)
        }
    }

    fun pick(offer: Offer) {
        // A demo pick hands an empty JSONObject on, since there is no server reply.
        if (hasDemo) { onSaved(JSONObject()); return }
        val token = store.token ?: return
        // Old success and error lines are cleared, so only this pick's outcome shows.
        busy = true; error = null; done = null
        scope.launch {
            val answer = withContext(Dispatchers.IO) { Api.selfPick(token, offer.needId, tx.ar) }
            busy = false
            // A cancelled booking is handed on even when the reply is not ok, as in load.
            if (answer.ok || answer.json.optBoolean("cancelled")) onSaved(answer.json)
            else error = selfProblem(answer, tx)
        }
    }

    // The interest stays on this step: its message shows and the offers reload.
    fun interest() {
        // Demo mode only marks the held data as interest sent; nothing reloads.
        if (hasDemo) { data = data?.copy(interestSent = true); return }
        val token = store.token ?: return
        busy = true; error = null; done = null
        scope.launch {
            val answer = withContext(Dispatchers.IO) { Api.selfInterest(token, tx.ar) }
            busy = false
            // The reload does not set loading again, so the current offers stay shown until the
            // new reply replaces them. The success line stays until the next pick or interest
            // clears it.
            if (answer.ok) { done = answer.message; load() } else error = selfProblem(answer, tx)
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
           verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The server's title is used once data has arrived; before that, or when it is blank, the
        // built-in title shows.
        TitleRow(data?.label("title", tx.selfOffersTitle) ?: tx.selfOffersTitle, tx, onBack)
        done?.let { Text(it, color = Brand.green, fontWeight = FontWeight.SemiBold) }
        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.maroon)
            }
        }
        // Everything below needs the data; while it is null, only the title, the messages and the
        // spinner show.
        val d = data ?: return@Column
        // Shows the picked offer's line when there is one, else the no-offer text.
        Text(d.pickedLine?.let { "${tx.selfPicked}: $it" } ?: tx.selfNoOffer, color = Brand.ink2)

        // Demo mode counts as online, so its buttons work without a network.
        val online = hasDemo || Api.online(context)
        d.offers.forEach { offer ->
            Surface(color = if (offer.picked) Brand.greenSoft else Brand.card, shape = RoundedCornerShape(16.dp),
                    shadowElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A null icon is left out and the client stands in for a blank client label.
                    // For example, icon null, label "" and client "X" show just "X".
                    Text(listOfNotNull(offer.icon, offer.clientLabel.ifBlank { offer.client }).joinToString(" "),
                         color = Brand.maroon, fontWeight = FontWeight.SemiBold)
                    if (offer.line.isNotBlank()) Text(offer.line, color = Brand.ink2)
                    offer.pay.forEach { Text("${it.label}: ${it.value}", color = Brand.ink) }
                    // A picked offer shows a check instead of a button, so it cannot be picked
                    // again from here.
                    if (offer.picked) {
                        Text("✓ ${tx.selfPicked}", color = Brand.green, fontWeight = FontWeight.SemiBold)
                    } else {
                        // Both the enabled state and the label come from SelfBookingRules, which
                        // receives the page data, this offer, busy and online.
                        Button(
                            onClick = { pick(offer) },
                            enabled = SelfBookingRules.canPick(d, offer, busy, online),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Brand.orange, contentColor = Color.White),
                        ) { Text(SelfBookingRules.pickLabel(d, d.label("pick", tx.selfPick), tx.selfChangeOffer)) }
                    }
                }
            }
        }
        if (SelfBookingRules.showInterest(d)) {
            // Enabled only while no request runs and the device is online.
            OutlinedButton(onClick = { interest() }, enabled = !busy && online,
                           modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp),
            ) { Text(tx.selfInterest, color = Brand.maroon) }
        }
        // Shown at the bottom when offline outside demo mode.
        if (!online) Text(tx.selfNeedsInternet, color = Brand.red)
    }
}
