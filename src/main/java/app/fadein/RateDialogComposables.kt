/*
 * Holds composable lambdas that draw the three-dot icon and a sample ringtone card, for reuse.
 */
package app.fadein

import androidx.compose.runtime.Composable

object RateDialogComposables {
    val moreIconLambda: @Composable () -> Unit =
        {
            DividerContent.MoreIcon()
        }
    val testRingtoneLambda: @Composable () -> Unit =
        {
            TestRingtoneContent.Content()
        }
}
