/*
 * Three constants, STOPPED, LOADING and PLAYING; STOPPED has ordinal zero.
 */
package app.media

enum class PlaybackState {
    STOPPED,
    LOADING,
    PLAYING,
}
