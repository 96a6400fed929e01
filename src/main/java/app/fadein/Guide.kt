/*
 * Builds a guide screen in Compose: a coloured header with the app icon, name and version text,
 * then a lazy list of collapsible sections. defaultSections supplies seven sections from string
 * resources, and AboutBody hands them to AboutSectionList. AboutSectionList keeps one Boolean per
 * section in a snapshot list, and that entry decides whether the section's text rows appear below
 * its header. Each header is drawn through GuideItemContent, which picks a click action by the
 * section's position, so the order in defaultSections and the index cases there must stay in step.
 */
package app.fadein

import android.app.Activity
import android.view.Gravity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bestappsfree.annoyingsoundsringtonesfree.R

@Composable
fun AboutScreen(activity: Activity) {
    Column {
        AboutHeader()
        // weight(1f) gives the list all the height the header leaves free.
        AboutBody(activity, Modifier.weight(1f))
    }
}

/**
 * For each section, emits one header item and, only while that section's state entry is false, one
 * item per row. All entries start true, so every section starts with its rows hidden. For example,
 * once a click flips entry 1 to false, the widget section's single row appears below its header.
 */
@Composable
fun AboutSectionList(
    activity: Activity,
    sections: List<CollapsableSection>,
    modifier: Modifier = Modifier
) {
    // remember is keyed on sections, so a different sections value rebuilds the list with one true
    // per section. Its size must equal the number of sections for the index reads below.
    val collapsedState = remember(sections) { sections.map { true }.toMutableStateList() }
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    LazyColumn(modifier) {
        sections.forEachIndexed { index, section ->
            item(key = "header_$index") {
                // The header gets the whole state list and its own index, so its click can write
                // its own entry, and the check below reads that state.
                GuideItemContent(section, collapsedState, index, uriHandler, activity, context).drawItem(this)
            }
            if (!collapsedState[index]) {
                // Rows get no key. Their contentType comes from GuideIndexMapper wrapping
                // GuideNullMapper, which gives null for every row.
                items(
                    section.rows.size,
                    contentType = GuideIndexMapper(GuideNullMapper, section.rows)
                ) { i ->
                    GuideSectionRow(section.rows).drawRow(this, i)
                }
            }
        }
    }
}

@Composable
fun AboutBody(activity: Activity, modifier: Modifier = Modifier) {
    // defaultSections reads string resources, so it must run inside composition, and it runs again
    // on each recomposition here.
    val sections = defaultSections()
    AboutSectionList(activity, sections, modifier)
}

@Composable
fun AboutHeader() {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primary)
            .padding(16.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.app_icon),
            contentDescription = "",
            modifier = Modifier.size(70.dp)
        )
        // The same app name string is used in defaultSections.
        Text(
            text = stringResource(R.string.app_name),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 20.sp,
            textAlign = TextAlign.Center
        )
        Text(text = "v4.2", color = MaterialTheme.colorScheme.onPrimary, fontSize = 14.sp)
    }
    Spacer(modifier = Modifier.height(2.dp))
}

/**
 * Fills the width on the surfaceVariant background and hands the text to LinkText.Content with
 * 16dp padding, primary colour and start gravity. The "test" default applies only when no text is
 * passed.
 */
@Composable
fun SectionRowText(text: String = "test") {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        LinkText
            .Content(
                Modifier
                    .padding(16.dp), text = text
                ,
                color = MaterialTheme.colorScheme.primary,
                gravity = Gravity.START
            )
    }
}

/**
 * clickable comes before padding, so the vertical padding is part of the click target. The title's
 * weight pushes the arrow to the end.
 */
@Composable
fun SectionItem(
    section: CollapsableSection,
    isExpanded: Boolean,
    onItemClick: () -> Unit,
) {
    Row(
        Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { onItemClick() }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        if (section.icon != null) {
            Icon(
                imageVector = section.icon,
                contentDescription = "",
                modifier = Modifier.padding(horizontal = 10.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        } else {
            // 44dp equals a default 24dp Material3 icon plus its 10dp padding on each side, so
            // titles line up whether or not a section has an icon.
            Spacer(
                Modifier.width(44.dp)
            )
        }
        Text(
            text = section.title,
            modifier = Modifier
                .padding(vertical = 10.dp)
                .weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp
        )
        // A section without rows shows a right arrow whatever isExpanded is. A section with rows
        // shows a down arrow when isExpanded is true and an up arrow otherwise.
        val icon = if (section.rows.isEmpty()) {
            Icons.AutoMirrored.Filled.KeyboardArrowRight
        } else if (isExpanded) {
            Icons.Default.KeyboardArrowDown
        } else {
            Icons.Default.KeyboardArrowUp
        }

        Icon(
            imageVector = icon,
            contentDescription = "",
            modifier = Modifier.padding(horizontal = 10.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
    if (isExpanded) {
        HorizontalDivider(thickness = 2.dp, color = Color.LightGray)
    }
}

/**
 * Order matters: handleItemClick treats positions 0 to 2 as collapsible and 3 to 6 as fixed
 * actions, so moving or inserting a section changes what a click on it does. The last four
 * sections have empty rows, so they never emit row items.
 */
@Composable
fun defaultSections(): List<CollapsableSection> {
    val aboutRows = listOf(
        stringResource(R.string.alarm_sound_text_guide, )
    )
    val sections = listOf(
        CollapsableSection(
            title = stringResource(R.string.alarm_sounds_title_guide),
            rows = aboutRows,
            icon = Icons.Filled.Alarm
        ),
        CollapsableSection(
            title = stringResource(R.string.widget_title_guide),
            rows = listOf(
                stringResource(R.string.widget_text_guide, stringResource(R.string.app_name))
            ),
            icon = Icons.Filled.Widgets
        ),
        CollapsableSection(
            title = stringResource(R.string.legal_notice),
            rows = listOf(
                stringResource(R.string.legal_notice_1, stringResource(R.string.app_name)),
                stringResource(R.string.legal_notice_2)
            ),
            icon = Icons.Filled.Gavel
        ),
        CollapsableSection(
            title = stringResource(R.string.privacy_policy),
            rows = listOf(),
            icon = ImageVector.vectorResource(R.drawable.ic_policy)
        ),
        CollapsableSection(
            title = stringResource(R.string.privacy_options),
            rows = listOf(),
            icon = ImageVector.vectorResource(R.drawable.ic_options)
        ),
        CollapsableSection(
            title = stringResource(R.string.moreapps),
            rows = listOf(),
            icon = Icons.Filled.Apps
        ),
        CollapsableSection(
            title = stringResource(R.string.share),
            rows = listOf(),
            icon = Icons.Filled.Share
        ),
    )
    return sections
}
