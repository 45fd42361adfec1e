/*
 * Chooses between one merged PDF and separate PDF files.
 */
package org.privaza.app.domain

enum class PdfFileMode {
    MERGED,
    SEPARATE
}
