/*
 * Keeps one light color scheme, which RB1Theme hands to MaterialTheme for everything it wraps,
 * plus a link color and a dialog corner shape that sit outside that scheme. The two edit-button
 * gradient functions read tertiary and primary from the current MaterialTheme, so they must be
 * called during composition, and inside RB1Theme they follow the scheme above.
 */
package theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val colors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF90CAF9),
    onPrimaryContainer = Color(0xFF0D2B4E),
    secondary = Color(0xFFE3F2FD),
    onSecondary = Color(0xFF0D47A1),
    tertiary = Color(0xFFE65100),
    onTertiary = Color.White,
    background = Color.White,
    onBackground = Color(0xFF1B1B1F),
    surface = Color.White,
    onSurface = Color(0xFF1B1B1F),
    surfaceVariant = Color(0xFFE8EEF7),
    onSurfaceVariant = Color(0xFF263238),
)

/** Links in guide texts, set apart from the body text. */
val LinkColor = Color(0xFF0277BD)

/** Corners of the app's dialogs. */
val dialogShape = RoundedCornerShape(16.dp)

@Composable
fun editButtonGradientStart(): Color = MaterialTheme.colorScheme.tertiary

@Composable
fun editButtonGradientEnd(): Color = MaterialTheme.colorScheme.primary

@Composable
fun RB1Theme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
