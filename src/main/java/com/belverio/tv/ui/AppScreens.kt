/*
 * Compose screens for a TV app: choosing a library source, Plex and Jellyfin sign-in, picking a
 * server, the resume prompt, error screens, playback and a title's menu. Most screens only draw
 * the state they are given and report choices through callbacks, each asking focus for its main
 * button when shown. PlayScreen reports progress every 10 seconds and on ON_STOP, then reports
 * once more when the title is left. MenuScreen couples a MenuWebView page with a VideoPlayer: page
 * messages start, seek or stop titles, and a CueClock ticked every 100 ms sends cues back to the
 * page. Its local finish step reports the stop to the view model and then tells the page how the
 * title ended.
 */
package com.belverio.tv.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.belverio.tv.AppViewModel
import com.belverio.tv.KeyClaim
import com.belverio.tv.OpenMenu
import com.belverio.tv.Resume
import com.belverio.tv.Screen
import com.belverio.tv.jellyfin.FoundJellyfin
import com.belverio.tv.menu.MenuWebView
import com.belverio.tv.menu.PageMessage
import com.belverio.tv.player.CueClock
import com.belverio.tv.player.PlayRequest
import com.belverio.tv.player.PlayerHandle
import com.belverio.tv.player.VideoPlayer
import com.belverio.tv.plex.PlexResource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val ErrorRed = Color(0xFFFF8A80)
/**
 * Shared page padding; MenuScreen appends a background and zIndex to it, which builds a new
 * modifier and leaves this one as it is.
 */
private val Page = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp)

@Composable
fun BusyScreen(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(message) }
}

@Composable
fun ChooseSourceScreen(onChoose: (String) -> Unit) {
    val focus = remember { FocusRequester() }
    // Runs once when the screen enters composition; only the Plex button carries the requester.
    LaunchedEffect(Unit) { chooseSourceFocusEffect(focus) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Where is your library?", style = MaterialTheme.typography.headlineMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { onChoose("plex") }, modifier = Modifier.focusRequester(focus), content = ScreenLabels.plex)
            Button(onClick = { onChoose("jellyfin") }, content = ScreenLabels.jellyfin)
            Button(onClick = { onChoose("demo") }, content = ScreenLabels.tryTheDemo)
        }
    }
}

/** Plex sign-in: the PIN's code to link at plex.tv/link, or what went wrong with "Try again". */
@Composable
fun SignInScreen(code: String?, error: String?, onRetry: () -> Unit) {
    val focus = remember { FocusRequester() }
    Column(Page, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Sign in to Plex", style = MaterialTheme.typography.headlineMedium)
        // The error branch is checked first, so a failure shows "Try again" even when a code was
        // already received.
        when {
            error != null -> {
                Text(error, color = ErrorRed)
                Button(onClick = onRetry, modifier = Modifier.focusRequester(focus), content = ScreenLabels.signInTryAgain)
                // Keyed on the error text, so each new error asks focus again; runCatching absorbs
                // the exception requestFocus throws when no node carries the requester.
                LaunchedEffect(error) { runCatching { focus.requestFocus() } }
            }
            code == null -> Text("Getting a code…")
            else -> {
                Text("On your phone or computer, open plex.tv/link and enter this code:")
                Text(code, style = MaterialTheme.typography.displayMedium)
                Text("Waiting for the code to be linked…", color = Color.Gray)
            }
        }
    }
}

@Composable
fun PickServerScreen(servers: List<PlexResource>, onPick: (PlexResource) -> Unit) {
    val focus = remember { FocusRequester() }
    // Only the first server button carries the requester, so with an empty list no node has it.
    LaunchedEffect(Unit) { requestPickServerFocus(focus) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Choose a Plex server", style = MaterialTheme.typography.headlineMedium)
        servers.forEachIndexed { i, server ->
            Button(onClick = { onPick(server) }, modifier = if (i == 0) Modifier.focusRequester(focus) else Modifier) { Text(server.name) }
        }
    }
}

/** The servers the network search found, an address to type, "Search again" and "Back". */
@Composable
fun FindJellyfinScreen(
    servers: List<FoundJellyfin>,
    searching: Boolean,
    error: String?,
    onUse: (String) -> Unit,
    onSearch: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Plain remember, so a typed address is lost when the screen leaves composition.
    val address = remember { mutableStateOf(TextFieldValue("")) }
    val first = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // BACK does the same as the "Back" button.
    BackHandler(onBack = onSignOut)
    // Keyed on searching, so focus is asked again when a search starts and when it ends.
    LaunchedEffect(searching) { findJellyfinFocusEffect(searching, first) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Find your Jellyfin server", style = MaterialTheme.typography.headlineMedium)
        if (searching) Text("Searching your network…", color = Color.Gray)
        error?.let { Text(it, color = ErrorRed) }
        servers.forEachIndexed { i, server ->
            Button(onClick = { onUse(server.url) }, modifier = if (i == 0) Modifier.focusRequester(first) else Modifier) {
                Text("${server.name} · ${server.url}")
            }
        }
        // Shown only after a search has finished with nothing found, not while it runs.
        if (!searching && servers.isEmpty()) Text("No server answered on this network.", color = Color.Gray)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Address:")
            // The field takes the shared requester only when no server button exists, so exactly
            // one node carries it at any time.
            Field(
                address.value, { address.value = it },
                (if (servers.isEmpty()) Modifier.focusRequester(first) else Modifier)
                    .onPreviewKeyEvent(FindJellyfinAddressKeyHandler(focusManager, address)),
                onGo = { if (address.value.text.isNotBlank()) onUse(address.value.text) },
            )
            // Blank input is ignored here and by Go on the field; the text is passed on untrimmed.
            Button(onClick = { if (address.value.text.isNotBlank()) onUse(address.value.text) }, content = ScreenLabels.connect)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onSearch, content = ScreenLabels.searchAgain)
            Button(onClick = onSignOut, content = ScreenLabels.findJellyfinBack)
        }
    }
}

/** Username and password on one side, the Quick Connect code on the other. */
@Composable
fun JellyfinSignInScreen(s: Screen.JellyfinSignIn, onPassword: (String, String) -> Unit, onCancel: () -> Unit) {
    // The username survives configuration changes through TextFieldValue.Saver; the password uses
    // plain remember.
    var user by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    var password by remember { mutableStateOf(TextFieldValue("")) }
    val userFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // The fields are composed only when not connecting, so focus and the keyboard are asked for
    // only once connecting turns false.
    LaunchedEffect(s.connecting) { if (!s.connecting) jellyfinSignInKeyboardEffect(keyboard, userFocus) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (s.connecting) "Connecting to ${s.server}…" else "Sign in to ${s.server}", style = MaterialTheme.typography.headlineMedium)
        if (!s.connecting) Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Username")
                Field(user, { user = it }, Modifier.focusRequester(userFocus))
                Text("Password")
                // Go on the password field submits the same pair as the "Sign in" button.
                Field(password, { password = it }, hidden = true, onGo = { onPassword(user.text, password.text) })
                s.passwordError?.let { Text(it, color = ErrorRed) }
                Button(onClick = { onPassword(user.text, password.text) }) { Text(if (s.busy) "Signing in…" else "Sign in") }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Quick Connect", style = MaterialTheme.typography.titleMedium)
                s.code?.let {
                    Text("Approve this code in another Jellyfin app:")
                    Text(it, style = MaterialTheme.typography.displayMedium)
                }
                s.quickConnectNote?.let { Text(it, color = Color.Gray) }
            }
        }
        // Composed both while connecting and with the form, so the user can always leave.
        Button(onClick = onCancel, content = ScreenLabels.jellyfinSignInBack)
    }
}

/** "Resume?" for a title with a menu: the versions with a stop, or the menu itself. */
@Composable
fun ResumeScreen(title: String, resumes: List<Resume>, justTheFilm: Boolean, onChoose: (Resume?) -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestResumeFocus(focus) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        // With justTheFilm each button reads "Resume from 1:02:03"; otherwise it reads "<label> ·
        // 1:02:03".
        Text(if (justTheFilm) "Resume where you stopped?" else "Resume one of these?")
        resumes.forEachIndexed { i, r ->
            Button(onClick = { onChoose(r) }, modifier = if (i == 0) Modifier.focusRequester(focus) else Modifier) {
                Text(if (justTheFilm) "Resume from ${timeOf(r.position)}" else "${r.label} · ${timeOf(r.position)}")
            }
        }
        // Null tells the caller to open the menu instead of resuming.
        Button(onClick = { onChoose(null) }, content = ScreenLabels.menu)
    }
}

@Composable
fun FailedScreen(message: String, onRetry: () -> Unit, onSignOut: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Keyed on the message, so a new failure text asks focus again.
    LaunchedEffect(message) { failedScreenFocusEffect(focus) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(message)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = onRetry, modifier = Modifier.focusRequester(focus), content = ScreenLabels.failedTryAgain)
            Button(onClick = onSignOut, content = ScreenLabels.signOut)
        }
    }
}

/** Shown while Android gates the local network; "Allow" asks for it. */
@Composable
fun NetworkPermissionScreen(onAllow: () -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { requestNetworkPermissionFocus(focus) }
    Column(Page, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Your media servers are on your local network. Allow access to it to go on.")
        Button(onClick = onAllow, modifier = Modifier.focusRequester(focus), content = ScreenLabels.allow)
    }
}

/**
 * Plays [request]; progress goes to [onProgress] while playing and when the app stops, and
 * leaving (BACK, the end, or "Back" after an error) to [onFinished] with the position and
 * whether the end was reached.
 */
@Composable
fun PlayScreen(request: PlayRequest, onProgress: (Double) -> Unit, onFinished: (Double?, Boolean) -> Unit) {
    var handle by remember { mutableStateOf<PlayerHandle?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Position captured when playback fails, since the player is no longer shown once the error
    // screen takes over.
    var stoppedAt by remember { mutableStateOf<Double?>(null) }
    // Prefers the frozen stop and then the live player; the result is null before the player is
    // ready.
    val position = { stoppedAt ?: handle?.positionSeconds() }
    BackHandler { onFinished(position(), false) }
    // Restarts whenever a new handle arrives; every 10 seconds progress is sent only while
    // playing, so a paused position is not sent again.
    LaunchedEffect(handle) {
        val h = handle ?: return@LaunchedEffect
        while (true) {
            delay(10_000)
            if (h.player.isPlaying) onProgress(h.positionSeconds())
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // ON_STOP sends the current position, so progress is kept when the app leaves the foreground
    // between the 10-second reports.
    DisposableEffect(lifecycle, handle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) position()?.let(onProgress)
        }
        lifecycle.addObserver(observer)
        PlayScreenLifecycleDisposable(lifecycle, observer)
    }
    val message = error
    if (message == null) {
        VideoPlayer(
            request,
            onReady = { handle = it },
            onEnded = { onFinished(null, true) },
            onError = { stoppedAt = handle?.positionSeconds(); error = it },
            modifier = Modifier.fillMaxSize(),
        )
    } else {
        // This requester exists only on the error branch, where the "Back" button carries it.
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        Column(Page, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(message)
            Button(onClick = { onFinished(position(), false) }, modifier = Modifier.focusRequester(focus)) { Text("Back") }
        }
    }
}

/**
 * A title's menu: the bundled menu page in a [MenuWebView], and the player over it for what the
 * page asks to play. When the menu can't show, "Play without menu" plays the main media.
 */
@Composable
fun MenuScreen(vm: AppViewModel, open: OpenMenu, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Text shown in the can't-show panel; page errors and failed plays outside a title land here.
    val failure = remember { mutableStateOf<String?>(null) }
    val playing = remember { mutableStateOf<PlayRequest?>(null) }
    // The page's Play message for the title now playing; null means the menu alone is showing.
    val playingMsg = remember { mutableStateOf<PageMessage.Play?>(null) }
    // The latest Play message from the page, handled in the effect below rather than inside the
    // message callback.
    val pendingPlay = remember { mutableStateOf<PageMessage.Play?>(null) }
    val handle = remember { mutableStateOf<PlayerHandle?>(null) }
    val overlay = remember { mutableStateOf(false) }
    val clock = remember { mutableStateOf<CueClock?>(null) }
    val holdJob = remember { mutableStateOf<Job?>(null) }
    // A plain holder, not Compose state, so onMessage and finish can reach the view without
    // causing recomposition.
    val web = remember { Ref.ObjectRef<MenuWebView?>() }
    val focus = remember { FocusRequester() }

    // Leaves the title: its stop is recorded and the page told how it ended.
    fun finish(ended: Boolean, error: String? = null) {
        // The message and position are read before the state is cleared, because clearing the
        // handle loses the position.
        val msg = playingMsg.value
        val at = handle.value?.positionSeconds()
        if (msg != null) vm.menuTitleFinished(open, msg.mediaId, at, ended, msg.audio, msg.subtitle)
        // A timed hold still running is cancelled so it can't resume a player that is gone.
        holdJob.value?.cancel()
        holdJob.value = null
        // Clearing the clock also ends the tick loop below, whose identity check fails.
        clock.value = null
        playing.value = null
        playingMsg.value = null
        handle.value = null
        val page = web.element
        when {
            // With no title playing there is no page playback to report to, so an error goes to
            // the can't-show panel.
            msg == null -> error?.let { failure.value = it }
            error != null -> page?.playError(error)
            ended -> page?.ended()
            else -> page?.stopped(at ?: 0.0)
        }
    }

    val onMessage: (PageMessage) -> Unit = { msg ->
        when (msg) {
            // The page is initialized only after it reports Ready, with the entry URL, last stop,
            // kept session and version, and the resume choice.
            PageMessage.Ready -> web.element?.init(open.entry.url, open.lastStop, open.session, open.kept?.version, open.resume)
            is PageMessage.Play -> pendingPlay.value = msg
            PageMessage.Stop -> finish(ended = false)
            is PageMessage.Seek -> handle.value?.let { it.seekTo(msg.position); clock.value?.start(msg.position) }
            is PageMessage.Overlay -> overlay.value = msg.showing
            PageMessage.Exit -> onBack()
            is PageMessage.Session -> vm.rememberSession(open, msg.version, msg.session)
            is PageMessage.Error -> failure.value = msg.message
            PageMessage.EndHold -> endHold(clock, holdJob, handle)
        }
    }
    // Built once per screen; a missing menu server or a WebView that fails to build becomes a
    // failed Result whose message the can't-show panel shows.
    val created = remember {
        runCatching { MenuWebView(context, checkNotNull(vm.assets) { "No menu server is connected." }, onMessage) }
            .onSuccess { web.element = it }
    }
    val view = created.getOrNull()

    // Keyed on the pending message, so each new Play request runs menuPlayEffect once.
    LaunchedEffect(pendingPlay.value) {
        val msg = pendingPlay.value ?: return@LaunchedEffect
        menuPlayEffect(vm, open, msg, web.element, handle, overlay, playingMsg, playing)
    }
    // Cues, holds and the declared end, as the playhead crosses them.
    LaunchedEffect(playingMsg.value, handle.value) {
        val msg = playingMsg.value ?: return@LaunchedEffect
        val h = handle.value ?: return@LaunchedEffect
        val c = CueClock(
            msg.cues, msg.end,
            onCue = { web.element?.cue(it) },
            onCueEnd = { web.element?.cueEnd(it) },
            onEnd = { finish(ended = true) },
            holds = msg.holds,
            onHold = { hold ->
                h.player.pause()
                hold.seconds?.let { s -> holdJob.value = scope.launch { menuHoldEffect(s, clock, holdJob, handle) } }
            },
        )
        c.start(msg.start)
        clock.value = c
        // Ticks every 100 ms with the player's position until finish clears the clock or a newer
        // clock replaces it.
        while (clock.value === c) {
            c.tick(h.positionSeconds())
            delay(100)
        }
    }
    // Remote keys go to the page while a title plays under it.
    DisposableEffect(Unit) {
        KeyClaim.handler = handler@{ event ->
            if (playingMsg.value == null || overlay.value) return@handler false
            val name = keyName(event.keyCode) ?: return@handler false
            // Only key-down reaches the page, yet key-up is claimed as well, so neither half goes
            // anywhere else.
            if (event.action == KeyEvent.ACTION_DOWN) web.element?.key(name, handle.value?.positionSeconds())
            true
        }
        MenuScreenKeyClaimDisposable()
    }
    BackHandler {
        // BACK first stops a playing title, then lets a working page go back, and leaves the
        // screen only otherwise.
        when {
            playing.value != null -> finish(ended = false)
            view != null && failure.value == null -> view.back()
            else -> onBack()
        }
    }

    Box(Modifier.fillMaxSize()) {
        if (view != null) {
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            // The WebView is paused and resumed with the screen's lifecycle.
            DisposableEffect(lifecycle) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_PAUSE) view.onPause()
                    if (event == Lifecycle.Event.ON_RESUME) view.onResume()
                }
                lifecycle.addObserver(observer)
                MenuScreenWebDisposable(lifecycle, observer, web)
            }
            LaunchedEffect(playing.value, overlay.value) {
                // The page is told it is over video while any title plays, and behind the player
                // only when it isn't showing an overlay.
                view.setOverVideo(playing.value != null)
                view.setBehindPlayer(playing.value != null && !overlay.value)
            }
            AndroidView(
                factory = { view.apply { open() } },
                modifier = Modifier.fillMaxSize().zIndex(if (overlay.value) 2f else 0f),
            )
        }
        playing.value?.let { request ->
            VideoPlayer(
                request,
                onReady = { handle.value = it },
                onEnded = { if (clock.value?.finish() != false) finish(ended = true) },
                onError = { finish(ended = false, error = it) },
                modifier = Modifier.fillMaxSize().zIndex(1f),
            )
        }
        // A page or play failure takes precedence over a failure to build the view.
        val cantShow = failure.value ?: created.exceptionOrNull()?.let { it.message ?: "The menu can't show on this TV." }
        // The panel is hidden while a title plays and drawn at zIndex 3 above both the page and
        // the player.
        if (cantShow != null && playing.value == null) {
            LaunchedEffect(cantShow) { requestMenuFocus(focus) }
            Column(Page.background(Color.Black).zIndex(3f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(open.title, style = MaterialTheme.typography.headlineMedium)
                Text(cantShow)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The first entry media whose id is in open.media becomes the main title;
                    // without one, only "Back" is shown.
                    open.entry.media.firstOrNull { it.id in open.media }?.let { main ->
                        Button(
                            onClick = { scope.launch { menuSourceRequestEffect(vm, open, main, failure, playing) } },
                            modifier = Modifier.focusRequester(focus),
                            content = ScreenLabels.playWithoutMenu,
                        )
                    }
                    Button(onClick = onBack, content = ScreenLabels.menuBack)
                }
            }
        }
    }
}

/** The page's name for a remote key, or null for keys the page doesn't take. */
private fun keyName(code: Int): String? = when (code) {
    // Names the page receives for remote keys; DPAD_CENTER and ENTER both become "enter".
    KeyEvent.KEYCODE_DPAD_UP -> "up"
    KeyEvent.KEYCODE_DPAD_DOWN -> "down"
    KeyEvent.KEYCODE_DPAD_LEFT -> "left"
    KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> "enter"
    KeyEvent.KEYCODE_BACK -> "back"
    else -> null
}

/** "1:02:03" or "2:03". */
private fun timeOf(seconds: Double): String {
    // Fractions are truncated: 3723.9 gives "1:02:03", 3600 gives "1:00:00" and 123 gives "2:03".
    val s = seconds.toLong()
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A one-line text field on a grey box; [hidden] masks what is typed. */
@Composable
private fun Field(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    hidden: Boolean = false,
    onGo: () -> Unit = {},
) = BasicTextField(
    value = value, onValueChange = onChange,
    modifier = modifier.width(360.dp).background(Color(0xFF333333), RoundedCornerShape(6.dp)).padding(10.dp),
    textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
    singleLine = true,
    visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
    keyboardActions = KeyboardActions(onGo = { onGo() }),
)
