/*
 * Draws a full-width card holding an apps icon followed by the "more apps" string resource, both
 * tinted with the theme's onSurface color. The card body is kept as a composable lambda value,
 * cardContent, which Content hands straight to Card. emptyContent is a parameterless lambda that
 * only calls Content, so the card can be passed to any slot that expects a plain composable.
 */
package app.fadein

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bestappsfree.annoyingsoundsringtonesfree.R

import androidx.compose.material.icons.filled.Apps

object MoreAppsHolder {

    /**
     * The receiver is ColumnScope because Card lays out its content in a column; the single Row
     * fills that width and centers icon and text vertically.
     */
    val cardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The spacers give 8 dp before the icon and 16 dp between the icon and the text.
            Spacer(modifier = Modifier.width(8.dp))

            // contentDescription is null, so accessibility services announce only the text beside
            // the icon.
            Icon(
                imageVector = Icons.Default.Apps,
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(16.dp))

            Text(
                text = stringResource(id = R.string.moreapps),
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    val emptyContent: @Composable () -> Unit = {
        Content()
    }

    /**
     * The "more apps" entry as a card.
     */
    @Composable
    fun Content() {
        Card(modifier = Modifier.fillMaxWidth(), content = cardContent)
    }
}
