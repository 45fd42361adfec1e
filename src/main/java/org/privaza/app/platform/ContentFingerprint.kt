/*
 * Holds a content byte length and hash together as one comparable value.
 */
package org.privaza.app.platform

internal data class ContentFingerprint(
    val size: Long,
    val hash: ByteArray,
) {
    /**
     * Compares hash bytes by content, since the generated data-class equality would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean =
        other is ContentFingerprint && size == other.size && hash.contentEquals(other.hash)

    override fun hashCode(): Int = 31 * size.hashCode() + hash.contentHashCode()
}
