/*
 * Shows HTML text with clickable links inside Compose by hosting a classic TextView. Content
 * parses the HTML and hands the result to AndroidView. The factory builds and styles the TextView
 * only when the view is first created, so later changes to color, gravity or fontSize do not reach
 * it. The update callback pushes the parsed Spanned into the view on each recomposition.
 */
package app.fadein

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.TextView
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import theme.LinkColor

object LinkText {
    @Composable
    fun Content(
        modifier: Modifier = Modifier,
        text: String,
        color: ComposeColor = MaterialTheme.colors.onSurface,
        fontSize: TextUnit = 14.sp,
        gravity: Int = Gravity.CENTER
    ) {
        // This is keyed on text, so parsing reruns only when the string changes. COMPACT mode
        // separates block elements with single line breaks.
        val linkedText = remember(text) { HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) }

        AndroidView(
            factory = { context -> createLinkTextView(color, gravity, fontSize, context) },
            modifier = modifier,
            update = { view -> setSpannedText(linkedText, view) }
        )
    }

    private fun createLinkTextView(
        color: ComposeColor,
        gravity: Int,
        fontSize: TextUnit,
        context: Context
    ) = TextView(context).apply {
        // Without LinkMovementMethod the link spans still render, but tapping them does nothing.
        movementMethod = LinkMovementMethod.getInstance()
        setTextColor(color.toArgb())
        setLinkTextColor(LinkColor.toArgb())
        this.gravity = gravity
        // The TextView textSize setter works in sp, so fontSize.value is used directly; the
        // default 14.sp becomes 14f.
        textSize = fontSize.value
    }

    private fun setSpannedText(
        linkedText: Spanned,
        view: TextView
    ) {
        view.text = linkedText
    }
}
