/*
 * Draws one section header and turns a click on it into an action chosen by the header's index.
 * The first three toggle their entry in the shared state list, and the others open a URI, call
 * xc.f_2.c with the activity, or share text.
 */
package app.fadein

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.UriHandler
import com.bestappsfree.annoyingsoundsringtonesfree.R
import util.ShareHelper

class GuideItemContent(
    private val section: CollapsableSection,
    private val collapsedState: SnapshotStateList<Boolean>,
    private val index: Int,
    private val uriHandler: UriHandler,
    private val activity: Activity,
    private val context: Context
) {
    @Composable
    fun drawItem(item: LazyItemScope) {
        // This entry is read during composition, so the header redraws when a click flips it.
        val isExpanded = collapsedState[index]
        val onItemClick = { handleItemClick(index, collapsedState, uriHandler, activity, context) }
        SectionItem(
            section = section,
            isExpanded = isExpanded,
            onItemClick = onItemClick
        )
    }

    companion object {
        private fun handleItemClick(
            index: Int,
            collapsedState: SnapshotStateList<Boolean>,
            uriHandler: UriHandler,
            activity: Activity,
            context: Context
        ) {
            // An index outside 0 to 6 matches no branch, so the click does nothing.
            when (index) {
                in 0..2 -> {
                    collapsedState[index] = !collapsedState[index]
                }
                3 -> {
                    uriHandler.openUri("https://studio.example/privacy-policy/")
                }
                4 -> {
                    xc.f_2.c(activity) { logResult(it) }
                }
                5 -> {
                    uriHandler.openUri("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                }
                6 -> {
                    // The share text is share_template filled with the app name and the package
                    // name.
                    val message = context.getString(
                        R.string.share_template,
                        context.getString(R.string.app_name),
                        context.packageName
                    )
                    ShareHelper.shareText(message, context)
                }
            }
        }

        private fun logResult(e: xc.e_2?) {
            // Only non-null results are logged, at debug level.
            if (e != null) {
                Log.d("JANE", e.a())
            }
        }
    }
}
