package app.fadein

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bestappsfree.annoyingsoundsringtonesfree.R

/**
 * The rate question as a text button; tapping it runs [onClick].
 */
@Composable
fun FeedbackPrompt(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(text = stringResource(R.string.rate_title))
    }
}
