/*
 * Composes the trim editor around one EditViewModel. The waveform and both markers are classic
 * views built in an AndroidView factory, handed to the view model and given it as their listener.
 * Everything else on screen is Compose text and buttons that read the view model's getters when
 * composed and forward taps to its methods. The marker, play, cancel and save controls sit in rows
 * below the waveform area.
 */
package com.eldaza.apps

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import app.fadein.ZoomControls
import com.bestappsfree.annoyingsoundsringtonesfree.R
import ringtone.EditViewModel
import ringtone.SelectedRingtoneViewModel

/**
 * The EDIT_RINGTONE screen: hosts the waveform and its two markers, hands them to EditViewModel
 * as its views and their listener, and offers playing, moving the markers, zooming, saving and
 * cancelling.
 */
@Composable
fun EditRingtoneScreen(activity: MainActivity, sharedViewModel: SelectedRingtoneViewModel) {
    // viewModel runs this lambda only when the current owner has no EditViewModel yet. Later
    // compositions get the same instance, still holding the activity and shared view model it was
    // first built with.
    val editViewModel: EditViewModel = viewModel { EditViewModel(activity, sharedViewModel) }
    // Keyed on the view model, so initializeEditor runs once per instance in a coroutine, not on
    // every recomposition.
    LaunchedEffect(editViewModel) { editViewModel.initializeEditor() }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Text(text = editViewModel.getTitleText(), style = MaterialTheme.typography.titleLarge)
        Text(text = editViewModel.getStatusText(), style = MaterialTheme.typography.bodySmall)
        // weight(1f) gives the editor area all the height left after the two texts and the three
        // rows below, which keep their natural height.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            AndroidView(
                factory = { context ->
                    RelativeLayout(context).apply {
                        // The whole view tree starts invisible, and this file sets its visibility
                        // nowhere else.
                        visibility = View.INVISIBLE
                        // The waveform fills the layout. Adding it first puts it beneath the
                        // markers, which are added later and so draw above it.
                        val waveform = WaveformView(context).apply { setListener(editViewModel) }
                        addView(waveform, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        // The two markers differ only in colour and content description, and both
                        // report to the view model as their listener.
                        val start = MarkerView(context).apply {
                            setColor(Color.rgb(0x2E, 0x7D, 0x32))
                            contentDescription = context.getString(R.string.start_marker)
                            setListener(editViewModel)
                        }
                        val end = MarkerView(context).apply {
                            setColor(Color.rgb(0xC6, 0x28, 0x28))
                            contentDescription = context.getString(R.string.end_marker)
                            setListener(editViewModel)
                        }
                        // Added without layout params or rules, so both markers wrap their content
                        // and sit at the layout's top-left corner.
                        addView(start)
                        addView(end)
                        // The factory runs when the view is created, not on recomposition, so
                        // these setters run once per created layout. A recreated screen passes new
                        // views to the same retained view model.
                        editViewModel.setLayout(this)
                        editViewModel.setWaveformView(waveform)
                        editViewModel.setStartMarker(start)
                        editViewModel.setEndMarker(end)
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Declared after AndroidView in the Box, so the 48dp zoom column draws over the right
            // edge of the waveform.
            ZoomControls(
                modifier = Modifier.align(Alignment.CenterEnd).padding(8.dp).width(48.dp),
                onZoomIn = { editViewModel.zoomInButton() },
                onZoomOut = { editViewModel.zoomOutButton() },
            )
            // While processing, a centred overlay shows a determinate bar with a cancel button, or
            // only a spinner when getLoadProgress returns null.
            if (editViewModel.isProcessing()) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    val progress = editViewModel.getLoadProgress()
                    if (progress != null) {
                        // progress is smart-cast from nullable here, and the indicator reads it
                        // through the lambda, drawing the value clamped to 0 to 1.
                        LinearProgressIndicator(progress = { progress })
                        OutlinedButton(onClick = { editViewModel.cancelLoading() }) {
                            Text(text = stringResource(R.string.cancel))
                        }
                    } else {
                        CircularProgressIndicator()
                    }
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = editViewModel.getStartTimeText())
            Text(text = editViewModel.getSelectionDurationText())
            Text(text = editViewModel.getEndTimeText())
        }
        // Start-marker arrows on the left, play in the middle and end-marker arrows on the right;
        // SpaceBetween pins the two marker groups to the edges.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            MarkerButtons(
                label = stringResource(R.string.start_marker),
                onLeft = { editViewModel.moveStartLeft() },
                onRight = { editViewModel.moveStartRight() },
            )
            Button(onClick = { editViewModel.playFromStart() }) {
                Text(text = stringResource(R.string.play))
            }
            MarkerButtons(
                label = stringResource(R.string.end_marker),
                onLeft = { editViewModel.moveEndLeft() },
                onRight = { editViewModel.moveEndRight() },
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Cancel only pops the back stack. When getNavController returns null, the safe call
            // makes the tap do nothing.
            OutlinedButton(onClick = { sharedViewModel.getNavController()?.popBackStack() }) {
                Text(text = stringResource(R.string.cancel))
            }
            // Disabled under the same isProcessing check that shows the overlay, so saving is
            // offered only while no processing is reported.
            Button(onClick = { editViewModel.saveTrimmedRingtone() }, enabled = !editViewModel.isProcessing()) {
                Text(text = stringResource(R.string.save))
            }
        }
    }
}

/**
 * A label between two arrow buttons. Each arrow's content description adds "left" or "right" to
 * the label, so a screen reader names which marker moves and which way.
 */
@Composable
private fun MarkerButtons(label: String, onLeft: () -> Unit, onRight: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onLeft) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "$label left")
        }
        Text(text = label)
        IconButton(onClick = onRight) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "$label right")
        }
    }
}
