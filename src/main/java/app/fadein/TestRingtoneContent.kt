/*
 * Draws a ringtone card for a fixed sample ringtone whose play and details clicks do nothing.
 */
package app.fadein

import androidx.compose.runtime.Composable
import model.Ringtone

object TestRingtoneContent {
    @Composable
    fun Content() {
        RingtoneCard.Content(
            Ringtone(
                name = "Test ringtone",
            ),
            onRingtonePlayStopClick = { },
            onRingtoneDetailsClick = { },
        )
    }
}
