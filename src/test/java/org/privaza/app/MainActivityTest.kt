/*
 * Launches MainActivity under Robolectric and checks that it opens on the home screen and can scan
 * one page through the camera screen. Before pressing scan, the test points
 * DeviceCamera.IMAGE_PROPERTY at a temp file that holds a generated photo. It then waits, idling
 * the main looper on each poll, until the counter shows 1 / 1.
 */
package org.privaza.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.privaza.app.platform.DeviceCamera
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    @Test
    fun startsOnTheHomeScreen() {
        rule.onNodeWithText(text(R.string.app_name)).assertExists()
    }

    @Test
    fun scansAPageFromHomeThroughTheCamera() {
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(scanPhoto()) }
        // A JVM-wide system property, so it stays set for any later test running in the same JVM.
        System.setProperty(DeviceCamera.IMAGE_PROPERTY, photo.path)
        rule.onNodeWithText(text(R.string.home_document_scan)).performClick()
        rule.onNodeWithContentDescription(text(R.string.add_page)).performClick()
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("1 / 1").fetchSemanticsNodes().isNotEmpty() }
    }
}
