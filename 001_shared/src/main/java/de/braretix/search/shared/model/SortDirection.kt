/*
 * Ascending or descending order for a search's sortBy field.
 */
package de.braretix.search.shared.model

enum class SortDirection {
    ASC,
    DESC,
}
