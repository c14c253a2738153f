/*
 * Holds the other screens' fixed English button text as composable lambdas, each with a RowScope
 * receiver so it drops into a Row-style content slot such as a button's content. Every entry draws
 * a single Text with no modifier. Each is stored as a val in the object, so every call site passes
 * the same lambda instance.
 */
package com.belverio.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

internal object ScreenLabels {
  internal val menu: @Composable RowScope.() -> Unit = {
      Text(
        text = "Menu",
      )
  }

  /**
   * Shares its text with failedTryAgain but stays a separate entry, so wording for one screen can
   * change without touching the other.
   */
  internal val signInTryAgain: @Composable RowScope.() -> Unit = {
      Text(
        text = "Try again",
      )
  }

  internal val signOut: @Composable RowScope.() -> Unit = {
      Text(
        text = "Sign out",
      )
  }

  internal val failedTryAgain: @Composable RowScope.() -> Unit = {
      Text(
        text = "Try again",
      )
  }

  internal val plex: @Composable RowScope.() -> Unit = {
      Text(
        text = "Plex",
      )
  }

  internal val jellyfin: @Composable RowScope.() -> Unit = {
      Text(
        text = "Jellyfin",
      )
  }

  internal val tryTheDemo: @Composable RowScope.() -> Unit = {
      Text(
        text = "Try the demo",
      )
  }

  internal val connect: @Composable RowScope.() -> Unit = {
      Text(
        text = "Connect",
      )
  }

  internal val searchAgain: @Composable RowScope.() -> Unit = {
      Text(
        text = "Search again",
      )
  }

  /**
   * The three "Back" labels, findJellyfinBack, jellyfinSignInBack and menuBack, are kept apart per
   * screen for the same reason as the two "Try again" labels.
   */
  internal val findJellyfinBack: @Composable RowScope.() -> Unit = {
      Text(
        text = "Back",
      )
  }

  internal val jellyfinSignInBack: @Composable RowScope.() -> Unit = {
      Text(
        text = "Back",
      )
  }

  internal val playWithoutMenu: @Composable RowScope.() -> Unit = {
      Text(
        text = "Play without menu",
      )
  }

  internal val menuBack: @Composable RowScope.() -> Unit = {
      Text(
        text = "Back",
      )
  }

  /**
   * Like every entry here, it draws plain text with no padding, so any spacing must come from the
   * slot that hosts it.
   */
  internal val allow: @Composable RowScope.() -> Unit = {
      Text(
        text = "Allow",
      )
  }
}
