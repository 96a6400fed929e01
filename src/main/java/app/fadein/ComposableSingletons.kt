/*
 * Keeps fixed Compose content lambdas in one object so every caller reuses the same instance of
 * each, rather than each caller holding its own copy.
 */
package app.fadein

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.bestappsfree.annoyingsoundsringtonesfree.R

internal object ComposableSingletons {
  /**
   * fillMaxSize makes the image take whatever bounds its parent gives, so the caller decides how
   * large the thumb appears.
   */
  val thumbUpImage: @Composable () -> Unit = {
    Image(
      painter = painterResource(id = R.drawable.ic_thumb_up),
      contentDescription = "thumb_up",
      modifier = Modifier.fillMaxSize()
    )
  }

  val thumbDownImage: @Composable () -> Unit = {
    Image(
      painter = painterResource(id = R.drawable.ic_thumb_down),
      contentDescription = "thumb_down",
      modifier = Modifier.fillMaxSize()
    )
  }

  // Content of the "not now" text button
  val notNowButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.not_now))
  }

  /**
   * The trailing callback given to FeedbackPrompt is empty, so anything it reports is ignored
   * here.
   */
  val feedbackPromptContent: @Composable () -> Unit = {
    FeedbackPrompt { }
  }
}
