/*
 * Hosts the app in one Compose activity that holds startup until the local-network permission is
 * settled, then draws whichever Screen the view model emits. onCreate sets the content first and
 * then either starts the view model or asks for the permission. The permission result callback and
 * onResume both call vm.begin() once access exists. networkAllowed is Compose state, so changing
 * it swaps between the permission screen and App. Key events go to KeyClaim.handler before normal
 * dispatch.
 */
package com.belverio.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.darkColorScheme
import com.belverio.tv.ui.BrowseScreen
import com.belverio.tv.ui.BusyScreen
import com.belverio.tv.ui.ChooseSourceScreen
import com.belverio.tv.ui.FailedScreen
import com.belverio.tv.ui.FindJellyfinScreen
import com.belverio.tv.ui.JellyfinSignInScreen
import com.belverio.tv.ui.MenuScreen
import com.belverio.tv.ui.NetworkPermissionScreen
import com.belverio.tv.ui.PickServerScreen
import com.belverio.tv.ui.PlayScreen
import com.belverio.tv.ui.ResumeScreen
import com.belverio.tv.ui.ShowScreen
import com.belverio.tv.ui.SignInScreen

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()
    /**
     * Set before the first launch so requestNetwork can tell a first request from a repeat. It is
     * a plain field, so a recreated activity starts again with false.
     */
    private var askedNetwork = false

    // null when no asking is needed, false while the local-network permission is missing, true once granted.
    private var networkAllowed by mutableStateOf<Boolean?>(null)
    /**
     * Registered as a field initializer, so it exists before onCreate as the result API requires.
     * A denial stores false, which keeps the permission screen up.
     */
    private val askNetwork = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        networkAllowed = granted
        if (granted) vm.begin()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A handler that returns true consumes the event and normal view and Compose dispatch
        // never see it; a null handler, or one returning false, falls through.
        KeyClaim.handler?.let { if (it(event)) return true }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // null and true both show the app, so only the waiting state blocks it.
            when (networkAllowed) {
                false -> NetworkPermissionScreen(::requestNetwork)
                else -> App(vm)
            }
        }
        // networkAllowed is set to false before the request, so the permission screen is already
        // behind the system dialog.
        if (LocalNetwork.mustAsk(this)) {
            networkAllowed = false
            requestNetwork()
        } else {
            vm.begin()
        }
        handleDebugIntent()
    }

    /** Ask for the local-network permission. Once asked and no rationale is to be shown, the system
     *  dialog won't appear again, so the app's settings are opened instead. */
    private fun requestNetwork() {
        // On the first press askedNetwork is false, so the dialog launches. After a denial where a
        // rationale is expected, it launches again. After a denial with no rationale expected, the
        // settings page opens instead.
        if (askedNetwork && !shouldShowRequestPermissionRationale(LocalNetwork.PERMISSION)) {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null))
            )
            return
        }
        askedNetwork = true
        askNetwork.launch(LocalNetwork.PERMISSION)
    }

    // Returning from the system settings app with the permission on — carry on and start the app.
    override fun onResume() {
        super.onResume()
        // Only acts while waiting; if the permission was turned on in settings, mustAsk is now
        // false and startup continues.
        if (networkAllowed == false && !LocalNetwork.mustAsk(this)) {
            networkAllowed = true
            vm.begin()
        }
    }

    private fun handleDebugIntent() {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        handleDebugIntent()
    }
}

/**
 * Every top-level [Screen] is a composable; the current one decides what fills
 * the screen. [App] also routes BACK on the sign-in, show and resume screens to
 * the view model.
 */
@Composable
fun App(model: AppViewModel) {
    // Collection pauses while the activity is below STARTED and resumes with the latest screen.
    val screen by model.screen.collectAsStateWithLifecycle()
    // Browse keeps its saved state (tab, focus) while another screen is shown, for the way back.
    val saved = rememberSaveableStateHolder()

    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            when (val s = screen) {
                is Screen.Busy -> BusyScreen(s.message)
                Screen.ChooseSource -> ChooseSourceScreen(model::choose)
                is Screen.SignIn -> {
                    // On sign-in, BACK abandons the attempt through signOut rather than leaving
                    // the activity.
                    BackHandler { model.signOut() }
                    SignInScreen(s.code, s.error, model::signIn)
                }
                is Screen.FindJellyfin -> FindJellyfinScreen(
                    s.servers, s.searching, s.error,
                    { model.useJellyfin(it) }, { model.findJellyfin() }, model::signOut,
                )
                is Screen.JellyfinSignIn -> {
                    // BACK and the screen's own cancel action both return to the server search.
                    BackHandler { model.findJellyfin() }
                    JellyfinSignInScreen(s, model::signInWithPassword) { model.findJellyfin() }
                }
                is Screen.PickServer -> PickServerScreen(s.servers) { model.connect(it) }
                // The fixed key "browse" lets Browse find its earlier state each time it comes
                // back. Other screens are not wrapped, so their saved state goes when they leave.
                Screen.Browse -> saved.SaveableStateProvider("browse") { BrowseScreen(model) }
                is Screen.Show -> {
                    BackHandler { model.back() }
                    ShowScreen(model, s.state)
                }
                is Screen.Menu -> MenuScreen(model, s.open, model::back)
                is Screen.ResumeAsk -> {
                    BackHandler { model.back() }
                    ResumeScreen(s.open.title, s.resumes, s.justTheFilm, model::resumeChosen)
                }
                is Screen.Play -> PlayScreen(s.request, model::directProgress, model::playFinished)
                is Screen.Failed -> FailedScreen(s.message, { model.start() }, model::signOut)
            }
        }
    }
}
