/*
 * Lays out the body of the rating prompt from top to bottom. It shows a full-width header image, a
 * centered title, thumbs-up and thumbs-down buttons side by side, and a full-width Not now button
 * below a divider. Each button maps to one RateDialogResult and passes it to the callback given at
 * construction, so the caller decides what each choice does. The contents of the three buttons
 * come from ComposableSingletons.
 */
package app.fadein

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bestappsfree.annoyingsoundsringtonesfree.R
import theme.dialogShape

/**
 * The callback is the only output and the class holds no other state, so building a new instance
 * on each composition gives the same result.
 */
class RateDialogContent(private val onRateDialogDismissed: (RateDialogResult) -> Unit) {
    private fun onPositiveClicked() {
        onRateDialogDismissed(RateDialogResult.POSITIVE)
    }

    private fun onNegativeClicked() {
        onRateDialogDismissed(RateDialogResult.NEGATIVE)
    }

    /**
     * This shares NOT_NOW with the dialog's back-press dismissal, so the caller cannot tell these
     * two apart.
     */
    private fun onNotNowClicked() {
        onRateDialogDismissed(RateDialogResult.NOT_NOW)
    }

    @Composable
    fun Content() {
        // The background reuses dialogShape, so its corners line up with the card clip in
        // RateDialog.
        Column(
            modifier =
                Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, shape = dialogShape),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FillWidth scales the image to the column width and keeps its aspect ratio, so its
            // height follows the width.
            Image(
                painterResource(R.drawable.dialog_top_rate_image),
                "",
                Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                stringResource(R.string.rate_title),
                Modifier.fillMaxWidth().padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(32.dp))
            // SpaceEvenly puts equal gaps before, between and after the two icon buttons.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Thumbs up reports POSITIVE and thumbs down reports NEGATIVE.
                IconButton(
                    onClick = {
                        onPositiveClicked()
                    },
                    content = ComposableSingletons.thumbUpImage,
                )
                IconButton(
                    onClick = {
                        onNegativeClicked()
                    },
                    content = ComposableSingletons.thumbDownImage,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Full width makes the whole strip below the divider tappable, and it uses the same
            // text color as the title.
            TextButton(
                onClick = {
                    onNotNowClicked()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                content = ComposableSingletons.notNowButtonText,
            )
        }
    }
}
