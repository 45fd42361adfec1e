/*
 * Suspending contract that takes a page id and its Jpeg and may return a null Uri.
 */
package org.privaza.app.platform

import android.net.Uri
import org.privaza.app.domain.Jpeg

interface GalleryImageSaver {
    suspend fun save(pageId: String, jpeg: Jpeg): Uri?
}
