/*
 * Carries one gallery image's URI, pending state and nullable owning package name.
 */
package org.privaza.app.platform

import android.net.Uri

internal data class ExistingGalleryImage(
    val uri: Uri,
    val isPending: Boolean,
    val ownerPackage: String?,
)
