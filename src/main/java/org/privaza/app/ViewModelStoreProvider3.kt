package org.privaza.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Reads the activity's store on each call; nothing is cached here.
 */
internal class ViewModelStoreProvider3(private val activity: ComponentActivity) : () ->
    ViewModelStore {
  override fun invoke(): ViewModelStore = activity.viewModelStore
}
