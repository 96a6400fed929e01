/*
 * Draws a top app bar whose title area switches between a scrolling title and a search field, with
 * a drawer toggle and optional search and info actions. Search mode is kept in saveable state, so
 * it survives recreation. Each way of leaving search mode (the toggle button, the field's back
 * callback, or searchEnabled going false) also sends an empty query through onQueryChange, so the
 * caller's filter is cleared. The drawer is opened and closed inside a coroutine because
 * DrawerState's open and close suspend.
 */
package app.fadein

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScaffold(
    modifier: Modifier = Modifier,
    searchEnabled: Boolean,
    showBackButton: Boolean,
    topAppBarTitle: String,
    onQueryChange: (String) -> Unit = {},
    onNavigationClick: () -> Unit = {},
    drawerState: DrawerState,
) {
    // Starts false, and rememberSaveable restores it after configuration changes.
    val searchMode = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This runs during composition, so while search is disabled every recomposition sends an empty
    // query and forces search mode off.
    if (!searchEnabled) {
        onQueryChange("")
        searchMode.value = false
    }
    val actionIcons = mapOf(
        SearchAction.SEARCH to Icons.Filled.Search,
        SearchAction.INFO to Icons.Filled.Info,
    )
    TopAppBar(
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            navigationIconContentColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.primary,
        ),
        title = {
            if (searchMode.value) {
                // Each edit is forwarded unchanged to onQueryChange. onBack does the same as
                // toggling search off: it leaves search mode and reports an empty query.
                SearchField(
                    modifier = Modifier
                        .background(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            shape = RoundedCornerShape(20)
                        )
                        .padding(4.dp)
                        .height(30.dp),
                    null,
                    null,
                    placeholder = "Search",
                    onValueChange = {
                        onQueryChange(it)
                    },
                    onBack = {
                        searchMode.value = false
                        onQueryChange("")
                    },
                )
            } else {
                // basicMarquee scrolls a title that does not fit on the single allowed line.
                Text(
                    text = topAppBarTitle,
                    modifier = Modifier.basicMarquee(),
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = {
                Log.d("appdebug", "onCreate: On nav button click")
                scope.launch {
                    // The check uses the state at click time, and close or open suspends until its
                    // animation ends. It runs in the composition's scope, so it is cancelled if
                    // the bar leaves composition.
                    if(drawerState.isOpen) {
                        drawerState.close()
                    }else {
                        drawerState.open()
                    }
                }
            }) {
                // The icon reads drawerState.isOpen during composition, so it shows Close while
                // the drawer is open and Menu otherwise.
                Icon(
                    if(drawerState.isOpen) Icons.Filled.Close else Icons.Filled.Menu,
                    contentDescription = "Menu",
                )
            }
        },
        actions = {
            if(searchEnabled) {
                // Turning search off clears the query. Turning it on sends nothing until the user
                // types.
                IconButton(onClick = {
                    if (searchMode.value) {
                        searchMode.value = false
                        onQueryChange("")
                    } else {
                        searchMode.value = true
                    }
                }) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                    )
                }
            }

            if (showBackButton) {
                // When showBackButton is true, this shows an Info icon that calls
                // onNavigationClick.
                IconButton(onClick = {
                    onNavigationClick()
                }) {
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                    )
                }
            }
        },
    )
}
