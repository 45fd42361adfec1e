package org.privaza.app

import android.app.Application
import android.content.Context
import java.io.File
import org.privaza.app.data.Logger

/**
 * What lives as long as the process: PrivaZaApplication makes one per process.
 */
class AppContainer(context: Context) {
    val logger = Logger()
    val scanRootDir = File(context.filesDir, "scan")
}

/**
 * The process: it holds the one AppContainer.
 */
class PrivaZaApplication : Application() {
    val appContainer by lazy { AppContainer(this) }
}

/**
 * How the app was started; only the launcher start exists.
 */
enum class LaunchMode {
    LAUNCHER,
}
