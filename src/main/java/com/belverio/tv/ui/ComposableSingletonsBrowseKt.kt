package com.belverio.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Every label is a stateless lambda stored once in this object, so each use gets the same instance
 * and nothing is rebuilt when the caller recomposes.
 */
internal object `ComposableSingletons$BrowseKt` {
  internal val `lambda$-1872563414`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Switch server",
      )
  }

  internal val `lambda$1598893968`: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "Loading\u2026",
        modifier = Modifier.padding(16.dp),
      )
  }

  internal val `lambda$1538520647`: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "No menus yet. Put a .openvideomenu.json manifest next to a title.",
        modifier = Modifier.padding(16.dp),
      )
  }

  internal val `lambda$1955055202`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Use",
      )
  }

  internal val `lambda$579707339`: @Composable RowScope.() -> Unit = {
      Text(
        text = "Find automatically",
      )
  }
}
