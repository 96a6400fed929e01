/*
 * Shows a scrollable column of full-width buttons, one for each way the selected ringtone can be
 * applied, and passes the tapped choice back through onUserAction as a SelectionState. The caller
 * decides whether the edit option appears. While the download view model reports LOADING, a
 * spinner overlay covers the buttons and absorbs taps. The composable keeps no selection state of
 * its own: it only draws the options and forwards clicks.
 */
package app.fadein

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bestappsfree.annoyingsoundsringtonesfree.R
import ringtone.DownloadState
import ringtone.DownloadStatusViewModel
import ringtone.SelectedRingtoneViewModel
import ringtone.SelectionState
import theme.editButtonGradientEnd
import theme.editButtonGradientStart

@Composable
fun showRingtoneOptions(
    modifier: Modifier = Modifier,
    onUserAction: (SelectionState) -> Unit,
    hideEditRingtone: Boolean,
    snackbarHostState: SnackbarHostState,
    sharedViewModel: SelectedRingtoneViewModel,
    optionsViewModel: DownloadStatusViewModel
) {
    sharedViewModel.selectedRingtone.observeAsState()
    val scrollState = rememberScrollState()

    // linkedMapOf keeps insertion order, so the buttons appear top to bottom in exactly this
    // sequence. The map is rebuilt on every recomposition, so the removal below never carries over
    // once hideEditRingtone turns false again.
    val ringtoneOptions = linkedMapOf(
        SelectionState.RINGTONE to Pair(Icons.Filled.RingVolume, stringResource(R.string.set_as_ringtone)),
        SelectionState.CONTACT_RINGTONE to Pair(Icons.Filled.ContactPhone, stringResource(R.string.set_as_contact_ringtone)),
        SelectionState.NOTIFICATION to Pair(Icons.Filled.Notifications, stringResource(R.string.set_as_notification)),
        SelectionState.ALARM to Pair(Icons.Filled.Alarm, stringResource(R.string.set_as_alarm)),
        SelectionState.TIMER to Pair(Icons.Filled.Timer, stringResource(R.string.set_timer)),
        SelectionState.WIDGET to Pair(Icons.Filled.Widgets, stringResource(R.string.set_as_widget)),
        SelectionState.EDIT_RINGTONE to Pair(Icons.Filled.ContentCut, stringResource(R.string.edit_ringtone))
    )
    // When hideEditRingtone is true, only the EDIT_RINGTONE entry is removed.
    if (hideEditRingtone) {
        ringtoneOptions.remove(SelectionState.EDIT_RINGTONE)
    }

    // A Box is used so the loading overlay can stack over the options column, because later
    // children are drawn above earlier ones.
    Box(
        modifier = modifier
            .fillMaxSize()
    ) {
        // Vertical scrolling keeps every button reachable on short screens: seven buttons
        // normally, six when editing is hidden.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each entry splits into the SelectionState to report and the icon-and-label pair to
            // draw.
            ringtoneOptions.forEach { (userAction, actionInfoPair) ->
                val (icon, string) = actionInfoPair
                // Only the edit option gets a two-colour gradient border. The others pass the
                // primary colour twice, which paints a solid border while still giving copy(brush
                // = ...) a Brush.
                val borderBrush = if (userAction == SelectionState.EDIT_RINGTONE) {
                    Brush.linearGradient(listOf(editButtonGradientStart(), editButtonGradientEnd()))
                } else {
                    Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary))
                }
                // The map key itself goes to the caller, so a new option needs only a new map
                // entry with its SelectionState.
                Button(
                    onClick = {
                        onUserAction(userAction)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    ),
                    border = ButtonDefaults.outlinedButtonBorder.copy(brush = borderBrush)
                ) {
                    // Icon and label follow the same colour rule: tertiary for the edit option and
                    // primary for every other option.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = icon,
                            contentDescription = "",
                            tint = if (userAction == SelectionState.EDIT_RINGTONE) MaterialTheme.colorScheme.tertiary
                            else MaterialTheme.colorScheme.primary
                        )
                        // Fixed 16dp gap between the icon and its label.
                        Spacer(modifier = Modifier.width(16.dp))
                        Text(
                            text = string,
                            color = if (userAction == SelectionState.EDIT_RINGTONE) MaterialTheme.colorScheme.tertiary
                            else MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
        // This status check runs on each recomposition, so the overlay shows whenever the view
        // model reports LOADING at that moment.
        if (optionsViewModel.status == DownloadState.LOADING) {
            // Covers the options and swallows clicks while loading
            Box(modifier = Modifier.matchParentSize().clickable(onClick = {})) {
                // The spinner is centred within the overlay, which matchParentSize sizes to the
                // whole options area.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }

}
