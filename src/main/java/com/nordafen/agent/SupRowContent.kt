/*
 * Renders one supervisor row as a vertical Compose column: a title with an optional tone-coloured
 * badge, detail lines, the upload state or actions for each paper, an optional contract-photo
 * button, a reason line, missing items, a spinner and the row's action buttons. The constructor
 * takes the row data plus MutableState handles that the caller owns and passes in. Content reads
 * page and busy while composing, and writes cameraTargetState before it starts a contract photo.
 * Paper captures go through PaperActions, which gets the same launcher, cameraTargetState,
 * pendingCaptureState, busy and tx. RowActions gets answerKey, asking, done and error.
 */
package com.nordafen.agent

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * The body of one supervisor row card: title and badge, lines, papers, contract photo,
 * missing items and the row's actions.
 */
internal class SupRowContent(
    private val row: SupRow,
    private val arabic: Boolean,
    private val page: MutableState<SupervisorPage?>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraTargetState: MutableState<Pair<SupRow, SupPaperType?>?>,
    private val pendingCaptureState: MutableState<File?>,
    private val busy: MutableState<Boolean>,
    private val tx: Tx,
    private val answerKey: MutableState<String>,
    private val asking: MutableState<Pair<SupRow, SupAction>?>,
    private val done: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    /**
     * The opt-in is needed because FlowRow, used for the paper actions and row actions, is marked
     * with ExperimentalLayoutApi.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title takes weight 1f, so it fills the spare width and pushes the badge to the
            // right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = row.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                // A badge is drawn only when row.badge is non-null, and its colours come from
                // row.tone.
                row.badge?.let {
                    // Any tone other than the three listed ones falls back to maroon, including
                    // unknown strings. For example, a tone of "blue" gives the maroonSoft
                    // background with maroon text.
                    val (bg, fg) = when (row.tone) {
                        "red" -> Brand.redSoft to Brand.red
                        "amber" -> Brand.amberSoft to Brand.amber
                        "green" -> Brand.greenSoft to Brand.green
                        else -> Brand.maroonSoft to Brand.maroon
                    }
                    Text(
                        text = it,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                        color = fg,
                        modifier = Modifier
                            .background(bg, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                    )
                }
            }
            // Each line is drawn as its own Text in list order, so an empty list adds nothing to
            // the card.
            row.lines.forEach {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.ink2,
                )
            }

            // Paper uploads — one row per paper; upload actions are shown until the
            // paper is uploaded or accepted, then replaced by a ✓.
            if (row.papers.isNotEmpty()) {
                // With an empty fallback, this heading may show no text if pageLabel cannot find
                // "papers_title" for the current page.
                Text(
                    text = pageLabel(page.value, "papers_title", ""),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.maroon,
                )
                row.papers.forEach { paper ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = paper.label,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // The order of the branches matters. An accepted paper shows the accepted
                        // message even if it is also flagged uploaded, and the actions appear only
                        // when neither flag is set.
                        when {
                            paper.accepted -> {
                                // A paper that is accepted and marked bySupervisor shows the
                                // "paper_by_supervisor" label instead of "paper_accepted".
                                val messageKey = if (paper.bySupervisor) "paper_by_supervisor" else "paper_accepted"
                                Text(
                                    text = "✓ ${pageLabel(page.value, messageKey, "")}",
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Brand.green,
                                )
                            }
                            paper.uploaded -> Text(
                                text = "✓ ${pageLabel(page.value, "paper_uploaded", "")}",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall,
                                color = Brand.green,
                            )
                            else -> FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // PaperActions gets the shared launcher and capture state, so
                                // paper captures and contract captures use the same camera
                                // pipeline.
                                PaperActions(
                                    paper = paper, row = row, context = context,
                                    launcher = launcher, cameraTargetState = cameraTargetState,
                                    pendingCaptureState = pendingCaptureState,
                                    busy = busy, tx = tx, page = page,
                                )
                            }
                        }
                    }
                }
            }

            // Contract photo — a button, plus a ✓ once the photo is taken.
            row.contract?.let { contract ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The second element of the target pair is a nullable SupPaperType. Setting it
                    // to null marks this capture as the contract rather than a paper, and the
                    // target is set before takePhoto is called. The button stays enabled after the
                    // photo is taken, so a retake is possible unless busy is true.
                    OutlinedButton(
                        onClick = {
                            cameraTargetState.value = row to null; takePhoto(context, launcher, pendingCaptureState)
                        },
                        enabled = !busy.value,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.heightIn(min = 44.dp),
                    ) { ContractButtonLabel(contract) }
                    // The tick sits beside the button rather than replacing it, unlike the paper
                    // rows.
                    if (contract.taken) {
                        Text(
                            text = "✓ ${pageLabel(page.value, "contract_photo_taken", "")}",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                            color = Brand.green,
                        )
                    }
                }
            }

            // The reason line is drawn in red whenever it is present, whatever the value of
            // canSign.
            row.reasonLine?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.red,
                )
            }
            // Missing items are listed only when the row cannot be signed. They are joined with
            // the Arabic comma in Arabic mode, so ["A", "B"] becomes "title: A، B" there and
            // "title: A, B" otherwise.
            if (!row.canSign && row.missing.isNotEmpty()) {
                Text(
                    text = pageLabel(page.value, "missing_title", "") + ": " +
                        row.missing.joinToString(if (arabic) "، " else ", "),
                    style = MaterialTheme.typography.bodySmall,
                    color = Brand.red,
                )
            }
            // The spinner uses the same busy flag that disables the contract button, so it shows
            // while any shared upload or action is running.
            if (busy.value) {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), color = Brand.maroon)
            }

            // Action buttons, shown when the row has actions or a call.
            if (row.actions.isNotEmpty() || row.call != null) {
                // The row is drawn when there is a call even if the action list is empty, so
                // RowActions can render the call by itself.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { RowActions(row, answerKey, asking, done, error, context) }
            }
        }
    }
}
