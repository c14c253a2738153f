package com.belverio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Button
import com.belverio.tv.AppViewModel
import com.belverio.tv.ShowState
import com.belverio.tv.media.Item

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
