/*
 * Turns the host's lifecycle events into player restarts and stops, picking which pair of
 * callbacks acts by API level.
 */
package app.fadein

import android.content.Context
import android.os.Build

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import ringtone.PlayerController

// Above API 23 the player follows onStart/onStop, otherwise onResume/onPause.
class ViewModelLifecycleObserver(
    private val viewModel: PlayerController,
    private val context: Context,
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            viewModel.restart()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            viewModel.restart()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Above API 23, pause stops the player only once it is ready; at API 23 and below pause
        // always stops it, since onStop does nothing there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !viewModel.isReady) return
        viewModel.stop(context, viewModel.isPlaying)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Above API 23, a ready player already stopped in onPause is stopped again here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            viewModel.stop(context, viewModel.isPlaying)
        }
    }
}
