package org.privaza.app.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.privaza.app.R

/**
 * Each lambda is built once and kept in a field, so every getter call returns the same instance
 * instead of a new one.
 */
internal object SettingsScreenSlots {
    // label of the "reset to default" button
    private var resetToDefaultLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset_to_default))
    }

    // title of the settings screen
    private var settingsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings))
    }

    // trailing arrow of a navigable settings entry
    private var arrowRightIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
    }

    private var noDirectoryContent: @Composable () -> Unit = {
    }

    /**
     * Same empty body as noDirectoryContent, but a distinct instance.
     */
    private var noNavigationIcon: @Composable () -> Unit = {
    }

    /**
     * Gets the label of the "reset to default" button.
     */
    internal fun getResetToDefaultLabel(): @Composable RowScope.() -> Unit {
        // The RowScope receiver means this label can only be used as content of a Row-scoped slot,
        // such as a button's.
        return resetToDefaultLabel
    }

    /**
     * Gets the title of the settings screen.
     */
    internal fun getSettingsTitle(): @Composable () -> Unit {
        return settingsTitle
    }

    /**
     * Gets the trailing arrow icon.
     */
    internal fun getArrowRightIcon(): @Composable () -> Unit {
        // The icon has a null content description, so accessibility services treat the arrow as
        // decorative.
        return arrowRightIcon
    }

    /**
     * Gets an empty content.
     */
    internal fun getNoDirectoryContent(): @Composable () -> Unit {
        return noDirectoryContent
    }

    /**
     * Gets an empty content.
     */
    internal fun getNoNavigationIcon(): @Composable () -> Unit {
        return noNavigationIcon
    }
}
