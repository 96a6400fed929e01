package ringtone

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DownloadViewModelFactory(
    private val context: Context,
    private val sharedViewModel: SelectedRingtoneViewModel): ViewModelProvider.Factory {
    /**
     * Only DownloadViewModel is built; the unchecked cast holds because isAssignableFrom has
     * confirmed it fits T. Any other class throws.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Check if the requested ViewModel class is DownloadViewModel
        if (modelClass.isAssignableFrom(DownloadViewModel::class.java)) {
            return DownloadViewModel(context, sharedViewModel) as T
        }
        // If the class is not recognized, throw an exception
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
