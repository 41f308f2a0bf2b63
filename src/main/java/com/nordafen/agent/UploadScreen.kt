package com.nordafen.agent

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

/**
 * Photos of the missing papers, one paper at a time, starting at the paper keyed [startAt]. For
 * each: the type (when the paper has several), the utility for a bill, then a camera photo, or a
 * gallery picture where the type allows it. A type that wants the place (the building photo)
 * needs the location permission and location on, and waits for a fix after the capture. Next
 * queues the photo (paperTypeSelected through SelectPaperType) and moves on; at the end
 * [onSend] goes home, or [onLater] goes on to the home location while that is still needed.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun UploadScreen(
    tx: Tx,
    home: Home,
    startAt: String?,
    onSend: () -> Unit,
    onBack: () -> Unit,
    onLater: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is taken once, so a home refreshed meanwhile can't shift the steps.
    val missing = remember { home.missing }
    val index = remember { mutableIntStateOf(missing.indexOfFirst { it.key == startAt }.coerceAtLeast(0)) }
    val sentAny = remember { mutableStateOf(false) }
    val paper = missing.getOrNull(index.intValue)
    // The rest starts afresh with every paper.
    val typeKey = remember(index.intValue) { mutableStateOf(paper?.types?.singleOrNull()?.key ?: "") }
    val utility = remember(index.intValue) { mutableStateOf<String?>(null) }
    val uri = remember(index.intValue) { mutableStateOf<Uri?>(null) }
    val file = remember(index.intValue) { mutableStateOf<File?>(null) }
    val takenAt = remember(index.intValue) { mutableStateOf(0L) }
    val fix = remember(index.intValue) { mutableStateOf<Fix?>(null) }
    val error = remember(index.intValue) { mutableStateOf<String?>(null) }
    val locating = remember(index.intValue) { mutableStateOf(false) }
    // "permission" or "off" while a location problem stops the camera.
    var problem by remember(index.intValue) { mutableStateOf<String?>(null) }
    // The camera's file until its result arrives.
    var shot by remember { mutableStateOf<File?>(null) }
    val tracker = remember { Gps.Tracker(context) }
    DisposableEffect(tracker) { stopOnDispose(tracker) }
    val type = paper?.types?.firstOrNull { it.key == typeKey.value }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val taken = shot
        shot = null
        if (saved && taken != null) {
            file.value?.delete()
            file.value = taken
            uri.value = FileProvider.getUriForFile(context, "${context.packageName}.photos", taken)
            takenAt.value = System.currentTimeMillis()
            if (type?.location == true) {
                // The fix is taken where the photo was; the tracker has run since the camera opened.
                fix.value = null
                locating.value = true
                scope.launch { awaitLocationFix(tracker, fix, locating) }
            }
        } else {
            taken?.delete()
            tracker.stop()
        }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked ->
        if (picked != null) {
            file.value?.delete()
            file.value = null
            uri.value = picked
        }
    }

    fun takePhoto() {
        if (type?.location == true) {
            problem = if (!Gps.allowed(context)) "permission" else if (!Gps.on(context)) "off" else null
            if (problem != null) return
            tracker.start()
        }
        val capture = Photos.newCapture(context)
        shot = capture
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.photos", capture))
    }

    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (Gps.allowed(context)) takePhoto() else problem = "permission"
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TitleRow(tx.upload, tx, onBack)

        // Past the last paper: what was done, and the way on.
        if (paper == null) {
            val done = if (!sentAny.value) tx.nothingMissing else if (Api.online(context)) tx.sent else tx.queued
            Text(done, color = if (sentAny.value) Brand.green else Brand.ink, fontWeight = FontWeight.SemiBold)
            val homeNeeded = home.homeLocation?.let { it.needed && !it.sent } == true
            Button(
                onClick = if (homeNeeded) onLater else onSend,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(if (homeNeeded) tx.next else tx.gotIt) }
            return@Column
        }

        Text(tx.step(index.intValue + 1, missing.size), color = Brand.ink2)
        Text(paper.label, style = MaterialTheme.typography.titleMedium, color = Brand.ink)
        paper.reason?.let { Text(it, color = Brand.red) }
        paper.note?.let { Text(it, color = Brand.ink2) }
        if (paper.types.size > 1) {
            Text(tx.whichOne, color = Brand.ink)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PaperTypeChips(paper, typeKey) }
        }
        if (type != null) {
            Text(type.instruction, color = Brand.ink)
            if (type.kind) {
                Text(tx.whichBill, color = Brand.ink)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { UtilityTypeChips(home, utility) }
            }
            if (type.location) Text(tx.addressHint, color = Brand.amber)
            problem?.let { LocationProblemContent(it, tx, context) }

            uri.value?.let { picked ->
                val preview = remember(picked) {
                    runCatching {
                        context.contentResolver.openInputStream(picked)?.use {
                            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
                        }
                    }.getOrNull()
                }
                preview?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
            }
            Button(
                onClick = {
                    if (type.location && !Gps.allowed(context)) ask.launch(Gps.PERMISSIONS) else takePhoto()
                },
                enabled = !locating.value,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.maroon),
            ) { Text(if (uri.value == null) tx.camera else tx.retakePhoto) }
            if (type.gallery) Soft(tx.gallery, { gallery.launch("image/*") })
            if (type.location && uri.value != null) {
                when {
                    locating.value -> Text(tx.locating, color = Brand.ink2)
                    fix.value != null -> Text(tx.located, color = Brand.green)
                    else -> Text(tx.noFix, color = Brand.amber)
                }
            }
            error.value?.let { Text(it, color = Brand.red, fontWeight = FontWeight.SemiBold) }
            Button(
                onClick = SelectPaperType(
                    type, type.location, scope, uri as MutableState<Any?>, file as MutableState<Any?>, tx, context,
                    home, takenAt as MutableState<Any?>, fix as MutableState<Any?>, utility as MutableState<Any?>,
                    error as MutableState<Any?>, sentAny as MutableState<Any?>, index,
                ),
                enabled = uri.value != null && !locating.value && (!type.kind || utility.value != null),
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.green),
            ) { Text(if (index.intValue == missing.lastIndex) tx.send else tx.next) }
        }
        // Leaves this paper for later and goes on to the next.
        Soft(tx.skip, {
            file.value?.delete()
            index.intValue++
        })
    }
}
