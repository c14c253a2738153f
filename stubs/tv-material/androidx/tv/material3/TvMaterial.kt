// Stand-in for androidx.tv:tv-material, which no registry here serves: only the members this app
// calls, each handing on to androidx.compose.material3. As on a TV, Button, Card and Tab show focus
// plainly: a bright border (Button, Card) or a light pill with dark text (Tab) when focused; a dark
// container with light content otherwise, so that any text colour the app sets stays readable.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

fun darkColorScheme(): ColorScheme = androidx.compose.material3.darkColorScheme()

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

object MaterialTheme {
    val typography: Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Surface(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    androidx.compose.material3.Surface(modifier = modifier, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) = androidx.compose.material3.Text(text, modifier, color = color, style = style, maxLines = maxLines, overflow = overflow)

/** Focused: a white border around a purple container; otherwise a grey container. Content is light in both. */
@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    var focused by remember { mutableStateOf(false) }
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) scheme.primaryContainer else scheme.surfaceVariant,
            contentColor = scheme.onSurface,
        ),
        border = if (focused) FocusBorder else null,
        content = content,
    )
}

/** Focused: a white border around the card. */
@Composable
fun Card(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    var focused by remember { mutableStateOf(false) }
    androidx.compose.material3.Card(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        border = if (focused) FocusBorder else null,
        colors = CardDefaults.cardColors(contentColor = androidx.compose.material3.MaterialTheme.colorScheme.onSurface),
        content = content,
    )
}

private val FocusBorder = BorderStroke(3.dp, Color.White)

/** The scope [Tab]s are placed in. */
interface TabRowScope

@Composable
fun TabRow(selectedTabIndex: Int, modifier: Modifier = Modifier, tabs: @Composable TabRowScope.() -> Unit) =
    androidx.compose.material3.TabRow(selectedTabIndex = selectedTabIndex, modifier = modifier) {
        object : TabRowScope {}.tabs()
    }

/** A tab that is chosen by moving focus onto it (or clicking it), as on a TV. Focused: dark text on a
 *  light pill; otherwise the selected tab's text is the light primary, the others grey. */
@Composable
fun TabRowScope.Tab(selected: Boolean, onFocus: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    var focused by remember { mutableStateOf(false) }
    androidx.compose.material3.Tab(
        selected = selected,
        onClick = onFocus,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .background(if (focused) scheme.onSurface else Color.Transparent, RoundedCornerShape(50)),
        selectedContentColor = if (focused) scheme.surface else scheme.primary,
        unselectedContentColor = if (focused) scheme.surface else scheme.onSurfaceVariant,
        content = content,
    )
}
