/*
 * Returns the activity's defaultViewModelProviderFactory, reading the property again on every
 * invoke rather than caching it.
 */
package org.privaza.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
