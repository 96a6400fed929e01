/*
 * Mirrors the download state flow of a DownloadViewModel into a Compose state, so code reading
 * status sees each new value; collection starts in init and is cancelled in onCleared.
 */
package ringtone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class DownloadStatusViewModel(
    private val downloadViewModel: DownloadViewModel
) : ViewModel() {

    private var job: Job? = null
    private val _status: MutableState<DownloadState> = mutableStateOf(DownloadState.IDLE)
    val status: DownloadState
        get() = _status.value

    init {
        // Start observing the state as soon as the ViewModel is created.
        observeStatus()
    }

    private fun setStatus(state: DownloadState) {
        _status.value = state
    }

    fun observeStatus() {
        // Each call starts a new collector in viewModelScope and keeps only the latest Job in job,
        // so cancelJob stops only that collector.
        job = downloadViewModel.state
            .onEach {
                setStatus(it)
            }
            .launchIn(viewModelScope)
    }

    fun cancelJob() {
        job?.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        cancelJob()
    }
}
