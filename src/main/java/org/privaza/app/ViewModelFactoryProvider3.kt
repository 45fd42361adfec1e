package org.privaza.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Reads the activity's default factory on each call; nothing is cached here.
 */
internal class ViewModelFactoryProvider3(private val activity: ComponentActivity) :
  () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
