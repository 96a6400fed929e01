/*
 * Renders one ringtone as a full-width card row holding a play/stop control, the display name and
 * a trailing details button. Tapping the card or the trailing button reports the ringtone through
 * onRingtoneDetailsClick. Tapping the control reports it through onRingtonePlayStopClick. The card
 * only reads ringtone.state and never changes it. While the state is LOADING, a spinner replaces
 * the control, so play/stop taps are not available until loading ends.
 */
package app.fadein

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.media.PlaybackState
import model.Ringtone

object RingtoneCard {
    @Composable
    fun Content(
        ringtone: Ringtone,
        onRingtonePlayStopClick: (Ringtone) -> Unit,
        onRingtoneDetailsClick: (Ringtone) -> Unit
    ) {
        // The context is read during composition and passed down so that cardContent can look up
        // string resources by name.
        val context = LocalContext.current
        // aspectRatio derives the height from the width. At 360dp wide the card is about 74dp tall
        // (360 / 4.852), so card height scales with screen width.
        val paddingModifier = Modifier.padding(vertical = 6.dp).fillMaxWidth().aspectRatio(4.852f)
        // clickable is chained after padding, so the 6dp vertical padding lies outside the
        // tappable area.
        Card(
            modifier = paddingModifier.clickable(
                onClick = { openDetails(onRingtoneDetailsClick, ringtone) }
            ),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            content = {
                cardContent(
                    ringtone = ringtone,
                    onRingtonePlayStopClick = onRingtonePlayStopClick,
                    onRingtoneDetailsClick = onRingtoneDetailsClick,
                    context = context
                )
            }
        )
    }

    @Composable
    private fun cardContent(
        ringtone: Ringtone,
        onRingtonePlayStopClick: (Ringtone) -> Unit,
        onRingtoneDetailsClick: (Ringtone) -> Unit,
        context: Context
    ) {
        Box(contentAlignment = Alignment.CenterStart) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(8.dp))
                // The 24dp spinner sits centred in a 50dp box, the same size as AudioProgress, so
                // the name column does not shift when the state changes.
                if (ringtone.state == PlaybackState.LOADING) {
                    Box(
                        modifier = Modifier.size(50.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            strokeWidth = 2.dp
                        )
                    }
                } else {
                    // Every state other than LOADING lands here. enabled is true only for PLAYING,
                    // but the clickable modifier still accepts play/stop taps in every other
                    // state.
                    AudioProgress(
                        modifier = Modifier.size(50.dp).clickable { onRingtonePlayStopClick(ringtone) },
                        enabled = ringtone.state == PlaybackState.PLAYING,
                        filename = "equilizer.json",
                        resetWhenStopped = true,
                        minFrame = 2,
                        maxFrame = 44
                    )
                }
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the name all the width left after the fixed 8 + 50 + 8dp on the
                // left and the 54dp button, which pushes the button to the row's end.
                Column(
                    modifier = Modifier.fillMaxHeight().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The name may be a string resource key; otherwise it is shown as is
                    val nameResId = context.resources.getIdentifier(ringtone.name, "string", context.packageName)
                    // getIdentifier returns 0 when no string resource has that name, and in that
                    // case the raw name is shown. The lookup runs on every recomposition.
                    Text(
                        text = if (nameResId != 0) stringResource(id = nameResId) else ringtone.name,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // This has the same effect as tapping the card, because it calls the same callback
                // with the same ringtone.
                IconButton(
                    onClick = { onRingtoneDetailsClick(ringtone) },
                    modifier = Modifier.size(54.dp),
                    content = RateDialogComposables.moreIconLambda
                )
            }
        }
    }

    /**
     * Tapping the card does nothing beyond calling the callback with this card's ringtone.
     */
    private fun openDetails(onRingtoneDetailsClick: (Ringtone) -> Unit, ringtone: Ringtone) {
        onRingtoneDetailsClick(ringtone)
    }
}
