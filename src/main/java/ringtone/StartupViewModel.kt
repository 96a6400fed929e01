/*
 * Holds the startup screen's UiState in a StateFlow that starts as IdleState and switches to
 * LoadedState after a fixed delay.
 */
package ringtone

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StartupViewModel : ViewModel() {


    private val _uiState = MutableStateFlow<UiState>(UiState.IdleState)
    private val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun getUiState(): StateFlow<UiState> = uiState

    init {
        // The coroutine is cancelled if the ViewModel is cleared first, and then the switch to
        // LoadedState never happens.
        viewModelScope.launch {
            delay(10000)
            setUiState(UiState.LoadedState)
        }
    }

    /**
     * Because the states are singletons, setting the current state again does not make the
     * StateFlow emit.
     */
    fun setUiState(newState: UiState) {
        _uiState.value = newState
        Log.d("appdebug", "updateUiState: new Start State is $newState")
    }
}
