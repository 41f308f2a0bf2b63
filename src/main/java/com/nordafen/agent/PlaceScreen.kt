/*
 * Loads the self-booking place form, lets the applicant choose a governorate, an area and a
 * vehicle, and saves the choice. The first reply is parsed into a PlaceForm. show then copies its
 * current choices into separate holders, which the chips and text fields edit. save builds the
 * request fields from those holders and the form's rules, then runs the request on the IO
 * dispatcher. A saved or cancelled reply goes to onSaved, and anything else becomes selfProblem's
 * text. SelfBookingRules decides which areas belong to a governorate and when saving is allowed;
 * demo mode skips every request.
 */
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
import androidx.compose.material3.OutlinedTextField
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
 * Self booking, step one: where the applicant works (governorate, area) and the vehicle, plus the
 * name when the server asks for it. The saved reply goes to [onSaved]; demo mode shows
 * SelfBookingDemo's form and sends nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlaceScreen(tx: Tx, hasDemo: Boolean, onBack: () -> Unit, onSaved: (JSONObject) -> Unit) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()
    // The parsed form; it stays null while loading and after a failed load, which keeps the
    // choices hidden.
    var form by remember { mutableStateOf<PlaceForm?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // These hold the applicant's current picks: show seeds them, the chips change them and save
    // reads them.
    var governorate by remember { mutableStateOf<String?>(null) }
    var area by remember { mutableStateOf<String?>(null) }
    var vehicle by remember { mutableStateOf<String?>(null) }
    var other by remember { mutableStateOf("") }
    // show does not seed the name, so it starts empty each time the screen opens.
    var name by remember { mutableStateOf("") }

    // The form opens on the applicant's current choices.
    fun show(f: PlaceForm) {
        form = f
        governorate = f.governorate
        area = f.area
        vehicle = f.vehicleType
        // A null typed vehicle becomes an empty field.
        other = f.vehicleTyped.orEmpty()
    }

    // Runs once when the screen enters composition; the request runs in the effect's own
    // coroutine, which Compose cancels if the screen leaves first.
    LaunchedEffect(Unit) {
        if (hasDemo) { show(PlaceForm.parse(SelfBookingDemo.place(tx.ar))); loading = false; return@LaunchedEffect }
        // Without a token the spinner stops and the form stays hidden, with no message.
        val token = store.token ?: run { loading = false; return@LaunchedEffect }
        val answer = withContext(Dispatchers.IO) { Api.selfPlace(token, tx.ar) }
        // Cleared before the reply is read, so every outcome stops the spinner.
        loading = false
        // A booking cancelled meanwhile hands the reply on, which takes the app home.
        if (answer.json.optBoolean("cancelled")) onSaved(answer.json)
        else if (answer.ok) show(PlaceForm.parse(answer.json))
        else error = selfProblem(answer, tx)
    }

    fun save(f: PlaceForm) {
        // A demo save hands an empty JSONObject on and makes no request.
        if (hasDemo) { onSaved(JSONObject()); return }
        val token = store.token ?: return
        // busy turns the button text into an ellipsis and goes to canSavePlace until the reply is
        // in.
        busy = true; error = null
        // The typed vehicle goes only with the "other" vehicle, the name only when asked for;
        // selfSavePlace drops the blank ones.
        val fields = mapOf(
            "governorate" to governorate.orEmpty(),
            "area" to area.orEmpty(),
            "vehicle_type" to vehicle.orEmpty(),
            "vehicle_other" to if (vehicle == f.vehicleOther) other else "",
            "name" to if (f.needsName) name else "",
        )
        // fields is fixed before the launch, so edits made while saving do not change this
        // request.
        scope.launch {
            val answer = withContext(Dispatchers.IO) { Api.selfSavePlace(token, fields, tx.ar) }
            busy = false
            // A cancelled booking is handed on even when the save is refused.
            if (answer.ok || answer.json.optBoolean("cancelled")) onSaved(answer.json)
            else error = selfProblem(answer, tx)
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
           verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The server's title is used once the form is held, else the built-in one.
        TitleRow(form?.label("title", tx.selfPlaceTitle) ?: tx.selfPlaceTitle, tx, onBack)
        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Brand.maroon)
            }
        }
        // All choices need the form; while it is null, only the title, the error and the spinner
        // show.
        val f = form ?: return@Column
        Text(tx.selfPickPlace, color = Brand.ink2)
        // The server's warning, when given, shows above the choices.
        f.warning?.let { Text(it, color = Brand.amber, fontWeight = FontWeight.SemiBold) }

        Text(f.label("governorate", tx.referGovernorate), color = Brand.maroon, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Another governorate clears the area, which belongs to the old one.
            f.governorates.forEach { g ->
                FilterChip(g.key == governorate, { if (g.key != governorate) { governorate = g.key; area = null } },
                           { Text(g.label) }, enabled = f.canChange)
            }
        }
        // Areas follow the chosen governorate; when citiesOf gives none, the area heading and
        // chips are hidden.
        val cities = SelfBookingRules.citiesOf(f, governorate)
        if (cities.isNotEmpty()) {
            Text(f.label("area", tx.referArea), color = Brand.maroon, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking an area only sets it; the chips are disabled when the form's canChange
                // is false.
                cities.forEach { c -> FilterChip(c.key == area, { area = c.key }, { Text(c.label) }, enabled = f.canChange) }
            }
        }

        Text(f.label("vehicle", tx.referVehicle), color = Brand.maroon, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            f.vehicles.forEach { v -> FilterChip(v.key == vehicle, { vehicle = v.key }, { Text(v.label) }, enabled = f.canChange) }
        }
        // The typed field shows only for the form's "other" vehicle key. Its text is kept when
        // another vehicle is chosen, but save sends it only with that key.
        if (vehicle == f.vehicleOther) {
            // Input is cut to 100 characters as it is typed, so longer pasted text keeps its first
            // 100.
            OutlinedTextField(value = other, onValueChange = { other = it.take(100) },
                              label = { Text(f.label("vehicle_other", tx.referVehicle)) },
                              singleLine = true, enabled = f.canChange, modifier = Modifier.fillMaxWidth())
        }
        // Unlike the chips, the name field ignores canChange, so it stays editable when the
        // choices are locked. Its input is cut to 255 characters.
        if (f.needsName) {
            OutlinedTextField(value = name, onValueChange = { name = it.take(255) },
                              label = { Text(f.label("name", tx.nameField)) },
                              singleLine = true, modifier = Modifier.fillMaxWidth())
        }

        // Demo mode counts as online, so saving works without a network.
        val online = hasDemo || Api.online(context)
        // canSavePlace receives every current choice plus busy and online, so a change to any of
        // them re-evaluates the button.
        Button(
            onClick = { save(f) },
            enabled = SelfBookingRules.canSavePlace(f, governorate, area, vehicle, name, busy, online),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.orange, contentColor = Color.White),
        ) { Text(if (busy) "…" else f.label("save", tx.selfSave)) }
        // Shown below the button when offline outside demo mode.
        if (!online) Text(tx.selfNeedsInternet, color = Brand.red)
    }
}
