/*
 * Clears any earlier failure, then asks the view model for a request that starts the main catalog
 * media at zero; a null result leaves playing unchanged.
 */
package com.belverio.tv.ui

import androidx.compose.runtime.MutableState
import com.belverio.tv.AppViewModel
import com.belverio.tv.OpenMenu
import com.belverio.tv.assets.CatalogMedia
import com.belverio.tv.player.PlayRequest

internal suspend fun menuSourceRequestEffect(
    vm: AppViewModel,
    open: OpenMenu,
    main: CatalogMedia,
    failure: MutableState<String?>,
    playing: MutableState<PlayRequest?>,
) {
    failure.value = null
    vm.requestFor(open, main.id, 0.0)
        ?.let { playing.value = it }
}
