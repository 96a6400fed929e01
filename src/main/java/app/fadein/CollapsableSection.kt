package app.fadein

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Rows are the section's texts; icon and link may be absent.
 */
data class CollapsableSection(
    val title: String,
    val rows: List<String>,
    val icon: ImageVector?,
    val link: String? = null,
)
