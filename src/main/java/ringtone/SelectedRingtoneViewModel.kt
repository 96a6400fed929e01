package ringtone

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import model.Ringtone

/**
 * Holds the ringtone the user picked. It is kept in the SavedStateHandle so the selection survives
 * Activity or process recreation.
 */
class SelectedRingtoneViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    private val _selectedRingtone = MutableLiveData<Ringtone>()

    /**
     * A LiveData object that holds the currently picked ringtone.
     */
    val selectedRingtone: LiveData<Ringtone> get() = _selectedRingtone

    var selectionState: SelectionState = SelectionState.NONE

    private var navController: NavHostController? = null

    var isPlaybackAllowed: Boolean = false

    init {
        // When nothing has been saved yet, this starts as null until selectRingtone is called.
        _selectedRingtone.value = savedStateHandle.get<Ringtone>(KEY_SELECTED_RINGTONE)
    }

    /**
     * Sets the selected ringtone to the provided one
     *
     * @param ringtone  the picked ringtone
     */
    fun selectRingtone(ringtone: Ringtone) {
        // Save the selected ringtone parcelable to the SavedStateHandle, so that Android
        // can restore it if the Activity or process is destroyed.
        savedStateHandle.set(KEY_SELECTED_RINGTONE, ringtone)

        // Set the LiveData value to the selected ringtone which will notify any observers.
        _selectedRingtone.value = ringtone
    }

    fun setNavController(navController: NavHostController?) {
        this.navController = navController
    }

    fun getNavController(): NavHostController? = navController

    companion object {
        /**
         * Key for the selected ringtone to be used in the [SavedStateHandle].
         */
        private const val KEY_SELECTED_RINGTONE = "selected_ringtone"
    }
}
