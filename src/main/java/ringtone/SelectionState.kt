package ringtone

/**
 * The action the user chose for the selected ringtone, kept until it has been carried out.
 */
enum class SelectionState {
    NONE,
    RINGTONE,
    CONTACT_RINGTONE,
    NOTIFICATION,
    ALARM,
    TIMER,
    WIDGET,
    EDIT_RINGTONE,
}
