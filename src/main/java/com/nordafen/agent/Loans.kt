package com.nordafen.agent

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a loan request with the proof photo, then shows the reply: on success the new loans info,
 * otherwise the first error the server names, its message, or a generic failure.
 */
private suspend fun send(
    strings: Tx,
    photo: MutableState<File?>,
    token: String,
    arabic: Boolean,
    payCode: MutableState<String>,
    wallet: MutableState<String>,
    amount: MutableState<String>,
    busy: MutableState<Boolean>,
    sent: MutableState<String?>,
    info: MutableState<LoansInfo?>,
    values: MutableState<Map<String, String>>,
    error: MutableState<String?>,
) {
    // The upload runs on IO; the result is applied back here.
    val proof = photo.value
    // The photo is read before switching to IO so the request uses the file chosen at send time.
    val answer = withContext(Dispatchers.IO) {
        Api.loanAsk(token, proof, arabic, payCode.value, wallet.value, amount.value)
    }
    busy.value = false
    // The photo is cleared whatever the outcome, so a retry needs a new photo.
    photo.value = null

    if (answer.ok) {
        sent.value = answer.message
        amount.value = ""
        use(info, payCode, wallet, values, LoansInfo.parse(answer.json))
    } else if (answer.offline) {
        error.value = strings.problemNeedsInternet
    } else {
        // Shows the first non-blank message from the first key whose array has one, in the
        // object's key order; e.g. {"errors":{"amount":["Too low"]}} shows "Too low".
        error.value = answer.json.optJSONObject("errors")
            ?.let { errors ->
                errors.keys().asSequence()
                    .firstNotNullOfOrNull { k -> errors.optJSONArray(k)?.optString(0)?.takeIf { s -> s.isNotBlank() } }
            }
            ?: answer.message
            ?: strings.failed
    }
}

/**
 * Sends the filled-in loan form with its photos, then shows the reply the same way as [send].
 */
private suspend fun sendForm(
    strings: Tx,
    formPhotos: MutableState<Map<String, File>>,
    token: String,
    loan: LoansInfo,
    arabic: Boolean,
    values: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
    sent: MutableState<String?>,
    info: MutableState<LoansInfo?>,
    payCode: MutableState<String>,
    wallet: MutableState<String>,
    error: MutableState<String?>,
) {
    // The map is read once so the files deleted below are exactly the ones sent, even if the state
    // changes meanwhile.
    val photos = formPhotos.value
    val answer = withContext(Dispatchers.IO) {
        try {
            Api.loanAskForm(token, LoanRules.answers(loan.form, values.value), photos, arabic)
        } finally {
            // The photo files are removed once the request is done, whatever its outcome.
            photos.values.forEach { it.delete() }
        }
    }
    busy.value = false
    // The state is emptied because its files were already deleted above.
    formPhotos.value = emptyMap()

    if (answer.ok) {
        sent.value = answer.message
        // The entered amount is cleared after a successful request.
        values.value = values.value - "amount"
        use(info, payCode, wallet, values, LoansInfo.parse(answer.json))
    } else if (answer.offline) {
        error.value = strings.problemNeedsInternet
    } else {
        error.value = answer.json.optJSONObject("errors")
            ?.let { errors ->
                errors.keys().asSequence()
                    .firstNotNullOfOrNull { k -> errors.optJSONArray(k)?.optString(0)?.takeIf { s -> s.isNotBlank() } }
            }
            ?: answer.message
            ?: strings.failed
    }
}
