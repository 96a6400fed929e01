package app.fadein

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class GuideSectionRow(private val list: List<String>) {
    @Composable
    fun drawRow(lazyItem: LazyItemScope, index: Int) {
        // index must be below list.size. Each row is drawn as link text.
        SectionRowText(list[index])
    }
}
