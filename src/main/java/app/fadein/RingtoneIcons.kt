/*
 * Exposes two composable slot lambdas. itemContent renders ListHeaderItem as a lazy list item, and
 * iconContent draws the add-ringtone drawable.
 */
package app.fadein

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.bestappsfree.annoyingsoundsringtonesfree.R

object RingtoneIcons {

    object EmptyItemContent {
        @Composable
        fun LazyItemScope.Content() {
            ListHeaderItem()
        }
    }

    val itemContent: @Composable LazyItemScope.() -> Unit = { EmptyItemContent.run { Content() } }

    object AddRingtoneIcon {
        @Composable
        fun Content() {
            Icon(
                painter = painterResource(id = R.drawable.ic_add_ringtone),
                contentDescription = null
            )
        }
    }

    val iconContent: @Composable () -> Unit = { AddRingtoneIcon.Content() }

}
