/*
 * Provides ready-made composable lambdas for dialog buttons and a placeholder. Each nested object
 * defines a Content function, and the matching val wraps it so callers can pass it wherever a
 * composable slot parameter is expected.
 */
package app.fadein

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bestappsfree.annoyingsoundsringtonesfree.R

object ButtonContents {

    object CancelButton {
        @Composable
        fun RowScope.Content() {
            Text(
                text = stringResource(id = R.string.cancel),
                color = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * run brings CancelButton into scope so that its RowScope extension Content resolves against
     * the lambda's own RowScope receiver.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit =
        { CancelButton.run { Content() } }

    object SetButton {
        @Composable
        fun RowScope.Content() {
            Text(
                text = stringResource(id = R.string.set),
                color = MaterialTheme.colorScheme.primary
            )
        }
    }

    val setButtonContent: @Composable RowScope.() -> Unit =
        { SetButton.run { Content() } }

    object PlaceholderContent {
        @Composable
        fun Content() {
            // Both callbacks are no-ops: the index TimerDialog reports on set is discarded, and
            // dismissing does nothing.
            TimerDialog(onSetTimerOkButtonClicked = { ignoreIndex(it) }, onDismissRequest = { emptyAction() })
        }

        private fun ignoreIndex(index: Int) {}

        private fun emptyAction() {}
    }

    val placeholderContent: @Composable () -> Unit = { PlaceholderContent.run { Content() } }
}
