/*
 * Shows the view model's ringtones in a scrolling list, with native ad slots mixed in and an
 * optional refresh button. Ringtones come from LiveData via observeAsState and pass through the
 * caller's filter. Each one is drawn by RingtoneCard.Content, which gets the two click callbacks
 * unchanged; the play/pause callback is handed over as the play/stop one.
 */
package app.fadein

import ads.NativeAdSlot
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import model.Ringtone
import ringtone.RingtonePlayerViewModel

/**
 * Composable that displays a list of ringtones provided by the ViewModel.
 */
@Composable
fun RingtoneList(
    viewModel: RingtonePlayerViewModel,
    modifier: Modifier = Modifier,
    onRingtoneDetailsClick: (Ringtone) -> Unit,
    onRingtonePlayPauseClick: (Ringtone) -> Unit,
    filter: (Ringtone) -> Boolean = { true },
    errorHandler: (() -> Unit)? = null
) {
    // Remembered so the scroll position survives recompositions, such as when the LiveData sends a
    // new list.
    val listState = rememberLazyListState()

    // Get the list of ringtones and keep those accepted by the filter
    val allRingtones by viewModel.getRingtones().observeAsState()
    // Stays null until the LiveData first emits. The filter runs again on every recomposition and
    // builds a new list each time.
    val ringtones: List<Ringtone>? = allRingtones?.filter { filter(it) }

    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // The 8dp bottom padding leaves a gap under the rounded bottom corners. The surface tint
        // is the primary color at 10% alpha.
        Surface(
            modifier = Modifier.fillMaxSize().padding(bottom = 8.dp),
            shape = RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
        ) {
            LazyColumn(
                modifier = Modifier.background(Color.Transparent),
                state = listState,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
            ) {
                // A null or empty list shows no cards and no message, only the trailing spacer.
                if (!ringtones.isNullOrEmpty()) {
                    // The index counts positions in the filtered list, so ads follow filtered
                    // positions. Indexes 3, 11 and 19 get an ad; for 0 to 2, Kotlin's % gives -3
                    // to -1, never 0.
                    itemsIndexed(ringtones) { index, ringtone ->
                        // A native ad goes before every eighth ringtone, starting at index 3
                        if ((index - 3) % 8 == 0) {
                            // The index makes each slot's key distinct, for example
                            // "native_ad_index_11".
                            NativeAdSlot("native_ad_index_$index")
                        }
                        // Display the actual ringtone item
                        RingtoneCard.Content(
                            ringtone = ringtone,
                            onRingtoneDetailsClick = onRingtoneDetailsClick,
                            onRingtonePlayStopClick = onRingtonePlayPauseClick
                        )
                    }
                }
                // Add a spacer at the end for better scrolling experience
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
        // The button exists only when a handler is given, and a click calls that handler directly.
        if (errorHandler != null) {
            // It is declared after the Surface in the Box, so it draws above the list at the
            // bottom end. CornerSize(50) is 50 percent, which makes the shape fully round.
            FloatingActionButton(
                onClick = errorHandler,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                shape = MaterialTheme.shapes.large.copy(CornerSize(50)),
                containerColor = MaterialTheme.colorScheme.primaryContainer
            ) {
                Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
            }
        }
    }
}
