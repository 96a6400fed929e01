/*
 * Three constants, POSITIVE, NEGATIVE and NOT_NOW, whose ordinals follow this order.
 */
package app.fadein

enum class RateDialogResult {
    POSITIVE,
    NEGATIVE,
    NOT_NOW,
}
