package org.privaza.app.ui

/**
 * The app's screens; MainActivity shows the one that [NavigationState.current] names.
 */
enum class Screen {
    HOME,
    CAMERA,
    DOCUMENT,
    CROP,
    EXPORT,
    SETTINGS,
}

data class NavigationState(val current: Screen)

/**
 * The moves between screens that the screens call.
 */
class Navigation(
    val back: () -> Unit,
    val toCameraScreen: () -> Unit,
    val toDocumentScreen: () -> Unit,
    val toExportScreen: () -> Unit,
    val toSettingsScreen: () -> Unit,
    val toCropScreen: () -> Unit,
)

fun dummyNavigation(): Navigation = Navigation({}, {}, {}, {}, {}, {})
