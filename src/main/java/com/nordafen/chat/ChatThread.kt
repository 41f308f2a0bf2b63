/*
 * Shows one chat thread and its composer. chatThreadLines turns the message list into rows: an
 * optional older-page button, a day label wherever the day changes, and each message with flags
 * for where its run of same-sender messages starts and ends. ChatThread holds the thread's state
 * in Compose state, starts chatThreadPoll for the backend, and hands that state to the item, tail,
 * camera, picker, send and record helpers, which change it from their own callbacks. Messages
 * render first in a LazyColumn, then the drafts tail; below them sit the load-error banner, the
 * toast and the composer row, and a dialog opens for the message held in viewer.
 */
package com.nordafen.chat

import android.Manifest
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The thread's lines: the older button, a label at each new day, and the messages in runs. */
internal fun chatThreadLines(messages: List<ChatMsg>, hasOlder: Boolean, tx: ChatTx): List<Line> {
    // Rows are built in display order, so index i here is item i of the LazyColumn.
    val out = ArrayList<Line>()
    // With an older page on the server, the Older row always comes first, ahead of any day label.
    if (hasOlder) out += Line.Older
    // Starts null, so leading messages with no day fall through to tx.today.
    var day: String? = null
    // Local messages have no day of their own; they belong to the day before them (or today).
    val days = messages.map { m -> (m.day ?: day ?: tx.today).also { day = it } }
    // Two indexes form one run when both exist, neither is a system message, and they share mine,
    // sender name and day; an index off either end is never in a run, so the first message always
    // opens a run and the last always closes one.
    fun sameRun(a: Int, b: Int): Boolean {
        val x = messages.getOrNull(a) ?: return false
        val y = messages.getOrNull(b) ?: return false
        return !x.isSystem && !y.isSystem && x.mine == y.mine && x.senderName == y.senderName && days[a] == days[b]
    }
    messages.forEachIndexed { i, m ->
        if (i == 0 || days[i] != days[i - 1]) out += Line.Day(days[i], "day:${days[i]}")
        // The flags are true where the message opens and where it closes its run. Example: A and B
        // are mine, from one sender on one day, then system message C follows; this gives Day,
        // Msg(A, true, false), Msg(B, false, true), Msg(C, true, true).
        out += Line.Msg(m, !sameRun(i - 1, i), !sameRun(i, i + 1))
    }
    return out
}

/**
 * One chat thread over a backend: loads the latest page, then polls every pollMs (marking what it
 * sees read), pages back on demand, and sends text, attachments (photo, video, document) and voice
 * notes. onPage hears every page, e.g. for an unread badge.
 */
@Composable
fun ChatThread(
    backend: ChatBackend,
    tx: ChatTx,
    onPage: (ChatPage) -> Unit,
    modifier: Modifier = Modifier,
    pollMs: Long = 5_000L,
) {
    // Needed for ChatMedia's files, the content resolver and the FileProvider uri of the camera
    // target.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // State remembered with backend as key starts over when another backend is passed. State
    // remembered without a key, such as the drafts cache, the toast and the recorder, is kept
    // across that change.
    val messages = remember(backend) { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val hasOlder = remember(backend) { mutableStateOf(false) }
    val readUpTo = remember(backend) { mutableLongStateOf(0L) }
    val limits = remember(backend) { mutableStateOf(ChatLimits()) }
    val loaded = remember(backend) { mutableStateOf(false) }
    // Empty means no load error. An error before the first load succeeds replaces the list with a
    // retry; a later one shows as a banner above the composer.
    val loadError = remember(backend) { mutableStateOf("") }
    // A short notice at the bottom; the effect below clears each new value 4 seconds later.
    val toast = remember { mutableStateOf<String?>(null) }
    // The last attach error, shown at the end of the list.
    val attachError = remember { mutableStateOf("") }
    // A picked or taken file is being prepared.
    val busy = remember { mutableStateOf(false) }
    // The id of the voice note now playing, or null; while it is set, the effect below samples
    // player.progress().
    val playing = remember { mutableStateOf<Long?>(null) }
    val playProgress = remember { mutableFloatStateOf(0f) }
    // Non-null opens the attachment dialog for that message; dismissing it or tapping Close sets
    // it back to null.
    val viewer = remember { mutableStateOf<Line.Msg?>(null) }
    // -1 while no voice note is being recorded.
    val recordSecs = remember { mutableIntStateOf(-1) }
    // Set by the record gesture; while true, the recording line says tx.cancelled instead of
    // tx.slideToCancel.
    val cancelArmed = remember { mutableStateOf(false) }
    // Resend callbacks by pending key. ResendAction removes an entry before running it, so each
    // stored send runs once.
    val retries = remember { mutableStateMapOf<String, suspend () -> Unit>() }
    // The file the camera is writing into, as a draft.
    val capture = remember { mutableStateOf<ChatMsg?>(null) }
    // Drafts waiting to be sent live here under CHAT_DRAFTS; chatThreadSetDrafts removes the key
    // when the list empties.
    val cache = remember { mutableStateMapOf<Long, List<ChatMsg>>() }
    val lastId = remember { mutableLongStateOf(0L) }
    val text = remember { mutableStateOf("") }
    val menu = remember { mutableStateOf(false) }
    // Decoded pictures by url. It is a snapshot map, so a bubble reading an entry recomposes when
    // that entry is filled.
    val images = remember(backend) { mutableStateMapOf<String, ImageBitmap>() }
    // Urls already requested, so each is fetched once; it is a plain set, since nothing draws from
    // it.
    val asked = remember(backend) { HashSet<String>() }
    // Player and recorder outlive recompositions; ChatThreadDisposable gets them when the thread
    // leaves composition.
    val player = remember { VoicePlayer() }
    val recorder = remember { VoiceRecorder(context) }
    // Drives the scroll to the newest line.
    val listState = rememberLazyListState()

    // A picture is fetched once (a local one read from its file) and shown when it arrives.
    val fetch: (String, Long?) -> ChatFetchedImage = remember(backend) {
        { url, _ ->
            if (asked.add(url)) scope.launch {
                try {
                    // A url starting with "/" is a path on the phone, as a draft holds, and is
                    // read off the main thread; any other url goes through the backend.
                    val bytes = if (url.startsWith("/")) withContext(Dispatchers.IO) { File(url).readBytes() } else backend.bytes(url)
                    // Decoding runs on Default. A null decode stores nothing and keeps the url in
                    // asked, so it is not requested again.
                    withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                        ?.let { images[url] = it.asImageBitmap() }
                } catch (e: ChatError) {
                    // A failed fetch forgets the url, so the next call for it tries again.
                    asked.remove(url)
                } catch (e: IOException) {
                    asked.remove(url)
                }
            }
            // Returns at once with what images holds now, which is null until the picture arrives.
            ChatFetchedImage(images[url])
        }
    }

    // The Boolean result of TakePicture goes to ChatThreadPhotoTakenAction, which gets the same
    // state the drafts code changes.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
        ChatThreadPhotoTakenAction(context, messages, tx, busy, attachError, backend, capture, cache, scope),
    )
    val takeVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo(),
        ChatThreadVideoTakenAction(context, messages, tx, busy, attachError, backend, capture, cache, scope),
    )
    // GetContent hands back a uri, or null when the user backs out.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        ChatThreadPickAction(context, tx, busy, attachError, backend, capture, cache, scope),
    )
    // The permission answer only sets a toast; the user then holds the mic button again to record.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        toast.value = if (granted) tx.holdToRecord else tx.noMic
    }
    // Built anew on each composition; a draft's remove button passes it the list without that
    // draft.
    val updateDrafts = ChatThreadSetDraftsAction(context, tx, busy, attachError, backend, capture, cache, scope)
    // Each draft handed over is sent through chatThreadSendFile, with the limits, toast and
    // retries it needs.
    val sendDrafts = ChatThreadSendDraftsAction(
        scope, backend,
        { action -> chatThreadSendFile(scope, backend, tx, messages, limits, toast, retries, action.draft) },
        tx, messages, busy, lastId, capture, attachError, cache,
    )

    // The camera writes into a new file of the chat folder, shared through ChatFileProvider.
    fun startCamera(extension: String, kind: String, launch: (android.net.Uri) -> Unit) {
        // The file already exists, empty, before the camera runs; a cancelled shot deletes it
        // again.
        val file = ChatMedia.newFile(context, extension)
        // capture must be set before launch. The result callbacks read its url to find the file,
        // and they return at once when it is null.
        capture.value = chatDraft(file, file.name, kind, "", null)
        // The authority must match the one the provider declares, the same one MsgOpenAction uses,
        // or getUriForFile throws.
        launch(FileProvider.getUriForFile(context, "${context.packageName}.chatfiles", file))
    }

    // Keyed on Unit, so it runs once for the thread's whole time in composition.
    DisposableEffect(Unit) { ChatThreadDisposable(player, recorder) }
    // A new backend cancels the running poll and starts a new one for it.
    LaunchedEffect(backend) {
        chatThreadPoll(pollMs, loaded, backend, onPage, tx, messages, hasOlder, readUpTo, limits, loadError)
    }
    // Restarts whenever playing changes. The loop samples progress every 200 ms and resets it to 0
    // once playing is null.
    LaunchedEffect(playing.value) {
        while (playing.value != null) {
            playProgress.floatValue = player.progress()
            delay(200)
        }
        playProgress.floatValue = 0f
    }
    // Keyed on the text, so a new notice restarts the 4-second timer. Setting the same text again
    // changes nothing and does not extend the timer.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(4_000)
            toast.value = null
        }
    }
    // Rebuilt on every composition from the current messages.
    val lines = chatThreadLines(messages.value, hasOlder.value, tx)
    // A new last message brings the list to the end.
    LaunchedEffect(lines.lastOrNull()?.key) {
        // Lines come before the tail items, so index lines.size - 1 is the last message, not the
        // last draft; with 12 lines it scrolls to item 11.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1)
    }

    Column(modifier.fillMaxSize().background(ChatColors.Cream)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // Loading with no error shows the spinner; an error before the first load succeeds
                // shows the message and a retry button.
                !loaded.value && loadError.value.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = ChatColors.Maroon)
                !loaded.value -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(loadError.value, color = ChatColors.Ink, textAlign = TextAlign.Center)
                    TextButton(onClick = {
                        scope.launch {
                            // Retry runs chatThreadInitialLoad again in the thread's scope, and it
                            // fills the same state the poll uses.
                            chatThreadInitialLoad(backend, onPage, tx, messages, hasOlder, readUpTo, limits, loaded, loadError)
                        }
                    }) { Text(tx.retry, color = ChatColors.Maroon) }
                }
                else -> {
                    val itemContent = ChatThreadItemContent(
                        lines, true, tx, fetch, player, scope, context, backend, messages, hasOlder, toast,
                        readUpTo, playing, playProgress, viewer, retries,
                    )
                    // Read from the snapshot map, so adding or dropping a draft recomposes the
                    // list.
                    val drafts = cache[CHAT_DRAFTS].orEmpty()
                    // enabled is false while a file is being prepared, which shows the preparing
                    // bar. Removing a draft passes the list without it to updateDrafts, which
                    // deletes the dropped file.
                    val tail = ChatThreadListContent(
                        drafts, !busy.value, tx, { id, _ -> updateDrafts(drafts.filter { it.id != id }) },
                        player, scope, context, backend, loaded, hasOlder, messages, readUpTo, limits, playProgress,
                        attachError, cache,
                    )
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // Item keys come from each line's key, so rows keep their state as new
                        // lines arrive.
                        items(
                            lines.size,
                            key = ChatThreadItemKey({ (it as Line).key }, lines),
                            contentType = ChatThreadItemContentType(ChatThreadNoContentType, lines),
                        ) { index -> itemContent(index) }
                        // The hello line, the drafts, the preparing bar and the attach error
                        // follow the messages in the same list.
                        tail(this)
                    }
                }
            }
        }
        // After a successful load, an error no longer hides the list; it shows here as a banner.
        if (loaded.value && loadError.value.isNotEmpty()) {
            Text(
                loadError.value,
                modifier = Modifier.fillMaxWidth().background(ChatColors.AmberSoft).padding(8.dp),
                color = ChatColors.Amber,
                textAlign = TextAlign.Center,
            )
        }
        toast.value?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth().background(ChatColors.Ink).padding(10.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(ChatColors.Card).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                // Attaching waits until the first load has succeeded.
                IconButton(onClick = { menu.value = true }, enabled = loaded.value) {
                    Icon(ChatIcons.attach, contentDescription = tx.attach, tint = ChatColors.Maroon)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    DropdownMenuItem(text = { Text(tx.cameraPhoto) }, leadingIcon = cameraPhotoIcon, onClick = {
                        menu.value = false
                        startCamera("jpg", "image") { takePhoto.launch(it) }
                    })
                    // Gallery and document open the same picker for any type; the kind is decided
                    // after picking, from the file's type.
                    DropdownMenuItem(text = { Text(tx.gallery) }, leadingIcon = galleryIcon, onClick = {
                        menu.value = false
                        pick.launch("*/*")
                    })
                    DropdownMenuItem(text = { Text(tx.cameraVideo) }, leadingIcon = cameraVideoIcon, onClick = {
                        menu.value = false
                        startCamera("mp4", "video") { takeVideo.launch(it) }
                    })
                    DropdownMenuItem(text = { Text(tx.document) }, leadingIcon = documentIcon, onClick = {
                        menu.value = false
                        pick.launch("*/*")
                    })
                }
            }
            Box(Modifier.weight(1f)) {
                // While recording, recordSecs is 0 or more, and the text field gives way to the
                // timer and the cancel hint.
                if (recordSecs.intValue >= 0) {
                    Text(
                        "${tx.recording} ${chatClock(recordSecs.intValue)} · ${if (cancelArmed.value) tx.cancelled else tx.slideToCancel}",
                        modifier = Modifier.padding(12.dp),
                        color = ChatColors.Red,
                    )
                } else {
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        placeholder = { Text(tx.placeholder) },
                        maxLines = 5,
                    )
                }
            }
            // Text made only of spaces does not count; any waiting draft does.
            val canSend = text.value.isNotBlank() || cache[CHAT_DRAFTS].orEmpty().isNotEmpty()
            // While recording, the mic box stays in place even when text or drafts exist.
            if (canSend && recordSecs.intValue < 0) {
                // The text is cleared only when chatThreadSendText accepts it. The drafts are
                // handed over either way, and chatThreadSendDrafts returns at once while a file is
                // being prepared.
                IconButton(
                    onClick = {
                        if (chatThreadSendText(scope, backend, tx, messages, limits, toast, retries, text.value)) text.value = ""
                        sendDrafts()
                    },
                    enabled = loaded.value,
                    modifier = Modifier.padding(start = 6.dp).size(48.dp).clip(CircleShape).background(ChatColors.Maroon),
                ) { ChatThreadSendIcon(tx)() }
            } else {
                // pointerInput restarts its gesture handling only when tx or backend changes; the
                // other arguments are state holders, so the running handler sees their updates.
                Box(
                    modifier = Modifier.padding(start = 6.dp).size(48.dp).clip(CircleShape)
                        .background(if (recordSecs.intValue >= 0) ChatColors.Red else ChatColors.Maroon)
                        .pointerInput(tx, backend) {
                            chatThreadPointerInput(
                                context, askMic, player, recorder, tx, playing, toast, recordSecs, cancelArmed,
                                messages, backend, limits, retries, scope,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(ChatIcons.mic, contentDescription = tx.holdToRecord, tint = Color.White) }
            }
        }
    }

    // The dialog shows whenever viewer holds a message.
    viewer.value?.let { line ->
        val m = line.m
        val file = m.file
        Dialog(onDismissRequest = { viewer.value = null }) {
            Column(
                Modifier.clip(RoundedCornerShape(16.dp)).background(ChatColors.Card).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (file != null && file.kind == "image") {
                    // Calling fetch on every composition is cheap: a url already requested is not
                    // fetched again, and the result is read from images.
                    val image = file.url?.let { fetch(it, file.id).image }
                    // A spinner stands in until the picture arrives; images is state, so the
                    // dialog recomposes when it lands.
                    if (image != null) {
                        Image(image, contentDescription = tx.photo, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth())
                    } else {
                        CircularProgressIndicator(color = ChatColors.Maroon)
                    }
                } else if (file != null) {
                    // Attachments that are not images show their name and size instead.
                    Text(file.shownName, style = MaterialTheme.typography.titleMedium, color = ChatColors.Ink)
                    Text(file.sizeLabel, color = ChatColors.Ink2)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Open and Download both work from the local copy of the file that
                    // chatThreadLocalFile keeps.
                    TextButton(onClick = { MsgOpenAction(scope, context, backend, tx, toast)(m) }) { Text(tx.open) }
                    TextButton(onClick = { chatThreadSave(scope, context, backend, tx, toast, m) }) { Text(tx.download) }
                    TextButton(onClick = { viewer.value = null }) { Text(tx.close) }
                }
            }
        }
    }
}
