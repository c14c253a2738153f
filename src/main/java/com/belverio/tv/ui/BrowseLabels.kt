/*
 * Holds the browse screen's fixed English text as ready-made composable lambdas, so callers pass
 * one straight into a content slot. The RowScope ones fit a Row-style slot such as a button's
 * content, and the LazyItemScope ones fit a lazy list item.
 */
package com.belverio.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

internal object BrowseLabels {
  internal val switchServer: @Composable RowScope.() -> Unit = {
      Text(
        text = "Switch server",
      )
  }

  /**
   * The 16dp padding spaces this label inside its lazy list item; the RowScope labels add no
   * padding of their own.
   */
  internal val loading: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "Loading\u2026",
        modifier = Modifier.padding(16.dp),
      )
  }

  /**
   * This is a longer hint shown in a lazy list item, with the same 16dp padding as loading.
   */
  internal val noMenusYet: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "No menus yet. Put a .openvideomenu.json manifest next to a title.",
        modifier = Modifier.padding(16.dp),
      )
  }

  internal val use: @Composable RowScope.() -> Unit = {
      Text(
        text = "Use",
      )
  }

  internal val findAutomatically: @Composable RowScope.() -> Unit = {
      Text(
        text = "Find automatically",
      )
  }
}
