/*
 * Exception carrying the export directory Uri that lacks persisted write permission.
 */
package org.privaza.app.ui.screens.export

import android.net.Uri

class MissingExportDirPermissionException(val uri: Uri) :
    IllegalStateException("Missing persisted write permission for export dir: $uri")
