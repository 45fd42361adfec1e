/*
 * Drives ExportScreen in a Compose test rule against a real ExportViewModel fed with one grey JPEG
 * page. Each click goes through the action wrappers into the view model, and the new state comes
 * back through the collected uiState. A helper idles the main looper until a preparation job other
 * than the last one seen has completed with a result. That lets the test step through three
 * preparations: the first one, the one after a layout change, and the one after a valid watermark
 * purpose is typed. Hiding the screen at the end checks that the cancel callback was invoked.
 */
package org.privaza.app.ui.screens.export

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.privaza.app.CancelPreparationAction
import org.privaza.app.CardArrangementSetter
import org.privaza.app.FilenameSetter
import org.privaza.app.PdfFileModeSetter
import org.privaza.app.PdfLayoutModeSetter
import org.privaza.app.PrepareExportAction
import org.privaza.app.WatermarkEnabledSetter
import org.privaza.app.WatermarkPurposeSetter
import org.privaza.app.domain.CardArrangement
import org.privaza.app.domain.Jpeg
import org.privaza.app.domain.JpegProvider
import org.privaza.app.domain.PageToExport
import org.privaza.app.domain.PdfLayoutMode
import org.privaza.app.domain.ScanPage
import org.privaza.app.ui.dummyNavigation
import org.privaza.app.ui.screens.settings.ExportSettingsUiState
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Scrolls the node into view before clicking, so controls lower on the screen can be hit.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for a preparation other than [previous] to finish with a result. */
    private fun ExportViewModel.awaitNewResult(previous: Job?): Job? {
        // The screen collects the state on the main thread, as MainActivity does.
        rule.waitUntil(10_000) {
            // Idling the main looper lets the Dispatchers.Main collector deliver new uiState to
            // the composition between polls.
            shadowOf(Looper.getMainLooper()).idle()
            // Jobs are compared by identity, so a completed job from the previous step is not
            // taken for the new one; the state must also carry a result.
            preparationJob.let { it !== previous && it!!.isCompleted } && uiState.value.result != null
        }
        return preparationJob
    }

    @Test
    fun screenPreparesOnShowAndOnChangesAndAsksForAValidPurpose() {
        // A 300x200 grey bitmap compressed to JPEG at quality 90 serves as the single page's
        // image.
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val vm = ExportViewModel(rule.activity.application)
        vm.setDocument(listOf(PageToExport(ScanPage("p1", null), JpegProvider { Jpeg(bytes) })), ExportSettingsUiState())
        val shown = mutableStateOf(true)
        // Counts calls to the cancel action, so the end of the test can tell that removing the
        // screen triggered at least one.
        var cancels = 0
        rule.setContent {
            val state by vm.uiState.collectAsState(Dispatchers.Main)
            // Setting shown to false removes ExportScreen from the composition, which the final
            // assertion relies on.
            if (shown.value) {
                ExportScreen(
                    state,
                    ExportActions(
                        PrepareExportAction(vm), FilenameSetter(vm), PdfLayoutModeSetter(vm), PdfFileModeSetter(vm),
                        CardArrangementSetter(vm), WatermarkEnabledSetter(vm), WatermarkPurposeSetter(vm),
                        share = {}, save = {}, open = {},
                        cancelPreparationJob = { cancels++; CancelPreparationAction(vm)() }
                    ),
                    dummyNavigation()
                )
            }
        }
        // The first result comes from the preparation started when the screen is shown, with no
        // earlier job to skip.
        val first = vm.awaitNewResult(null)
        rule.onNodeWithText("Size:", substring = true).assertExists()

        // Card layouts offer only the arrangements they support.
        click("Resident ID card")
        click("Side by side")
        click("Marriage certificate")
        rule.onNodeWithText("Side by side").assertDoesNotExist()
        // Leaving the card layout drops the side by side choice, and the arrangement falls back to
        // SINGLE.
        assertEquals(CardArrangement.SINGLE, vm.uiState.value.cardArrangement)
        // The layout switch starts a new preparation, which is awaited past the first one.
        val card = vm.awaitNewResult(first)

        // Turns the watermark on; with no purpose typed yet, the screen asks for a valid one.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Enter a purpose of up to 30 characters.").assertExists()
        rule.onNodeWithText("Purpose").performScrollTo().performTextInput("bank")
        // Typing a valid purpose starts another preparation; once it is done, the prompt is gone
        // and the marriage certificate layout is still selected.
        vm.awaitNewResult(card)
        assertEquals(PdfLayoutMode.CHINA_MARRIAGE_CERTIFICATE, vm.uiState.value.pdfLayoutMode)
        rule.onNodeWithText("Enter a purpose of up to 30 characters.").assertDoesNotExist()

        shown.value = false
        rule.waitForIdle()
        assertTrue(cancels > 0)
    }
}
