/*
 * Pairs a target directory Uri with an optional display name.
 */
package org.privaza.app.ui.screens.export

import android.net.Uri

data class SaveDir(val uri: Uri, val name: String?)
