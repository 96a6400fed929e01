/*
 * Shows the rating prompt as a modal dialog on a surface-colored card clipped to the shared dialog
 * shape. The user's choice goes back to the caller as a RateDialogResult through
 * onRateDialogDismissed.
 */
package app.fadein

import androidx.compose.material.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import theme.dialogShape

@Composable
fun RateDialog(
    modifier: Modifier =
        Modifier,
    onRateDialogDismissed: (RateDialogResult) -> Unit,
) {
    // Back press dismisses the dialog but a tap outside does not, so it closes only through back
    // or one of its buttons.
    val dialogProperties =
        DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        )
    // A back-press dismissal is reported as NOT_NOW, the same result as the Not now button.
    Dialog({ onRateDialogDismissed(RateDialogResult.NOT_NOW) }, dialogProperties) {
        Card(
            modifier.clip(dialogShape),
            backgroundColor = MaterialTheme.colorScheme.surface,
        ) {
            RateDialogContent(onRateDialogDismissed).Content()
        }
    }
}
