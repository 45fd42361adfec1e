/*
 * Runs the whole app under Robolectric to check the document screen's actions. Each test scans
 * pages by passing a generated photo to MainViewModel.onPhotoCaptured, waits for the view model
 * and the UI to catch up, then clicks or drags and checks the result in the image repository.
 * Every wait idles the main looper by hand, because results arrive through it. Native graphics
 * mode lets real bitmaps be decoded and their pixels read.
 */
package org.privaza.app

import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.privaza.app.domain.Rotation
import org.privaza.app.ui.Screen
import org.privaza.imageprocessing.ColorMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The document screen's actions, on pages scanned through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fetched from the activity on each use, so it is the same MainViewModel instance the screen
     * is bound to.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * A getter, so each read fetches the repository's current list instead of a snapshot.
     */
    private val stored get() = viewModel.imageRepository.pages()

    private fun text(id: Int) = rule.activity.getString(id)

    /**
     * Each capture waits for the page count to reach n + 1 before the next one starts, so pages
     * are added in order; for a count of 2 it waits for 1 and then for 2.
     */
    private fun scan(count: Int) {
        repeat(count) { n ->
            rule.runOnUiThread { viewModel.onPhotoCaptured(scanPhoto(), null) }
            waitUntil { viewModel.pages.value.size == n + 1 }
        }
        rule.waitForIdle()
    }

    /**
     * Idles the main looper on every poll, because the rule's wait does not run it; fails after 20
     * seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) =
        waitUntil { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(descriptionId: Int) = rule.onNodeWithContentDescription(text(descriptionId)).performClick()

    /**
     * Decodes the stored JPEG of the current page; the !! fails the test if that page has no
     * image.
     */
    private fun pageBitmap() = viewModel.imageRepository.jpeg(viewModel.currentPage().id)!!.toBitmap()

    @Test
    fun showsNumberedPagesAndSelectsATappedOne() {
        scan(2)
        // After two scans the counter shows the selected page over the total, and the newest page
        // is selected.
        waitFor("2 / 2")
        // Thumbnails carry their 1-based number as the content description, so "1" is the first
        // page.
        rule.onNodeWithContentDescription("1").performClick()
        waitFor("1 / 2")
    }

    @Test
    fun exportOpensTheExportScreenAndBackGoesHome() {
        scan(1)
        waitFor("1 / 1")
        rule.onNodeWithText(text(R.string.export)).performClick()
        waitUntil { viewModel.navigationState.value?.current == Screen.EXPORT }
        // From export, one back returns to the document and a second back returns home.
        for (screen in listOf(Screen.DOCUMENT, Screen.HOME)) {
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            waitUntil { viewModel.navigationState.value?.current == screen }
        }
    }

    /**
     * step gives each of ten moves as a fraction of the thumbnail size, so the drag travels twice
     * the thumbnail along the list: 10 x 0.2 = 2.
     */
    private fun dragFirstPageMovesIt(step: (width: Int, height: Int) -> Offset) {
        scan(2)
        val before = stored.map { it.id }
        rule.onNodeWithContentDescription("1").performTouchInput {
            down(center)
            // The press is held for 1,000 ms before any movement begins.
            advanceEventTime(1_000)
            repeat(10) { moveBy(step(width, height)) }
            up()
        }
        // With two pages, dragging the first past the second reverses the stored order.
        waitUntil { stored.map { it.id } == before.reversed() }
    }

    @Test
    fun dragInTheListMovesThePage() = dragFirstPageMovesIt { width, _ -> Offset(width * 0.2f, 0f) }

    @Test
    @Config(qualifiers = "land")
    fun dragInTheLandscapeListMovesThePage() = dragFirstPageMovesIt { _, height -> Offset(0f, height * 0.2f) }

    @Test
    fun rotatesThePageBothWays() {
        scan(1)
        waitFor("1 / 1")
        val upright = pageBitmap()
        click(R.string.rotate_right)
        waitUntil { stored[0].rotation == Rotation.R90 }
        val turned = pageBitmap()
        // A quarter turn swaps width and height; a page of about 700 x 580 becomes about 580 x
        // 700.
        assertEquals(upright.width to upright.height, turned.height to turned.width)
        // Two left turns from R90 pass through R0 to R270, so rotation must wrap below zero.
        click(R.string.rotate_left)
        click(R.string.rotate_left)
        waitUntil { stored[0].rotation == Rotation.R270 }
    }

    @Test
    fun colourModeRemakesThePage() {
        scan(1)
        waitFor("1 / 1")
        click(R.string.color_mode)
        rule.onNodeWithText(text(R.string.color_mode_grayscale)).performClick()
        waitUntil { stored[0].colorMode == ColorMode.GRAYSCALE }
        val page = pageBitmap()
        // Takes the pixel with the lowest red value on the row a quarter of the way down; in a
        // grayscale page its three channels must be equal.
        val ink = (0 until page.width).map { page.getPixel(it, page.height / 4) }.minBy { Color.red(it) }
        assertTrue(Color.red(ink) == Color.green(ink) && Color.green(ink) == Color.blue(ink))
    }

    @Test
    fun cropMovesACornerAndRemakesThePage() {
        scan(1)
        waitFor("1 / 1")
        // The quad's corners are normalized to 0..1, so multiplying them by the crop view's size
        // gives touch positions.
        val quad = stored[0].metadata!!.normalizedQuad
        val width = pageBitmap().width
        click(R.string.crop)
        rule.onNodeWithTag("crop").performTouchInput {
            down(Offset(quad.topLeft.x.toFloat() * this.width, quad.topLeft.y.toFloat() * height))
            // Ten moves of 2% of the view width drag the top-left corner 0.2 of the width to the
            // right; the check below accepts a shift between 0.1 and 0.2.
            repeat(10) { moveBy(Offset(this.width * 0.02f, 0f)) }
            up()
        }
        rule.onNodeWithText(text(R.string.apply)).performClick()
        // quadVersion becomes 1 after the first user crop.
        waitUntil { stored[0].quadVersion == 1 }
        assertTrue(stored[0].metadata!!.normalizedQuad.topLeft.x in quad.topLeft.x + 0.1..quad.topLeft.x + 0.2)
        // Moving the top-left corner inward cuts part of the sheet away, so the remade page is
        // narrower.
        assertTrue(pageBitmap().width < width)
        assertEquals(Screen.DOCUMENT, viewModel.navigationState.value?.current)
    }

    @Test
    fun deleteAsksAndCancelKeepsThePage() {
        scan(2)
        waitFor("2 / 2")
        click(R.string.delete_page)
        rule.onNodeWithText(text(R.string.cancel)).performClick()
        // Cancel leaves both pages; only the second delete, confirmed with Yes, removes one.
        assertEquals(2, stored.size)
        click(R.string.delete_page)
        rule.onNodeWithText(text(R.string.delete_page_warning)).assertExists()
        rule.onNodeWithText(text(R.string.yes)).performClick()
        waitUntil { stored.size == 1 }
        waitFor("1 / 1")
    }
}
