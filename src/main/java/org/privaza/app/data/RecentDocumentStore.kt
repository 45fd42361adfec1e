package org.privaza.app.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The recently saved documents, newest first, kept as JSON in SharedPreferences. Saving a
 * document again moves it to the top; only the newest [MAX_DOCUMENTS] are kept.
 */
class RecentDocumentStore(context: Context) {
    private val prefs = context.getSharedPreferences("recent_documents", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(RecentDocument.serializer())

    /** An unreadable list reads as empty. */
    fun load(): List<RecentDocument> {
        val text = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            Json.decodeFromString(serializer, text)
        } catch (e: IllegalArgumentException) {
            emptyList()
        }
    }

    fun add(document: RecentDocument) {
        val documents = (listOf(document) + load().filter { it.uri != document.uri }).take(MAX_DOCUMENTS)
        prefs.edit().putString(KEY, Json.encodeToString(serializer, documents)).apply()
    }

    private companion object {
        const val KEY = "documents"
        const val MAX_DOCUMENTS = 20
    }
}
