/*
 * Provides two reusable composable lambdas: one that draws nothing, and a RowScope label showing
 * the continue_to string resource in upper case, coloured with the theme's onPrimary colour for
 * content on a primary-coloured surface.
 */
package app.fadein

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bestappsfree.annoyingsoundsringtonesfree.R

object ContentSlots {
    val innerContent: @Composable () -> Unit = { NoOpContent.drawEmpty() }

    val buttonLabel: @Composable RowScope.() -> Unit = { ButtonLabelContent.drawLabel(this) }

    private object NoOpContent {
        @Composable
        fun drawEmpty() {}
    }

    private object ButtonLabelContent {
        @Composable
        fun drawLabel(rowScope: RowScope) {
            // The receiver is brought into scope, but Text here uses no RowScope-specific
            // modifiers.
            with(rowScope) {

                Text(
                    text = stringResource(R.string.continue_to).uppercase(),
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}
