/*
 * Supplies ViewModelProvider with a SessionViewModel built from the stored application, launch
 * mode and app container.
 */
package org.privaza.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class SessionViewModelFactory(
    private val application: Application,
    private val launchMode: LaunchMode,
    private val appContainer: AppContainer
) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass: each request yields a new SessionViewModel, cast unchecked to the
     * requested type T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return SessionViewModel(application, launchMode, appContainer) as T
    }
}
