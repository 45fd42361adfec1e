/*
 * Hosts the whole UI in one activity: it creates the view models, links the main one to the scan
 * session and draws the screen that the navigation state names. The navigation state comes from
 * MainViewModel. Each branch of the screen switch collects the flows that its screen needs and
 * passes view model methods down as callbacks. The document and export branches collect their
 * state on the main thread because their values are produced on worker threads. Two results come
 * back from outside the app through the activity: the export folder the user picks, and the
 * opening of a saved document.
 */
package org.privaza.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelLazy
import kotlinx.coroutines.Dispatchers
import org.privaza.app.data.RecentDocumentStore
import org.privaza.app.domain.JpegProvider
import org.privaza.app.domain.PageToExport
import org.privaza.app.ui.Screen
import org.privaza.app.ui.screens.camera.CameraScreen
import org.privaza.app.ui.screens.crop.CropScreen
import org.privaza.app.ui.screens.document.DocumentScreen
import org.privaza.app.ui.screens.export.ExportActions
import org.privaza.app.ui.screens.export.ExportScreen
import org.privaza.app.ui.screens.export.ExportViewModel
import org.privaza.app.ui.screens.home.HomeScreen
import org.privaza.app.ui.screens.settings.SettingsScreen
import org.privaza.app.ui.screens.settings.SettingsViewModel
import org.privaza.app.ui.theme.PrivaZaTheme

/**
 * Joins the view models to the screens and shows the one the navigation names.
 */
class MainActivity : ComponentActivity() {
    /**
     * Reading openCv in onCreate runs the native load before any image code. Because it is lazy,
     * later activity instances in the same process skip the load.
     */
    companion object {
        /** OpenCV's natives, loaded once per process. */
        private val openCv by lazy { nu.pattern.OpenCV.loadLocally() }
    }

    /**
     * Each view model comes from this activity's store, so it survives configuration changes and
     * the store holds one instance of it.
     */
    private val mainViewModel by ViewModelLazy(
        MainViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this), CreationExtrasProvider(null, this)
    )
    /**
     * The Lazy itself is kept next to the delegated property because cleanUpOldExportFiles takes
     * the Lazy.
     */
    private val exportViewModelLazy = ViewModelLazy(
        ExportViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this), CreationExtrasProvider(null, this)
    )
    private val exportViewModel by exportViewModelLazy
    private val settingsViewModel by ViewModelLazy(
        SettingsViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this), CreationExtrasProvider(null, this)
    )
    /**
     * SessionViewModelFactory builds this view model so that it gets the launcher launch mode and
     * the process's AppContainer.
     */
    private val sessionViewModel by ViewModelLazy(
        SessionViewModel::class,
        ViewModelStoreProvider(this),
        { SessionViewModelFactory(application, LaunchMode.LAUNCHER, (application as PrivaZaApplication).appContainer) },
        CreationExtrasProvider(null, this)
    )

    /**
     * A cancelled pick gives null and changes nothing. A picked tree is stored with the text after
     * the last colon of its tree document id, so an id of primary:Scans gives Scans.
     */
    private val pickExportDir = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { settingsViewModel.setExportDir(it, DocumentsContract.getTreeDocumentId(it).substringAfterLast(':')) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openCv
        // This runs before anything is drawn, so MainViewModel has the session's repository first.
        // attach ignores repeat calls, so a recreated activity keeps the pages already loaded.
        mainViewModel.attach(sessionViewModel)
        cleanUpOldExportFiles(exportViewModelLazy)
        setContent {
            PrivaZaTheme { CurrentScreen() }
        }
    }

    @Composable
    private fun CurrentScreen() {
        // remember keeps one flow for this composition, and HOME is shown until the flow emits.
        val screen by remember { CurrentScreenFlow(mainViewModel.navigationState) }.collectAsState(Screen.HOME)
        val settings by settingsViewModel.uiState.collectAsState()
        val navigation = mainViewModel.navigation
        when (screen) {
            // A null screen is drawn as home too.
            Screen.HOME, null -> {
                val pages by mainViewModel.pages.collectAsState()
                // The recent documents are read once while this branch stays composed. Opening one
                // passes its stored uri and MIME type to openDocument.
                HomeScreen(
                    pages.size,
                    remember { RecentDocumentStore(this).load() },
                    navigation,
                    navigation.toCameraScreen,
                    navigation.toDocumentScreen,
                    settings.export.quality,
                    ExportQualitySetter(settingsViewModel),
                    mainViewModel::discardScan,
                    { openDocument(Uri.parse(it.uri), it.mimeType) }
                )
            }
            // Each photo is sent with the default colour mode chosen in settings.
            Screen.CAMERA -> CameraScreen(navigation) { jpeg ->
                mainViewModel.onPhotoCaptured(jpeg, settings.defaultColorMode.colorMode)
            }
            Screen.DOCUMENT -> {
                // Its values come from worker threads. Collected on the main thread, they are composed
                // there whatever dispatcher runs the composition's effects, as on a device.
                val state by mainViewModel.documentUiState.collectAsState(null, Dispatchers.Main)
                // Nothing is drawn until the first document state arrives.
                state?.let {
                    // On export, each page gets a provider that reads its JPEG only when asked.
                    // The provider throws if the page was deleted by then. The export settings are
                    // passed along before the export screen opens.
                    DocumentScreen(
                        it,
                        navigation,
                        onExportClick = {
                            val repository = mainViewModel.imageRepository
                            exportViewModel.setDocument(
                                mainViewModel.pages.value.map { page ->
                                    PageToExport(page, JpegProvider { repository.jpeg(page.id) ?: error("Page ${page.id} is gone") })
                                },
                                settings.export
                            )
                            navigation.toExportScreen()
                        },
                        onDeleteImage = mainViewModel::deleteCurrentPage,
                        onRotateImage = mainViewModel::rotateCurrentPage,
                        onColorModeSelected = PageColorModeSetter(mainViewModel),
                        onCropClick = navigation.toCropScreen,
                        onRetakeImage = RetakeCurrentPageAction(mainViewModel),
                        onPageReorder = mainViewModel::movePage,
                        onPageSelected = PageSelectedListener(mainViewModel),
                    )
                }
            }
            Screen.CROP -> {
                val page = mainViewModel.currentPage()
                // The rotated source bitmap is rebuilt only when the current page value changes.
                val source = remember(page) { mainViewModel.rotatedBitmap(page, page.totalRotation()) }
                val metadata = page.metadata
                // Nothing is shown here for a page with no stored quad or with an unreadable
                // source.
                if (source != null && metadata != null) {
                    CropScreen(source, metadata.normalizedQuad, page.totalRotation(), navigation, mainViewModel::applyCrop)
                }
            }
            Screen.EXPORT -> {
                // Set from the preparation's worker thread: collected on the main thread too.
                val state by exportViewModel.uiState.collectAsState(Dispatchers.Main)
                // Each export action is bound to the export view model. Share, save and open
                // receive this activity as their context.
                ExportScreen(
                    state,
                    ExportActions(
                        PrepareExportAction(exportViewModel),
                        FilenameSetter(exportViewModel),
                        PdfLayoutModeSetter(exportViewModel),
                        PdfFileModeSetter(exportViewModel),
                        CardArrangementSetter(exportViewModel),
                        WatermarkEnabledSetter(exportViewModel),
                        WatermarkPurposeSetter(exportViewModel),
                        share = { exportViewModel.share(this) },
                        save = { exportViewModel.saveToExportDir(this) },
                        open = { exportViewModel.open(this, it) },
                        cancelPreparationJob = CancelPreparationAction(exportViewModel),
                    ),
                    navigation
                )
            }
            // The folder picker starts with no initial location.
            Screen.SETTINGS -> SettingsScreen(
                settings,
                navigation,
                settingsViewModel::setDefaultColorMode,
                { pickExportDir.launch(null) },
                settingsViewModel::setExportFormat,
                settingsViewModel::setExportQuality,
                settingsViewModel::resetToDefault,
            )
        }
    }

    private fun openDocument(uri: Uri, mimeType: String) {
        try {
            // The viewer app is granted read access to the uri. If no app can show the type, a
            // toast reports it and the exception goes no further.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_no_app, Toast.LENGTH_LONG).show()
        }
    }
}
