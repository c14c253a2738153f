package com.belverio.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.belverio.tv.ui.PickServerScreen
import com.belverio.tv.ui.PlayScreen
import com.belverio.tv.ui.ResumeScreen
import com.belverio.tv.ui.ShowScreen
import com.belverio.tv.ui.SignInScreen

/**
 * Every top-level [Screen] is a composable; the current one decides what fills
 * the screen. [App] also routes BACK on the sign-in, show and resume screens to
 * the view model.
 */
@Composable
fun App(model: AppViewModel) {
    // Collection pauses while the lifecycle is below STARTED. Each new value recomposes the when
    // below and swaps the whole screen.
    val screen by model.screen.collectAsStateWithLifecycle()

    // The dark scheme is always used, whatever the system theme.
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            when (val s = screen) {
                is Screen.Busy -> BusyScreen(s.message)
                Screen.ChooseSource -> ChooseSourceScreen(model::choose)
                is Screen.SignIn -> {
                    // This handler exists only while the sign-in branch is composed, so BACK here
                    // signs out instead of reaching the activity's default behaviour.
                    BackHandler { model.signOut() }
                    SignInScreen(s.code, s.error, model::signIn)
                }
                is Screen.FindJellyfin -> FindJellyfinScreen(
                    s.servers, s.searching, s.error,
                    { model.useJellyfin(it) }, { model.findJellyfin() }, model::signOut,
                )
                is Screen.JellyfinSignIn -> {
                    // BACK and the screen's own cancel action both call findJellyfin(), so either
                    // path starts a fresh server search.
                    BackHandler { model.findJellyfin() }
                    JellyfinSignInScreen(s, model::signInWithPassword) { model.findJellyfin() }
                }
                is Screen.PickServer -> PickServerScreen(s.servers) { model.connect(it) }
                Screen.Browse -> BrowseScreen(model)
                is Screen.Show -> {
                    // BACK from a show goes through the view model, so it decides which screen
                    // comes next.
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
