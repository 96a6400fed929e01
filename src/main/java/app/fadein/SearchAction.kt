/*
 * Two constants, SEARCH and INFO, whose ordinals follow this order.
 */
package app.fadein

enum class SearchAction {
    SEARCH,
    INFO,
}
