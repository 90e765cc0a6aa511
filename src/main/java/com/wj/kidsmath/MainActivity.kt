/*
 * Runs the whole game as a single Compose activity whose UI is driven by one view model's state.
 * Each recomposition reads the current screen from that state and draws the matching screen
 * composable. It wires that screen's callbacks directly to view-model methods, so every user
 * action goes back through the view model and returns as new state. The system back gesture is
 * routed to the same home navigation from any screen other than home. Links are opened through an
 * external app.
 */
package com.wj.kidsmath

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.wj.kidsmath.ui.BattleScreen
import com.wj.kidsmath.ui.CatalogScreen
import com.wj.kidsmath.ui.HomeScreen
import com.wj.kidsmath.ui.KidsMathTheme
import com.wj.kidsmath.ui.PracticeScreen
import com.wj.kidsmath.ui.ResultScreen
import com.wj.kidsmath.ui.AppBackground

/** Single host activity hosting the whole game in Compose. State lives in GameViewModel. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            KidsMathTheme {
                // viewModel() scopes GameViewModel to this activity, so the same instance and its
                // state survive recomposition and configuration changes such as rotation.
                val vm: GameViewModel = viewModel()
                // Collection pauses while the lifecycle is below STARTED, and each new state value
                // recomposes everything below, including the screen choice.
                val state by vm.state.collectAsStateWithLifecycle()

                // Use the wider trainer layout on devices whose smallest width is at least 600dp.
                val wide = LocalConfiguration.current.smallestScreenWidthDp >= 600

                // Real Android back navigation: leave the current screen back to Home.
                BackHandler(enabled = state.screen != Screen.HOME) { vm.goHome() }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppBackground)
                        // Stay out of the status bar and keep the side gutters clear of
                        // notches/cutouts while letting the background bleed behind the bars.
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(
                                WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                            ),
                        ),
                ) {
                    // Navigation happens only by the view model changing state.screen; this
                    // activity keeps no back stack of its own, so back always means Home rather
                    // than the previous screen.
                    when (state.screen) {
                        // The first twelve callbacks are positional and must stay in HomeScreen's
                        // parameter order. Update checks started here pass manual = true, and URLs
                        // from the update prompt go to openInBrowser.
                        Screen.HOME -> HomeScreen(
                            state,
                            vm::selectType,
                            vm::setCount,
                            vm::toggleTable,
                            vm::start,
                            vm::upgradeWeapon,
                            vm::challengeBoss,
                            vm::openCatalog,
                            vm::toggleSound,
                            vm::toggleReduceMotion,
                            vm::toggleHaptics,
                            vm::tapMascot,
                            onCheckUpdate = { vm.checkForUpdate(manual = true) },
                            onOpenUrl = ::openInBrowser,
                            onDismissUpdate = vm::dismissUpdate,
                            onDismissReleaseNotice = vm::dismissNotice,
                        )
                        // Bosses are challenged here through replayBoss, not the challengeBoss
                        // used on Home.
                        Screen.CATALOG -> CatalogScreen(
                            state,
                            onReplay = vm::replayBoss,
                            onBack = vm::goHome,
                        )
                        // The in-screen leave button calls leaveBattle, whereas the system back
                        // gesture on this screen calls goHome through the BackHandler above.
                        Screen.BATTLE -> BattleScreen(
                            state,
                            onAttack = vm::attackOnce,
                            onLeave = vm::leaveBattle,
                        )
                        // Only this screen receives the wide flag, so the smallest-width check
                        // affects the practice layout alone.
                        Screen.PRACTICE -> PracticeScreen(
                            state,
                            isTablet = wide,
                            onHome = vm::goHome,
                            onSound = vm::toggleSound,
                            onToggleInput = vm::toggleInputMode,
                            onDigit = vm::appendDigit,
                            onBackspace = vm::backspace,
                            onClear = vm::clearInput,
                            onSubmit = vm::submit,
                            onKeyboardInput = vm::onKeyboardInput,
                        )
                        // Three exits: retry the wrong answers, play again, or return home.
                        Screen.RESULT -> ResultScreen(
                            state,
                            onRetryWrong = vm::retryWrong,
                            onAgain = vm::again,
                            onHome = vm::goHome,
                        )
                    }
                }
            }
        }
    }

    /** Open [url] with a view intent; shows a toast when no activity can handle it. */
    private fun openInBrowser(url: String) {
        // runCatching catches the exception startActivity throws when no activity matches the
        // intent, and any other failure too. In every such case it shows a short toast instead of
        // crashing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, "没有找到可用的浏览器", Toast.LENGTH_SHORT).show() }
    }
}
