/*
 * Registers a lifecycle observer that drives the player while this composable stays in
 * composition; keying on the lifecycle makes a new owner get a fresh observer.
 */
package app.fadein

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner

import ringtone.PlayerController

@Composable
fun observeViewModelLifecycle(viewModel: PlayerController, context: Context) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    DisposableEffect(lifecycle) {
        val observer = ViewModelLifecycleObserver(viewModel, context)
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Marks the player inactive once the effect leaves composition.
            viewModel.setActive(false)
        }
    }
}
