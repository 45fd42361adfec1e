/*
 * Ways to place card images on an export page: SINGLE holds one item per page, the two pair
 * layouts hold two, and each has a label string.
 */
package org.privaza.app.domain

import androidx.annotation.StringRes
import org.privaza.app.R

enum class CardArrangement(val itemsPerPage: Int, @StringRes val labelResource: Int) {
    SINGLE(1, R.string.card_arrangement_single),
    VERTICAL(2, R.string.card_arrangement_vertical),
    HORIZONTAL(2, R.string.card_arrangement_horizontal),
}
