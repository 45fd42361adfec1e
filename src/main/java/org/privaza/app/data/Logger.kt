/*
 * Sends an error message and its throwable to Android's log at error level.
 */
package org.privaza.app.data

import android.util.Log

class Logger {
    fun e(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
