/*
 * Draws the whole agent UI from state holders that the caller owns and passes in. The UI has a
 * weighted area that switches on screen.value, an optional tab bar below it, and a monitoring
 * notice emitted after the column. Navigation works only by writing screen.value from callbacks,
 * and recomposition then picks the matching branch. Server work goes to top-level helpers such as
 * refresh, keep, saveName and sendHome, which get the same holders, so the busy, error and saved
 * flags read here are written there. The parsed home snapshot decides the booking step, upload
 * redirect, tabs and notice, and ticket loading is the only request this class makes itself.
 */
package com.nordafen.agent

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Content of the agent app: the current screen, the bottom tabs and the monitoring notice.
internal class AgentAppContent(
    private val tx: Tx,
    private val demo: Demo?,
    private val store: Store,
    private val scope: CoroutineScope,
    private val context: Context,
    private val locationAsk: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val screen: MutableState<Screen>,
    private val signedOutNote: MutableState<String?>,
    private val arabic: MutableState<Boolean>,
    private val registerMobile: MutableState<String>,
    private val home: MutableState<Home?>,
    private val chatUnread: MutableIntState,
    private val startAt: MutableState<String?>,
    private val offline: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val pending: MutableIntState,
    private val nameBusy: MutableState<Boolean>,
    private val nameError: MutableState<String?>,
    private val flowBusy: MutableState<Boolean>,
    private val flowError: MutableState<String?>,
    private val workSaved: MutableState<String?>,
    private val workError: MutableState<String?>,
    private val homeSaved: MutableState<String?>,
    private val homeError: MutableState<String?>,
    private val homeBusy: MutableState<Boolean>,
    private val workBusy: MutableState<Boolean>,
    private val tickets: MutableState<Tickets?>,
    private val ticketsBusy: MutableState<Boolean>,
    private val noticeBusy: MutableState<Boolean>,
    private val noticeError: MutableState<String?>,
) {
    /**
     * Loads the agent's tickets into [tickets] and the store. A demo keeps its own list and sends
     * nothing; without a reply the held list stays.
     */
    private fun loadTickets() {
        // The token is copied once and captured by the coroutine, so the request uses the token
        // held at call time even if the store changes while it runs.
        val token = store.token
        // Demo mode or a missing token returns before ticketsBusy is touched, so no spinner is
        // raised and the held list is left as it is.
        if (demo != null || token == null) return
        // Set before the launch so the screen can show busy at once, before the request has even
        // started.
        ticketsBusy.value = true
        // The state writes after withContext run back in the scope's own context, not on the IO
        // pool.
        scope.launch {
            // The language flag is read when the call is made, so the list comes in whichever
            // language is current at that moment.
            val answer = withContext(Dispatchers.IO) { Api.tickets(token, arabic.value) }
            // Cleared whether or not the reply is ok, so a failed request still ends the busy
            // state.
            ticketsBusy.value = false
            // Only an ok reply replaces the list; keepTickets gets both the store and the state
            // holder, so the held copy and the shown copy are updated together.
            if (answer.ok) keepTickets(store, tickets, answer.json)
        }
    }

    /**
     * Reads many state holders directly, so a write to any of them from a callback or helper
     * recomposes the affected part.
     */
    @Composable
    fun Content() {
        // The column fills the parent; its first child takes the weighted space and the tabs, when
        // present, take what remains at the bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this box all the height the tab bar does not use, which pins the
            // tabs to the bottom edge.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The tickets list loads afresh each time it opens; a new complaint loads it first
                // when none is held.
                LaunchedEffect(screen.value) {
                    // && binds tighter than ||, so TICKETS always loads, while NEW_TICKET loads
                    // only when tickets.value is null. For example, NEW_TICKET with a held list
                    // sends nothing. The effect is keyed on screen.value, so it reruns only when
                    // the screen changes.
                    if (screen.value == Screen.TICKETS || screen.value == Screen.NEW_TICKET && tickets.value == null) loadTickets()
                }
                // Each branch draws one screen and wires its callbacks to writes on screen and the
                // shared holders; nothing else navigates.
                when (screen.value) {
                    // The language toggle writes both the state and the store so the choice
                    // persists. Register and working both save the typed number in registerMobile
                    // for the next screen. On sign-in, a home that fails to parse becomes null
                    // through runCatching, so InterviewNotice.reset still runs and sign-in still
                    // completes. After that, keep stores the reply and the signed-out note is
                    // cleared before HOME opens.
                    Screen.LOGIN -> LoginScreen(
                        tx = tx,
                        signedOutNote = signedOutNote.value,
                        onToggleLanguage = {
                            arabic.value = !arabic.value
                            store.arabic = arabic.value
                        },
                        onRegister = { number ->
                            registerMobile.value = number
                            screen.value = Screen.REGISTER
                        },
                        onWorking = { number ->
                            registerMobile.value = number
                            screen.value = Screen.WORKING
                        },
                        onSignedIn = { json ->
                            InterviewNotice.reset(context, runCatching { Home.parse(json) }.getOrNull())
                            keep(store, context, demo, home, chatUnread, json)
                            signedOutNote.value = null
                            screen.value = Screen.HOME
                        },
                    )

                    // Registration follows the same reset-then-keep order as sign-in. startAt is
                    // cleared so a following upload opens at its default step rather than one left
                    // from an earlier visit.
                    Screen.REGISTER -> RegisterScreen(
                        tx = tx,
                        mobile = registerMobile.value,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.LOGIN },
                        onRegistered = { json ->
                            InterviewNotice.reset(context, runCatching { Home.parse(json) }.getOrNull())
                            keep(store, context, demo, home, chatUnread, json)
                            startAt.value = null
                            val booking = home.value?.selfBooking
                            // An open self booking resumes at its step; otherwise missing papers go to upload.
                            screen.value = if (booking != null) {
                                // stepScreen picks the screen for the booking's current step.
                                stepScreen(booking)
                            } else if (!home.value?.missing.isNullOrEmpty()) {
                                // isNullOrEmpty is true for a null home or a null list, so only a
                                // non-empty missing list reaches upload. An empty list falls
                                // through to HOME.
                                Screen.UPLOAD
                            } else {
                                Screen.HOME
                            }
                        },
                    )

                    // Working only needs the number typed at login and a way back there.
                    Screen.WORKING -> WorkingScreen(
                        tx = tx,
                        mobile = registerMobile.value,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.LOGIN },
                    )

                    Screen.HOME -> {
                        // Read once so every argument below sees the same snapshot; the screen is
                        // drawn even when home is still null.
                        val current = home.value
                        // onWork and onHomeLocation clear old saved and error text so the next
                        // screen opens clean. The language toggle also refreshes so server text
                        // follows the new language. Sign-out copies the token before
                        // store.signOut, so the background logout still has it. Clearing home
                        // stops a later sign-in from showing the previous agent's data.
                        HomeScreen(
                            tx = tx,
                            home = current,
                            offline = offline.value,
                            busy = busy.value,
                            pending = pending.intValue,
                            onRefresh = {
                                refresh(
                                    demo, store, scope, context, tx, busy, arabic, pending, offline, home,
                                    chatUnread, signedOutNote, screen,
                                )
                            },
                            onUpload = { step ->
                                startAt.value = step
                                screen.value = Screen.UPLOAD
                            },
                            onWork = {
                                workSaved.value = null
                                workError.value = null
                                screen.value = Screen.WORK
                            },
                            onNewTicket = { screen.value = Screen.NEW_TICKET },
                            onTickets = { screen.value = Screen.TICKETS },
                            onToggleLanguage = {
                                arabic.value = !arabic.value
                                store.arabic = arabic.value
                                refresh(
                                    demo, store, scope, context, tx, busy, arabic, pending, offline, home,
                                    chatUnread, signedOutNote, screen,
                                )
                            },
                            onSignOut = {
                                val token = store.token
                                scope.launch { logoutInIo(token) }
                                store.signOut()
                                Monitoring.evaluate(context)
                                home.value = null
                                screen.value = Screen.LOGIN
                            },
                            onHomeLocation = {
                                homeSaved.value = null
                                homeError.value = null
                                screen.value = Screen.HOME_LOCATION
                            },
                            onProblem = { screen.value = Screen.PROBLEM },
                            onRefer = { screen.value = Screen.REFER },
                            onNumbers = { screen.value = Screen.NUMBERS },
                            onNameFix = { screen.value = Screen.NAME_FIX },
                            onLoans = { screen.value = Screen.LOANS },
                            onSaveName = { name ->
                                saveName(
                                    demo, store, scope, tx, nameBusy, nameError, arabic, context, home,
                                    chatUnread, name,
                                )
                            },
                            nameBusy = nameBusy.value,
                            nameError = nameError.value,
                            onContinue = {
                                continueInterview(
                                    demo, store, scope, tx, flowBusy, flowError, arabic, context, home,
                                    chatUnread,
                                )
                            },
                            flowBusy = flowBusy.value,
                            flowError = flowError.value,
                            onPlace = { screen.value = Screen.PLACE },
                            onOffers = { screen.value = Screen.OFFERS },
                            onBook = { screen.value = Screen.BOOK },
                            onGotIt = { id -> gotIt(demo, store, scope, home, arabic, id) },
                        )
                    }

                    // Upload needs a loaded home to know what to ask for.
                    Screen.UPLOAD -> {
                        val current = home.value
                        // Writing screen during composition sends the user back to HOME on the
                        // next recomposition instead of drawing upload with no data.
                        if (current == null) {
                            screen.value = Screen.HOME
                        } else {
                            // Both send and later update the pending count at once and schedule
                            // the photo send with a callback that refreshes home afterwards. Send
                            // returns to HOME, while later goes on to the home-location step with
                            // its messages cleared.
                            UploadScreen(
                                tx = tx,
                                home = current,
                                startAt = startAt.value,
                                onSend = {
                                    pending.intValue = Photos.pending(context)
                                    Photos.sendSoon(context) {
                                        // refresh is launched on Dispatchers.Main, whatever thread
                                        // Photos calls back on, so the Compose state it writes is
                                        // changed on the main thread.
                                        scope.launch(Dispatchers.Main) {
                                            refresh(
                                                demo, store, scope, context, tx, busy, arabic, pending, offline,
                                                home, chatUnread, signedOutNote, screen,
                                            )
                                        }
                                    }
                                    screen.value = Screen.HOME
                                },
                                onBack = { screen.value = Screen.HOME },
                                onLater = {
                                    pending.intValue = Photos.pending(context)
                                    Photos.sendSoon(context) {
                                        // The same main-thread refresh as the send path, for
                                        // photos queued when the user chose to finish later.
                                        scope.launch(Dispatchers.Main) {
                                            refresh(
                                                demo, store, scope, context, tx, busy, arabic, pending, offline,
                                                home, chatUnread, signedOutNote, screen,
                                            )
                                        }
                                    }
                                    homeSaved.value = null
                                    homeError.value = null
                                    screen.value = Screen.HOME_LOCATION
                                },
                            )
                        }
                    }

                    // info is null when home is not loaded. Sending a position and postponing both
                    // go through helpers that own the busy, error and saved holders shown here.
                    Screen.HOME_LOCATION -> {
                        val current = home.value
                        HomeLocationScreen(
                            tx = tx,
                            info = current?.homeLocation,
                            busy = homeBusy.value,
                            error = homeError.value,
                            saved = homeSaved.value,
                            onSend = { fix ->
                                sendHome(
                                    demo, tx, store, scope, homeSaved, homeBusy, homeError, arabic, context,
                                    home, chatUnread, fix,
                                )
                            },
                            onLater = {
                                homeLater(
                                    demo, tx, store, scope, home, homeSaved, homeBusy, homeError, arabic,
                                    context, chatUnread,
                                )
                            },
                            onBack = { screen.value = Screen.HOME },
                        )
                    }

                    // The work check comes from home and may be null. answerWork writes workBusy,
                    // workError and workSaved, which this screen reads back.
                    Screen.WORK -> {
                        val current = home.value
                        WorkScreen(
                            tx = tx,
                            check = current?.workCheck,
                            busy = workBusy.value,
                            error = workError.value,
                            saved = workSaved.value,
                            onAnswer = { text ->
                                answerWork(
                                    demo, store, scope, tx, workBusy, workError, arabic, context, home,
                                    chatUnread, workSaved, text,
                                )
                            },
                            onBack = { screen.value = Screen.HOME },
                        )
                    }

                    // noProblem is true when home is null as well as when it holds no problem.
                    Screen.TICKETS -> TicketsScreen(
                        tx = tx,
                        tickets = tickets.value,
                        busy = ticketsBusy.value,
                        onNew = { screen.value = Screen.NEW_TICKET },
                        onBack = { screen.value = Screen.HOME },
                        noProblem = home.value?.problem == null,
                    )

                    // After a save, the returned list is kept and TICKETS opens. Because TICKETS
                    // always loads in the effect above, the list is then fetched again from the
                    // server.
                    Screen.NEW_TICKET -> NewTicketScreen(
                        tx = tx,
                        tickets = tickets.value,
                        busy = ticketsBusy.value,
                        arabic = arabic.value,
                        onSaved = { fresh ->
                            keepTickets(store, tickets, fresh)
                            screen.value = Screen.TICKETS
                        },
                        onBack = { screen.value = Screen.HOME },
                    )

                    // The chat reports its unread count into chatUnread, which the tab bar below
                    // shows as a badge.
                    Screen.CHAT -> DaChatScreen(
                        tx = tx,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.HOME },
                        onUnread = { count -> chatUnread.intValue = count },
                    )

                    // HOME is set after the call to refresh, so any screen value refresh writes
                    // before returning is overwritten.
                    Screen.PROBLEM -> ProblemScreen(
                        tx = tx,
                        info = home.value?.problem,
                        arabic = arabic.value,
                        hasDemo = demo != null,
                        onRefresh = {
                            refresh(
                                demo, store, scope, context, tx, busy, arabic, pending, offline, home,
                                chatUnread, signedOutNote, screen,
                            )
                            screen.value = Screen.HOME
                        },
                        onBack = { screen.value = Screen.HOME },
                    )

                    // Refer only needs the language, demo flag and a way back.
                    Screen.REFER -> ReferScreen(
                        tx = tx,
                        arabic = arabic.value,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.HOME },
                    )

                    // When home is not loaded, maxPx falls back to 1600 and quality to 80; loans
                    // and supervisor use the same fallbacks.
                    Screen.NAME_FIX -> {
                        val current = home.value
                        NameFixScreen(
                            tx = tx,
                            info = current?.nameFix,
                            arabic = arabic.value,
                            hasDemo = demo != null,
                            maxPx = current?.maxPx ?: 1600,
                            quality = current?.quality ?: 80,
                            onRefresh = {
                                refresh(
                                    demo, store, scope, context, tx, busy, arabic, pending, offline, home,
                                    chatUnread, signedOutNote, screen,
                                )
                                screen.value = Screen.HOME
                            },
                            onBack = { screen.value = Screen.HOME },
                        )
                    }

                    // Unlike most back buttons here, leaving loans refreshes home first and then
                    // opens HOME.
                    Screen.LOANS -> {
                        val current = home.value
                        LoansScreen(
                            tx = tx,
                            arabic = arabic.value,
                            hasDemo = demo != null,
                            maxPx = current?.maxPx ?: 1600,
                            quality = current?.quality ?: 80,
                            onBack = {
                                refresh(
                                    demo, store, scope, context, tx, busy, arabic, pending, offline, home,
                                    chatUnread, signedOutNote, screen,
                                )
                                screen.value = Screen.HOME
                            },
                        )
                    }

                    // The title falls back to tx.myNumbers when home, its numbers part or the
                    // title is null.
                    Screen.NUMBERS -> {
                        val title = home.value?.numbers?.title ?: tx.myNumbers
                        MyNumbersScreen(
                            tx = tx,
                            arabic = arabic.value,
                            hasDemo = demo != null,
                            title = title,
                            onBack = { screen.value = Screen.HOME },
                        )
                    }

                    // Supervisor has no back callback; the user leaves through the tab bar, which
                    // is shown on this screen. onKeep stores a fresh home reply through keep.
                    Screen.SUPERVISOR -> {
                        val current = home.value
                        SupervisorScreen(
                            tx = tx,
                            arabic = arabic.value,
                            hasDemo = demo != null,
                            maxPx = current?.maxPx ?: 1600,
                            quality = current?.quality ?: 80,
                            onKeep = { fresh -> keep(store, context, demo, home, chatUnread, fresh) },
                        )
                    }

                    // A reply without a home object is kept as an empty JSONObject. OFFERS opens
                    // only when a booking remains, the reply is not cancelled and the step is not
                    // "place". For example, step "offers" with cancelled false opens OFFERS, while
                    // step "place" or any cancelled reply goes to HOME.
                    Screen.PLACE -> PlaceScreen(
                        tx = tx,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.HOME },
                        onSaved = { fresh ->
                            keep(store, context, demo, home, chatUnread, fresh.optJSONObject("home") ?: JSONObject())
                            val booking = home.value?.selfBooking
                            screen.value = if (booking != null && !fresh.optBoolean("cancelled") &&
                                booking.step != "place"
                            ) Screen.OFFERS else Screen.HOME
                        },
                    )

                    // The next screen follows the booking's step, or HOME when no booking remains
                    // after the reply is kept.
                    Screen.OFFERS -> OffersScreen(
                        tx = tx,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.HOME },
                        onSaved = { fresh ->
                            keep(store, context, demo, home, chatUnread, fresh.optJSONObject("home") ?: JSONObject())
                            val booking = home.value?.selfBooking
                            screen.value = booking?.let { stepScreen(it) } ?: Screen.HOME
                        },
                    )

                    // A saved booking always returns to HOME, whatever step the kept home holds.
                    Screen.BOOK -> BookScreen(
                        tx = tx,
                        hasDemo = demo != null,
                        onBack = { screen.value = Screen.HOME },
                        onSaved = { fresh ->
                            keep(store, context, demo, home, chatUnread, fresh.optJSONObject("home") ?: JSONObject())
                            screen.value = Screen.HOME
                        },
                    )
                }
            }

            // Read here because both the visibility check and the tab bar use it.
            val supervisor = home.value?.supervisor
            // Tabs appear only on HOME, CHAT and SUPERVISOR, so every other screen uses the full
            // height.
            if (screen.value == Screen.HOME || screen.value == Screen.CHAT || screen.value == Screen.SUPERVISOR) {
                val current = home.value
                // The bar is hidden only when home is loaded, chat is off and there is no
                // supervisor. With home still null it is shown.
                if (current == null || current.chatOn || supervisor != null) {
                    // showChat is false only for a loaded home with chatOn false. A null home
                    // shows the chat tab, matching the rule above.
                    DaTabs(
                        tx = tx,
                        chat = screen.value == Screen.CHAT,
                        unread = chatUnread.intValue,
                        onHome = { screen.value = Screen.HOME },
                        onChat = { screen.value = Screen.CHAT },
                        showChat = !(current != null && !current.chatOn),
                        supervisor = supervisor,
                        supervisorOpen = screen.value == Screen.SUPERVISOR,
                        onSupervisor = { screen.value = Screen.SUPERVISOR },
                    )
                }
            }
        }

        // Emitted after the column within the same parent, so the notice can show over any screen
        // except login.
        val monitoring = home.value?.monitoring
        // All three must hold: monitoring exists and is on, the notice is pending, and the user is
        // not on the login screen.
        if (monitoring != null && monitoring.on && monitoring.noticePending &&
            screen.value != Screen.LOGIN
        ) {
            // Agreeing goes through agreeNotice, which gets the location permission launcher along
            // with the notice busy and error holders shown here.
            MonitoringNotice(
                tx = tx,
                monitoring = monitoring,
                busy = noticeBusy.value,
                error = noticeError.value,
                onAgree = {
                    agreeNotice(
                        demo, store, scope, locationAsk, tx, noticeBusy, noticeError, arabic, context, home,
                        chatUnread,
                    )
                },
            )
        }
    }
}
