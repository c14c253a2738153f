package com.belverio.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

/**
 * Holds one shared lambda per fixed label. Each is built once with the object and reused on every
 * recomposition. Repeated labels such as "Try again" and "Back" are separate values, so editing
 * one leaves the others unchanged.
 */
internal object `ComposableSingletons$ScreensKt` {
  internal val `lambda$348017057`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Menu",
      )
  }

  internal val `lambda$1766718860`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Try again",
      )
  }

  internal val `lambda$-1618869515`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Sign out",
      )
  }

  internal val `lambda$-854802012`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Try again",
      )
  }

  internal val `lambda$-1485797965`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Plex",
      )
  }

  internal val `lambda$1600767978`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Jellyfin",
      )
  }

  internal val `lambda$896905003`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Try the demo",
      )
  }

  internal val `lambda$-1877098064`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Connect",
      )
  }

  internal val `lambda$-1667874585`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Search again",
      )
  }

  internal val `lambda$-2028334296`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Back",
      )
  }

  internal val `lambda$-610908563`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Back",
      )
  }

  internal val `lambda$1703110037`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Play without menu",
      )
  }

  internal val `lambda$-648187760`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Back",
      )
  }

  internal val `lambda$-1105901089`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Allow",
      )
  }
}
