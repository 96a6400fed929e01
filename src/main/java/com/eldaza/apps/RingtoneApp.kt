/*
 * Builds the whole Compose tree. While StartupViewModel's state is IdleState, only the icon and a
 * spinner show. After that, a NavHost switches between the list, options and edit screens and
 * three dialog routes. The current route decides what the top bar offers: search only on the list,
 * a back button elsewhere, and the selected ringtone's name as title on the options screen. It
 * also decides whether the floating button shows. SelectedRingtoneViewModel holds the
 * NavController while this composition lives and carries the chosen ringtone from the list to the
 * options screen.
 */
package com.eldaza.apps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.dialog
import androidx.navigation.compose.rememberNavController
import app.fadein.AboutScreen
import app.fadein.ContentSlots
import app.fadein.RateDialog
import app.fadein.RateDialogResult
import app.fadein.RingtoneIcons
import app.fadein.RingtoneList
import app.fadein.SearchScaffold
import app.fadein.TimerDialog
import app.fadein.observeViewModelLifecycle
import app.fadein.showRingtoneOptions
import app.media.ComposableSingletons
import com.bestappsfree.annoyingsoundsringtonesfree.R
import model.Ringtone
import ringtone.DownloadStatusViewModel
import ringtone.DownloadViewModel
import ringtone.RingtonePlayerViewModel
import ringtone.SelectedRingtoneViewModel
import ringtone.StartupViewModel
import ringtone.UiState
import theme.dialogShape
import util.AppRating

/**
 * These are the route strings of the NavHost destinations. The top bar, the floating button and
 * the navigate call compare against these constants, not against literal text.
 */
const val RINGTONE_LIST = "RINGTONE_LIST"
const val RINGTONE_OPTIONS = "RINGTONE_OPTIONS"
const val EDIT_RINGTONE = "EDIT_RINGTONE"
const val SET_TIMER_DIALOG = "SET_TIMER_DIALOG"
const val WIDGET_DIALOG = "WIDGET_DIALOG"
const val RATE_DIALOG = "RATE_DIALOG"

/**
 * The root of the UI: the startup screen until the app has started, then the top bar, the drawer
 * with the about screen, and the screens and dialogs the app navigates between.
 */
@Composable
fun RingtoneApp(
    activity: MainActivity,
    onExit: () -> Unit,
    sharedViewModel: SelectedRingtoneViewModel,
    downloadViewModel: DownloadViewModel,
    onFabClick: () -> Unit,
) {
    // Scoped to the activity rather than to a back stack entry, so the startup state outlives
    // navigation and recomposition.
    val startupViewModel: StartupViewModel = viewModel(activity)
    val uiState by startupViewModel.getUiState().collectAsState()
    // Returning here means nothing below, including the NavController, exists until the state
    // leaves IdleState. The first later recomposition then creates it.
    if (uiState == UiState.IdleState) {
        StartupScreen()
        return
    }

    val navController = rememberNavController()
    // Keyed on the controller. The view model gets it when this enters the composition and has it
    // cleared on dispose, so it does not keep a controller from a composition that has gone.
    DisposableEffect(navController) {
        sharedViewModel.setNavController(navController)
        onDispose { sharedViewModel.setNavController(null) }
    }
    // Read as state so the top bar and the button recompose on each navigation. The route is null
    // while there is no back stack entry.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbarHostState = remember { SnackbarHostState() }
    // Survives configuration changes. The list filter reads it on each recomposition, and an empty
    // query matches every name because every string contains the empty string.
    var query by rememberSaveable { mutableStateOf("") }
    // observeAsState yields null until the LiveData has a value, which is why the title checks for
    // null.
    val selected by sharedViewModel.selectedRingtone.observeAsState()

    Scaffold(
        topBar = {
            SearchScaffold(
                searchEnabled = route == RINGTONE_LIST,
                showBackButton = route != RINGTONE_LIST,
                topAppBarTitle = if (route == RINGTONE_OPTIONS && selected != null) {
                    // selected is a delegated property, so Kotlin cannot smart-cast it after the
                    // null check, and the value is read again with !!.
                    shownName(activity, selected!!)
                } else {
                    stringResource(R.string.app_name)
                },
                onQueryChange = { query = it },
                onNavigationClick = { navController.popBackStack() },
                drawerState = drawerState,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletons.themedContent) },
        floatingActionButton = {
            if (route == RINGTONE_LIST) {
                FloatingActionButton(onClick = onFabClick, content = RingtoneIcons.iconContent)
            }
        },
    ) { padding ->
        ModalNavigationDrawer(
            drawerState = drawerState,
            modifier = Modifier.padding(padding),
            drawerContent = { ModalDrawerSheet { AboutScreen(activity) } },
        ) {
            NavHost(navController, startDestination = RINGTONE_LIST) {
                composable(RINGTONE_LIST) {
                    // Created by the factory in the list entry's own ViewModelStore, so it lives
                    // while that entry is on the back stack and is cleared once the entry is
                    // popped.
                    val playerViewModel: RingtonePlayerViewModel = viewModel { RingtonePlayerViewModel(activity) }
                    observeViewModelLifecycle(playerViewModel, activity)
                    // Back on the start destination leaves through onExit instead of popping the
                    // last entry.
                    BackHandler(onBack = onExit)
                    // Opening details selects the ringtone and sets isPlaybackAllowed to false.
                    // The options screen receives that as hideEditRingtone, so editing stays
                    // offered. The filter matches the query against the shown, possibly resolved,
                    // name rather than the stored one.
                    RingtoneList(
                        viewModel = playerViewModel,
                        onRingtoneDetailsClick = {
                            sharedViewModel.selectRingtone(it)
                            sharedViewModel.isPlaybackAllowed = false
                            navController.navigate(RINGTONE_OPTIONS)
                        },
                        onRingtonePlayPauseClick = { playerViewModel.playRingtone(it) },
                        filter = { shownName(activity, it).contains(query, ignoreCase = true) },
                    )
                }
                composable(RINGTONE_OPTIONS) {
                    // Wraps the DownloadViewModel passed in from above and is scoped to this
                    // options entry.
                    val optionsViewModel: DownloadStatusViewModel = viewModel { DownloadStatusViewModel(downloadViewModel) }
                    showRingtoneOptions(
                        onUserAction = activity::onUserAction,
                        hideEditRingtone = sharedViewModel.isPlaybackAllowed,
                        snackbarHostState = snackbarHostState,
                        sharedViewModel = sharedViewModel,
                        optionsViewModel = optionsViewModel,
                    )
                }
                composable(EDIT_RINGTONE) {
                    EditRingtoneScreen(activity, sharedViewModel)
                }
                // Both buttons pop the dialog route, and only OK passes its seconds on to the
                // activity.
                dialog(SET_TIMER_DIALOG) {
                    TimerDialog(
                        onSetTimerOkButtonClicked = { seconds ->
                            navController.popBackStack()
                            activity.scheduleTimer(seconds)
                        },
                        onDismissRequest = { navController.popBackStack() },
                    )
                }
                dialog(WIDGET_DIALOG) {
                    // Continue stores the selected ringtone's file path for the widget only when a
                    // ringtone is selected and its locationFileSystem is non-null. The dialog
                    // closes either way.
                    WidgetDialog(onContinue = {
                        sharedViewModel.selectedRingtone.value?.locationFileSystem?.let { RingtoneWidget.setSound(activity, it) }
                        navController.popBackStack()
                    })
                }
                // Every result closes the dialog. POSITIVE records the rating and opens the store
                // page, NEGATIVE records the dismissal, and NOT_NOW records nothing.
                dialog(RATE_DIALOG) {
                    RateDialog(onRateDialogDismissed = { result ->
                        when (result) {
                            RateDialogResult.POSITIVE -> {
                                AppRating.setRated()
                                openStorePage(activity)
                            }
                            RateDialogResult.NEGATIVE -> AppRating.setDismissed()
                            RateDialogResult.NOT_NOW -> {}
                        }
                        navController.popBackStack()
                    })
                }
            }
        }
    }
}

/**
 * What a ringtone card shows: the string its name is the key of, or the name itself.
 */
fun shownName(context: Context, ringtone: Ringtone): String {
    // getIdentifier returns 0 when no string resource has that name. A name that is a string key
    // shows its resolved text, and any other name is shown unchanged.
    val id = context.resources.getIdentifier(ringtone.name, "string", context.packageName)
    return if (id != 0) context.getString(id) else ringtone.name
}

/**
 * Opens the market: link for this package. When no app can handle it, the exception goes to the
 * activity's showError instead of escaping.
 */
private fun openStorePage(activity: MainActivity) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    } catch (ex: ActivityNotFoundException) {
        activity.showError(ex)
    }
}

/**
 * Shown while startup is idle: the 96 dp app icon above an indeterminate progress indicator,
 * centred on the screen.
 */
@Composable
private fun StartupScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.app_icon), contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(modifier = Modifier.height(24.dp))
        CircularProgressIndicator()
    }
}

/**
 * Tells the user how to add the widget that plays the sound just saved.
 */
@Composable
private fun WidgetDialog(onContinue: () -> Unit) {
    // Fetched once and passed as the format argument of the guide text.
    val appName = stringResource(R.string.app_name)
    Surface(shape = dialogShape, color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text(text = stringResource(R.string.widget_title_guide), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = stringResource(R.string.widget_text_guide, appName))
            Spacer(modifier = Modifier.height(20.dp))
            Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), content = ContentSlots.buttonLabel)
        }
    }
}
