/*
 * Checks the home screen's buttons, dialogs and list of recent documents. Most tests render
 * HomeScreen on its own with lambdas that add a tag to calls, so the order in which callbacks fire
 * can be asserted. One test wires a real MainViewModel holding two stored pages to check that
 * discard and settings navigation work end to end. Another wires a real SettingsViewModel to check
 * that picking a quality reaches its state.
 */
package org.privaza.app

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.privaza.app.data.RecentDocument
import org.privaza.app.data.RecentDocumentStore
import org.privaza.app.domain.ExportQuality
import org.privaza.app.domain.Jpeg
import org.privaza.app.ui.Screen
import org.privaza.app.ui.dummyNavigation
import org.privaza.app.ui.screens.home.HomeScreen
import org.privaza.app.ui.screens.settings.SettingsViewModel
import org.privaza.app.ui.theme.PrivaZaTheme
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records callbacks in the order they fire; JUnit builds a new test instance for each test, so
     * each test starts with an empty list.
     */
    private val calls = mutableListOf<String>()

    /**
     * The arguments follow HomeScreen's parameter order; the last lambda records the displayName
     * of the recent document that was opened.
     */
    private fun home(pageCount: Int = 0, recent: List<RecentDocument> = emptyList()) = rule.setContent {
        PrivaZaTheme {
            HomeScreen(pageCount, recent, dummyNavigation(), { calls += "new" }, { calls += "resume" },
                ExportQuality.BALANCED, {}, { calls += "discard" }, { calls += it.displayName })
        }
    }

    @Test
    fun homeStartsResumesAndDiscardsTheScan() {
        // attach gives the view model its session before the repository is used.
        val main = MainViewModel().apply { attach(SessionViewModel(app, LaunchMode.LAUNCHER, AppContainer(app))) }
        // add suspends, so runBlocking waits until both pages are stored before pages is set.
        runBlocking { repeat(2) { main.imageRepository.add(Jpeg(byteArrayOf(1)), Jpeg(byteArrayOf(1)), null, null) } }
        // pages is set by hand, so the screen starts with a count of 2.
        main.pages.value = main.imageRepository.pages()
        rule.setContent {
            PrivaZaTheme {
                val pages by main.pages.collectAsState()
                HomeScreen(pages.size, emptyList(), main.navigation, { calls += "new" }, { calls += "resume" },
                    ExportQuality.BALANCED, {}, main::discardScan, {})
            }
        }
        rule.onNodeWithText("PrivaZa").assertExists()
        rule.onNodeWithText("Resume").performClick()
        rule.onNodeWithText("Discard scan").performClick()
        rule.onNodeWithText("2 pages").assertExists()
        // Discard asks for confirmation and shows the page count; Yes runs main::discardScan.
        rule.onNodeWithText("Yes").performClick()
        // The discard resumes on the main looper, which waitUntil does not run by itself here.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); main.pages.value.isEmpty() }
        // Once the pages are gone, the count line is no longer shown.
        rule.onNodeWithText("2 pages").assertDoesNotExist()
        rule.onNodeWithText("Scan a document").performClick()
        // discardScan goes to the view model and not to calls, so only resume and the new scan are
        // recorded.
        assertEquals(listOf("resume", "new"), calls)
        rule.onNodeWithContentDescription("Settings").performClick()
        // The settings button navigates through main.navigation, so the view model's current
        // screen changes.
        assertEquals(Screen.SETTINGS, main.navigationState.value?.current)
    }

    @Test
    fun exportQualityGoesToTheSettings() {
        val settings = SettingsViewModel(app)
        rule.setContent {
            PrivaZaTheme {
                val state by settings.uiState.collectAsState()
                // The quality shown is read from the collected state, so a stored change redraws
                // the selection.
                HomeScreen(0, emptyList(), dummyNavigation(), {}, {}, state.export.quality,
                    ExportQualitySetter(settings), {}, {})
            }
        }
        rule.onNodeWithText("High").performClick()
        // Checked on the view model itself, not on the screen.
        assertEquals(ExportQuality.HIGH, settings.uiState.value.export.quality)
    }

    @Test
    fun recentDocumentsShowNameAndDateAndOpen() {
        val store = RecentDocumentStore(app)
        // The timestamps are epoch milliseconds; the date is formatted below in the JVM's default
        // locale to match the screen.
        store.add(RecentDocument("content://d/1", "Receipt.pdf", "application/pdf", 1785729600000))
        store.add(RecentDocument("content://d/2", "Letter.pdf", "application/pdf", 1700000000000))
        home(recent = store.load())
        rule.onNodeWithText("Receipt.pdf").assertExists()
        // substring is needed because the node's text may hold more than the date.
        rule.onNodeWithText(DateFormat.getDateInstance().format(Date(1785729600000)), substring = true).assertExists()
        rule.onNodeWithText("Letter.pdf").performClick()
        // Opening a recent document passes it to the last callback, which records its name.
        assertEquals(listOf("Letter.pdf"), calls)
    }

    @Test
    fun newScanOverAScanInProgressAsksThenDiscardsFirst() {
        home(pageCount = 1)
        // With one page in progress, the screen shows the singular count.
        rule.onNodeWithText("1 page").assertExists()
        rule.onNodeWithText("Scan a document").performClick()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel in the dialog must trigger no callback.
        assertEquals(emptyList<String>(), calls)
        rule.onNodeWithText("Scan a document").performClick()
        rule.onNodeWithText("The current scan will be discarded.").assertExists()
        rule.onNodeWithText("Yes").performClick()
        // Confirming calls discard before new, in that order.
        assertEquals(listOf("discard", "new"), calls)
    }
}
