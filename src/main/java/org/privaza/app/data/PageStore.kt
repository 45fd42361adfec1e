/*
 * Keeps pages keyed by id in insertion order, and that order is the page order; every operation
 * changes the one LinkedHashMap, while replace and move rebuild it to set positions.
 */
package org.privaza.app.data

class PageStore(pages: List<PageV2>) {
    private val pages = LinkedHashMap<String, PageV2>()

    init {
        pages.forEach {
            this.pages[it.id] = it
        }
    }

    fun pages() = pages.values.toList()

    fun get(id: String): PageV2? = pages[id]

    /**
     * Putting an existing id keeps that page's position, while a new id goes to the end.
     */
    fun addOrReplace(page: PageV2): PageV2? = pages.put(page.id, page)

    fun update(id: String, transform: (PageV2) -> PageV2) {
        val oldPage = pages[id] ?: return
        pages[id] = transform(oldPage)
    }

    fun delete(id: String): PageV2? = pages.remove(id)

    fun replace(id: String, replacement: PageV2): Boolean {
        // The rebuild keeps the replaced page at its old position under the new id; it fails if
        // the new id is already present.
        if (!pages.containsKey(id) || pages.containsKey(replacement.id)) return false

        val previousPages = pages.values.toList()
        pages.clear()

        previousPages.forEach { page ->
            if (page.id == id) {
                pages[replacement.id] = replacement
            } else {
                pages[page.id] = page
            }
        }
        return true
    }

    fun clear() {
        pages.clear()
    }

    fun move(id: String, newIndex: Int) {
        val page = pages[id] ?: return
        val withoutMoved = pages.entries.toList().filter { it.key != id }
        pages.clear()
        // The index counts positions among the other pages; with 3 others, 5 becomes 3, which puts
        // the page last.
        val safeIndex = newIndex.coerceIn(0, withoutMoved.size)
        withoutMoved.take(safeIndex).forEach { pages[it.key] = it.value }
        pages[id] = page
        withoutMoved.drop(safeIndex).forEach { pages[it.key] = it.value }
    }
}
