package com.nordafen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The daily work question. The answer buttons show only while [check] is open (WorkCheck.isOpen);
 * today's answer can be changed while it stays open. [onAnswer] gets "yes" or "no".
 */
@Composable
fun WorkScreen(
    tx: Tx,
    check: WorkCheck?,
    busy: Boolean,
    error: String?,
    saved: String?,
    onAnswer: (String) -> Unit,
    onBack: () -> Unit,
) {
    var change by remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()
    val answer = check?.answerOn(now)

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(tx.workQuestion, tx, onBack)

        // A fresh answer replaces the question until the agent goes back.
        if (saved != null) {
            Text(saved, color = Brand.green, fontWeight = FontWeight.SemiBold)
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.gotIt) }
            return@Column
        }
        if (check == null) return@Column

        if (answer != null) {
            Text(if (answer == "yes") tx.workSavedWorked else tx.workSavedNot, color = Brand.green, fontWeight = FontWeight.SemiBold)
        }
        if (!check.isOpen(now)) {
            // Outside the window only the time of the next question shows.
            Text(tx.workLater(check.time), color = Brand.ink2)
        } else if (answer != null && !change) {
            Soft(tx.workChange, { change = true })
        } else {
            Button(
                onClick = { onAnswer("yes") },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.green),
            ) { Text(tx.worked) }
            Button(
                onClick = { onAnswer("no") },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(tx.notWorked) }
        }
        error?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
    }
}
