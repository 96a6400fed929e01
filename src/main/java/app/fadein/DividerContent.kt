/*
 * Draws a 32 dp vertical three-dot icon tinted with the theme's primary color. It has no content
 * description, so it is treated as decorative.
 */
package app.fadein

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object DividerContent {
    @Composable
    fun MoreIcon() {
        // The size is set here, so callers cannot change it.
        Icon(
            Icons.Default.MoreVert,
            contentDescription = null,
            modifier =
                Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
