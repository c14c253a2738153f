package com.belverio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.belverio.tv.AppViewModel
import com.belverio.tv.ShowState
import com.belverio.tv.Tile
import com.belverio.tv.media.Item
import com.belverio.tv.media.ItemType

/** A season is chosen, anything else opened to play. */
internal fun ShowScreenPlay(vm: AppViewModel, item: Item) {
    if (item.type == ItemType.SEASON) vm.selectSeason(item) else vm.open(Tile.Media(item, null))
}

/** A season's title, gold when it is the chosen one, or an episode's number and title. */
@Composable
internal fun ShowScreenLabel(item: Item, selected: Boolean) {
    val label = if (item.type == ItemType.EPISODE) "E${item.episodeNumber ?: 0}  ${item.title}" else item.title
    Text(label, color = if (selected) Gold else Color.Unspecified)
}

class ShowScreenItem(
    private val items: List<Item>,
    private val state: ShowState,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The button shows as selected only when this item's id equals the id of the state's
        // season.
        val selected = item.id == state.season?.id
        Button(
            onClick = { ShowScreenPlay(vm= vm, item = item) },
        ) { ShowScreenLabel(item, selected) }
    }
}
