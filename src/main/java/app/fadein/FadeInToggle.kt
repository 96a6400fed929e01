/*
 * Shows a clickable row with a checkbox and a rotated play icon, and reports every change of the
 * checked state to onFadeInClicked. The flag is local remembered state that starts false, so the
 * caller cannot set it and only learns its value through the callback.
 */
package app.fadein

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

@Composable
fun FadeInToggle(
    onFadeInClicked: (Boolean) -> Unit
) {

    // The flag survives recomposition but resets to false if this composable leaves and re-enters
    // the composition.
    var isChecked by remember {
        mutableStateOf(false)
    }

    // A click anywhere on the row flips the flag and reports the new value; for example, false
    // becomes true and onFadeInClicked(true) runs.
    Row(
        Modifier.clickable(
            onClick = {
                isChecked = !isChecked
                onFadeInClicked(isChecked)
            }
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = isChecked,
            onCheckedChange = {
                isChecked = it
                onFadeInClicked(isChecked)
            },
            enabled = true,
            colors = CheckboxDefaults.colors(
                checkedColor = MaterialTheme.colorScheme.primary,
                uncheckedColor = MaterialTheme.colorScheme.primary,
                checkmarkColor = MaterialTheme.colorScheme.surface
            )
        )

        // Rotating the right-pointing arrow by -90 degrees makes it point up, and the empty
        // contentDescription gives screen readers no label.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "",
            modifier = Modifier
                .rotate(-90f)
                .padding(horizontal = 16.dp)
                .size(24.dp),
            tint = if (isChecked) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.primary
            }
        )
    }
}
