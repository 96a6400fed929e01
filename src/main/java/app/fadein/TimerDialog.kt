package app.fadein

import android.util.Log
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.material.Surface
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import theme.dialogShape
import com.bestappsfree.annoyingsoundsringtonesfree.R

/**
 * Shows a picker of fixed durations. Only the confirm button reports a value, as a number of
 * seconds. The picker index runs 0..size-1 (0..14 for the 15 entries), and each index maps to the
 * paired seconds in possibleTimerValues.
 */
@Composable
fun TimerDialog(
    modifier: Modifier = Modifier,
    onSetTimerOkButtonClicked: (Int) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Define possible timer values
    val possibleTimerValues = arrayOf(
        "5 sec" to 5,
        "10 sec" to 10,
        "15 sec" to 15,
        "20 sec" to 20,
        "25 sec" to 25,
        "30 sec" to 30,
        "45 sec" to 45,
        "1 min" to 60,
        "2 min" to 120,
        "5 min" to 300,
        "10 min" to 600,
        "20 min" to 1200,
        "30 min" to 1800,
        "45 min" to 2700,
        "1 h" to 3600)

    // Define state for the selected picker index; it starts on "15 sec"
    var selectedIndex by remember { mutableStateOf(2) }

    // Create a dialog using the Surface composable
    Surface(
        modifier = modifier.clip(dialogShape),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Title bar, picker and buttons are stacked top to bottom and centered horizontally.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title bar of the dialog
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(MaterialTheme.colorScheme.primary),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material.Text(
                    text = stringResource(id = R.string.set_timer),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center,
                )
            }
            // Gap between the title bar and the picker.
            Spacer(modifier = Modifier.height(18.dp))

            // Number picker for selecting timer duration
            AndroidView(
                factory = { context ->
                    // Create a number picker using the Android View system
                    val picker = LayoutInflater.from(context).inflate(R.layout.number_picker, null, false) as NumberPicker

                    // Set the minimum and maximum values of the picker
                    picker.minValue = 0
                    picker.maxValue = possibleTimerValues.size - 1

                    // Define the displayed values for the picker
                    picker.displayedValues = possibleTimerValues.map { it.first }.toTypedArray()

                    // Set the current value of the picker
                    picker.value = selectedIndex

                    // Set a value change listener for the picker
                    picker.setOnValueChangedListener { _, _, newVal ->
                        selectedIndex = newVal
                        // Confirming maps the picker index to seconds. For example, index 7 gives
                        // 60 for "1 min". The factory runs only when the view is first created, so
                        // the picker keeps its own position, and recomposition does not push
                        // selectedIndex back into it.
                        Log.d("appdebug", "setTimerDialog: selected value is $selectedIndex")
                    }

                    picker
                },
                modifier = Modifier.fillMaxWidth(),
            )

            // Dialog buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Leading 16dp margin. With the gap between the buttons and the trailing gap, the
                // two weight(1f) buttons share the remaining width equally.
                Spacer(modifier = Modifier.width(16.dp))

                // Dismiss button
                Button(
                    onClick = onDismissRequest,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                    border = ButtonDefaults.outlinedButtonBorder.copy(
                        brush = Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary)
                        )
                    ),
                ) {
                    // Dismissing calls only onDismissRequest and reports no duration.
                    Text(text = stringResource(id = R.string.not_now))
                }

                Spacer(modifier = Modifier.width(16.dp))

                // Confirm button
                Button(
                    onClick = {
                        onSetTimerOkButtonClicked(possibleTimerValues[selectedIndex].second)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                    border = ButtonDefaults.outlinedButtonBorder.copy(
                        brush = Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary)
                        )
                    ),
                ) {
                    // Confirming passes the seconds of the entry the picker shows to
                    // onSetTimerOkButtonClicked. The dialog does not close itself here.
                    Text(text = stringResource(id = R.string.set_timer))
                }

                // Trailing 16dp margin, matching the leading one.
                Spacer(modifier = Modifier.width(16.dp))
            } // end of Row

            // Bottom padding below the buttons.
            Spacer(modifier = Modifier.height(8.dp))
        } // end of Column
    } // end of Surface (dialog)
}
