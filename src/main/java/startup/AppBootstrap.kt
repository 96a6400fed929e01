package startup

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.eldaza.apps.data.RingtonesDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ringtone.StartupViewModel
import ringtone.UiState

/**
 * The activity's startup after setContent: the startup screen shows until the database, seeded
 * with the bundled sounds on first use, is open.
 */
object AppBootstrap {

    /**
     * Makes the activity's StartupViewModel, the one the startup screen reads, in its idle state.
     */
    fun setup(activity: ComponentActivity) {
        ViewModelProvider(activity)[StartupViewModel::class.java].setUiState(UiState.IdleState)
    }

    /**
     * Opens the database off the main thread, then ends the startup screen.
     */
    fun start(activity: ComponentActivity) {
        val startup = ViewModelProvider(activity)[StartupViewModel::class.java]
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                RingtonesDB.getInstance(activity.applicationContext).openHelper.writableDatabase
            }
            startup.setUiState(UiState.LoadedState)
        }
    }
}
