/*
 * Keeps the edited scan as flows: the page list, the selected index, a loading flag and the screen
 * to show, all fed from the session's ImageRepository. Each edit runs in viewModelScope through
 * changePages, which raises the flag, applies the change and then chooses which page stays
 * selected. The document screen's state combines the index, the current page's decoded image and
 * the thumbnails. attach must run before anything reaches imageRepository, because the session is
 * a lateinit that attach sets.
 */
package org.privaza.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.privaza.app.data.ImageRepository
import org.privaza.app.domain.ScanPage
import org.privaza.app.ui.Navigation
import org.privaza.app.ui.NavigationState
import org.privaza.app.ui.Screen
import org.privaza.app.ui.screens.document.CurrentPageUiState
import org.privaza.app.ui.screens.document.DocumentUiState
import org.privaza.imageprocessing.ColorMode
import org.privaza.imageprocessing.Quad

/**
 * The scan being edited: its pages, the current page and the screen shown.
 */
class MainViewModel : ViewModel() {
    /** The page that the next capture replaces. */
    data class RetakeTarget(val pageId: String)

    private lateinit var session: SessionViewModel
    /**
     * This goes through the session on every access, so it throws until attach has run.
     */
    val imageRepository: ImageRepository get() = session.scanSessionContainer.imageRepository

    val pages = MutableStateFlow<List<ScanPage>>(emptyList())
    val currentPageIndex = MutableStateFlow(0)
    private val isLoading = MutableStateFlow(false)
    /**
     * Set when a retake starts. Cleared once the capture is stored, or when the camera is left
     * through back.
     */
    var retakeTarget: RetakeTarget? = null
        private set

    val navigationState = MutableStateFlow<NavigationState?>(NavigationState(Screen.HOME))
    val navigation = Navigation(
        back = ::back,
        toCameraScreen = { navigate(Screen.CAMERA) },
        toDocumentScreen = { navigate(Screen.DOCUMENT) },
        toExportScreen = { navigate(Screen.EXPORT) },
        toSettingsScreen = { navigate(Screen.SETTINGS) },
        toCropScreen = { navigate(Screen.CROP) },
    )

    /** Joins the session's repository and reads the stored scan once. */
    fun attach(session: SessionViewModel) {
        // Repeat calls, such as from a recreated activity, keep the first session and the current
        // pages.
        if (this::session.isInitialized) return
        this.session = session
        pages.value = imageRepository.pages()
    }

    fun navigate(screen: Screen) {
        navigationState.value = NavigationState(screen)
    }

    private fun back() {
        val screen = navigationState.value?.current
        navigate(
            when (screen) {
                // From the camera, back goes home if the scan has no pages yet, and to the
                // document otherwise. Crop and export return to the document, and every other
                // screen goes home.
                Screen.CAMERA -> if (pages.value.isEmpty()) Screen.HOME else Screen.DOCUMENT
                Screen.CROP, Screen.EXPORT -> Screen.DOCUMENT
                else -> Screen.HOME
            }
        )
        // Leaving the camera through back abandons any pending retake.
        if (screen == Screen.CAMERA) retakeTarget = null
    }

    /**
     * There must be a page at the current index; with no pages, the list access throws.
     */
    fun currentPage(): ScanPage = pages.value[currentPageIndex.value]

    /**
     * distinctUntilChanged keeps the JPEG from being re-read when the index or the list changes
     * but the page itself does not. flatMapLatest drops the previous page's stream. Every change
     * of the loading flag re-reads and re-decodes the page, and flowOn(IO) keeps that work off the
     * main thread.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val currentPageState: Flow<CurrentPageUiState?> =
        combine(currentPageIndex, pages) { index, pages -> currentPageWithText(index, pages, null).first }
            .distinctUntilChanged()
            .flatMapLatest { page ->
                if (page == null) flowOf(null)
                else isLoading.map { loading ->
                    CurrentPageUiState(
                        page.key(),
                        imageRepository.jpeg(page.id)?.toBitmap(),
                        page.colorMode ?: ColorMode.COLOR,
                        canBeCropped = page.metadata != null,
                        isLoading = loading
                    )
                }
            }
            .flowOn(Dispatchers.IO)

    /**
     * With no current page, the state carries only the index and the thumbnail model.
     */
    val documentUiState: Flow<DocumentUiState> = combine(
        currentPageIndex,
        currentPageState,
        DocumentUiModelFlow(ThumbnailsFlow(pages, this))
    ) { index, state, model ->
        if (state == null) DocumentUiState(index, null, model) else documentState(index, state, model)
    }

    fun onPageSelected(index: Int) {
        currentPageIndex.value = index
    }

    /** Runs [change] with the loading flag up, then shows the page list it returns. */
    private fun changePages(selectedId: () -> String?, change: suspend () -> List<ScanPage>) {
        viewModelScope.launch {
            isLoading.value = true
            try {
                val updated = change()
                // With no matching id, the old index is clamped. Deleting the last of three pages
                // turns index 2 into 1, and an empty list gives 0 and goes home.
                val index = updated.indexOfFirst { it.id == selectedId() }
                pages.value = updated
                currentPageIndex.value =
                    if (index >= 0) index else currentPageIndex.value.coerceIn(0, maxOf(0, updated.lastIndex))
                if (updated.isEmpty()) navigate(Screen.HOME)
            } finally {
                // The flag drops even when the change throws.
                isLoading.value = false
            }
        }
    }

    private fun currentPageId(): String? = pages.value.getOrNull(currentPageIndex.value)?.id

    /**
     * Passing no id keeps the selection at the same position, clamped to the new list.
     */
    fun deleteCurrentPage() = changePages({ null }) { pagesAfterDelete() }

    fun rotateCurrentPage(clockwise: Boolean) {
        // The id is taken before the change, so the selection follows this page.
        val id = currentPageId()
        changePages({ id }) { pagesAfterRotate(clockwise) }
    }

    fun setCurrentPageColorMode(colorMode: ColorMode) {
        val page = currentPage()
        changePages({ page.id }) { pagesAfterColorModeChange(page, colorMode) }
    }

    fun movePage(id: String, index: Int) {
        // The selection stays on the page that was current, wherever the move puts it.
        val current = currentPageId()
        changePages({ current }) { pagesAfterMove(id, index) }
    }

    /** Stores the quad set on the crop screen and goes back to the re-made page. */
    fun applyCrop(quad: Quad) {
        val page = currentPage()
        // The screen switches before the page is re-made, so the document screen shows the loading
        // state in the meantime.
        navigate(Screen.DOCUMENT)
        changePages({ page.id }) { reloadPagesWithUserQuad(page, quad) }
    }

    fun startRetakeCurrentPage() {
        retakeTarget = RetakeTarget(currentPage().id)
        navigate(Screen.CAMERA)
    }

    /** Turns a camera photo into a page, stores it and shows it on the document screen. */
    fun onPhotoCaptured(jpegBytes: ByteArray, colorMode: ColorMode?) {
        // The target is read before the coroutine starts, so a later retake request does not
        // affect this capture.
        val target = retakeTarget
        viewModelScope.launch {
            isLoading.value = true
            try {
                val captured = imageRepository.imageProcessor.capture(jpegBytes, colorMode)
                val (pageId, updated) = commitCapturedPage(captured, target)
                retakeTarget = null
                pages.value = updated
                // If the stored id is not found, the first page is selected.
                currentPageIndex.value = updated.indexOfFirst { it.id == pageId }.coerceAtLeast(0)
                navigate(Screen.DOCUMENT)
            } finally {
                isLoading.value = false
            }
        }
    }

    fun discardScan() {
        // No loading flag is raised here. The list and index are reset only after the images are
        // cleared.
        viewModelScope.launch {
            clearImages()
            pages.value = emptyList()
            currentPageIndex.value = 0
        }
    }
}
