package org.privaza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

/**
 * Holds the scan session for as long as the activity's view model store lives.
 */
class SessionViewModel(
    application: Application,
    val launchMode: LaunchMode,
    appContainer: AppContainer,
) : AndroidViewModel(application) {
    val scanSessionContainer = ScanSessionContainer(
        application,
        appContainer.scanRootDir,
        viewModelScope,
        appContainer.logger
    )
}
