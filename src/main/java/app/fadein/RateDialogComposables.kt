package app.fadein

import androidx.compose.runtime.Composable

/**
 * Each lambda is created once in this object, so every caller gets the same instance.
 */
object RateDialogComposables {
    val dividerLambda: @Composable () -> Unit =
        {
            DividerContent.Divider()
        }
    val testRingtoneLambda: @Composable () -> Unit =
        {
            TestRingtoneContent.Content()
        }
}
