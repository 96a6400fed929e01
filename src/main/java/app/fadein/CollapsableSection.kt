package app.fadein

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Rows are untyped; icon and link may be absent.
 */
data class CollapsableSection(
    val title: String,
    val rows: List<Any>,
    val icon: ImageVector?,
    val link: String?,
)
