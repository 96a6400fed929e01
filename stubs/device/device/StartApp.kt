// The start example (the README's start command): launches MainActivity under Robolectric, which
// stands in for the device, prints what the screen shows and writes a screenshot of it.
package device

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.eldaza.apps.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Device.install(ApplicationProvider.getApplicationContext())
        // the ringtone list: the scrollable list on the screen (the closed drawer's lies off it)
        val onScreen = SemanticsMatcher("on the screen") { it.boundsInRoot.left >= 0 }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasScrollAction() and onScreen).fetchSemanticsNodes().any { shownTexts(it).isNotEmpty() }
        }
        val list = compose.onAllNodes(hasScrollAction() and onScreen).fetchSemanticsNodes().first()
        shownTexts(list).forEach { println("ringtone: $it") }
        val screenshot = File("target/start-screen.png")
        compose.runOnUiThread {
            val screen = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${screenshot.absolutePath}")
    }

    private fun shownTexts(node: SemanticsNode): List<String> =
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } + node.children.flatMap { shownTexts(it) }
}
