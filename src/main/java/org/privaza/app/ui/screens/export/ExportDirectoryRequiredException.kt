/*
 * Signals that exporting cannot go on until an export folder is picked in Settings.
 */
package org.privaza.app.ui.screens.export

internal class ExportDirectoryRequiredException :
    IllegalStateException("Choose an export folder in Settings on Android 8 or 9")
