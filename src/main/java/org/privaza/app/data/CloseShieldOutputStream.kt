package org.privaza.app.data

import java.io.FilterOutputStream
import java.io.OutputStream

// Keeps the wrapped stream open: close() only flushes, so the caller
// remains responsible for closing the underlying stream.
internal class CloseShieldOutputStream(output: OutputStream) : FilterOutputStream(output) {
    /**
     * Nothing is marked closed, so later writes still reach the wrapped stream.
     */
    override fun close() { flush() }
}
