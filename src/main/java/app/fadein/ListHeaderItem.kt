package app.fadein

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The gap above the first row of a list.
 */
@Composable
fun ListHeaderItem() {
    Spacer(modifier = Modifier.height(8.dp))
}
