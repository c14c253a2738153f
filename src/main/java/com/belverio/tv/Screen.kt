package com.belverio.tv

import com.belverio.tv.jellyfin.FoundJellyfin
import com.belverio.tv.player.PlayRequest
import com.belverio.tv.plex.PlexResource

/** Which step the user is on. */
sealed interface Screen {
    /**
     * Holds no state, so every Browse is equal.
     */
    data object Browse : Screen

    /** Something is in progress; [message] says what. */
    data class Busy(val message: String) : Screen

    /**
     * Holds no state; the choices are fixed.
     */
    data object ChooseSource : Screen

    /** "Find your Jellyfin" — scanning, and whatever it's turned up so far. */
    data class FindJellyfin(val servers: List<FoundJellyfin>, val searching: Boolean, val error: String? = null) : Screen

    /** "Sign in to Jellyfin" for [server]. [code] is the Quick Connect code if there is one;
     *  [quickConnectNote] is a note about Quick Connect. [passwordError] marks a rejected
     *  password; [busy]/[connecting] drive the form and the waiting panel. */
    data class JellyfinSignIn(
        val server: String,
        val code: String? = null,
        val quickConnectNote: String? = null,
        val passwordError: String? = null,
        val busy: Boolean = false,
        val connecting: Boolean = false,
    ) : Screen

    /**
     * The menu for [open]. ResumeAsk carries the same OpenMenu, so leaving that question can
     * return here without looking anything up again.
     */
    data class Menu(val open: OpenMenu) : Screen

    /** The show itself, as described by [state]. */
    data class Show(val state: ShowState) : Screen

    /** Asks which of [resumes] to pick up for [open]. */
    data class ResumeAsk(val open: OpenMenu, val resumes: List<Resume>, val justTheFilm: Boolean) : Screen

    /** Something went wrong; [message] says what. */
    data class Failed(val message: String) : Screen

    /** Sign-in. [code] is the code to enter, if there is one; [error] is what the last
     *  attempt's failure said. */
    data class SignIn(val code: String?, val error: String? = null) : Screen

    /**
     * Asks which of [servers] to use. The list is held in the screen itself.
     */
    data class PickServer(val servers: List<PlexResource>) : Screen

    /** Playback of [request]. */
    data class Play(val request: PlayRequest) : Screen
}
