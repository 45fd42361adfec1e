package org.privaza.app.ui.screens.export

/** Represente un bundle exporté. */
data class SavedBundle(
    val items: List<SavedItem>,
    val saveDir: SaveDir? = null
)
