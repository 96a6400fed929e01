/*
 * The stages a download passes through; none stands for failure.
 */
package ringtone

enum class DownloadState {
    IDLE,
    LOADING,
    SUCCESS,
}
