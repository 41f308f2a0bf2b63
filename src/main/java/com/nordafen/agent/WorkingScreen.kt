package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * "I already work here": a current agent whose number is unknown sends the name, number, client
 * and hub, and the DA support team links them. The form (clients and labels) comes from the server.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WorkingScreen(
    tx: Tx,
    mobile: String,
    hasDemo: Boolean,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    var form by remember { mutableStateOf<WorkingForm?>(null) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf(mobile) }
    var client by remember { mutableStateOf<String?>(null) }
    var hub by remember { mutableStateOf("") }
    // The server's first error for each field, shown under its box.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    LaunchedEffect(Unit) {
        // Demo mode offers the demo clients and never asks the server.
        if (hasDemo) {
            form = WorkingForm.parse(JSONObject().put("clients", DemoDa.applyForm(tx.ar).optJSONArray("clients")))
            loading = false
            return@LaunchedEffect
        }
        val answer = withContext(Dispatchers.IO) { Api.workingForm(tx.ar) }
        loading = false
        if (answer.ok) form = WorkingForm.parse(answer.json)
        else error = if (answer.offline) tx.workingNeedsInternet else answer.message ?: tx.failed
    }

    fun send() {
        if (busy) return
        // Name, number and client are needed; the hub may stay empty.
        val picked = client
        if (name.isBlank() || phone.isBlank() || picked == null) {
            error = tx.workingFill
            return
        }
        error = null
        fieldErrors = emptyMap()
        if (hasDemo) {
            sent = tx.workingSent
            return
        }
        busy = true
        scope.launch {
            val fields = mapOf("name" to name, "phone" to phone, "client" to picked, "hub" to hub)
            val answer = withContext(Dispatchers.IO) { Api.working(fields, tx.ar) }
            busy = false
            if (answer.ok) {
                sent = answer.message ?: tx.workingSent
            } else if (answer.offline) {
                error = tx.workingNeedsInternet
            } else {
                fieldErrors = answer.json.optJSONObject("errors")?.let { errors ->
                    errors.keys().asSequence().mapNotNull { key ->
                        errors.optJSONArray(key)?.optString(0)?.takeIf(String::isNotBlank)?.let { key to it }
                    }.toMap()
                } ?: emptyMap()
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
        val f = form
        TitleRow(f?.label("title", tx.workingTitle) ?: tx.workingTitle, tx, onBack)

        // Once sent, the notice replaces the form.
        val done = sent
        if (done != null) {
            Text(done, color = Brand.green, fontWeight = FontWeight.SemiBold)
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.back) }
            return@Column
        }
        if (loading) {
            CircularProgressIndicator(color = Brand.maroon)
            return@Column
        }
        if (f == null) {
            error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            return@Column
        }

        Text(f.label("intro", tx.workingIntro), color = Brand.ink2)

        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(255) },
            label = { Text(f.label("name", tx.workingName)) },
            singleLine = true,
            isError = fieldErrors["name"] != null,
            modifier = Modifier.fillMaxWidth(),
        )
        fieldErrors["name"]?.let { Text(it, color = Brand.red) }

        OutlinedTextField(
            value = phone,
            onValueChange = { phone = Pin.clean(it).filter { c -> c in '0'..'9' }.take(11) },
            label = { Text(f.label("phone", tx.mobile)) },
            singleLine = true,
            isError = fieldErrors["phone"] != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        fieldErrors["phone"]?.let { Text(it, color = Brand.red) }

        Text(f.label("client", tx.workingClient), color = Brand.ink, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            f.clients.forEach { c ->
                FilterChip(selected = client == c.key, onClick = { client = c.key }, label = { Text(c.label) })
            }
        }
        fieldErrors["client"]?.let { Text(it, color = Brand.red) }

        OutlinedTextField(
            value = hub,
            onValueChange = { hub = it.take(255) },
            label = { Text(f.label("hub", tx.workingHub)) },
            singleLine = true,
            isError = fieldErrors["hub"] != null,
            modifier = Modifier.fillMaxWidth(),
        )
        fieldErrors["hub"]?.let { Text(it, color = Brand.red) }

        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }

        Button(
            onClick = ::send,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
        ) { Text(f.label("submit", tx.workingSend)) }
    }
}
