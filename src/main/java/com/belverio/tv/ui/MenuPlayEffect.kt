/*
 * Asks the view model for a playback request matching a menu page's play message and its track,
 * angle and segment choices. A null request is reported back to the page as a play error, which
 * throws if there is no web view; otherwise the player state is reset and updated.
 */
package com.belverio.tv.ui

import androidx.compose.runtime.MutableState
import com.belverio.tv.AppViewModel
import com.belverio.tv.OpenMenu
import com.belverio.tv.menu.MenuWebView
import com.belverio.tv.menu.PageMessage
import com.belverio.tv.player.PlayRequest
import com.belverio.tv.player.PlayerHandle

internal suspend fun menuPlayEffect(
    vm: AppViewModel,
    open: OpenMenu,
    msg: PageMessage.Play,
    web: MenuWebView?,
    handle: MutableState<PlayerHandle?>,
    overlay: MutableState<Boolean>,
    playingMsg: MutableState<PageMessage.Play?>,
    playing: MutableState<PlayRequest?>,
) {
    val req = vm.requestFor(
        open, msg.mediaId, msg.start, msg.audio, msg.subtitle, msg.angle, msg.videoTrack, msg.segments,
    )
    if (req == null) {
        (web ?: throw UninitializedPropertyAccessException("web"))
            .playError("\"${msg.label}\" isn't in your ${vm.sourceKind} library.")
    } else {
        // Playing is set last, after the handle, overlay and message have been updated.
        handle.value = null
        overlay.value = false
        playingMsg.value = msg
        playing.value = req
    }
}
