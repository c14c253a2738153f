/*
 * Renders one tile of a row by index, chaining focus requesters onto its modifier before passing
 * it to TileCard. The row's first tile gets firstFocus, and the tile whose key equals
 * vm.returnFocusKey gets returnFocus, so one tile can carry both.
 */
package com.belverio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.belverio.tv.AppViewModel
import com.belverio.tv.Tile
import com.belverio.tv.TileRow

class TileRowItem(
    private val items: List<Tile>,
    private val firstFocus: FocusRequester?,
    private val row: TileRow,
    private val returnFocus: FocusRequester?,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val tile = items[index]
        var mod: Modifier = Modifier
        // first() runs only when firstFocus is set, and throws on a row with no tiles.
        if (firstFocus != null && tile == row.tiles.first()) {
            mod = mod.focusRequester(firstFocus)
        }
        if (returnFocus != null && tile.key == vm.returnFocusKey) {
            mod = mod.focusRequester(returnFocus)
        }
        TileCard(vm, tile, mod)
    }
}
