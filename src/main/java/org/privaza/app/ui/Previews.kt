package org.privaza.app.ui

import android.content.Context
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.privaza.app.domain.PageViewKey
import org.privaza.app.domain.Jpeg
import org.privaza.app.domain.Rotation
import org.privaza.app.ui.state.DocumentUiModel
import org.privaza.app.ui.state.PageThumbnail

/**
 * A placeholder page for previews, read from the app's assets as [name].jpg.
 */
fun fakeImage(name: String, context: Context): Jpeg =
    Jpeg(context.assets.open("$name.jpg").use { it.readBytes() })

/**
 * A preview document of the placeholder pages [names].
 */
fun fakeDocument(names: ImmutableList<String>, context: Context): DocumentUiModel =
    DocumentUiModel(
        names.map { PageThumbnail(PageViewKey(it, Rotation.R0, null, 0), fakeImage(it, context).toBitmap()) }
            .toImmutableList()
    )
