/*
 * Loads the registration form description once into form, or takes a built-in one in demo mode. It
 * then draws the form's rows in the order the server lists them. Its text boxes and chip groups
 * all write into one key-to-value map, and typing or picking clears that key's error. The nested
 * send() checks the required keys against the map and the consent box, then builds the posted
 * fields from the map. An error answer fills a per-key error map that each box and chip group
 * reads, and a good answer goes to onRegistered as is.
 */
package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The {key, label} objects of a form list, in order; a missing list gives none. */
private fun choices(a: JSONArray?): List<Choice> =
    a?.let { (0 until it.length()).map { i -> val c = it.getJSONObject(i); Choice(c.optString("key"), c.optString("label")) } }
        ?: emptyList()

/**
 * Registration: the apply form as the server describes it (rows, required keys, governorates with
 * their cities, clients, vehicles, labels), checked for its required boxes and sent. A good answer
 * is the new home with its token; a 422 puts each field's error under its box.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RegisterScreen(
    tx: Tx,
    mobile: String,
    hasDemo: Boolean,
    onBack: () -> Unit,
    onRegistered: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val store = remember { Store(context) }
    val scope = rememberCoroutineScope()

    // This stays null until the load succeeds; the screen then shows only the error line.
    var form by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Typed and picked values by field key; the number from the login screen fills the phone.
    val values = remember { mutableStateMapOf("phone" to mobile) }
    // Keyed like values, so a server error under "area" shows under the area chips.
    val fieldErrors = remember { mutableStateMapOf<String, String>() }
    // Consent lives outside values and is added to the posted fields as "1" only when checked.
    var consent by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Demo mode shows the built-in form and never asks the server.
        if (hasDemo) {
            form = DemoDa.applyForm(tx.ar)
            loading = false
            return@LaunchedEffect
        }
        val answer = withContext(Dispatchers.IO) { Api.applyForm(tx.ar) }
        // Cleared before the result is checked, so the spinner goes in both cases.
        loading = false
        if (answer.ok) form = answer.json
        else error = if (answer.offline) tx.registerNeedsInternet else answer.message ?: tx.failed
    }

    val f = form
    // A missing labels or required object becomes an empty one, so every label falls back and
    // nothing is required.
    val labels = f?.optJSONObject("labels") ?: JSONObject()
    val required = f?.optJSONObject("required") ?: JSONObject()
    // A blank or missing label falls back; labels {"title": ""} shows tx.register.
    fun label(key: String, fallback: String): String = labels.optString(key).ifBlank { fallback }
    // Required boxes carry a star.
    fun starred(key: String, fallback: String): String =
        label(key, fallback) + if (required.optBoolean(key)) " *" else ""

    // Reads the f captured in this composition, so a tap before the form loads does nothing.
    fun send() {
        if (busy || f == null) return
        // Only keys whose value is true count; {"phone": true, "email": false} gives ["phone"].
        val keys = required.keys().asSequence().filter { required.optBoolean(it) }.toList()
        // "consent" checks the box; any other key checks the map, and a whitespace-only value
        // counts as missing.
        val missing = keys.any { key ->
            if (key == "consent") !consent else values[key].isNullOrBlank()
        }
        // A missing field gets only this general message and no per-field mark.
        if (missing) {
            error = tx.fillRequired
            return
        }
        error = null
        // Errors from the last attempt are cleared before a new one, so stale marks do not stay.
        fieldErrors.clear()
        // A demo registration goes straight on with the demo applicant.
        if (hasDemo) {
            // Demo mode still enforces the required keys and consent above, and only skips the
            // network.
            onRegistered(DemoDa.home("registered", tx.ar))
            return
        }
        // A copy, so the removals below do not touch what the boxes show.
        val fields = LinkedHashMap<String, String>(values)
        // A typed vehicle goes only with the "other" vehicle.
        if (values["vehicle_type"] != f.optString("vehicle_other")) fields.remove("vehicle_other")
        // Unchecked consent is not sent at all rather than sent as "0".
        if (consent) fields["consent"] = "1"
        f.optString("request_key").takeIf { it.isNotBlank() }?.let { fields["request_key"] = it }
        busy = true
        scope.launch {
            // Besides the fields, the call gets the stored device value and the language flag.
            val answer = withContext(Dispatchers.IO) { Api.register(fields, store.device, tx.ar) }
            busy = false
            if (answer.ok) {
                onRegistered(answer.json)
            } else if (answer.offline) {
                error = tx.registerNeedsInternet
            } else {
                // Each field's first error goes under its box; the message goes on top.
                answer.json.optJSONObject("errors")?.let { errors ->
                    errors.keys().forEach { key ->
                        errors.optJSONArray(key)?.optString(0)?.takeIf(String::isNotBlank)?.let { fieldErrors[key] = it }
                    }
                }
                // This is set even when field errors were placed, so the top line shows together
                // with them.
                error = answer.message ?: tx.failed
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(label("title", tx.register), tx, onBack)

        // While loading, only the title and spinner show.
        if (loading) {
            CircularProgressIndicator(color = Brand.maroon)
            return@Column
        }
        // Reached only after a failed load, so the error set there is shown alone.
        if (f == null) {
            error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            return@Column
        }

        Text(label("intro", tx.registerHelp), color = Brand.ink2)

        @Composable
        fun fieldError(key: String) {
            fieldErrors[key]?.let { Text(it, color = Brand.red) }
        }

        @Composable
        fun box(key: String, fallback: String, type: KeyboardType = KeyboardType.Text) {
            // Input is cut to 255 characters, and any edit clears that key's server error.
            OutlinedTextField(
                value = values[key].orEmpty(),
                onValueChange = { values[key] = it.take(255); fieldErrors.remove(key) },
                label = { Text(starred(key, fallback)) },
                singleLine = true,
                isError = fieldErrors[key] != null,
                keyboardOptions = KeyboardOptions(keyboardType = type),
                modifier = Modifier.fillMaxWidth(),
            )
            fieldError(key)
        }

        @Composable
        fun chips(key: String, fallback: String, options: List<Choice>, onPick: (String) -> Unit = {}) {
            // A tap sets the key, clears its error, then calls onPick.
            Text(starred(key, fallback), color = Brand.ink, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEach { c ->
                    FilterChip(
                        selected = values[key] == c.key,
                        onClick = { values[key] = c.key; fieldErrors.remove(key); onPick(c.key) },
                        label = { Text(c.label) },
                    )
                }
            }
            fieldError(key)
        }

        // The rows come in the server's order; "place" is the governorate and its city.
        val rows = f.optJSONArray("rows")
        // With no rows array the loop runs zero times, leaving only consent and the button.
        for (i in 0 until (rows?.length() ?: 0)) {
            // The !! holds because the loop runs only when rows is non-null. An unknown row name
            // becomes a text box that uses the name as both key and label.
            when (val row = rows!!.optString(i)) {
                "phone" -> box("phone", tx.mobile, KeyboardType.Phone)
                "contact_name" -> box("contact_name", tx.workingName)
                "place" -> {
                    // The governorate list is rebuilt from the JSON on every recomposition.
                    val govs = f.optJSONArray("governorates")?.let { a ->
                        (0 until a.length()).map { j ->
                            val g = a.getJSONObject(j)
                            Governorate(g.optString("key"), g.optString("label"), choices(g.optJSONArray("cities")))
                        }
                    }.orEmpty()
                    // A new governorate drops the city picked under the old one.
                    chips("governorate", tx.referGovernorate, govs.map { Choice(it.key, it.label) }) {
                        // onPick runs on every tap, so tapping the governorate already picked also
                        // clears the city.
                        values.remove("area")
                    }
                    // City chips appear only once the picked governorate matches a key in the
                    // list.
                    govs.firstOrNull { it.key == values["governorate"] }?.let { g ->
                        chips("area", tx.referArea, g.cities)
                    }
                }
                "client" -> chips("client", tx.workingClient, choices(f.optJSONArray("clients")))
                "vehicle_type" -> {
                    chips("vehicle_type", tx.referVehicle, choices(f.optJSONArray("vehicles")))
                    // The "other" vehicle is typed in.
                    val other = f.optString("vehicle_other")
                    // With an empty vehicle_other the typed box never shows, whatever vehicle is
                    // picked.
                    if (other.isNotEmpty() && values["vehicle_type"] == other) box("vehicle_other", tx.referVehicle)
                }
                else -> box(row, row)
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = consent, onCheckedChange = { consent = it; fieldErrors.remove("consent") })
            // With no server label and no required flag, consent shows an empty label.
            Text(starred("consent", ""), modifier = Modifier.weight(1f), color = Brand.ink)
        }
        fieldError("consent")

        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }

        // send() itself also refuses while busy or before the form has loaded.
        Button(
            onClick = ::send,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(label("submit", tx.send)) }
    }
}
