/*
 * Holds one shared Snackbar content lambda so every host can reuse the same themed look.
 */
package app.media

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

public object ComposableSingletons {


  /**
   * Colors are read from MaterialTheme when the lambda runs, so they follow the theme in effect at
   * that point.
   */
  public val themedContent: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
      snackbarData = data,
      containerColor = MaterialTheme.colorScheme.surfaceVariant,
      contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
      actionColor = MaterialTheme.colorScheme.primary
    )
  }
}
